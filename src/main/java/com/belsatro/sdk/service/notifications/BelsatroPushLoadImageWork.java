/*
 * Background WorkManager job that fetches a push notification's image before the notification is
 * shown. It picks the image by a stored key if one is given, otherwise by a raw URL, and hands it
 * to the shared image service. It always reports success with the input data passed through
 * unchanged, so a failed or skipped download never stops work that follows it.
 */
package com.belsatro.sdk.service.notifications;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.File;

public class BelsatroPushLoadImageWork extends Worker {

    private static final String TAG = "C-PushLoadImageWork";

    public BelsatroPushLoadImageWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Load image based on params
     */
    @NonNull
    @Override
    public Result doWork() {
        QLog.d(TAG, "LoadImageWork: start");
        Data inputData = getInputData();

        String url = inputData.getString("notification_image_url");
        String key = inputData.getString("notification_image_key");
        // Stays null when both key and URL are empty, and then nothing is loaded.
        ImageChooser imageChooser = null;
        if (!TextUtils.isEmpty(key)) {
            imageChooser = BelsatroUtil.image().getImageChooserForKey(key);
        } else if (!TextUtils.isEmpty(url)) {
            imageChooser = new ImageChooser(url);
        }

        if (imageChooser != null) {
            QLog.d(TAG, "LoadImageWork: IS load start: %s", imageChooser.url);
            // The listener only logs; a failed load does not change this worker's result.
            imageChooser.setImageLoadListener(new ImageLoadListener() {
                @Override
                public void onSuccess(@NonNull File file) {
                    QLog.i(TAG, "Image load success");
                }

                @Override
                public void onFail(int httpCode) {
                    QLog.w(TAG, "Image load fail");
                }

                @Override
                public void onProgress(float percent) {
                    QLog.d(TAG, "Image load progress: %.2f", percent);
                }
            });
            BelsatroImageService.getInstance().loadImageSync(imageChooser, null);
        }
        QLog.d(TAG, "Load image end");
        // Returning the input as output lets work chained after this one read the same
        // notification fields.
        return Result.success(inputData);
    }
}
