/*
 * Wraps one Android view in a chainable helper that sets layout sizes, margins, padding, gravity,
 * backgrounds, rounded corners, ripples, visibility changes and short property animations on it.
 * The view is held only through a weak reference. Every public method except setupViewWidth(View,
 * int) first fetches it with getView and does nothing, or returns 0 or null, once it has been
 * collected. Style objects supply dp sizes, hex colors and corner radii, which are converted
 * through BelsatroUtil helpers before being written to layout params or drawables. Two view tags
 * carry state between calls: one holds the last background color requested and the other the last
 * visibility requested, so repeated calls can be skipped or animated from the right start.
 */
package com.belsatro.sdk.util.engine;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.AnimRes;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.accessibility.BelsatroArticleAccessibility;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.BelsatroCornerRadiusViewGroup;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Generic over the wrapped view type so getView hands back the caller's own type without a cast;
 * most setters return this, so calls can be strung together.
 */
@SuppressWarnings("unused")
public class ViewUtilEngine<V extends View> {

    private static final String TAG = "ViewEngine";

    /**
     * Returns the view's existing layout params unchanged when it has some, ignoring width and
     * height in that case. Only when there are none does it build new ones of the given size,
     * choosing the subclass by the current parent so later casts such as to
     * LinearLayout.LayoutParams succeed. The new object is not attached to the view here; callers
     * set it themselves after filling in the size.
     */
    private static <V extends View> ViewGroup.LayoutParams getLayoutParams(int width, int height, V view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp == null) {
            if(view.getParent() instanceof LinearLayout) {
                lp = new LinearLayout.LayoutParams(width, height);
            }
            else if(view.getParent() instanceof RecyclerView) {
                lp = new RecyclerView.LayoutParams(width, height);
            }
            else {
                lp = new ViewGroup.MarginLayoutParams(width, height);
            }
        }
        return lp;
    }

    /**
     * Turns the four rectangle fields into the eight-value radius array GradientDrawable expects,
     * one x/y pair per corner, clockwise from top-left: left becomes the top-left corner, top the
     * top-right, right the bottom-right and bottom the bottom-left. Each pair repeats one value,
     * so corners are circular rather than elliptical. A null rectangle leaves the drawable
     * untouched, and the same drawable is returned.
     */
    private static GradientDrawable internalApplyRoundedCorners(BelsatroRectangle styleCornerRadius, GradientDrawable drawable) {
        if(styleCornerRadius == null) {
            return drawable;
        }
        float leftTopRadius = BelsatroUtil.view().dpToPx(styleCornerRadius.getLeft());
        float leftBottomRadius = leftTopRadius;
        float rightTopRadius = BelsatroUtil.view().dpToPx(styleCornerRadius.getTop());
        float rightBottomRadius = rightTopRadius;
        float rightLeftRadius = BelsatroUtil.view().dpToPx(styleCornerRadius.getRight());
        float rightRightRadius = rightLeftRadius;
        float leftLeftRadius = BelsatroUtil.view().dpToPx(styleCornerRadius.getBottom());
        float leftRightRadius = leftLeftRadius;
        float[] outerRadius = new float[] {
                leftTopRadius,leftBottomRadius,
                rightTopRadius,rightBottomRadius,
                rightLeftRadius,rightRightRadius,
                leftLeftRadius,leftRightRadius
        };
        drawable.setCornerRadii(outerRadius);
        return drawable;
    }

    /**
     * Makes the view clip its own drawing, and for view groups its children, to the outline of its
     * background drawable, so rounded corners on the background also cut the content. A corner
     * radius view group also receives the radii directly. Nothing happens when no radii are given,
     * so views without corners keep their current outline settings.
     */
    private void internalSetupOutline(View view, BelsatroRectangle styleCornerRadius) {
        if(styleCornerRadius == null) {
            return;
        }
        if (view instanceof BelsatroCornerRadiusViewGroup) {
            BelsatroCornerRadiusViewGroup viewGroup = (BelsatroCornerRadiusViewGroup) view;
            viewGroup.setCornerRadii(styleCornerRadius);
        }
        // The BACKGROUND provider takes the outline from whatever background is current when the
        // outline is computed, so callers may install the drawable after this call, as
        // applyRoundedCorners does.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(true);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setClipChildren(true);
        }
    }

    /**
     * Weak so that an engine kept in a field, listener or animation callback does not keep the
     * view in memory; every method re-reads it and treats a cleared reference as a no-op.
     */
    private final WeakReference<V> weakView;

    public ViewUtilEngine(V view) {
        this.weakView = new WeakReference<>(view);
    }

    /**
     * Shared tail of the margin setters: writes the params back and requests a layout pass so the
     * change is measured. A null params object, which getMarginLayoutParams returns for params
     * without margins, turns the whole margin call into a no-op.
     */
    private void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        V view = getView();
        if(view == null || layoutParams == null) {
            return;
        }
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * Gives the margin setters params they can edit in place. A view without params first gets new
     * WRAP_CONTENT margin params attached, so a margin can be set before the view has a parent. If
     * the existing params are a plain ViewGroup.LayoutParams without margins, null is returned and
     * the caller skips the change rather than replacing the params type.
     */
    private ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        V view = getView();
        if(view == null) {
            return null;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        }
        if(!(params instanceof ViewGroup.MarginLayoutParams)) {
            return null;
        }
        return (ViewGroup.MarginLayoutParams)params;
    }

    /**
     * Renders the view's current appearance into a new ARGB_8888 bitmap of its laid-out size. It
     * belongs after layout: before that, width and height are 0, and Bitmap.createBitmap rejects
     * zero sizes with an IllegalArgumentException.
     */
    public Bitmap loadBitmap() {
        V view = getView();
        if(view == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(
            view.getWidth(),
            view.getHeight(),
            Bitmap.Config.ARGB_8888
        );
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Fades alpha from its current value to the target over 300 ms with an accelerate-decelerate
     * curve, animating the "alpha" property by name so ObjectAnimator calls setAlpha on each
     * frame. An equal start and target skips the animator entirely.
     */
    public void changeViewAlpha(float alpha) {
        V view = getView();
        if(view == null) {
            return;
        }
        float colorFrom = view.getAlpha();
        float colorTo = alpha;
        if(colorFrom == colorTo) {
            return;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofObject(
                        "alpha",
                        new FloatEvaluator(),
                        colorFrom,
                        colorTo
                )
        );
        objectAnimator.setDuration(300); // milliseconds
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
    }

    /**
     * Animates the view's "elevation" property to the target the same way changeViewAlpha animates
     * alpha. For a CardView the start value is read from its card elevation rather than the view
     * elevation. When that start equals the target, no animator is created.
     */
    public ViewUtilEngine<V> changeViewElevation(float elevation) {
        V view = getView();
        if(view == null) {
            return this;
        }
        float colorFrom;
        if(view instanceof CardView) {
            colorFrom = ((CardView)view).getCardElevation();
        }
        else {
            colorFrom = view.getElevation();
        }
        float colorTo = elevation;
        if(colorFrom == colorTo) {
            return this;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofObject(
                        "elevation",
                        new FloatEvaluator(),
                        colorFrom,
                        colorTo
                )
        );
        objectAnimator.setDuration(300); // milliseconds
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
        return this;
    }

    /**
     * Applies a style's background color and corner radii, choosing the approach by view type. A
     * CardView without radii gets radius 0 and the color. A CardView with radii and color 0 gets
     * its corners set on the card itself. Every other case, including a CardView with radii and a
     * non-zero color, falls through to a rounded GradientDrawable background with outline
     * clipping. With a null style the color stays 0 and the radii null, giving a square
     * transparent background.
     */
    public ViewUtilEngine<V> applyRadiusBackground(BelsatroStyle separatorStyle) {
        V view = getView();
        if(view == null) {
            return this;
        }
        BelsatroRectangle cornerRadius = null;
        // 0 is tested below as the transparent case; hexToColor also receives 0 as its second
        // argument.
        int bgColor = 0;
        if(separatorStyle != null) {
            cornerRadius = separatorStyle.getCornerRadii();
            bgColor = BelsatroUtil.color().hexToColor(separatorStyle.getBgColor(), 0);
        }
        if(view instanceof CardView) {
            CardView cardView = (CardView)view;
            if(cornerRadius == null) {
                cardView.setRadius(0);
                cardView.setCardBackgroundColor(bgColor);
                return this;
            }
            else if(bgColor == 0) {
                // Above API level S_V2, a MaterialCardView gets each corner sized separately
                // through its shape appearance model. It uses the same left, top, right, bottom to
                // top-left, top-right, bottom-right, bottom-left order as
                // internalApplyRoundedCorners.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && view instanceof com.google.android.material.card.MaterialCardView) {
                    com.google.android.material.card.MaterialCardView materialCardView = (com.google.android.material.card.MaterialCardView)view;
                    SimpleViewUtilEngine viewUtil = BelsatroUtil.view();
                    materialCardView.setShapeAppearanceModel(
                        materialCardView.getShapeAppearanceModel()
                            .toBuilder()
                            .setTopLeftCornerSize(viewUtil.dpToPx(cornerRadius.getLeft()))
                            .setTopRightCornerSize(viewUtil.dpToPx(cornerRadius.getTop()))
                            .setBottomRightCornerSize(viewUtil.dpToPx(cornerRadius.getRight()))
                            .setBottomLeftCornerSize(viewUtil.dpToPx(cornerRadius.getBottom()))
                            .build()
                    );
                }
                else {
                    // A plain CardView takes only one radius, so the largest of the four is used:
                    // radii of 4, 8, 0 and 2 dp give 8 dp on every corner.
                    int maxCornerRadius = BelsatroUtil.math().max(
                            cornerRadius.getTop(),
                            cornerRadius.getRight(),
                            cornerRadius.getBottom(),
                            cornerRadius.getLeft());
                    cardView.setRadius(BelsatroUtil.view().dpToPx(maxCornerRadius));
                }
                cardView.setCardBackgroundColor(bgColor);
                return this;
            }
        }
        GradientDrawable drawable = new SimpleViewUtilEngine.GradientDrawableCompat();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(bgColor);
        internalApplyRoundedCorners(cornerRadius, drawable);
        internalSetupOutline(view, cornerRadius);
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setClipChildren(true);
        }
        view.setBackground(drawable);
        return this;
    }

    /**
     * Sets the background color, optionally fading to it. The color tag holds the last requested
     * target, and when present it overrides fromColorInt, so back-to-back calls fade from where
     * the previous call was heading. Example: the tag holds red and blue is requested with a
     * transition, so the start becomes red, the tag becomes blue and a 300 ms fade runs from red
     * to blue. Asking for the color already stored returns at once.
     */
    public ViewUtilEngine<V> changeViewBackgroundColor(boolean transition, int toColorInt, @Nullable Integer fromColorInt) {
        V view = getView();
        if(view == null) {
            return this;
        }
        Integer id = (Integer) view.getTag(R.id.color_tag_id);
        if(id != null) {
            if(id == toColorInt) {
                return this;
            }
            else {
                fromColorInt = id;
            }
        }
        // The tag is written before any animation starts, so a call made during the fade already
        // sees the new target.
        view.setTag(R.id.color_tag_id, toColorInt);
        // Without a transition, or with no known start color on a first call, the color is set
        // directly; CardView colors go through setCardBackgroundColor.
        if(!transition || fromColorInt == null) {
            if(view instanceof CardView) {
                CardView cardView = (CardView)view;
                cardView.setCardBackgroundColor(toColorInt);
            }
            else {
                view.setBackgroundColor(toColorInt);
            }
            return this;
        }
        // fromColorInt is an Integer and toColorInt an int, so this compares values after
        // unboxing, not references.
        if(fromColorInt != toColorInt) {
            ObjectAnimator colorFade;
            if(view instanceof CardView) {
                CardView cardView = (CardView)view;
                // ArgbEvaluator blends each channel separately, so the fade passes through
                // intermediate colors; the property name cardBackgroundColor makes ObjectAnimator
                // call the card's setCardBackgroundColor on each frame.
                colorFade = ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofObject(
                        "cardBackgroundColor",
                        new ArgbEvaluator(),
                        fromColorInt,
                        toColorInt
                    )
                );
            }
            else {
                colorFade = ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofObject(
                        "backgroundColor",
                        new ArgbEvaluator(),
                        fromColorInt,
                        toColorInt
                    )
                );
            }
            colorFade.setDuration(300); // milliseconds
            colorFade.setInterpolator(new AccelerateDecelerateInterpolator());
            colorFade.start();
            return this;
        }
        return this;
    }

    /**
     * Replaces the background with a rectangle GradientDrawable of the given color and rounded
     * corners, and turns on outline clipping so content follows the corners. A null cornerRadius
     * gives a square background and leaves the outline settings alone.
     */
    public ViewUtilEngine<V> applyRoundedCorners(int bgColorInt, BelsatroRectangle cornerRadius) {
        V view = getView();
        if(view == null) {
            return this;
        }
        GradientDrawable drawable = new SimpleViewUtilEngine.GradientDrawableCompat();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(bgColorInt);
        internalApplyRoundedCorners(cornerRadius, drawable);
        internalSetupOutline(view, cornerRadius);
        view.setBackground(drawable);
        return this;
    }

    /**
     * Background color 0 is fully transparent.
     */
    public ViewUtilEngine<V> applyRoundedCorners(BelsatroRectangle cornerRadius) {
        return applyRoundedCorners(0, cornerRadius);
    }

    /**
     * Builds a rectangle with the same dp value on all four sides, so every corner gets that
     * radius.
     */
    public ViewUtilEngine<V> applyRoundedCorners(int cornerRadius) {
        BelsatroRectangle cornerRadii = new BelsatroRectangle();
        cornerRadii.setLeft(cornerRadius);
        cornerRadii.setTop(cornerRadius);
        cornerRadii.setRight(cornerRadius);
        cornerRadii.setBottom(cornerRadius);
        return applyRoundedCorners(0, cornerRadii);
    }

    /**
     * Margins arrive in dp and are converted before setMargin; a null rectangle sets all four
     * margins to 0 rather than leaving them as they were.
     */
    public ViewUtilEngine<V> applyMargin(BelsatroRectangle margin) {
        if(margin != null) {
            setMargin(
                    BelsatroUtil.view().dpToPx(margin.getLeft()),
                    BelsatroUtil.view().dpToPx(margin.getTop()),
                    BelsatroUtil.view().dpToPx(margin.getRight()),
                    BelsatroUtil.view().dpToPx(margin.getBottom())
            );
        }
        else {
            setMargin(0,0,0,0);
        }
        return this;
    }

    /**
     * A null rectangle resets padding to 0. For a CardView, the dp values go to setContentPadding
     * instead of the view padding.
     */
    public ViewUtilEngine<V> applyPadding(BelsatroRectangle padding) {
        V view = getView();
        if(view == null) {
            return this;
        }
        if(padding == null) {
            view.setPadding(0, 0, 0, 0);
            return this;
        }
        if(view instanceof CardView) {
            CardView cardView = (CardView) view;
            cardView.setContentPadding(
                    BelsatroUtil.view().dpToPx(padding.getLeft()),
                    BelsatroUtil.view().dpToPx(padding.getTop()),
                    BelsatroUtil.view().dpToPx(padding.getRight()),
                    BelsatroUtil.view().dpToPx(padding.getBottom())
            );
        }
        else {
            view.setPadding(
                    BelsatroUtil.view().dpToPx(padding.getLeft()),
                    BelsatroUtil.view().dpToPx(padding.getTop()),
                    BelsatroUtil.view().dpToPx(padding.getRight()),
                    BelsatroUtil.view().dpToPx(padding.getBottom())
            );
        }
        return this;
    }

    public ViewUtilEngine<V> applyBackgroundColor(int bgColor) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setBackgroundColor(bgColor);
        return this;
    }

    /**
     * When the style has no bgColor, the current background stays in place, whereas
     * applyRadiusBackground always replaces it.
     */
    public ViewUtilEngine<V> applyBackgroundColor(BelsatroStyle style) {
        V view = getView();
        if(style == null || view == null) {
            return this;
        }
        if(!TextUtils.isEmpty(style.getBgColor())) {
            view.setBackgroundColor(BelsatroUtil.color().hexToColor(style.getBgColor()));
        }
        return this;
    }

    /**
     * Hands the view to a new BelsatroArticleAccessibility configured with the article type and
     * data, both of which may be null.
     */
    public ViewUtilEngine<V> applyAccessibility(@Nullable BelsatroAccessibilityData accessibilityData, @Nullable String type) {
        V view = getView();
        if(view == null) {
            return null;
        }
        BelsatroArticleAccessibility belsatroArticleAccessibility = new BelsatroArticleAccessibility(view);
        belsatroArticleAccessibility
                .setArticleType(type)
                .setAccessibilityData(accessibilityData);
        return this;
    }

    /**
     * Applies only the margin and padding parts of a style; colors, size and corners need their
     * own calls. A null style changes nothing, whereas applyMargin and applyPadding given null
     * would reset to 0.
     */
    public ViewUtilEngine<V> style(BelsatroStyle style) {
        V view = getView();
        if(view == null) {
            return this;
        }
        if(style == null) {
            return this;
        }
        applyMargin(style.getMargin());
        applyPadding(style.getPadding());
        return this;
    }

    public ViewUtilEngine<V> enabled(boolean enabled) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setEnabled(enabled);
        return this;
    }

    public ViewUtilEngine<V> clickable(boolean clickable) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setClickable(clickable);
        return this;
    }

    public ViewUtilEngine<V> setBackgroundColor(int colorInt) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setBackgroundColor(colorInt);
        return this;
    }

    /**
     * Builds a gradient background from a style's start, center and end colors, each optional.
     * Only the non-empty ones are used, in that order, so the drawable gets between zero and three
     * colors. The style itself must be non-null; a missing gradient returns without touching the
     * background.
     */
    public void setBackgroundGradient(BelsatroStyle style) {
        V view = getView();
        if(view == null) {
            return;
        }
        if(style.getBgGradient() == null) {
            return;
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A radial gradient's radius is 40% of the larger window dimension, for example 0.4 ×
        // max(1080, 2340) = 936 px, so the spread does not depend on the view's own size. Any type
        // other than "radial" is drawn as a linear gradient.
        if("radial".equals(style.getBgGradient().getType())) {
            Context context = BelsatroSettings.getContext();
            gradientDrawable.setGradientRadius((float)(0.4 * Math.max(
                    BelsatroUtil.view().getWindowWidth(context),
                    BelsatroUtil.view().getWindowHeight(context)
            )));
            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        }
        else {
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        }
        ArrayList<Integer> colors = new ArrayList<>();
        String startColor = style.getBgGradient().getStartColor();
        String centerColor = style.getBgGradient().getCenterColor();
        String endColor = style.getBgGradient().getEndColor();
        if (!CTextUtils.isEmpty(startColor)) {
            colors.add(BelsatroUtil.color().hexToColor(startColor));
        }
        if (!CTextUtils.isEmpty(centerColor)) {
            colors.add(BelsatroUtil.color().hexToColor(centerColor));
        }
        if (!CTextUtils.isEmpty(endColor)) {
            colors.add(BelsatroUtil.color().hexToColor(endColor));
        }
        int[] finalColors = new int[colors.size()];
        for(int i=0; i<colors.size(); i++) {
            finalColors[i] = colors.get(i);
        }
        gradientDrawable.setColors(finalColors);
        // Only the four right angles are mapped, counterclockwise from left-to-right, so 90 runs
        // bottom-to-top. Any other angle, and any type that is neither "linear" nor "radial",
        // keeps the drawable's default orientation.
        if("linear".equals(style.getBgGradient().getType())) {
            switch (style.getBgGradient().getAngle()) {
                case 0:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    break;
                case 90:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
                    break;
                case 180:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    break;
                case 270:
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                    break;
            }
        }
        // The corners here are only on the drawable; unlike applyRoundedCorners, no outline
        // clipping is set up, so content is not clipped to them.
        if(style.getCornerRadii() != null) {
            internalApplyRoundedCorners(style.getCornerRadii(), gradientDrawable);
        }
        view.setBackground(gradientDrawable);
    }

    /**
     * Sets the shared-element transition name through ViewCompat, after logging the view and the
     * name.
     */
    public ViewUtilEngine<V> setTransitionName(String transitionName) {
        V view = getView();
        if(view == null) {
            return this;
        }
        QLog.d(TAG, "v[%s] transitionName: %s", view, transitionName);
        ViewCompat.setTransitionName(view, transitionName);
        return this;
    }

    public ViewUtilEngine<V> setMargin(int margin) {
        return setMargin(margin, margin, margin, margin);
    }

    /**
     * Margins are in pixels here, unlike applyMargin, which takes dp. If the params cannot hold
     * margins, nothing changes.
     */
    public ViewUtilEngine<V> setMargin(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        if(layoutParams != null) {
            layoutParams.setMargins(left, top, right, bottom);
        }
        setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Each single-side setter reads the other three margins from the current params and writes
     * them back unchanged, so only one side moves.
     */
    public ViewUtilEngine<V> setMarginLeft(int left) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        if(layoutParams != null) {
            layoutParams.setMargins(left, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        setLayoutParams(layoutParams);
        return this;
    }

    public ViewUtilEngine<V> setMarginRight(int right) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        if(layoutParams != null) {
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, right, layoutParams.bottomMargin);
        }
        setLayoutParams(layoutParams);
        return this;
    }

    public ViewUtilEngine<V> setMarginTop(int top) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        if(layoutParams != null) {
            layoutParams.setMargins(layoutParams.leftMargin, top, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        setLayoutParams(layoutParams);
        return this;
    }

    public ViewUtilEngine<V> setMarginBottom(int bottom) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        if(layoutParams != null) {
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottom);
        }
        setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Padding is in pixels and goes to the view padding even for a CardView, unlike applyPadding.
     */
    public ViewUtilEngine<V> setPadding(int padding) {
        return setPadding(padding, padding, padding, padding);
    }

    public ViewUtilEngine<V> setPadding(int left, int top, int right, int bottom) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setPadding(left, top, right, bottom);
        return this;
    }

    /**
     * The gravity comes from the style through the shared helper and is then placed on the layout
     * params by setGravity.
     */
    public ViewUtilEngine<V> setGravityFromStyle(BelsatroStyle style) {
        setGravity(BelsatroUtil.view().getGravityFromStyle(style));
        return this;
    }

    /**
     * Sets where the view sits inside its parent through its layout params, not the gravity of its
     * own content. LinearLayout and FrameLayout params take the value directly. RelativeLayout
     * params have no gravity field, so a single gravity constant is turned into one
     * parent-alignment rule. Other params types, and views without params, are left alone.
     */
    public ViewUtilEngine<V> setGravity(int gravity) {
        V view = getView();
        if(view == null) {
            return this;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp == null) {
            return this;
        }
        if(lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)lp).gravity = gravity;
        }
        else if(lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams)lp).gravity = gravity;
        }
        else if(lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)lp;
            // Only exact constants match, so a combined value such as LEFT | TOP adds no rule;
            // CENTER has its own case. addRule only adds, so rules from earlier calls stay on the
            // params.
            switch (gravity) {
                case Gravity.LEFT: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                }
                case Gravity.START: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    break;
                }
                case Gravity.RIGHT: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                }
                case Gravity.END: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    break;
                }
                case Gravity.BOTTOM: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                }
                case Gravity.TOP: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                }
                case Gravity.CENTER: {
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
                }
                case Gravity.CENTER_HORIZONTAL: {
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
                }
                case Gravity.CENTER_VERTICAL: {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                }
            }
        }
        // Setting the params again requests a layout so the new gravity or rule takes effect.
        view.setLayoutParams(lp);
        return this;
    }

    /**
     * Defaults to filling the parent's width and wrapping the height when the style gives no size.
     */
    public ViewUtilEngine<V> setViewSize(BelsatroStyle style) {
        return setViewSize(style, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Width and height are written in two steps. If the view has no params, the width step creates
     * them with WRAP_CONTENT height and the height step then overwrites that height.
     */
    public ViewUtilEngine<V> setViewSize(int w, int h) {
        setViewWidth(w);
        setViewHeight(h);
        return this;
    }

    /**
     * Pixel width; a view without params gets plain ViewGroup.LayoutParams with WRAP_CONTENT
     * height.
     */
    public ViewUtilEngine<V> setViewWidth(int w) {
        V view = getView();
        if(view == null) {
            return this;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else {
            layoutParams.width = w;
        }
        view.setLayoutParams(layoutParams);
        return this;
    }

    public ViewUtilEngine<V> setViewHeight(int h) {
        V view = getView();
        if(view == null) {
            return this;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h);
        }
        else {
            layoutParams.height = h;
        }
        view.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Sizes the view from a style's width and height in dp and its size, which is used as a
     * LinearLayout weight. Inside a LinearLayout, a positive size makes the view share the main
     * axis by weight unless that axis has an explicit dimension, which then wins and clears the
     * weight. Outside a LinearLayout, each missing or non-positive dimension falls back to the
     * default passed in. ViewPager2 pages fill their parent whatever the style says.
     */
    public ViewUtilEngine<V> setViewSize(BelsatroStyle style, int defaultWidth, int defaultHeight) {
        V view = getView();
        if(view == null) {
            return this;
        }
        // Pages of a ViewPager2, directly or through its RecyclerView, fill their parent
        if(view.getParent() instanceof ViewPager2 || (view.getParent() instanceof RecyclerView && view.getParent().getParent() instanceof ViewPager2)) {
            // getLayoutParams may return the view's existing params with another size, so both
            // dimensions are set explicitly afterwards.
            ViewGroup.LayoutParams pageParams = getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, view);
            pageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            pageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(pageParams);
            return this;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams(defaultWidth, defaultHeight, view);
        int width = 0;
        int height = 0;
        int size = 0;
        if(style != null) {
            width = BelsatroUtil.view().dpToPx(style.getWidth());
        }
        if(style != null) {
            height = BelsatroUtil.view().dpToPx(style.getHeight());
        }
        if(style != null) {
            size = style.getSize();
        }
        // Both checks are needed: the params type allows the weight cast at the end, and the
        // parent type supplies the orientation. Example: a horizontal parent, style width 0 and
        // size 2 give width 0 and weight 2, so the view takes its share of the leftover width.
        if(layoutParams instanceof LinearLayout.LayoutParams && view.getParent() instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout)view.getParent();
            if(size > 0) {
                if(linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    if(width > 0) {
                        layoutParams.width = width;
                        size = 0;
                    }
                    else {
                        layoutParams.width = 0;
                    }
                    // Cross-axis height in a row: when the parent has a fixed positive height, the
                    // child fills it unless a height is given; otherwise the child wraps its
                    // content unless a height is given.
                    ViewGroup.LayoutParams linearLayoutLayoutParams = linearLayout.getLayoutParams();
                    if(linearLayoutLayoutParams != null && linearLayoutLayoutParams.height > 0) {
                        if(height > 0) {
                            layoutParams.height = height;
                        }
                        else {
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                    }
                    else {
                        if(height <= 0) {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        else {
                            layoutParams.height = height;
                        }
                    }
                }
                else {
                    // Column case: the width fills the column unless set, and the height mirrors
                    // the row case, where an explicit height clears the weight and height 0 lets
                    // the weight decide.
                    if(width > 0) {
                        layoutParams.width = width;
                    }
                    else {
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if(height > 0) {
                        layoutParams.height = height;
                        size = 0;
                    }
                    else {
                        layoutParams.height = 0;
                    }
                }
            }
            else {
                // Without a positive size: in a row a missing width wraps, in a column it fills,
                // and a missing height always wraps; the weight then receives the size value as it
                // stands.
                if(linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    if(width <= 0) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    else {
                        layoutParams.width = width;
                    }
                }
                else {
                    if(width > 0) {
                        layoutParams.width = width;
                    }
                    else {
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
                if(height <= 0) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                else {
                    layoutParams.height = height;
                }
            }
            ((LinearLayout.LayoutParams)layoutParams).weight = (float)size;
        }
        else {
            // Other parents: each dimension is the style value in px when positive, otherwise the
            // default passed in.
            if(width > 0) {
                layoutParams.width = width;
            }
            else {
                layoutParams.width = defaultWidth;
            }
            if(height > 0) {
                layoutParams.height = height;
            }
            else {
                layoutParams.height = defaultHeight;
            }
        }
        view.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Sets visibility at once, without animation and without updating the visibility tag that
     * toggleViewVisibility reads.
     */
    public ViewUtilEngine<V> setVisibility(int visibility) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setVisibility(visibility);
        return this;
    }

    /**
     * Fades with the platform fade_in and fade_out animations and uses GONE when hiding.
     */
    public ViewUtilEngine<V> toggleViewVisibility(boolean isVisible) {
        return toggleViewVisibility(isVisible, android.R.anim.fade_in, android.R.anim.fade_out,  View.GONE);
    }

    /**
     * goneAs lets the caller hide with INVISIBLE instead of GONE, so the view keeps its space.
     */
    public ViewUtilEngine<V> toggleViewVisibility(boolean isVisible, int goneAs) {
        return toggleViewVisibility(isVisible, android.R.anim.fade_in, android.R.anim.fade_out,  goneAs);
    }

    public ViewUtilEngine<V> toggleViewVisibility(boolean isVisible, @AnimRes Integer enterAnimationId,
                                                                 @AnimRes Integer exitAnimationId) {
        return toggleViewVisibility(isVisible, enterAnimationId, exitAnimationId, View.GONE);
    }

    /**
     * Shows or hides the view with optional view animations. The current state comes from the
     * visibility tag when present, otherwise from whether the view is VISIBLE. A view whose exit
     * animation is still running, and whose visibility has not yet been changed here, therefore
     * already counts as hidden. A request matching that state does nothing; a null animation id
     * switches at once.
     */
    public ViewUtilEngine<V> toggleViewVisibility(boolean isVisible, @AnimRes Integer enterAnimationId,
                                                                 @AnimRes Integer exitAnimationId, int goneAs) {
        V view = getView();
        if(view == null) {
            return this;
        }
        // A running animation is stopped before the state is decided, so only one view animation
        // runs at a time.
        if(BelsatroUtil.view().isAnimating(view)) {
            view.clearAnimation();
        }
        boolean canBeVisible;

        if (view.getVisibility() == View.VISIBLE) {
            canBeVisible = true;
        }
        else {
            canBeVisible = false;
        }
        Boolean tag = (Boolean) view.getTag(R.bool.util_is_visible);
        if (tag != null) {
            canBeVisible = tag;
        }
        if (isVisible == canBeVisible) {
            QLog.d("SearchAdapter", "No visibility change needed");
            return this;
        }

        // The view is made VISIBLE right after its enter animation starts, so the animation plays
        // on a visible view.
        if (isVisible) {
            if(enterAnimationId != null) {
                Animation anim = AnimationUtils.loadAnimation(view.getContext(), enterAnimationId);
                view.startAnimation(anim);
            }
            view.setVisibility(View.VISIBLE);
        }
        else {
            // With an exit animation, visibility is not changed here; the AnimationEndListener
            // receives the view and goneAs for the end of the animation.
            if(exitAnimationId != null) {
                Animation anim = AnimationUtils.loadAnimation(view.getContext(), exitAnimationId);
                anim.setAnimationListener(new AnimationEndListener(view, goneAs));
                view.startAnimation(anim);
            }
            else {
                view.setVisibility(goneAs);
            }
        }

        // The tag records the requested state after every change, so a repeated request made
        // before the exit animation ends is skipped.
        view.setTag(R.bool.util_is_visible, isVisible);
        return this;
    }

    /**
     * Builds a ripple drawable from the modifiable_ripple resource and recolors its layers. The
     * background layer gets bgColorInt and the mask layer rippleMaskColorInt; both take the given
     * GradientDrawable shape and, when given, per-corner radii. The ripple color itself is set on
     * the RippleDrawable.
     */
    public Drawable createRippleDrawable(Context context,
                                         int bgColorInt,
                                         int rippleColorInt,
                                         int rippleMaskColorInt,
                                         int gradientDrawableMode,
                                         @Nullable BelsatroRectangle cornerRadius) {
        context.getResources();
        Drawable rippleBackgroundDrawable = null;
        // mutate gives this copy its own state, so recoloring it does not change other drawables
        // loaded from the same resource.
        Drawable loadedRippleBackgroundDrawable = ContextCompat.getDrawable(context, R.drawable.modifiable_ripple);
        if(loadedRippleBackgroundDrawable != null) {
            rippleBackgroundDrawable = loadedRippleBackgroundDrawable.mutate();
        }
        if(rippleBackgroundDrawable == null) {
            // Ripple drawable could not be loaded, fall back to a plain background
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(bgColorInt);
            rippleBackgroundDrawable = gradientDrawable;
        }
        // Only a LayerDrawable has layers to recolor; a plain fallback is returned as it is.
        if(!(rippleBackgroundDrawable instanceof LayerDrawable)) {
            return rippleBackgroundDrawable;
        }
        LayerDrawable layerDrawable = (LayerDrawable)rippleBackgroundDrawable;
        // Layers are found by id; a layer that is missing, or is not a GradientDrawable, is left
        // unchanged.
        Drawable bgRippleColor = layerDrawable.findDrawableByLayerId(R.id.modifiable_ripple_background_layer);
        if(bgRippleColor instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) bgRippleColor;
            gradientDrawable.setColor(bgColorInt);
            gradientDrawable.setShape(gradientDrawableMode);
            // Same corner order as internalApplyRoundedCorners: left, top, right and bottom become
            // the top-left, top-right, bottom-right and bottom-left corners.
            if(cornerRadius != null) {
                float leftTopRadius = BelsatroUtil.view().dpToPx(cornerRadius.getLeft());
                float leftBottomRadius = leftTopRadius;
                float rightTopRadius = BelsatroUtil.view().dpToPx(cornerRadius.getTop());
                float rightBottomRadius = rightTopRadius;
                float rightLeftRadius = BelsatroUtil.view().dpToPx(cornerRadius.getRight());
                float rightRightRadius = rightLeftRadius;
                float leftLeftRadius = BelsatroUtil.view().dpToPx(cornerRadius.getBottom());
                float leftRightRadius = leftLeftRadius;
                float[] outerRadius = new float[] {
                        leftTopRadius,leftBottomRadius,
                        rightTopRadius,rightBottomRadius,
                        rightLeftRadius,rightRightRadius,
                        leftLeftRadius,leftRightRadius
                };
                gradientDrawable.setCornerRadii(outerRadius);
            }
        }
        // The android.R.id.mask layer bounds where the ripple may draw, and only its alpha counts
        // for that, so an opaque mask color lets the ripple cover the whole shape.
        Drawable bgRippleMask = layerDrawable.findDrawableByLayerId(android.R.id.mask);
        if(bgRippleMask instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) bgRippleMask;
            gradientDrawable.setColor(rippleMaskColorInt);
            gradientDrawable.setShape(gradientDrawableMode);
            if(cornerRadius != null) {
                float leftTopRadius = BelsatroUtil.view().dpToPx(cornerRadius.getLeft());
                float leftBottomRadius = leftTopRadius;
                float rightTopRadius = BelsatroUtil.view().dpToPx(cornerRadius.getTop());
                float rightBottomRadius = rightTopRadius;
                float rightLeftRadius = BelsatroUtil.view().dpToPx(cornerRadius.getRight());
                float rightRightRadius = rightLeftRadius;
                float leftLeftRadius = BelsatroUtil.view().dpToPx(cornerRadius.getBottom());
                float leftRightRadius = leftLeftRadius;
                float[] outerRadius = new float[] {
                        leftTopRadius,leftBottomRadius,
                        rightTopRadius,rightBottomRadius,
                        rightLeftRadius,rightRightRadius,
                        leftLeftRadius,leftRightRadius
                };
                gradientDrawable.setCornerRadii(outerRadius);
            }
        }
        if(layerDrawable instanceof RippleDrawable) {
            int alpha = Color.alpha(rippleColorInt);
            // A fully opaque ripple color has its alpha replaced by 140 while red, green and blue
            // are kept, so 0xFF336699 becomes 0x8C336699. Colors that already carry transparency
            // are used unchanged.
            if(alpha >= 255) {
                ((RippleDrawable)layerDrawable).setColor(
                        ColorStateList.valueOf(Color.argb(
                                140,
                                Color.red(rippleColorInt),
                                Color.green(rippleColorInt),
                                Color.blue(rippleColorInt)
                        ))
                );
            }
            else {
                ((RippleDrawable)layerDrawable).setColor(
                        ColorStateList.valueOf(rippleColorInt)
                );
            }
        }
        return rippleBackgroundDrawable;
    }

    /**
     * Puts a ripple over the view's content as its foreground. Defaults come from default_ripple:
     * the style's primary color becomes the ripple color and its secondary color the mask color. A
     * "circle_modifier" modifier, matched without regard to case, makes the shape an oval. The
     * background layer color is 0, and outline clipping follows the style's radii.
     */
    public ViewUtilEngine<V> setupRippleForeground(BelsatroStyle style) {
        V view = getView();
        if(view == null) {
            return this;
        }
        int colorInt = BelsatroSettings.getColor(R.color.default_ripple);
        int rippleColor = BelsatroSettings.getColor(R.color.default_ripple);
        BelsatroRectangle cornerRadius = null;
        int rippleShape = GradientDrawable.RECTANGLE;
        if (null != style) {
            cornerRadius = style.getCornerRadii();
            if (!TextUtils.isEmpty(style.getPrimaryColor())) {
                colorInt = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            }
            if (!TextUtils.isEmpty(style.getSecondaryColor())) {
                rippleColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor());
            }
            if ("circle_modifier".equalsIgnoreCase(style.getModifier())) {
                rippleShape = GradientDrawable.OVAL;
            }
        }
        Drawable drawable = createRippleDrawable(view.getContext(), 0, colorInt, rippleColor, rippleShape, cornerRadius);
        internalSetupOutline(view, cornerRadius);
        view.setForeground(drawable);
        return this;
    }

    /**
     * Like the style-based foreground version but installed as the background: the style's bgColor
     * fills the background layer, the primary color is the ripple color and the secondary color
     * the mask.
     */
    public ViewUtilEngine<V> setupRippleBackground(BelsatroStyle style) {
        V view = getView();
        if(view == null) {
            return this;
        }
        int colorInt = BelsatroSettings.getColor(R.color.default_ripple_background);
        int rippleColor = BelsatroSettings.getColor(R.color.default_ripple);
        int rippleMaskColorInt = BelsatroSettings.getColor(R.color.default_ripple);
        int rippleShape = GradientDrawable.RECTANGLE;
        BelsatroRectangle cornerRadius = null;
        if (null != style) {
            cornerRadius = style.getCornerRadii();
            if (!TextUtils.isEmpty(style.getBgColor())) {
                colorInt = BelsatroUtil.color().hexToColor(style.getBgColor());
            }
            if (!TextUtils.isEmpty(style.getPrimaryColor())) {
                rippleColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            }
            if (!TextUtils.isEmpty(style.getSecondaryColor())) {
                rippleMaskColorInt = BelsatroUtil.color().hexToColor(style.getSecondaryColor());
            }
            if ("circle_modifier".equalsIgnoreCase(style.getModifier())) {
                rippleShape = GradientDrawable.OVAL;
            }
        }
        Drawable drawable = createRippleDrawable(view.getContext(), colorInt, rippleColor, rippleMaskColorInt, rippleShape, cornerRadius);
        internalSetupOutline(view, cornerRadius);
        view.setBackground(drawable);
        return this;
    }

    /**
     * Rectangle ripple over a solid background color.
     */
    public ViewUtilEngine<V> setupRippleForeground(int bgColorInt, int rippleColorInt) {
        return setupRippleForeground(bgColorInt, rippleColorInt, GradientDrawable.RECTANGLE);
    }

    public ViewUtilEngine<V> setupRippleForeground(int bgColorInt, int rippleColorInt, int gradientMode) {
        V view = getView();
        if(view == null) {
            return this;
        }
        view.setBackgroundColor(bgColorInt);
        // The view's background holds the color; the foreground's background layer stays
        // transparent (0) so it does not cover the content. -1 is opaque white, so the mask covers
        // the whole shape.
        Drawable drawable = createRippleDrawable(view.getContext(), 0, rippleColorInt, -1, gradientMode, null);
        view.setForeground(drawable);
        return this;
    }

    /**
     * Uses one dp radius for all four corners and sets up outline clipping, so the content is
     * clipped to the ripple's rounded shape.
     */
    public ViewUtilEngine<V> setupRippleBackground(int bgColorInt, int rippleColorInt, int maskColorInt, int gradientMode, int roundCorner) {
        V view = getView();
        if(view == null) {
            return this;
        }
        BelsatroRectangle cornerRadius = new BelsatroRectangle();
        cornerRadius.setTop(roundCorner);
        cornerRadius.setRight(roundCorner);
        cornerRadius.setBottom(roundCorner);
        cornerRadius.setLeft(roundCorner);
        Drawable drawable = createRippleDrawable(view.getContext(), bgColorInt, rippleColorInt, maskColorInt, gradientMode, cornerRadius);
        internalSetupOutline(view, cornerRadius);
        view.setBackground(drawable);
        return this;
    }

    /**
     * Mask -1 is opaque white, so the ripple can spread over the whole rectangle.
     */
    public ViewUtilEngine<V> setupRippleBackground(int bgColorInt, int rippleColorInt) {
        return setupRippleBackground(bgColorInt, rippleColorInt, -1, GradientDrawable.RECTANGLE);
    }

    public ViewUtilEngine<V> setupRippleBackground(int bgColorInt, int rippleColorInt, int maskColorInt) {
        return setupRippleBackground(bgColorInt, rippleColorInt, maskColorInt, GradientDrawable.RECTANGLE);
    }

    /**
     * No corner radii and no outline change: the ripple background has square corners unless the
     * shape is an oval.
     */
    public ViewUtilEngine<V> setupRippleBackground(int bgColorInt, int rippleColorInt, int maskColorInt, int gradientMode) {
        V view = getView();
        if(view == null) {
            return this;
        }
        Drawable drawable = createRippleDrawable(view.getContext(), bgColorInt, rippleColorInt, maskColorInt, gradientMode, null);
        view.setBackground(drawable);
        return this;
    }

    /**
     * get() returns null once the view has been collected, which every caller treats as the stop
     * signal.
     */
    public V getView() {
        return weakView == null ? null : weakView.get();
    }

    /**
     * The width comes from the view or the window, and the height is not capped.
     */
    public int setupViewHeight(double widthPerHeight) {
        return setupViewHeight(widthPerHeight, null, null);
    }

    /**
     * Caps the height at the contest_image_max_height dimension, read in pixels through the
     * settings context.
     */
    public int setupViewHeight(double widthPerHeight, int width) {
        int maxHeight = BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.contest_image_max_height);
        return setupViewHeight(widthPerHeight, width, maxHeight);
    }

    /**
     * Makes the view fill the parent's width and derives its height from a width-to-height ratio:
     * height = width / widthPerHeight, capped at maxHeight. Example: width 1080 and ratio 1.5 give
     * 720 px, or 600 when maxHeight is 600. A non-positive width or ratio returns 0 and leaves the
     * params unchanged. The view must already have layout params.
     */
    public int setupViewHeight(double widthPerHeight, Integer width, Integer maxHeight) {
        V view = getView();
        if(view == null) {
            return 0;
        }
        // The measured width stays 0 until the first measure pass, so the window width stands in
        // before layout.
        if(width == null) {
            if(view.getMeasuredWidth() == 0) {
                width = BelsatroUtil.view().getWindowWidth(view.getContext());
            }
            else {
                width = view.getMeasuredWidth();
            }
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(width <= 0 || widthPerHeight <= 0) {
            return 0;
        }
        if(maxHeight == null) {
            maxHeight = Integer.MAX_VALUE;
        }
        int measuredHeight = (int) Math.min(width / widthPerHeight, maxHeight);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = measuredHeight;
        // Parallax image views get half the new height as their parallax value.
        if(view instanceof BelsatroParallaxImageView) {
            ((BelsatroParallaxImageView) view).setParallax(measuredHeight / 2);
        }
        QLog.d(TAG,"setupViewHeight[%d, %d]", params.width, params.height);
        view.setLayoutParams(params);
        return measuredHeight;
    }

    /**
     * Works on the view passed in rather than the wrapped one. The width is the smaller of
     * maxWidth and the window width. It is written only when positive but returned either way, so
     * a non-positive maxWidth comes back as it is, with the params unchanged.
     */
    public int setupViewWidth(View view, int maxWidth) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null) {
            return 0;
        }
        int screenWidth = BelsatroUtil.view().getWindowWidth(view.getContext());
        QLog.d(TAG,"screenWidth: %d", screenWidth);
        int width = Math.min(maxWidth, screenWidth);
        if(width > 0) {
            params.width = width;
        }
        QLog.d(TAG,"setupViewWidth[%d, %d]", params.width, params.height);
        view.setLayoutParams(params);
        return width;
    }

    /**
     * Fits the view into a square whose side is the larger of its current width and height, capped
     * at maxSize, then shortens the other side by the ratio. Example: a 400×300 view with maxSize
     * 350 gives 350, so ratio 2 yields 350×175 and ratio 0.5 yields 175×350. maxSize is unboxed,
     * so it must be non-null, and before layout both sides are 0, which gives 0×0.
     */
    public ViewUtilEngine<V> setupViewSize(double widthPerHeight, Integer maxSize) {
        V view = getView();
        if(view == null) {
            return this;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int minSize = Math.min(Math.max(view.getWidth(), view.getHeight()), maxSize);
        if(widthPerHeight > 1.0) {
            params.width = minSize;
            params.height = (int) Math.min(minSize / widthPerHeight, maxSize);
        }
        else {
            params.width = (int) Math.min(minSize * widthPerHeight, maxSize);
            params.height = minSize;
        }
        if(view instanceof BelsatroParallaxImageView) {
            ((BelsatroParallaxImageView) view).setParallax(params.height / 2);
        }
        QLog.d(TAG,"setupViewHeight[%d, %d]", params.width, params.height);
        view.setLayoutParams(params);
        return this;
    }

    /**
     * Counterpart of setupViewHeight for width: width = height × heightPerWidth, capped at
     * maxWidth. Example: height 300 and ratio 1.5 give 450 px. The height is left as it is, and
     * the parallax value is half of that existing height.
     */
    public int setupViewWidth(double heightPerWidth, Integer height, Integer maxWidth) {
        V view = getView();
        if(view == null) {
            return 0;
        }
        // There is no window fallback here: an unmeasured view has height 0, so the method returns
        // 0 without changing anything.
        if(height == null) {
            height = view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(height <= 0 || heightPerWidth <= 0) {
            return 0;
        }
        if(maxWidth == null) {
            maxWidth = Integer.MAX_VALUE;
        }
        int measuredWidth = (int) Math.min(height * heightPerWidth, maxWidth);
        params.width = measuredWidth;
        if(view instanceof BelsatroParallaxImageView) {
            ((BelsatroParallaxImageView) view).setParallax(params.height / 2);
        }
        QLog.d(TAG,"setupViewWidth[%d, %d]", params.width, params.height);
        view.setLayoutParams(params);
        return measuredWidth;
    }

}
