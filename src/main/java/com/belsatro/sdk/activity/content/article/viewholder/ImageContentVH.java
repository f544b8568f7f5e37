/*
 * Binds an image field to a BelsatroImageView that is the holder's item view. update reads the
 * field's style through a StyleUtilEngine and applies margin, ratio, crop type, circle modifier
 * and background to the view, then loads the image through the field's ImageChooser. Non-thumbnail
 * images get an uncapped max height and a click listener carrying the image data.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.ArticleContentViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ImageUtilEngine;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public final class ImageContentVH extends ArticleContentViewHolder {

    public final BelsatroImageView imageView;

    public ImageContentVH(@NonNull View itemView) {
        super(itemView);
        // The item view must itself be a BelsatroImageView, or this cast throws.
        this.imageView = (BelsatroImageView) itemView;
        this.imageView.setPassTouchTrough(false);
    }

    @Nullable
    @Override
    public final View getCentralView() {
        return imageView;
    }

    @Override
    public final void update(@NonNull ArticleFieldData data) {
        final ImageChooser imageChooser = data.getImageChooser();
        StyleUtilEngine styleUtilEngine = BelsatroUtil.style(data.getStyle());
        ImageUtilEngine imageUtil = BelsatroUtil.image(imageView);

        // setup margins
        imageUtil.applyMargin(styleUtilEngine.getMargin());

        // setup ratio
        final double ratio;
        // A positive style scale sets the ratio for both chooser and view, e.g. scale 1.5 gives
        // 1.5; zero or a negative scale leaves the chooser alone and gives the view scale 0.
        if (styleUtilEngine.getScale() > 0.0) {
            ratio = styleUtilEngine.getScale();
            imageChooser.setImageRatio(ratio);
        } else {
            ratio = 0.0;
        }

        String modifier = styleUtilEngine.getModifier();
        // Crop and background fall back to CENTER_CROP and transparent when the style gives none.
        ImageView.ScaleType scaleType = styleUtilEngine.getImageCrop(ImageView.ScaleType.CENTER_CROP);
        int backgroundColor = styleUtilEngine.getBackgroundColor(Color.TRANSPARENT);

        final int modifierDrawable;
        if(imageChooser.isAnimation()){
            // The chooser's ratio was already updated above from any style scale, so the height
            // uses it.
            imageUtil.setupViewHeight(imageChooser.getImageRatio());
        }
        // Only "circle_modifier" sets image modifiers. Any other value clears them, so a reused
        // holder drops the circle of an earlier bind.
        if ("circle_modifier".equals(modifier)) {
            // format as circle
            this.imageView.setImageModifiers(BelsatroModifiableImageView.CIRCLE_MODIFIER);
            // Only remembered here; it becomes the background further down, tinted with the style
            // background color.
            modifierDrawable = R.drawable.circle_white_solid;
        }
        else {
            this.imageView.setImageModifiers(BelsatroModifiableImageView.NO_MODIFIERS);
            modifierDrawable = 0;
        }
        imageView.setScaleType(scaleType);

        // BelsatroImageView work on set image scale methods
        if (ratio > 0.0) {
            imageView.setImageScale(ratio);
        }
        else {
            // An explicit 0.0 clears a scale left from an earlier bind.
            imageView.setImageScale(0.0);
        }

        // view background setup
        if (modifierDrawable != 0) { // image modifier set background
            imageView.setBackgroundResource(modifierDrawable);
            // The tint recolors the circle drawable with the style background color, which is
            // transparent when the style gives none.
            ViewCompat.setBackgroundTintList(imageView, ColorStateList.valueOf(backgroundColor));
        }
        else {
            // apply style shape if set (radius, solid color, gradient)
            BelsatroStyle style = data.getStyle();
            // A gradient wins over radius and solid color; with no style, applyRadiusBackground
            // receives null.
            if(style != null && style.getBgGradient() != null) {
                imageUtil.setBackgroundGradient(style);
            }else {
                imageUtil.applyRadiusBackground(style);
            }
        }

        BelsatroImageData imageData = data.getImage();
        Integer iconTint = styleUtilEngine.getIconTint();
        if(imageData != null && imageData.hasAlpha()){ // apply only if alpha
            imageUtil.changeIconTint(iconTint);
        }

        imageChooser.to(imageView);

        // Image max height set
        if (isThumbnail()) {
            // Thumbnails are capped at twice the configured optimal content width; other images
            // have no cap.
            imageView.setMaxHeight(BelsatroSettings.config().getOptimalMaxContentWidth() * 2);
        }
        else {
            imageView.setMaxHeight(Integer.MAX_VALUE);
        }

        if (!isThumbnail()) {
            // A listener is added only when none is set, so a rebound holder keeps its first
            // listener and the image data given to it.
            if (!imageView.hasOnClickListeners() && imageData != null) {
                imageView.setOnClickListener(new OnBelsatroContentClick()
                        .setData(data.getImage())
                );
            }
        }
    }

}
