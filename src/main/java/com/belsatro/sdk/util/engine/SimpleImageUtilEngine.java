/*
 * Produces image-loading descriptors and small bitmap helpers. getImageChooser picks a placeholder
 * from the object's kind, or from a bundled drawable named after the image key. It then builds a
 * server image url for the requested size and adds a thumbnail for sizes other than SMALL. When
 * the image status calls for it, it also attaches the user key and a bearer token.
 * getImageChooserForKey builds the same url and thumbnail from a bare key, with no placeholder or
 * auth handling. getCircularBitmap and getDrawableFromResourceString are standalone helpers that
 * use the shared settings context.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.brand.BelsatroBrandData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.image.BelsatroImageSize;

import java.util.HashMap;


public class SimpleImageUtilEngine {
    private static final String TAG = "SimpleImageUtilEngine";

    /**
     * Local image data yields a thumbnail built from its mini data with blur 3. Without image
     * data, the thumbnail is the SMALL server url, which is null when the key is empty.
     */
    private ImageChooser getBestImageThumbnail(String key, BelsatroImageData imageData) {
        if (imageData == null) { // server generated
            return new ImageChooser(getImageUrl(key, BelsatroImageSize.SMALL, false));
        } else {
            return new ImageChooser(null)
                .setThumbnailData(imageData.getMiniData())
                .setBlur(3);
        }
    }

    private String getImageUrl(String key, BelsatroImageSize imageSize, boolean hasAlpha) {
        // An empty key gives a null url, so callers end up with a chooser that has no url.
        if (TextUtils.isEmpty(key)) return null;
        HashMap<String, String> header = new HashMap<>();
        if (hasAlpha) header.put("image_format", "webp");
        else header.put("image_format", "webp");
        header.put("image_size", imageSize.param);

        // The key is formatted into the request string resource, and the header map is handed to
        // makeServerXUrl with it.
        return BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_serve_image_request, key), header);
    }

    public Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // The output is a square of the shorter side, so a 200x100 bitmap gives a 100x100 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(output);

        final int color = Color.BLACK;
        final Paint paint = new Paint();
        // The same full-size rect is used for source and destination, so the bitmap is drawn
        // unscaled from the top-left corner. Anything beyond the square is cut off.
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float circleCenter = size / 2f;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(circleCenter, circleCenter, circleCenter, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public Drawable getDrawableFromResourceString(String stringName){
        Context context = BelsatroSettings.getContext();
        try {
            // An unknown name gives id 0, and getDrawable then throws Resources.NotFoundException,
            // which the catch turns into null.
            int id = context.getResources().getIdentifier(stringName, "drawable", context.getPackageName());
            return ContextCompat.getDrawable(context, id);
        } catch (Exception e) {
            QLog.w(e, TAG, "Error getting drawable from string name[%s]", stringName);
            return null;
        }
    }

    public ImageChooser getImageChooser(ImageIdentifierInterface imageable) {
        return getImageChooser(imageable, BelsatroImageSize.MEDIUM);
    }

    public ImageChooser getImageChooserForKey(String key) {
        return getImageChooserForKey(key, BelsatroImageSize.MEDIUM);
    }

    public ImageView.ScaleType getScaleType(String scaleType) {
        return ScaleTypeHelper.scaleType(scaleType);
    }

    public ImageChooser getImageChooser(ImageIdentifierInterface imageable, BelsatroImageSize imageSize) {
        @DrawableRes int placeHolder;
        // Brand data and the user's own profile get their own placeholder icons, and everything
        // else, including null, gets a transparent color.
        if (imageable == null) placeHolder = R.color.belsatro_transparent;
        else if (imageable instanceof BelsatroBrandData) placeHolder = R.drawable.belsatro_ic_star_filled;
        else if (imageable instanceof BelsatroMyProfile) placeHolder = R.drawable.belsatro_ic_profile_grey;
        else placeHolder = R.color.belsatro_transparent;

        Context context = BelsatroSettings.getContext();

        if (imageable != null && !TextUtils.isEmpty(imageable.getImageKey())) {
            String key = imageable.getImageKey();
            // Dashes become underscores to form a resource name, so key "a-b-c" looks up
            // bundled_image_a_b_c. A match replaces the kind-based placeholder.
            int resId = context.getResources().getIdentifier("bundled_image_" + key.replace('-', '_'), "drawable", context.getPackageName());
            if (resId != 0) {
                placeHolder = resId;
            }
        }

        String key = null;
        BelsatroImageData image = null;
        if (imageable != null) {
            key = imageable.getImageKey();
            image = imageable.getImage();
        }
        ImageChooser thumbnail = null;

        boolean hasAlpha = false;
        double ratio = -1.0;
        boolean isAuthenticationRequired = false;

        // SMALL requests get no thumbnail, because the thumbnail itself would be the small image.
        if (imageSize != BelsatroImageSize.SMALL) {
            thumbnail = getBestImageThumbnail(key, image);
        }

        // Without a key, the chooser has no url and shows only the placeholder and any thumbnail
        // built from the image's mini data.
        if (imageable == null || TextUtils.isEmpty(imageable.getImageKey())) {
            return new ImageChooser(null)
                    .setImageID(key)
                    .setDefaultResource(placeHolder)
                    .setAssignFailResource(placeHolder)
                    .setThumbnail(thumbnail);
        }

        if (image != null) {
            ratio = image.getRatio();
            hasAlpha = image.hasAlpha();
            int myStatus = image.getStatus();
            // Only status values 1 and 2 turn on the user parameter and the Authorization header
            // below.
            isAuthenticationRequired = myStatus == 2 || myStatus == 1;
        }

        String imageUrl = getImageUrl(key, imageSize, hasAlpha);

        // The user key is appended as parameter "u" only when a url exists.
        if (!CTextUtils.isEmpty(imageUrl) && isAuthenticationRequired) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("u", BelsatroSettings.user().getMyUserKey());
            imageUrl = BelsatroUtil.api().addUrlParams(imageUrl, parameters);
        }

        ImageChooser imageChooser = new ImageChooser(imageUrl)
                .setImageID(key)
                .setDefaultResource(placeHolder)
                .setAssignFailResource(placeHolder)
                .setThumbnail(thumbnail)
                .setImageRatio(ratio)
                .setAnimationRepeatCount(0);

        if (isAuthenticationRequired) {
            imageChooser
                    .setHeader("Authorization", "Bearer " + BelsatroSettings.user().getAccessToken());
        }
        return imageChooser;
    }

    public ImageChooser getImageChooserForKey(String key, BelsatroImageSize imageSize) {
        // A bare key has no image data, so the url never asks for alpha, and no placeholder or
        // auth is attached.
        String imageUrl = getImageUrl(key, imageSize, false);
        ImageChooser imageChooser = new ImageChooser(imageUrl);
        if (imageSize != BelsatroImageSize.SMALL) {
            ImageChooser thumbnail = getBestImageThumbnail(key, null);
            imageChooser.setThumbnail(thumbnail);
        }
        return imageChooser;
    }
}
