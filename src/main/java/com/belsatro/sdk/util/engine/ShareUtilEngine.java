/*
 * Builds share actions and share intents from the app-level share settings, which arrive
 * asynchronously. Each getShare overload forwards to internalGetShare, which waits for the app
 * data to load. It then posts to the listener on the UI thread either a navigation item pointing
 * at a custom-scheme share link, or null. getShareImageFile names a fixed temp file in app-private
 * storage, and getShareIntent wraps such a file through a FileProvider into a send intent, also
 * delivered on the UI thread.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.File;

public class ShareUtilEngine {

    private static final String TAG = "ShareUtilEngine";

    public void getShare(BelsatroArticleData article, BelsatroResultListener<BelsatroNavigationData> listener) {
        // The article and its image chooser are dereferenced before any callback, so both must be
        // non-null. The same holds for the other overloads.
        internalGetShare("article", article.getKey(), article.getTitle(), article.getDescription(), article.getImageChooser().url, listener);
    }

    public void getShare(BelsatroContestData contest, BelsatroResultListener<BelsatroNavigationData> listener) {
        internalGetShare("contest", contest.getKey(), contest.getTitle(), contest.getText(), contest.getImageChooser().url, listener);
    }

    public void getShare(BelsatroParticipantData participant, BelsatroResultListener<BelsatroNavigationData> listener) {
        // Participants have no description, so the text passed is null.
        internalGetShare("participant", participant.getKey(), participant.getTitle(), null, participant.getImageChooser().url, listener);
    }

    public File getShareImageFile() {
        Context context = BelsatroSettings.getContext();
        // The folder sits in internal app storage. mkdir returns false when the folder already
        // exists, so the log line appears only on first creation.
        File externalFilesDir = new File(context.getFilesDir(), "external_files");
        if (externalFilesDir.mkdir()) QLog.d(TAG, "share folder created");
        // The same path is returned on every call, so each new share image overwrites the last
        // one.
        return new File(externalFilesDir.getPath(), "share_temp.jpg");
    }

    public void getShareIntent(Context context,
                               String shareText,
                               File shareImageFile,
                               BelsatroResultListener<Intent> listener
    ) {
        // The callback runs once the app data load started by load() finishes. Missing data or
        // share settings yields a null intent.
        BelsatroSDK.getBelsatroAppData().onData(data -> {
            BelsatroShareSettings shareSettings = data != null ? data.getShareSettings() : null;
            if (shareSettings == null) {
                BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                return;
            }

            // getUriForFile needs a FileProvider declared with exactly this authority (package
            // name plus ".share"); otherwise it throws IllegalArgumentException.
            String authority = BelsatroSettings.getContext().getPackageName() + ".share";
            Uri imageUri = shareImageFile != null ? FileProvider.getUriForFile(context, authority, shareImageFile) : null;

            Intent intent = new ShareCompat.IntentBuilder(context)
                    .setStream(imageUri)
                    .setType("text/html")
                    .setText(shareText)
                    .getIntent()
                    .setAction(Intent.ACTION_SEND)
                    .setDataAndType(imageUri, "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permissions for sharing
            BelsatroWorkService.runOnUiThread(() -> {
                if (listener != null) listener.onResult(intent);
            });
        }).load();
    }

    private void internalGetShare(String type, String key, String title, String text, String imageUrl, BelsatroResultListener<BelsatroNavigationData> listener) {
        BelsatroSDK.getBelsatroAppData().onData(data -> {
            // Missing app data, or an empty type or key, ends with a null result on the UI thread.
            if (data == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(key)) {
                BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                return;
            }
            BelsatroShareSettings shareSettings = data.getShareSettings();
            if (shareSettings == null) {
                BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                return;
            }
            String webUrl = shareSettings.getWebUrl();
            if (TextUtils.isEmpty(webUrl)) {
                BelsatroWorkService.runOnUiThread(() -> listener.onResult(null));
                return;
            }

            BelsatroNavigationData navigationData = new BelsatroNavigationData();
            navigationData.setTitle(shareSettings.getShareButtonText());
            navigationData.setIcon(shareSettings.getIcon());
            // Uri.encode percent-encodes the whole web url, so any ?, & or = inside it stay part
            // of one url value. LinkEngine's "share" case later reads that value back into
            // intent_share_url.
            navigationData.setInternalUrl("belsatro://share/?url=" + Uri.encode(webUrl));

            BelsatroWorkService.runOnUiThread(() -> listener.onResult(navigationData));
        }).load();
    }
}
