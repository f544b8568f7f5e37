/*
 * Shows a preview of the post held in postData: the rendered article, plus a push section with a
 * description, an image and a publish switch. The postData and topic fields must be set before the
 * layout is created, because onLayoutCreated reads postData without a null check. The push image
 * comes from the post's first image until the user picks another one. Picks tagged with request ID
 * 7006 reach imagePickListener, which is registered in onResume and removed in onDestroy. The pick
 * listener and the switch both write their results back into postData.
 */
package com.belsatro.sdk.activity.sup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class BelsatroSUPPreviewFragment extends BelsatroContentFragment {

    public BelsatroArticleView articleView;
    public View pushLayout;
    public ImageView pushImage;
    public EditText descriptionText;
    public TopicData topic;
    public SUPPostBuilder postData;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_sup_preview_fragment;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The ID 7006 must match the one used in onResume and on the pushImage click handler, or
        // picks are not delivered or the listener is not removed.
        BelsatroSettings.image().removeImagePickListener(7006, imagePickListener);
    }

    @Override
    public final void onLayoutCreated(View view, Bundle arguments) {
        articleView = findViewById(R.id.belsatro_sup_preview_article_view);
        pushLayout = findViewById(R.id.belsatro_sup_preview_push_layout);
        pushImage = findViewById(R.id.belsatro_sup_preview_push_image);
        descriptionText = findViewById(R.id.belsatro_sup_preview_push_description_text);
        ((Switch) findViewById(R.id.belsatro_sup_preview_push_toggle_button))
                .setOnCheckedChangeListener(this::onPushToggled);
        // A tap starts a single-image pick tagged 7006, and the result comes back through
        // imagePickListener.onImagePicked.
        pushImage.setOnClickListener(new OnBelsatroContentClick()
                .setImageRequestID(7006)
                .setMultiSelectAllowed(false));

        // If the description is empty, the post text is used as the push description.
        String desc = postData.description;
        if(CTextUtils.isEmpty(desc)) desc = postData.text;
        // The HTML is rendered into the field and then read back as plain text, so description
        // holds the displayed text without markup; newlines are then turned back into <br/> tags.
        BelsatroUtil.text(descriptionText).html(desc);
        postData.description = descriptionText.getText().toString();
        if(!CTextUtils.isEmpty(postData.description)) {
            postData.description = postData.description.replace("\n", "<br/>");
        }
        loadFirstImage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        BelsatroSettings.image().addImagePickListener(7006, imagePickListener);
    }

    public final void loadFirstImage() {
        // With no images, pushImage keeps its layout default and imageKey stays unchanged.
        if(postData.images == null || postData.images.isEmpty()) return;

        BelsatroSDK.getImage(postData.images.get(0).getImageKey())
                .onData(this::showPreviewImage).load();
    }

    public final void showPreviewImage(BelsatroImageData imageData) {
        if(imageData == null) return;
        imageData.getImageChooser().to(pushImage);

        String key = imageData.getImageKey();
        // A loaded image with no key leaves any earlier imageKey in place.
        if(key != null) {
            postData.imageKey = key;
        }
    }

    /**
     * Loads the picked image and shows it as the push image.
     */
    public final void loadPickedImage(String path) {
        BelsatroSDK.getImage(path).onData(imageData -> {
            showPickedImage(path, imageData);
        }).load();
    }

    public final void showPickedImage(String path, BelsatroImageData imageData) {
        if(imageData == null) return;
        imageData.getImageChooser().to(pushImage);
        // The picked key replaces the first-image key set by showPreviewImage, so the latest pick
        // wins.
        postData.imageKey = path;
    }

    public final void onPushToggled(CompoundButton v, boolean isOn) {
        postData.published = isOn;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle arguments) {
        if(postData == null) return;
        // INVISIBLE hides the push section but keeps its space in the layout.
        if(topic != null) {
            pushLayout.setVisibility(View.VISIBLE);
        } else {
            pushLayout.setVisibility(View.INVISIBLE);
        }

        // The article is rebuilt from the template with the current profile on each update, and
        // the view is refreshed when the load completes.
        postData.loadArticle(data -> articleView.update(data));
    }

    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePickCanceled() {

        }

        @Override
        public void onImagePicked(String imageKey) {
            // Only single picks are handled; multi-image results and the upload callbacks do
            // nothing here.
            loadPickedImage(imageKey);
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
        }

        @Override
        public void onImageUploadStarted() {

        }

        @Override
        public void onImageUploadFailed() {

        }
    };
}
