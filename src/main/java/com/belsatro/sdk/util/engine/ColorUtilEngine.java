/*
 * Color helpers for parsing and formatting ARGB ints, judging brightness, deriving darker, lighter
 * or translucent shades, and tinting widgets. Resource and theme lookups go through the global
 * context held by BelsatroSettings, so those lookups assume that context has been set. The other
 * methods are pure arithmetic on the packed int.
 */
package com.belsatro.sdk.util.engine;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.FloatRange;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

@SuppressWarnings("UnusedReturnValue")
public class ColorUtilEngine {

    public int hexToColor( String color ) {
        return hexToColor(color,Color.BLACK);
    }

    public int hexToColor( String color, Integer defaultColor ) {
        // A null or empty string gives the default. Any other text goes to Color.parseColor, which
        // throws IllegalArgumentException when the format is not recognised.
        if ( TextUtils.isEmpty(color) ) return defaultColor;
        return Color.parseColor(color);
    }

    public String colorToHex( @ColorInt int color ) {
        // %08X prints the int as eight unsigned hex digits with alpha first, so 0xFF336699 becomes
        // "#FF336699" and a zero alpha keeps its leading zeros.
        return String.format("#%08X", color);
    }

    public boolean isBackgroundTransparent( View view ) {
        Drawable background = view.getBackground();
        // Only a ColorDrawable can be checked by its alpha. A null background counts as
        // transparent, and any other drawable type counts as opaque.
        if ( background instanceof ColorDrawable ) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            return Color.alpha(colorDrawable.getColor()) == 0;
        }
        return background == null;
    }

    @ColorInt
    public int getColorFromResource( @ColorRes int color ) {
        return BelsatroSettings.getColor(color);
    }

    public boolean isDarkColor( @ColorInt int color ) {
        // Both fully transparent and white return false before any maths. The alpha byte is
        // ignored otherwise, so a half-transparent black still counts as dark.
        if ( color == Color.TRANSPARENT || color == Color.WHITE ) return false;

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color & 0xFF);

        // The weights add up to 1, so the result lies between 0 and 1. A grey of 127 gives 0.498
        // and is dark, while 128 gives 0.502 and is not; pure red gives 0.2126 and is dark.
        double brightness = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255;

        return brightness < 0.5;
    }

    public @ColorInt int getContrastColor( @ColorInt int color ) {
        return isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    @ColorInt
    public int getDarkerColor(@ColorInt int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Each channel is scaled by factor and truncated, and alpha is kept. With factor 0.8, red
        // 200 becomes 160. The max with 0 stops a negative factor from producing negative
        // channels.
        return Color.argb( a,
                Math.max( (int) ( r * factor ), 0 ),
                Math.max( (int) ( g * factor ), 0 ),
                Math.max( (int) ( b * factor ), 0 ) );
    }

    @ColorInt
    public int getLighterColor(@ColorInt int color, float factor) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Each channel moves toward 255 by the given fraction, so red 100 with factor 0.5 gives
        // 155*0.5+100 = 177.5, truncated to 177. Color.rgb makes the result fully opaque whatever
        // the input alpha was.
        return Color.rgb( Math.min( (int) ( ( 255 - r ) * factor + r ), 255 ),
                Math.min( (int) ( ( 255 - g ) * factor + g ), 255 ),
                Math.min( (int) ( ( 255 - b ) * factor + b ), 255 ) );
    }

    public @ColorInt int adjustAlpha( @ColorInt int colorInt, @FloatRange(from=0.0, to=1.0) float ratio ) {
        // The ratio is turned into a 0 to 255 alpha by rounding, so 0.5 gives 128 and 1.0 gives
        // 255. The colour channels are kept unchanged.
        int alpha = Math.round(ratio * 255);
        int red = Color.red(colorInt);
        int green = Color.green(colorInt);
        int blue = Color.blue(colorInt);
        return Color.argb(alpha, red, green, blue);
    }

    public @ColorInt int getThemeColor( @AttrRes int attribute ) {
        TypedValue typedValue = new TypedValue();
        BelsatroSettings.getContext().getTheme().resolveAttribute(attribute, typedValue, true);
        return typedValue.data;
    }

    public void setupSpinnerColor( ProgressBar progressBar, @ColorInt int color ) {
        if ( progressBar == null || progressBar.getIndeterminateDrawable() == null ) return;
        // mutate() gives this bar its own drawable state, so the colour filter does not spread to
        // other bars that share the same drawable.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminateDrawable(drawable);
    }

    public void setupSpinnerColorResource( ProgressBar progressBar, @ColorRes int color ) {
        if ( progressBar == null ) return;
        final Drawable drawable = progressBar.getIndeterminateDrawable();
        // This variant resolves the colour resource through the bar's own context and tints the
        // existing drawable in place, without calling mutate or setting it back.
        drawable.setColorFilter(ContextCompat.getColor(progressBar.getContext(), color), PorterDuff.Mode.SRC_IN);
    }

    public void setupSwipeColors( SwipeRefreshLayout swipeRefreshLayout ) {
        // The refresh spinner cycles between the SDK primary colour and its black colour, in that
        // order.
        swipeRefreshLayout.setColorSchemeResources(R.color.belsatro_primary, R.color.belsatro_black);
    }
}
