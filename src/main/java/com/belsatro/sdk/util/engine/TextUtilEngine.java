/*
 * Wraps a TextView with chainable setters for text color, size, font, links, HTML, auto-sizing,
 * animations and the soft keyboard. Every method fetches the view from the ViewUtilEngine base and
 * returns this without doing anything when it is null. style() applies a whole BelsatroStyle in
 * one pass. The KeyboardUtilEngine methods delegate to KeyboardHelper with this engine.
 */
package com.belsatro.sdk.util.engine;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.regex.Pattern;

public class TextUtilEngine extends ViewUtilEngine<TextView> implements KeyboardUtilEngine {

    public TextUtilEngine(TextView view) {
        super(view);
    }

    /**
     * Runs the base view styling first, then the text-specific parts. A null style changes nothing
     * beyond what super.style did.
     */
    @Override
    public TextUtilEngine style(BelsatroStyle style) {
        super.style(style);

        TextView view = getView();
        if (view == null) {
            return this;
        }

        if (style != null) {
            // An empty style color resets the text to black instead of keeping the current color.
            view.setTextColor(!TextUtils.isEmpty(style.getTextColor())
                    ? BelsatroUtil.color().hexToColor(style.getTextColor())
                    : Color.BLACK);
            BelsatroFontUtil fontUtil = BelsatroFontUtil.getInstance();
            String fontKey = style.getFontKey();
            String textStyle = style.getTextStyle();
            // The font is set before the text style because setFontStyle derives its typeface from
            // the view's current one; the reverse order would drop bold or italic when the font
            // replaced it.
            fontUtil.setFont(view, fontKey);
            setFontStyle(textStyle);

            // The style's size is read as sp and applied in pixels; 0 or less uses the
            // default_text_size dimension instead.
            if (style.getTextSize() > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
            } else {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelSize(R.dimen.default_text_size));
            }
            view.setGravity(BelsatroUtil.view().getGravity(style));

            // The line height is converted from dp and added as extra spacing, with the multiplier
            // fixed at 1.
            view.setLineSpacing(BelsatroUtil.view().dpToPx(style.getTextLineHeight()), 1.0f);
            view.setLetterSpacing(style.getTextLetterSpacing());
        }
        return this;
    }

    public TextUtilEngine setTextColor(int textColor) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        view.setTextColor(textColor);
        return this;
    }

    /**
     * An empty or missing style color leaves fallbackColor in place.
     */
    public TextUtilEngine setTextColor(BelsatroStyle style, int fallbackColor) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        int textColor = fallbackColor;
        if (style != null) {
            String hexString = style.getTextColor();
            if (!TextUtils.isEmpty(hexString)) {
                textColor = BelsatroUtil.color().hexToColor(hexString);
            }
        }
        view.setTextColor(textColor);
        return this;
    }

    public TextUtilEngine setTextSizePx(int sizePx) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        return this;
    }

    public TextUtilEngine setTextSizeDp(int sizeDp) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        return this;
    }

    public TextUtilEngine setTextSizeSp(int sizeSp) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return this;
    }

    /**
     * Only the exact lowercase values "bold", "italic" and "normal" are recognised; anything else
     * leaves the typeface unchanged.
     */
    public TextUtilEngine setFontStyle(String style) {
        TextView view = getView();
        if (view == null
                || TextUtils.isEmpty(style)) {
            return this;
        }
        switch (style) {
            case "bold": view.setTypeface(view.getTypeface(), Typeface.BOLD); break;
            case "italic": view.setTypeface(view.getTypeface(), Typeface.ITALIC); break;
            case "normal": view.setTypeface(view.getTypeface(), Typeface.NORMAL); break;
        }
        return this;
    }

    public TextUtilEngine setFont(String fontName) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        BelsatroFontUtil.getInstance().setFont(view, fontName);
        return this;
    }

    /**
     * defaultSize is applied as pixels as it stands, while a positive style size is treated as sp
     * and converted. Example: style size 0 with defaultSize 40 sets 40 px.
     */
    public TextUtilEngine setTextSize(BelsatroStyle style, int defaultSize) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        int textSize = defaultSize;
        if (style != null) {
            int styleTextSize = style.getTextSize();
            if (styleTextSize > 0) {
                textSize = BelsatroUtil.text().spToPx(styleTextSize);
            }
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        return this;
    }

    public TextUtilEngine linkify() {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        String regex = "((w){3}|(http[s]?:\\/\\/))[^\b|^\n|^ ]*";
        // The empty scheme leaves matches as they are; urlTransformer then supplies the missing
        // scheme.
        Linkify.addLinks(view, Pattern.compile(regex), "", null, urlTransformer);
        return this;
    }

    public TextUtilEngine makeLinksClickable() {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public TextUtilEngine makeLinksNotClickable() {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        // Removing the movement method stops link clicks; the view is made focusable again
        // afterwards.
        view.setMovementMethod(null);
        view.setFocusable(true);
        return this;
    }

    private final Linkify.TransformFilter urlTransformer = (match, url) -> {
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = "http://".concat(url);
        }
        return url;
    };

    public TextUtilEngine animateTextSizeChange(int sizeSp) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        // The "textSize" property goes through setTextSize(float), which works in sp. The current
        // pixel size is therefore converted to sp first so that both ends of the animation use the
        // same unit.
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(view, "textSize", BelsatroUtil.text().pxToSp(view.getTextSize()), sizeSp);

        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.start();

        return this;
    }

    public TextUtilEngine animateTextSizeChangeDp(int sizeDp) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        // Animates in pixels from the current size to the dp target converted to px, applying each
        // frame explicitly in px units.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(view.getTextSize(), BelsatroUtil.view().dpToPx(sizeDp));

        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) animation.getAnimatedValue()));
        valueAnimator.start();

        return this;
    }

    public TextUtilEngine formatNumber(long number) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        String value = BelsatroUtil.text().formatNumber(number);

        view.setText(value);

        return this;
    }

    public TextUtilEngine autoSizeText(int maxTextSize, int minTextSize) {
        return autoSizeText(maxTextSize, minTextSize, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Uniform auto-sizing between minTextSize and maxTextSize in steps of 1 unit. Note that this
     * method takes the maximum first while the platform call takes the minimum first.
     */
    public TextUtilEngine autoSizeText(int maxTextSize, int minTextSize, int unit) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, minTextSize, maxTextSize, 1, unit);

        return this;
    }

    /**
     * A detached view gets the color at once, since there is nothing on screen to animate. An
     * attached view fades from its current color over 300 ms, and nothing happens when the color
     * is already the same.
     */
    public TextUtilEngine textColor(int color) {
        TextView view = getView();
        if (view == null) {
            return this;
        }

        if (!view.isAttachedToWindow()) {
            view.setTextColor(color);
            return this;
        }

        int previousColorInt = view.getCurrentTextColor();
        if (previousColorInt != color) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofObject("textColor", new ArgbEvaluator(), previousColorInt, color));
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }

        return this;
    }

    public TextUtilEngine toggleKeyboard(boolean open) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        // A null InputMethodManager silently skips showing or hiding the keyboard.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            // Focus is requested first because showSoftInput opens the keyboard for a view that
            // has input focus.
            view.requestFocus();
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        } else {
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        return this;
    }

    public TextUtilEngine html(String html) {
        TextView view = getView();
        if (view == null) {
            return this;
        }
        // Null or empty input becomes an empty string, so the view is cleared instead of the call
        // failing.
        if (TextUtils.isEmpty(html)) {
            html = "";
        }
        // API 24 and later take parsing flags; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_MODE_COMPACT | Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
        } else {
            view.setText(Html.fromHtml(html));
        }
        return this;
    }

    //region KeyboardEngine methods

    @Override
    @SuppressWarnings("NullableProblems")
    public void openKeyboard(Activity activity) {
        // Delegates to KeyboardHelper, passing this engine along with the activity.
        KeyboardHelper.toggleKeyboard(this, activity);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void toggleKeyboard(View view, boolean open) {
        KeyboardHelper.showOrHideKeyboard(this, view, open);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void hideKeyboard(View view) {
        KeyboardHelper.hideKeyboard(this, view);
    }

    //endregion

}
