/*
 * Provides view and window helpers: building a clip path from a drawable's corner radii,
 * converting between dp and px, measuring views, reading and setting system bar sizes and colors,
 * mapping a style's gravity string to a Gravity constant, and adjusting how ViewPager2 handles
 * touches. Methods read what they need from their arguments or from the context returned by
 * BelsatroSettings.getContext(). GradientDrawableCompat records the radii set on it so that
 * clipByDrawable can read them back on releases below API N. The public set-color methods pass
 * through the private icon-color helpers, which change only their own system UI bit.
 */
package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.BelsatroOuterViewPagerTouchInterceptor;

import java.lang.reflect.Field;
import java.util.Arrays;

public class SimpleViewUtilEngine {

    private static final String TAG = "C-SimpleViewUtil";

    /**
     * Appends the drawable's outline within the given bounds to path: a rounded rectangle for a
     * GradientDrawable, a plain rectangle for any other drawable or for null. The caller owns
     * path, and any contours already in it are kept.
     */
    public void clipByDrawable(Drawable drawable, Path path, int left, int top, int right, int bottom) {
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            float[] radii = null;
            try {
                // Below API N the radii are read only from a GradientDrawableCompat, which
                // recorded them when they were set. A plain GradientDrawable on those releases
                // ends up with all-zero radii, which gives square corners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    radii = gradientDrawable.getCornerRadii();
                } else if (gradientDrawable instanceof GradientDrawableCompat) {
                    radii = ((GradientDrawableCompat) gradientDrawable).getCornerRadii();
                }
            } catch (NullPointerException ignored) {
                // getCornerRadii may throw when no radii are set; the uniform corner radius
                // is used instead in the section below
            }

