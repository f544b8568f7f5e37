/*
 * Resolves one view's style properties by checking its own base style first and then falling back
 * through parent styles. The parent styles are held in ascending priority order: parent, grand
 * parent, field, type, and screen last. addParentStyle keeps one entry per priority, replacing an
 * existing one, and re-sorts the list. handleParentStyles walks that list and returns the first
 * non-null result of a per-property lambda, so each getter decides what counts as unset by
 * returning null. The background contrast color is cached and cleared whenever addParentStyle
 * accepts a style.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("UnusedReturnValue")
public class StyleUtilEngine {
    private static final String TAG = "StyleUtilEngine";

    /**
     * Maps a style to a property value; returning null tells handleParentStyles to try the next,
     * lower-ranked parent.
     */
    public interface StyleResultModifier<Input, Output> {
        Output onModify(Input input);
    }

    /**
     * Source retention means this only drives lint checks on the priority arguments; at runtime
     * the values are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            StylePriority.PARENT,
            StylePriority.GRAND_PARENT,
            StylePriority.FIELD,
            StylePriority.TYPE,
            StylePriority.SCREEN})
    public @interface Priority {}

    /**
     * Lower numbers are consulted first. SCREEN is Integer.MAX_VALUE, so the screen style always
     * sorts last and acts as the final fallback.
     */
    public static class StylePriority {
        public static final int PARENT = 0;
        public static final int GRAND_PARENT = 1;
        public static final int FIELD = 2;
        public static final int TYPE = 3;
        public static final int SCREEN = Integer.MAX_VALUE;
    }

    /**
     * One parent style paired with its priority; addParentStyle mutates it in place when the same
     * priority is registered again.
     */
    public static class StyleItem {
        private int priority;
        private BelsatroStyle style;

        public StyleItem(int priority, BelsatroStyle style) {
            this.priority = priority;
            this.style = style;
        }

        public int getPriority() {
            return priority;
        }

        public BelsatroStyle getStyle() {
            return style;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setStyle(BelsatroStyle style) {
            this.style = style;
        }

        /**
         * Gives the named priorities a readable label; any other value prints as its number, for
         * example 7 gives "p[7]".
         */
        @Override
        public String toString() {
            String p;
            switch (priority) {
                default:
                    p = String.valueOf(priority);
                    break;
                case StylePriority.PARENT:
                    p = "Parent";
                    break;
                case StylePriority.GRAND_PARENT:
                    p = "Grand parent";
                    break;
                case StylePriority.FIELD:
                    p = "Field";
                    break;
                case StylePriority.TYPE:
                    p = "Type";
                    break;
                case StylePriority.SCREEN:
                    p = "Screen";
                    break;
            }
            return StringConcat.concat("p[", p, "]");
        }

        static int priorityOf(StyleItem item) {
            return item.priority;
        }
    }

    private BelsatroStyle baseStyle;
    private final List<StyleItem> styleList = new ArrayList<>();
    /**
     * Cached result of getBackgroundContrastColor; null means not yet computed.
     */
    private Integer contrastColor = null;

    /**
     * Seeds the fallback chain with the current screen's style, if a screen is set, so getters
     * work even without parent styles added.
     */
    public StyleUtilEngine() {
        BelsatroScreenData screen = BelsatroSettings.getCurrentScreen();
        if (screen != null) {
            addParentStyle(StylePriority.SCREEN, screen.getStyle());
        }
    }

    /**
     * Sets only the base style; no screen style is registered, so parents come solely from later
     * addParentStyle or setScreen calls.
     */
    public StyleUtilEngine(BelsatroStyle style) {
        this.baseStyle = style;
    }

    /**
     * A null style is ignored and leaves the list and cache untouched.
     */
    public StyleUtilEngine addParentStyle(@Priority int priority, BelsatroStyle style) {
        if (style == null) {
            return this;
        }

        // Parent styles can change the background color, so the cached contrast color must be
        // recomputed.
        contrastColor = null;

        StyleItem item = null;
        for (StyleItem i : styleList) {

            // Because every insertion goes through this check, the list never holds two items with
            // the same priority and at most one match is found.
            boolean match = priority == StyleItem.priorityOf(i);

            if (match) {
                item = i;
            }
        }
        if (item == null) {
            item = new StyleItem(priority, style);
            styleList.add(item);
        } else {
            item.setPriority(priority);
            item.setStyle(style);
        }

        // Integer.compare avoids the overflow that subtraction would cause with SCREEN at
        // Integer.MAX_VALUE, keeping screen last.
        Collections.sort(styleList, new Comparator<StyleItem>() {
            @Override
            public int compare(StyleItem i1, StyleItem i2) {
                return Integer.compare(i1.getPriority(), i2.getPriority());
            }
        });

        logStyleOrder();

        return this;
    }

    private void logStyleOrder() {}

    public void clearParentStyles() {
        styleList.clear();
    }

    @SuppressWarnings("unchecked")
    private <Result> Result handleParentStyles(@NonNull StyleResultModifier<BelsatroStyle, Result> modifier) {
        Result r = null;
        for (StyleItem styleItem : styleList) {
            BelsatroStyle parentStyle = styleItem.getStyle();
            if (parentStyle != null) {
                r = modifier.onModify(parentStyle);
            }
            if (r != null) {
                break;
            }
        }
        return r;
    }

    private boolean isTextSizeOk(@Nullable Integer textSize) {
        // A size of 1 or less counts as unset, so a style giving 1 falls through to parents or the
        // default.
        return textSize != null && textSize > 1;
    }

    public BelsatroAccessibilityData getAccessibility() {
        if (baseStyle == null) {
            return null;
        }
        return baseStyle.getAccessibility();
    }

    public float getAlpha() {
        return getAlpha(1);
    }

    public int getBackgroundColor() {
        return getBackgroundColor(Color.WHITE);
    }

    /**
     * Computed from getBackgroundColor() with its white default and then cached until
     * addParentStyle runs again.
     */
    public int getBackgroundContrastColor() {
        if (contrastColor != null) {
            return contrastColor;
        }
        int staticBg = getBackgroundColor();
        int constrastColor = BelsatroUtil.color().getContrastColor(staticBg);
        contrastColor = constrastColor;
        return constrastColor;
    }

    public BelsatroRectangle getCornerRadii() {
        BelsatroRectangle cornerRadii = baseStyle != null ? baseStyle.getCornerRadii() : null;
        return cornerRadii == null ? handleParentStyles(BelsatroStyle::getCornerRadii) : cornerRadii;
    }

    /**
     * Zero or negative means unset. The parent lambda returns 0 rather than null for unset, so the
     * walk stops at the first parent with a style; if that parent has 0, defaultDps is returned.
     * Example: base 0, first parent 0, second parent 8 gives defaultDps.
     */
    public int getElevation(int defaultDps) {
        int elevation = baseStyle != null ? baseStyle.getElevation() : 0;

        if (elevation <= 0) {
            Integer parentElevation = handleParentStyles(style -> Math.max(style.getElevation(), 0));

            if (parentElevation != null && parentElevation > 0) {
                elevation = parentElevation;
            }
        }

        return elevation > 0 ? elevation : defaultDps;
    }

    /**
     * Empty base keys fall back to the first parent with a non-empty key, then to the argument.
     */
    public String getFontKey(String fontKeyOrStyle) {
        String fontKey = baseStyle != null ? baseStyle.getFontKey() : null;
        if (CTextUtils.isEmpty(fontKey)) {
            fontKey = handleParentStyles(style -> {
                String k = style.getFontKey();
                return !CTextUtils.isEmpty(k) ? k : null;
            });
        }
        return CTextUtils.isEmpty(fontKey) ? fontKeyOrStyle : fontKey;
    }

    public int getHeight() {
        return baseStyle != null ? baseStyle.getHeight() : 0;
    }

    public Integer getIconTint() {
        String tintColor = baseStyle != null ? baseStyle.getIconTint() : null;
        if (tintColor == null) {
            tintColor = handleParentStyles(BelsatroStyle::getIconTint);
        }
        return tintColor != null ? ContestColors.parseColor(tintColor) : null;
    }

    /**
     * Reads only the base style; parent styles are not consulted here.
     */
    public ImageView.ScaleType getImageCrop(ImageView.ScaleType defaultScaleType) {
        if (baseStyle != null) {
            if (!TextUtils.isEmpty(baseStyle.getImageCrop())) {
                return BelsatroUtil.image().getScaleType(baseStyle.getImageCrop());
            }
        }
        return defaultScaleType;
    }

    /**
     * Values below 1 from the base, and 0 or less from a parent, count as unset. Example: base 0,
     * parent 12 gives 12; no parent above 0 gives defaultDpLineHeight.
     */
    public int getLineHeight(int defaultDpLineHeight) {
        Integer lineHeightDps = baseStyle != null ? baseStyle.getTextLineHeight() : null;

        if (lineHeightDps == null || lineHeightDps < 1) {
            lineHeightDps = handleParentStyles(style -> {
                int pLineHeight = style.getTextLineHeight();
                return pLineHeight > 0 ? pLineHeight : null;
            });
        }

        return lineHeightDps != null && lineHeightDps > 0 ? lineHeightDps : defaultDpLineHeight;
    }

    public BelsatroRectangle getMargin() {
        BelsatroRectangle margin = baseStyle != null ? baseStyle.getMargin() : null;
        return margin == null ? handleParentStyles(BelsatroStyle::getMargin) : margin;
    }

    /**
     * An empty base modifier falls back to parents, but the parent lambda returns the raw value,
     * so the first parent with a non-null modifier ends the walk.
     */
    public String getModifier() {
        String modifierStr = baseStyle != null ? baseStyle.getModifier() : null;
        return CTextUtils.isEmpty(modifierStr) ? handleParentStyles(BelsatroStyle::getModifier) : modifierStr;
    }

    public BelsatroRectangle getPadding() {
        BelsatroRectangle padding = baseStyle != null ? baseStyle.getPadding() : null;
        return padding == null ? handleParentStyles(BelsatroStyle::getPadding) : padding;
    }

    /**
     * Parents are searched first. A parent whose color parses to defaultColor is treated as unset.
     * The base style's hex then overrides the result, using the parent result as its own fallback.
     */
    public int getPrimaryColor(int defaultColor) {
        Integer color = handleParentStyles(style -> {
            int c = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), defaultColor);
            return c != defaultColor ? c : null;
        });
        int value = color != null ? color : defaultColor;
        return baseStyle != null ? BelsatroUtil.color().hexToColor(baseStyle.getPrimaryColor(), value) : value;
    }

    public double getScale() {
        return baseStyle != null ? baseStyle.getScale() : 0;
    }

    public int getSecondaryColor(int defaultColor) {
        Integer color = handleParentStyles(style -> {
            int c = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), defaultColor);
            return c != defaultColor ? c : null;
        });
        int value = color != null ? color : defaultColor;
        return baseStyle != null ? BelsatroUtil.color().hexToColor(baseStyle.getSecondaryColor(), value) : value;
    }

    /**
     * Follows the same rule as getElevation: the first parent with a style decides, and 0 from it
     * yields defaultSize.
     */
    public int getSize(int defaultSize) {
        int size = baseStyle != null ? baseStyle.getSize() : 0;
        if (size <= 0) {
            Integer parentSize = handleParentStyles(style -> Math.max(style.getSize(), 0));
            if (parentSize != null && parentSize > 0) {
                size = parentSize;
            }
        }

        return size > 0 ? size : defaultSize;
    }

    public BelsatroStyle getStyle() {
        return baseStyle;
    }

    /**
     * With no color set anywhere, text falls back to the color that contrasts with the resolved
     * background.
     */
    public int getTextColor() {
        return getTextColor(getBackgroundContrastColor());
    }

    public int getTextSize(int defaultSize) {
        Integer fontSize = baseStyle != null ? baseStyle.getTextSize() : null;

        if (!isTextSizeOk(fontSize)) {
            fontSize = handleParentStyles(style -> {
                int pFontSize = style.getTextSize();
                return isTextSizeOk(pFontSize) ? pFontSize : null;
            });
        }

        return fontSize != null && fontSize > 0 ? fontSize : defaultSize;
    }

    public int getWidth() {
        return baseStyle != null ? baseStyle.getWidth() : 0;
    }

    /**
     * Only a BelsatroScreenActivity with screen data contributes a screen style; any other context
     * is ignored.
     */
    public void setContext(Context context) {
        if (context instanceof BelsatroScreenActivity) {
            BelsatroScreenData screen = ((BelsatroScreenActivity) context).getScreenData();
            if (screen != null) {
                setScreen(screen);
            }
        }
    }

    /**
     * Replaces any earlier screen-priority style; screen must be non-null because its style is
     * read directly.
     */
    public StyleUtilEngine setScreen(BelsatroScreenData screen) {
        addParentStyle(StylePriority.SCREEN, screen.getStyle());
        return this;
    }

    public StyleUtilEngine setStyle(BelsatroStyle style) {
        baseStyle = style;
        return this;
    }

    //region Multi style

    public float getAlpha(float defaultAlpha) {
        // The base alpha wins when above 0; otherwise the first parent with alpha above 0;
        // otherwise defaultAlpha.
        double pAlpha = baseStyle != null ? baseStyle.getAlpha() : 0;
        if (pAlpha <= 0) {
            Double alpha = handleParentStyles(style -> {
                double a = style.getAlpha();
                return a > 0 ? a : null;
            });
            if (alpha != null && alpha > 0) {
                pAlpha = alpha;
            }
        }
        return (float) (pAlpha > 0 ? pAlpha : defaultAlpha);
    }

    public int getBackgroundColor(int defaultColor) {
        // Only a null hex falls through to parents or the default; an empty string is passed on to
        // hexToColor.
        String backgroundColorHex = baseStyle != null ? baseStyle.getBgColor() : null;
        if (backgroundColorHex == null) {
            backgroundColorHex = handleParentStyles(BelsatroStyle::getBgColor);
        }
        return backgroundColorHex != null ? BelsatroUtil.color().hexToColor(backgroundColorHex) : defaultColor;
    }

    public int getTextColor(int defaultColor) {
        // Parent hex values are parsed with ContestColors.parseColor, while the base style's value
        // goes through hexToColor with the parent result as its fallback.
        Integer color = handleParentStyles(style -> {
            String textColorHex = style.getTextColor();
            return !CTextUtils.isEmpty(textColorHex) ? ContestColors.parseColor(textColorHex) : null;
        });
        int value = color != null ? color : defaultColor;
        return baseStyle != null ? BelsatroUtil.color().hexToColor(baseStyle.getTextColor(), value) : value;
    }

    //endregion

}
