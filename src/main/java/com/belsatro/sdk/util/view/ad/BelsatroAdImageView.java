/*
 * Shows an image ad inside a BelsatroAdView. update styles the view, loads the image through the
 * ad's ImageChooser with an optional modifier from the style, sets click handling and then
 * positions the image container by placement. Clicks and closes are routed through
 * BelsatroAdView's static helpers, so the enclosing BelsatroAdView logs them before navigation or
 * hiding. Null ad data or a missing image resets the view instead of showing anything.
 */
package com.belsatro.sdk.util.view.ad;

import com.belsatro.sdk.util.engine.ScaleTypeHelper;
import style.ImageModifierParser;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

/**
 * Simple ADView for image Ads.
 */
public class BelsatroAdImageView extends BelsatroLifecycleFrameLayout {

    private ViewGroup adImageContainer;
    private ImageView imageView;
    private ImageButton closeButton;

    public BelsatroAdImageView(final Context context) {
        super(context);
        init();
    }

    public BelsatroAdImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroAdImageView(final Context context,
                               final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Defaults are FIT_CENTER, a transparent background, wrap-content size and no padding or
     * margins. A style overrides only what it sets: the crop string is mapped to a scale type by
     * ScaleTypeHelper, and width and height count only when above zero and are converted from dp
     * to pixels. For example, a height of 0 keeps WRAP_CONTENT.
     */
    private void applyStyle(@Nullable final BelsatroStyle style) {
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        int color = Color.TRANSPARENT;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        BelsatroRectangle paddings = null;
        BelsatroRectangle margins = null;
        if (style != null) {
            if (!TextUtils.isEmpty(style.getImageCrop())) {
                scaleType = ScaleTypeHelper.scaleType(style.getImageCrop());
            }
            if (!TextUtils.isEmpty(style.getBgColor())) {
                color = BelsatroUtil.color().hexToColor(style.getBgColor());
            }
            paddings = style.getPadding();
            margins = style.getMargin();
            if (style.getWidth() > 0) {
                width = BelsatroUtil.view().dpToPx(style.getWidth());
            }
            if (style.getHeight() > 0) {
                height = BelsatroUtil.view().dpToPx(style.getHeight());
            }
        }
        BelsatroUtil.view(this).applyPadding(paddings).applyMargin(margins);
        imageView.setScaleType(scaleType);
        setBackgroundColor(color);
        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;
        // setLayoutParams re-applies the params mutated above so the new size takes effect.
        imageView.setLayoutParams(imageView.getLayoutParams());
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attach set to true, so the children found below belong to this layout.
        inflater.inflate(R.layout.belsatro_ad_image_view, this, true);
        adImageContainer = findViewById(R.id.belsatro_ad_image_view_image_container);
        imageView = findViewById(R.id.belsatro_ad_image_view_image);
        closeButton = findViewById(R.id.belsatro_ad_image_view_close_button);
        // Goes through setOnAdClose, so the close is reported to the enclosing BelsatroAdView
        // before this view is hidden.
        BelsatroAdView.setOnAdClose(closeButton, v -> {
            setVisibility(GONE);
        });
    }

    /**
     * Clears the image and background. The container's click listener is replaced by one that only
     * reports clicks, since setOnAdClick always installs a listener.
     */
    private void reset() {
        setBackground(null);
        imageView.setImageDrawable(null);
        BelsatroAdView.setOnAdClick(adImageContainer, null);
    }

    /**
     * Horizontal centring is always added to the given gravity, and width always matches the
     * parent. Only the over placement fills the height; the others wrap it.
     */
    private void setLayoutGravity(final int gravity, final boolean over) {
        final ViewGroup.LayoutParams absLayoutParams = adImageContainer.getLayoutParams();
        if (absLayoutParams instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams) absLayoutParams;
            linearLayoutParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
        }
        if (over) {
            absLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            absLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            absLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            absLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public void update(@Nullable final AdData adData) {
        if(adData == null) {
            reset();
            return;
        }
        if (adData.getImage() == null) {
            reset();
            return;
        }
        // Runs even with a null style so that a reused view falls back to the defaults.
        applyStyle(adData.getStyle());

        final ImageChooser imageChooser = adData.getImage().getImageChooser();
        // The modifier is set only when the ad has a style; it is applied before the image is
        // loaded into the view.
        if(adData.getStyle() != null) {
            imageChooser.setImageModifier(ImageModifierParser.parse(adData.getStyle().getModifier()));
        }
        imageChooser.to(imageView);

        final BelsatroNavigationData navigation = adData.getNavigation();
        // Only a non-empty internal URL makes a click navigate; otherwise clicks are still
        // reported but lead nowhere.
        if (navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl())) {
            BelsatroAdView.setOnAdClick(adImageContainer, new OnBelsatroContentClick().setData(navigation));
        } else {
            BelsatroAdView.setOnAdClick(adImageContainer, null);
        }

        // Placement
        final String placement = adData.getPlacement();
        // Top, bottom and over show the close button. Any other placement, null included, centres
        // vertically with wrapped height and hides the button.
        if ("top".equals(placement)) {
            setLayoutGravity(Gravity.TOP, false);
            closeButton.setVisibility(VISIBLE);
        } else if ("bottom".equals(placement)) {
            setLayoutGravity(Gravity.BOTTOM, false);
            closeButton.setVisibility(VISIBLE);
        } else if ("over".equals(placement)) {
            setLayoutGravity(Gravity.CENTER, true);
            closeButton.setVisibility(VISIBLE);
        } else {
            setLayoutGravity(Gravity.CENTER_VERTICAL, false);
            closeButton.setVisibility(GONE);
        }
    }

}
