/*
 * Builds the toast content by inflating the image_toast layout into this FrameLayout, which holds
 * a card background, an image and a message text. The image is shown only when a chooser is given;
 * an empty key or a null chooser clears and hides it.
 */
package com.belsatro.sdk.util.toast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Only the Context constructor exists, so the view is made in code rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class ImageToastView extends FrameLayout {

	private BelsatroModifiableImageView imageView;
	private CardView backgroundLayout;
	private TextView textView;

	public ImageToastView(@NonNull Context context) {
		super(context);
		init();
	}

	/**
	 * Clears the bitmap and the image service's tag on the image view, then hides it so it takes
	 * no layout space.
	 */
	private void clearImage() {
		imageView.setImageBitmap(null);
		BelsatroImageService.clearTag(imageView);
		imageView.setVisibility(View.GONE);
	}

	/**
	 * Inflating with attachToRoot true makes the layout's views children of this view, so the
	 * findViewById calls must come after it.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.image_toast, this, true);

		setPadding(0, 0, 0, 0);
		setClipChildren(true);
		setClipToPadding(false);
		setWillNotDraw(false);
		backgroundLayout = findViewById(R.id.image_toast_background_layout);
		imageView = findViewById(R.id.image_toast_image);
		textView = findViewById(android.R.id.message);

		// With clipToOutline on, this view is clipped to the outline that the image view's
		// provider computes for it.
		setClipToOutline(true);
		setOutlineProvider(imageView.getOutlineProvider());
		imageView.setImageModifiers(BelsatroModifiableImageView.SQUARE_MODIFIER);
	}

	public void setCardElevation(int elevation) {
		backgroundLayout.setCardElevation(elevation);
	}

	/**
	 * An empty or null key clears the image without a chooser lookup.
	 */
	public ImageToastView setImage(@Nullable String key) {
		if (TextUtils.isEmpty(key)) {
			clearImage();
			return this;
		}
		return setImage(BelsatroUtil.image().getImageChooserForKey(key));
	}

	public void setRadius(float radius) {
		backgroundLayout.setRadius(radius);
	}

	public void setText(@StringRes int resId) {
		setText(getContext().getText(resId));
	}

	public void setTextColor(@ColorInt int textColor) {
		textView.setTextColor(textColor);
	}

	public void setTextGravity(int textGravity) {
		textView.setGravity(textGravity);
	}

	public void setToastBackgroundColor(int backgroundColor) {
		backgroundLayout.setCardBackgroundColor(backgroundColor);
		ViewCompat.setBackgroundTintList(backgroundLayout, ColorStateList.valueOf(backgroundColor));
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public ImageToastView setImage(ImageChooser imageChooser) {
		if (imageChooser == null) {
			clearImage();
			return this;
		}
		imageChooser.to(imageView);
		imageView.setVisibility(View.VISIBLE);
		return this;
	}
}
