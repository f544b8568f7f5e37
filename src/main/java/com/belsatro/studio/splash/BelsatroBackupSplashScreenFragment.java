/*
 * Fills the splash layout from its fragment arguments. An article key takes precedence and shows
 * the article view. Otherwise an image key is looked up in Realm asynchronously and shown in the
 * image view. With neither key, both views are hidden. The views are bound in onLayoutCreated
 * before the arguments are applied, so the fields are set by then.
 */
package com.belsatro.studio.splash;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.studio.android.R;

/**
 * Splash fragment that shows a backup article or image given in its arguments.
 */
public final class BelsatroBackupSplashScreenFragment extends AbstractSplashFragment {

    private BelsatroArticleView articleView;
    private ImageView imageView;

    @Override
    public long getSplashDuration() {
        return 600L;
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_backup_splash_screen_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        this.articleView = layout.findViewById(R.id.belsatro_splash_screen_fragment_article);
        this.imageView = layout.findViewById(R.id.belsatro_splash_screen_fragment_image);

        // Thumbnails are switched off before updateBackupSplash loads the article.
        this.articleView.setThumbnails(false);
        updateBackupSplash();
    }

    private void updateBackupSplash() {
        Bundle args = getArguments();
        if(args == null) return;

        // Missing keys default to null, and TextUtils.isEmpty treats null and "" alike, so either
        // one skips that branch.
        String articleKey = args.getString("intent_article_key", null);
        String imageKey = args.getString("intent_image_key", null);

        if(!TextUtils.isEmpty(articleKey)) {
            articleView.update(articleKey);
            imageView.setVisibility(View.GONE);
            articleView.setVisibility(View.VISIBLE);
        }else if(!TextUtils.isEmpty(imageKey)) {
            BelsatroRealmHelper
                    .read(realm -> {
                        BelsatroImageData data = BelsatroImageData.getImage(realm, imageKey);
                        // The record is copied out of Realm so that the result callback gets an
                        // unmanaged object rather than a live Realm one.
                        return (data != null) ? realm.copyFromRealm(data) : data;
                    })
                    .onResult(data -> {
                        // If no image matches the key, both views keep whatever visibility the
                        // layout gave them.
                        if(data != null) {
                            data.getImageChooser().to(imageView);
                            imageView.setVisibility(View.VISIBLE);
                            articleView.setVisibility(View.GONE);
                        }
                    })
                    .runTransactionAsync();
        }else {
            imageView.setVisibility(View.GONE);
            articleView.setVisibility(View.GONE);
        }
    }
}
