/*
 * Realm record of a view's look, parsed from JSON. It holds colors and a font key as raw strings,
 * and a background made of a color, a gradient or an image. It has corner radii, margin and
 * padding as side rectangles, plus size and text metrics and accessibility settings. The getters
 * return the stored values as they are; nothing here resolves the parent style, parses colors or
 * merges values, so callers do that.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The style of a view.
 */
public class BelsatroStyle extends RealmObject {

    @Expose
    @SerializedName("modifier")
    private String modifier;

    @Expose
    @SerializedName("parent_style")
    private String parentStyle;

    /**
     * A double read from JSON; an omitted alpha reads 0.0, which cannot be told apart from a sent
     * 0.
     */
    @Expose
    @SerializedName("alpha")
    private double alpha;

    /**
     * Colors are strings as sent; no format is enforced here.
     */
    @Expose
    @SerializedName("bg_color")
    private String bgColor;

    /**
     * The gradient and image backgrounds sit beside bgColor; this class does not rank them, so the
     * caller decides which one applies.
     */
    @Expose
    @SerializedName("bg_gradient")
    private BelsatroGradient bgGradient;

    @Expose
    @SerializedName("bg_image")
    private BelsatroImageData bgImage;

    /**
     * Corner radii reuse the four-side rectangle, so its fields are named top, left, right and
     * bottom rather than by corner.
     */
    @Expose
    @SerializedName("corner_radii")
    private BelsatroRectangle cornerRadii;

    @Expose
    @SerializedName("elevation")
    private int elevation;

    @Expose
    @SerializedName("font_key")
    private String fontKey;

    @Expose
    @SerializedName("gravity")
    private String gravity;

    /**
     * Width, height and size are plain ints, so absent values read 0.
     */
    @Expose
    @SerializedName("width")
    private int width;

    @Expose
    @SerializedName("height")
    private int height;

    @Expose
    @SerializedName("size")
    private int size;

    @Expose
    @SerializedName("scale")
    private double scale;

    @Expose
    @SerializedName("icon_tint")
    private String iconTint;

    @Expose
    @SerializedName("image_crop")
    private String imageCrop;

    @Expose
    @SerializedName("margin")
    private BelsatroRectangle margin;

    @Expose
    @SerializedName("padding")
    private BelsatroRectangle padding;

    @Expose
    @SerializedName("primary_color")
    private String primaryColor;

    @Expose
    @SerializedName("secondary_color")
    private String secondaryColor;

    @Expose
    @SerializedName("text_color")
    private String textColor;

    @Expose
    @SerializedName("text_size")
    private int textSize;

    @Expose
    @SerializedName("text_style")
    private String textStyle;

    @Expose
    @SerializedName("max_lines")
    private int maxLines;

    @Expose
    @SerializedName("text_line_height")
    private int textLineHeight;

    /**
     * Letter spacing is a float, unlike the int text size and line height.
     */
    @Expose
    @SerializedName("text_letter_spacing")
    private float textLetterSpacing;

    /**
     * A nested accessibility record; it is null when the JSON has none.
     */
    @Expose
    @SerializedName("accessibility")
    private BelsatroAccessibilityData accessibility;

    public String getModifier() {
        return modifier;
    }

    public double getAlpha() {
        return alpha;
    }

    public String getBgColor() {
        return bgColor;
    }

    public BelsatroGradient getBgGradient() {
        return bgGradient;
    }

    public BelsatroImageData getBgImage() {
        return bgImage;
    }

    public BelsatroRectangle getCornerRadii() {
        return cornerRadii;
    }

    public int getElevation() {
        return elevation;
    }

    public String getFontKey() {
        return fontKey;
    }

    public String getGravity() {
        return gravity;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }

    public double getScale() {
        return scale;
    }

    public String getIconTint() {
        return iconTint;
    }

    public String getImageCrop() {
        return imageCrop;
    }

    public BelsatroRectangle getMargin() {
        return margin;
    }

    public BelsatroRectangle getPadding() {
        return padding;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getTextLineHeight() {
        return textLineHeight;
    }

    public float getTextLetterSpacing() {
        return textLetterSpacing;
    }

    public BelsatroAccessibilityData getAccessibility() {
        return accessibility;
    }
}