            if (radii == null) {
                // the drawable has no per-corner radii, so fill all corners with its corner radius
                radii = new float[8];
                // Path.addRoundRect takes eight values, an x and a y radius for each corner, so a
                // corner radius of 12 fills all eight slots with 12.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Arrays.fill(radii, gradientDrawable.getCornerRadius());
                } else if (gradientDrawable instanceof GradientDrawableCompat) {
                    Arrays.fill(radii, ((GradientDrawableCompat) gradientDrawable).getCornerRadius());
                }
            }

            path.addRoundRect(left, top, right, bottom, radii, Path.Direction.CW);
        } else {
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        }
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel, so 16dp gives 32px at
     * density 2.0 and 24px at density 1.5.
     */
    public int dpToPx(float valueInDp) {
        DisplayMetrics metrics = BelsatroSettings.getContext().getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics));
    }

    public int getGravity(BelsatroStyle style) {
        return getGravityFromStyle(style);
    }

    /**
     * Returns Gravity.NO_GRAVITY both when the style or its gravity string is null and when the
     * string is not recognised.
     */
    public int getGravityFromStyle(BelsatroStyle style) {
        Integer gravity = getGravityFromStyle(style, Gravity.NO_GRAVITY);
        return gravity == null ? Gravity.NO_GRAVITY : gravity;
    }

    /**
     * Returns null when the activity or its window is missing, so callers can tell an unknown
     * color apart from a real color value, including 0.
     */
    public Integer getNavigationBarColor(BelsatroScreenActivity activity) {
        if (activity == null) {
            return null;
        }
        Window window = activity.getWindow();
        if (window != null) {
            return window.getNavigationBarColor();
        }
        return null;
    }

    /**
     * Returns 0 when the device reports a permanent menu key, which is taken here to mean no
     * on-screen bar, or when the platform has no navigation_bar_height dimension, since
     * getIdentifier gives 0 for a missing resource.
     */
    public int getNavigationBarHeight() {
        Resources resources = BelsatroSettings.getContext().getResources();
        ViewConfiguration viewConfiguration = ViewConfiguration.get(BelsatroSettings.getContext());
        boolean navigationBarShowsOnScreen = !viewConfiguration.hasPermanentMenuKey();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 && navigationBarShowsOnScreen ? resources.getDimensionPixelSize(id) : 0;
    }

    public Integer getStatusBarColor(Activity activity) {
        if (activity == null) {
            return null;
        }
        Window window = activity.getWindow();
        if (window != null) {
            return window.getStatusBarColor();
        }
        return null;
    }

    /**
     * Reads the platform status_bar_height dimension by name. When getIdentifier finds no such
     * resource it gives 0, and the height reported is then 0.
     */
    public int getStatusBarHeight() {
        Resources resources = BelsatroSettings.getContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Uses the width from BelsatroUtil.view().getWindowWidth as the widest the view may be.
     */
    public int getViewHeight(View view) {
        return getViewHeight(view, BelsatroUtil.view().getWindowWidth(view.getContext()));
    }

    /**
     * Measures with AT_MOST referenceWidth and an UNSPECIFIED height, so the view reports the
     * height its content needs when wrapped to that width. As a side effect, the view's measured
     * width and height are replaced.
     */
    public int getViewHeight(View view, int referenceWidth) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(referenceWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }

    /**
     * Same measurement as getViewHeight at the window width, but returns the measured width, which
     * AT_MOST keeps at or below that width.
     */
    public int getViewWidth(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(BelsatroUtil.view().getWindowWidth(view.getContext()), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth();
    }

    public int getWindowHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public int getWindowWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * ViewPager2 holds its pages in a RecyclerView, its first child, and the interceptor is
     * attached to that child. Each call adds a new listener, so calling this twice on one pager
     * registers two.
     */
    public void handleInnerViewPagerTouchIntercept(ViewPager2 viewPager) {
        View childView = viewPager.getChildAt(0);

        if (childView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) childView;
            recyclerView.addOnItemTouchListener(new BelsatroOuterViewPagerTouchInterceptor());

        }
    }

    /**
     * True only between the start and the end of an animation attached to the view; an animation
     * that is set but not yet started counts as not animating.
     */
    public boolean isAnimating(View view) {
        final Animation animation = view.getAnimation();
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    /**
     * Returns false when either view is null; otherwise the result comes from
     * innerView.getLocalVisibleRect, which writes into scrollBounds.
     */
    public boolean isViewInBounds(View view, View innerView) {
        if (view != null && innerView != null) {
            Rect scrollBounds = new Rect();
            view.getHitRect(scrollBounds);
            return innerView.getLocalVisibleRect(scrollBounds);
        }
        return false;
    }

    /**
     * Divides by display density, e.g. 100px at density 2.0 gives 50.
     */
    public int pxToDp(float valueInPx) {
        // Math.round rounds halves up, so 75px at density 2.0 gives 38.
        DisplayMetrics metrics = BelsatroSettings.getContext().getResources().getDisplayMetrics();
        return Math.round(valueInPx / metrics.density);
    }

    /**
     * Reads the pager's RecyclerView and its touch slop through the fields named p and e0,
     * multiplies the slop by four and writes it back; a larger slop means a finger must travel
     * further before a drag starts. Each call multiplies again, so two calls give sixteen times
     * the slop. If either field is missing or inaccessible, a warning is logged and the slop is
     * left unchanged.
     */
    public void reduceViewPager2dragSensitivity(ViewPager2 viewPager) {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("p");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);

            Field touchSlopField = RecyclerView.class.getDeclaredField("e0");
            touchSlopField.setAccessible(true);
            Object touchSlopValue = touchSlopField.get(recyclerView);
            int touchSlop;
            // A null value yields a slop of 0, which stays 0 after scaling.
            if (touchSlopValue != null) {
                Integer slop = (Integer) touchSlopValue;
                touchSlop = slop;
                QLog.d("TESTING", "TouchSlop: %s", slop);
            } else {
                touchSlop = 0;
            }
            touchSlopField.set(recyclerView, touchSlop * 4); // Larger touch slop reduces drag sensitivity
        } catch (NoSuchFieldException | IllegalAccessException e) {
            QLog.w(e, TAG, "Error modifying ViewPager2 drag sensitivity");
        }
    }

    /**
     * Icon contrast is chosen from the requested color, while the bar itself is painted with the
     * shade that getDarkerColor returns for a factor of 0.80f.
     */
    public void setNavigationBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        int sdk = Build.VERSION.SDK_INT;
        // The light-navigation-bar flag exists only from API O, hence this guard.
        if (sdk >= Build.VERSION_CODES.O) {
            setNavigationBarIconColor(window, BelsatroUtil.color().isDarkColor(color));
        }
        window.setNavigationBarColor(BelsatroUtil.color().getDarkerColor(color, 0.80f));

        if (sdk >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(true);
        }
    }

    /**
     * Clears the translucent status flag and asks the window to draw system bar backgrounds;
     * without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, setStatusBarColor has no visible effect.
     */
    public void setStatusBarColor(Activity activity, int color) {
        QLog.d(TAG, "setStatusBarColor: %s", BelsatroUtil.color().colorToHex(color));
        Window window = activity.getWindow();
        int sdk = Build.VERSION.SDK_INT;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Icons are switched before the color is applied: a dark color clears the light-status-bar
        // flag, giving light icons, and a light color sets it, giving dark icons.
        setStatusBarIconColor(window, BelsatroUtil.color().isDarkColor(color));
        window.setStatusBarColor(color);

        if (sdk >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(true);
        }
    }

    /**
     * Walks up through getParent until it reaches the first ViewPager2 and changes only that
     * pager. When getParent gives null before any pager is found, the call does nothing.
     */
    public void toggleViewPagerScrolling(ViewParent viewParent, boolean enable) {

        if(viewParent == null) {
            return;
        }

        if (viewParent instanceof ViewPager2) {
            viewParent.requestDisallowInterceptTouchEvent(enable);
            ((ViewPager2) viewParent).setUserInputEnabled(enable);

        } else {
            toggleViewPagerScrolling(viewParent.getParent(), enable);
        }
    }

    /**
     * Matching ignores case, so "Right" and "RIGHT" both map to Gravity.END, and left/start and
     * right/end are treated alike. An unrecognised string gives Gravity.NO_GRAVITY; defaultValue
     * is used only when the style or its gravity is null.
     */
    public Integer getGravityFromStyle(BelsatroStyle style, Integer defaultValue) {
        if (style != null) {
            final String strGravity = style.getGravity();
            if (strGravity != null) {

                switch (strGravity.toLowerCase()) {
                    case "bottom":
                        return Gravity.BOTTOM;
                    case "center_vertical":
                        return Gravity.CENTER_VERTICAL;
                    case "end":
                    case "right":
                        return Gravity.END;
                    case "start":
                    case "left":
                        return Gravity.START;
                    case "top":
                        return Gravity.TOP;
                    case "center_horizontal":
                        return Gravity.CENTER_HORIZONTAL;
                    case "center":
                        return Gravity.CENTER;
                    default:
                        return Gravity.NO_GRAVITY;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Reads the decor view's current system UI flags and changes only the light-navigation-bar
     * bit, so the other flags on the decor view are kept.
     */
    private static void setNavigationBarIconColor(Window window, boolean isDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = window.getDecorView().getSystemUiVisibility();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (isDark) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                window.getDecorView().setSystemUiVisibility(flags);
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Uses the same bit handling as setNavigationBarIconColor, applied to the light-status-bar
     * bit.
     */
    private void setStatusBarIconColor(Window window, boolean isDark) {
        int flags = window.getDecorView().getSystemUiVisibility();

        if (isDark) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Stores the last radii or radius set on it so they can be read back below API N, where the
     * platform getters are unavailable; from API N both getters defer to GradientDrawable.
     */
    public static class GradientDrawableCompat extends GradientDrawable {
        private float[] cornerRadii;
        private float cornerRadius;

        @Override
        public float[] getCornerRadii() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.getCornerRadii();
            } else if (this.cornerRadii != null) {
                // Returns a copy, so writes to the returned array do not reach the stored one.
                return cornerRadii.clone();
            }

            return null;
        }

        @Override
        public float getCornerRadius() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.getCornerRadius();
            } else {
                return cornerRadius;
            }
        }

        @Override
        public void setCornerRadii(@Nullable final float[] radii) {
            super.setCornerRadii(radii);
            // Null radii reset the stored state to no per-corner radii and a zero radius.
            // Otherwise a copy is kept, so later changes to the caller's array are not seen.
            if (radii == null) {
                cornerRadii = null;
                cornerRadius = 0;
            } else {
                cornerRadii = radii.clone();
            }
        }

        @Override
        public void setCornerRadius(final float radius) {
            // Setting a single radius drops the stored per-corner radii, so below API N
            // getCornerRadii returns null and clipByDrawable falls back to this radius.
            super.setCornerRadius(radius);
            this.cornerRadius = radius;
            cornerRadii = null;
        }
    }
}
