/*
 * A static facade that hands out the util engines, so callers write calls such as
 * BelsatroUtil.color().isDarkColor(c) instead of building engines themselves. The no-argument
 * accessors return one shared instance per engine type, created when the class loads. The
 * accessors that take a view, URL, bundle or style build a new engine on each call, so that engine
 * keeps its own target.
 */
package com.belsatro.sdk.util.engine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.accessibility.BelsatroAccessibilityDelegate;

public class BelsatroUtil {

    /**
     * Each of these shared instances is reused by every caller, so any state one of them held
     * would be shared across the whole process.
     */
    private static final SimpleImageUtilEngine simpleImageEngine = new SimpleImageUtilEngine();
    private static final LifecycleUtilEngine simpleLifecycleEngine = new LifecycleUtilEngine();
    private static final SimpleTextUtilEngine simpleTextEngine = new SimpleTextUtilEngine();
    private static final SimpleViewUtilEngine simpleViewEngine = new SimpleViewUtilEngine();
    private static final TimeUtilEngine simpleTimeEngine = new TimeUtilEngine();
    private static final ColorUtilEngine simpleColorEngine = new ColorUtilEngine();
    private static final ApiUtilEngine simpleApiEngine = new ApiUtilEngine();
    private static final FileUtilEngine simpleFileEngine = new FileUtilEngine();
    private static final ShareUtilEngine simpleShareEngine = new ShareUtilEngine();
    private static final SimpleLinkEngine simpleLinkEngine = new SimpleLinkEngine();
    private static final SimpleMathEngine simpleMathEngine = new SimpleMathEngine();
    private static final WebUtilEngine simpleWebEngine = new WebUtilEngine();

    /**
     * Builds a new delegate bound to the given view on every call, so nothing is cached between
     * views.
     */
    public static BelsatroAccessibilityDelegate accessibility( View view ) {
        return new BelsatroAccessibilityDelegate(view);
    }

    public static ApiUtilEngine api() {
        return simpleApiEngine;
    }

    public static ColorUtilEngine color() {
        return simpleColorEngine;
    }

    public static FileUtilEngine file() {return simpleFileEngine;}

    public static SimpleImageUtilEngine image() {
        return simpleImageEngine;
    }

    public static LifecycleUtilEngine lifecycle() {
        return simpleLifecycleEngine;
    }

    /**
     * Both link overloads build a fresh LinkEngine around their input, unlike link(), which
     * returns the shared SimpleLinkEngine.
     */
    public static LinkEngine link( String urlPath ) {
        return new LinkEngine(urlPath);
    }

    public static LinkEngine link( Bundle bundle ) {
        return new LinkEngine(bundle);
    }

    public static SimpleMathEngine math() {
        return simpleMathEngine;
    }

    public static ShareUtilEngine share() {
        return simpleShareEngine;
    }

    /**
     * style() builds a new StyleUtilEngine on each call even without an argument, so two calls
     * never return the same object.
     */
    public static StyleUtilEngine style() {
        return new StyleUtilEngine();
    }

    public static SimpleTextUtilEngine text() {
        return simpleTextEngine;
    }

    public static TimeUtilEngine time() {
        return simpleTimeEngine;
    }

    public static  SimpleViewUtilEngine view() {
        return simpleViewEngine;
    }

    public static WebUtilEngine web() {
        return simpleWebEngine;
    }

    /**
     * The returned engine is tied to this ImageView, and its tint methods track state on that view
     * rather than on the engine.
     */
    public static ImageUtilEngine image( ImageView imageView ) {
        return new ImageUtilEngine(imageView);
    }

    public static SimpleLinkEngine link() {
        return simpleLinkEngine;
    }

    public static StyleUtilEngine style( BelsatroStyle belsatroStyle ) {
        return new StyleUtilEngine(belsatroStyle);
    }

    public static TextUtilEngine text( TextView textView) {
        return new TextUtilEngine(textView);
    }

    /**
     * The generic type carries the concrete view class into the engine, so a
     * ViewUtilEngine<TextView> hands back a TextView without a cast.
     */
    public static <V extends View> ViewUtilEngine<V> view( V view ) {
        return new ViewUtilEngine<>(view);
    }

}
