/*
 * Describes one image request: the source URL or path, fallback drawables, thumbnail, blur, ratio,
 * headers, animations, cross-fade, decode size and listeners. Every setter returns this, so a
 * request is built as one chained expression that ends in to(view). to(view) hands the finished
 * chooser to the BelsatroImageService singleton. The fields are package-private and are read there
 * directly. getImageID and getCacheKey give the identities the service works with: the first falls
 * back to the URL, and the second separates one URL decoded at different sizes.
 */
package com.belsatro.sdk.service.image;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import java.util.HashMap;
import java.util.Map;

/**
 * What to show in an image view: the image's URL (or local path) and how to load and show it.
 * Built fluently and handed to the image service with to(view).
 */
public class ImageChooser {
    public final String url;
    String imageID;
    @DrawableRes int defaultResource;
    @DrawableRes int assignFailResource;
    boolean useDefaultResource = true;
    ImageChooser thumbnail;
    String thumbnailData;
    int blur;
    double imageRatio = -1.0;
    int animationRepeatCount = -1;
    /**
     * Final and filled only through setHeader; a second call with the same name replaces the
     * earlier value, as HashMap.put does.
     */
    final Map<String, String> headers = new HashMap<>();
    Animation enterAnimation, exitAnimation;
    boolean crossFade = true;
    int crossFadeDuration = 200;
    int sampleSize;
    int imageModifier;
    ImageServiceListener imageServiceListener;
    ImageLoadListener imageLoadListener;

    public ImageChooser(String url) {
        this.url = url;
    }

    public static ImageChooser url(String url) {
        return new ImageChooser(url);
    }

    public ImageChooser setImageID(String imageID) {
        this.imageID = imageID;
        return this;
    }

    public String getImageID() {
        // Falls back to the URL when no ID was set, so two choosers with the same URL share an ID
        // by default; null when both are null.
        return imageID != null ? imageID : url;
    }

    public ImageChooser setDefaultResource(@DrawableRes int defaultResource) {
        this.defaultResource = defaultResource;
        return this;
    }

    public ImageChooser setAssignFailResource(@DrawableRes int assignFailResource) {
        this.assignFailResource = assignFailResource;
        return this;
    }

    public ImageChooser useDefaultResource(boolean useDefaultResource) {
        this.useDefaultResource = useDefaultResource;
        return this;
    }

    public ImageChooser setThumbnail(ImageChooser thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    /**
     * Embedded thumbnail data (Base64 of the packed JPEG thumbnail), shown while the image loads.
     */
    public ImageChooser setThumbnailData(String thumbnailData) {
        this.thumbnailData = thumbnailData;
        return this;
    }

    public ImageChooser setBlur(int blur) {
        this.blur = blur;
        return this;
    }

    public ImageChooser setBlur(boolean blur) {
        // True keeps a radius that is already set and raises anything lower to 1 (5 stays 5, 0 or
        // -3 becomes 1); false clears it to 0.
        this.blur = blur ? Math.max(this.blur, 1) : 0;
        return this;
    }

    public ImageChooser setImageRatio(double imageRatio) {
        this.imageRatio = imageRatio;
        return this;
    }

    public double getImageRatio() {
        return imageRatio;
    }

    // A Lottie animation (a .json image), which has no bitmap size to measure.
    public boolean isAnimation() {
        String path = url != null ? android.net.Uri.parse(url).getPath() : null;
        // Lowercases in Locale.US so ".JSON" matches whatever the device locale is.
        return path != null && path.toLowerCase(java.util.Locale.US).endsWith(".json");
    }

    public ImageChooser setAnimationRepeatCount(int animationRepeatCount) {
        this.animationRepeatCount = animationRepeatCount;
        return this;
    }

    public ImageChooser setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ImageChooser setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public ImageChooser setAnimations(Animation enterAnimation, Animation exitAnimation) {
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        return this;
    }

    public ImageChooser setCrossFade(boolean crossFade) {
        this.crossFade = crossFade;
        return this;
    }

    public ImageChooser setCrossFadeDuration(int crossFadeDuration) {
        this.crossFadeDuration = crossFadeDuration;
        return this;
    }

    /**
     * Decodes the image at about this many pixels on its longer side (0 = as large as it is).
     */
    public ImageChooser sampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
        return this;
    }

    public ImageChooser setImageModifier(int imageModifier) {
        this.imageModifier = imageModifier;
        return this;
    }

    public ImageChooser setImageServiceListener(ImageServiceListener imageServiceListener) {
        this.imageServiceListener = imageServiceListener;
        return this;
    }

    public ImageChooser setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
        return this;
    }

    public void to(ImageView imageView) {
        // Call this after all the setters, since it hands this chooser to the image service's
        // shared instance.
        BelsatroImageService.getInstance().setImage(this, imageView);
    }

    String getCacheKey() {
        // "pic.png" with sampleSize 0 gives "pic.png#0", and with 300 gives "pic.png#300", so each
        // decode size is cached apart; blur, headers and modifiers take no part in the key.
        return url + "#" + sampleSize;
    }

    public interface ImageServiceListener {
        void onImageReady(String key, Bitmap bitmap, int index);
    }
}
