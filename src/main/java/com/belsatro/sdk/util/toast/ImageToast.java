/*
 * Shows an ImageToastView in a non-touchable PopupWindow at the top center of the window.
 * Chainable setters pass text, colors and image to the view and return this. show() places the
 * popup, reveals the view and schedules dismiss() after the set duration, 2500 by default.
 */
package com.belsatro.sdk.util.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Toast that shows a text and an image at the top of the window.
 */
public final class ImageToast extends PopupWindow {

	private static final int DEFAULT_DURATION = 2500;

	private final ImageToastView backgroundView;

	private long duration = DEFAULT_DURATION;

	private static final String TAG = "ImageToast";

	/**
	 * The content view starts GONE and is made visible only by show().
	 */
	public ImageToast(Context context) {
		super(context);
		backgroundView = new ImageToastView(context);
		backgroundView.setVisibility(View.GONE);
		setContentView(backgroundView);
		setBackgroundDrawable(null);
		setTouchable(false);
		setAttachedInDecor(true);
		setOverlapAnchor(true);
	}

	public static ImageToast make(@NonNull Context context) {
		return new ImageToast(context);
	}

	@Override
	public void dismiss() {
		// Exceptions from closing the popup are logged, not thrown; the view is hidden only when
		// super.dismiss() returns normally.
		try {
			super.dismiss();
			backgroundView.setVisibility(View.GONE);
		} catch (Exception e) {
			QLog.w(e, TAG, "Error dismissing toast");
		}
	}

	public ImageToast setBackgroundColor(@ColorInt int backgroundColor) {
		backgroundView.setToastBackgroundColor(backgroundColor);
		return this;
	}

	public ImageToast setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * A key with no chooser passes null on, which makes the view clear and hide its image.
	 */
	public ImageToast setImage(@Nullable String key) {
		return setImage(BelsatroUtil.image().getImageChooserForKey(key));
	}

	public ImageToast setText(CharSequence text) {
		backgroundView.setText(text);
		return this;
	}

	public ImageToast setTextColor(@ColorInt int textColor) {
		backgroundView.setTextColor(textColor);
		return this;
	}

	public void show() {
		View view = getContentView();
		if (view != null) {
			try {
				// The popup sits 85% of the toolbar height below the top: a 56 px toolbar gives
				// (int) 47.6 = 47.
				int yOffset = (int) (BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height) * 0.85);
				showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
				backgroundView.setVisibility(View.VISIBLE);
				// Each show schedules its own dismiss; a BadTokenException from an unusable window
				// is logged and nothing is scheduled.
				BelsatroWorkService.runOnUiThreadDelayed(this::dismiss, duration);
			} catch (WindowManager.BadTokenException e) {
				QLog.w(TAG, "Window already closed!");
			}
		}
	}

	public ImageToast setImage(ImageChooser imageChooser) {
		backgroundView.setImage(imageChooser);
		return this;
	}
}
