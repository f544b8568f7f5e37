/*
 * Shows one image full screen with pan and zoom, with its title or description in a bottom sheet
 * that a tap slides in and out. onLayoutCreated binds the views, reads the image key and any text
 * from the arguments, and fades the sheet in after a shared element enter transition.
 * updateContent loads the large image behind a spinner, then loadImageData reads the image record
 * from Realm asynchronously and applyImageData fills in the texts. When no record exists,
 * fetchImage requests it and, on success, runs both steps again.
 */
package com.belsatro.sdk.activity.content.image;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.FetchImageData;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ortiz.touchview.TouchImageView;

public class BelsatroImageFragment extends BelsatroContentFragment {
    public TextView titleView;
    public TextView descriptionView;
    public TouchImageView imageView;
    public ProgressBar loadingProgress;
    public View bottomControlLayout;
    public View divider;
    public String imageKey = null;
    public String intentText;
    public String titleText;
    public String descriptionText;

    public BelsatroImageFragment() {

    }

    /*
        Image Fragment, this handles image pan and zoom functionality
     */
    @Override
    public int getLayout() {
        return R.layout.simple_image_activity;
    }

    @Override
    public void onLayoutCreated(View view, Bundle state) {
        bottomControlLayout = view.findViewById(R.id.image_activity_bottom_control_layout);
        titleView = view.findViewById(R.id.image_fragment_image_text_title);
        descriptionView = view.findViewById(R.id.image_fragment_image_text);
        divider = view.findViewById(R.id.image_fragment_divider);

        imageView = view.findViewById(R.id.image_fragment_image);

        loadingProgress = view.findViewById(R.id.image_fragment_large_image_loading_progressbar);
        BelsatroUtil.color().setupSpinnerColorResource(loadingProgress, R.color.belsatro_primary);

        imageView.setOnClickListener(imageClickListener);
        bottomControlLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        // Arguments win over saved state, which is read only when there are no arguments. With
        // neither, the key stays null.
        Bundle currentBundle = getArguments() != null ? getArguments() : state;
        if (currentBundle != null) {
            imageKey = currentBundle.getString("intent_image_key");
            intentText = currentBundle.getString("intent_text");
        }

        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomControlLayout);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        // The peek height is 1.4 times the dimension, truncated to an int, so for example 100 px
        // gives 140 px.
        behavior.setPeekHeight((int) (BelsatroSettings.getDimensionPixelSize(R.dimen.image_activity_bottom_peek) * 1.4));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);


        // This is the shared element enter transition
        Activity activity = (BelsatroBaseActivity) getActivity();
        if (activity != null) {
            Transition enterSharedElementTransition = activity.getWindow().getSharedElementEnterTransition();
            // Only a transition with a positive duration hides the sheet, and an unset duration
            // (-1) skips this block. End, cancel and pause all fade the sheet back in, so it is
            // not left invisible when the transition stops early.
            if (enterSharedElementTransition != null &&
                    enterSharedElementTransition.getDuration() > 0) {
                bottomControlLayout.setAlpha(0);
                enterSharedElementTransition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        bottomControlLayout.animate().alpha(1).start();
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        bottomControlLayout.animate().alpha(1).start();
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                        bottomControlLayout.animate().alpha(1).start();
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {

                    }
                });
            }
        }

        // The open and close analytics event is tied to this fragment's lifecycle, and it is sent
        // only when a key was given.
        if (!TextUtils.isEmpty(imageKey)) {
            BelsatroAnalytic.event("image")
                    .setAction("open", "close")
                    .addData("id", imageKey)
                    .startObservingLifecycle(this);
        }
    }

    @Override
    public void pressBack() {
        // Hides the sheet at once, before the base back handling runs.
        bottomControlLayout.setAlpha(0);
        super.pressBack();
    }

    //-----Image Text Method -----
    public boolean hasImageTexts() {
        // True when either text is set. Only applyImageData sets them, so a tap does nothing
        // before the data arrives.
        boolean show = !TextUtils.isEmpty(titleText) || !TextUtils.isEmpty(descriptionText);
        d("showImageTexts: %s", show);
        return show;
    }

    // The listener that toggles the image texts
    public final View.OnClickListener imageClickListener = v -> {
        if (hasImageTexts()) {
            // Only GONE counts as hidden. Any other visibility takes the slide-out path, which
            // finishes through an AnimationEndListener on the layout.
            boolean makeVisible = bottomControlLayout.getVisibility() == View.GONE;
            if (hasImageTexts()) {
                if (makeVisible) {
                    bottomControlLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(bottomControlLayout.getContext(), R.anim.slide_in_bottom);
                    bottomControlLayout.startAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(bottomControlLayout.getContext(), R.anim.slide_out_bottom);
                    animation.setAnimationListener(new AnimationEndListener(bottomControlLayout));
                    bottomControlLayout.startAnimation(animation);
                }
            }
        }
    };

    // -----Show Image And Load Methods-----
    public void fetchImage(String key) {
        // On success both refresh steps run again. On failure only a warning is logged, and
        // nothing retries.
        new FetchImageData(key)
                .setOnAfterRequestListener(success -> {
                    if (success) {
                        updateContent();
                        loadImageData();
                    } else {
                        w("image fetch error");
                    }
                })
                .runRequest();
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle state) {
        BelsatroSDK.getImage(imageKey).onData(data -> {
            // Make the image to use the large image
            ImageChooser chooser = data != null ?
                    data.getImageChooser(BelsatroImageSize.LARGE).useDefaultResource(false).setImageServiceListener((key, bitmap, index) -> {
                        d("[%s]large image ready", key);
                        loadingProgress.setVisibility(View.GONE);
                    }) : null;
            if (chooser != null) {
                // The spinner is shown only when hasImage is false, and the chooser's listener
                // hides it once the large bitmap is ready.
                boolean hasImage = is.hasImage(chooser);
                if (!hasImage) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
                is.setImage(chooser, imageView);
            }
            // Load the image data so that the texts can be shown
            loadImageData();
        }).load();
    }

    public void loadImageData() {
        BelsatroRealmHelper.read(realm -> {
                    BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageKey);
                    // copyFromRealm returns an unmanaged copy that stays usable after the read
                    // transaction closes. A missing record stays null.
                    return imageData != null ? realm.copyFromRealm(imageData) : imageData;
                })
                .onResult(imageData -> applyImageData(imageData))
                .runTransactionAsync();
    }

    public void applyImageData(BelsatroImageData imageData) {
        final String currentKey = imageKey;
        // When no record is stored yet, FetchImageData requests it, and a successful fetch brings
        // the flow back to this method.
        if (imageData == null) {
            fetchImage(currentKey);
        } else {
            String title = imageData.getTitle();
            // A title that is the literal word title, in any case, is treated as no title.
            if ("title".equalsIgnoreCase(title)) {
                title = null;
            }
            String description = imageData.getDescription();
            // Text from the arguments overrides the record: it becomes the title, and the record's
            // description is ignored. Without it, a non-empty title wins, and the description is
            // stored only when the title is empty. For example, a title of Sunset with a
            // description of Evening gives titleText Sunset and leaves descriptionText as it was.
            if (intentText == null) {
                if ((CTextUtils.isEmpty(title) && CTextUtils.isEmpty(description))) {
                    // With neither text, the sheet is hidden, and titleText and descriptionText
                    // keep any earlier values.
                    bottomControlLayout.setVisibility(View.GONE);
                } else if (!CTextUtils.isEmpty(title)) {
                    titleText = title;
                } else if (!CTextUtils.isEmpty(description)) {
                    descriptionText = description;
                } else {
                    titleText = null;
                }
            } else {
                titleText = intentText;
            }
            String currentTitle = titleText;
            String currentDescription = descriptionText;
            BelsatroUtil.text(titleView).html(currentTitle);
            BelsatroUtil.text(descriptionView).html(currentDescription);
            // The sheet is only ever made visible here. Hiding happens in the empty-texts branch
            // above or through a tap.
            if (hasImageTexts()) {
                bottomControlLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
