package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.StringConcat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleTextUtilEngine implements KeyboardUtilEngine {

    private static final String EMAIL_PATTERN = "^[\\w+-.]+@[\\w+-.]+\\.[A-Za-z]{2,}$";
    private static final String TAG = "SimpleTextEngine";
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
    }

    public String boldText(String text) {
        if (CTextUtils.isEmpty(text)) {
            // Empty or null text gives null rather than empty tags.
            return null;
        }
        return StringConcat.concat("<b>", text, "</b>");
    }

    public String formatNumber(long value) {
        // Negating Long.MIN_VALUE overflows, so it is shifted by one before the sign is split off.
        if (value == Long.MIN_VALUE) return formatNumber(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatNumber(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        // Any value of 1000 or more has a floor entry, so e is never null here.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one decimal digit. For example, 1_234 / 100 = 12
        // gives "1.2k", 1_000 gives 10 and then "1k", 15_500 gives 155 and then "15k", and 999_999
        // gives "999k".
        long divide = value / (divideBy / 10); //the division is done so we get always one digit

        // The decimal is shown only below 10 units and only when it is not .0.
        return divide < 100 && (divide / 10d) != (divide / 10)
                // These are digits ##.# case.
                ? (divide / 10d) + suffix
                // Non-digits ### case.
                : (divide / 10) + suffix;
    }

    /**
     * Method converts HTML formatted text into styled text usable on
     * textViews.
     *
     * @param text HTML text.
     * @return Styled text.
     */
    public CharSequence fromHtml(String text) {
        return Html.fromHtml(text);
    }

    public int getPercentage(double current, double max) {
        if (max == 0) {
            return 0;
        } else {
            // Rounded, then capped at 100 for current above max. For example, 3/4 gives 75 and 5/4
            // gives 100. Negative ratios are not clamped.
            return (int) Math.min(Math.round((current / max) * 100), 100);
        }
    }


    /**
     * Safe TextViewEditable get text method.
     *
     * @param editText Editable TextView.
     * @return Text value of the editable view.
     * Non-valid data is returned as null.
     */
    public String getText(EditText editText) {
        if (editText == null) {
            return null;
        }
        Editable editable = editText.getText();
        if (editable == null) {
            return null;
        }
        return editable.toString();
    }

    /**
     * Verify if text has multiple words that include any space, punctuation or character sequence.
     *
     * @param text        String text to search.
     * @return True if regex is found, False otherwise.
     */
    public boolean hasMultipleWords(String text) {
        // find() is used, so a single space or punctuation mark anywhere is enough. For example,
        // "a-b" counts as multiple words.
        return isRegexHit(".*[\\s\\p{Punct}]+.*", text);
    }

    @Override
    public void hideKeyboard(View v) {
        KeyboardHelper.hideKeyboard(this, v);
    }

    /**
     * Check if provided String is valid Email formatting.
     *
     * @param email Email address.
     * @return True if Email is valid, False otherwise.
     */
    public boolean isEmailValid(String email) {
        // The email pattern must match the whole string because it goes through isRegexValid.
        return isRegexValid(EMAIL_PATTERN, email);
    }

    /**
     * Check if provided String has regex pattern present.
     *
     * @param pattern a correct regex pattern.
     * @param value   String to validate with the regex pattern.
     * @return True if regex exists, False if regex does not or invalid input.
     */
    public boolean isRegexHit(String pattern, String value) {
        if (CTextUtils.isEmpty(pattern) || CTextUtils.isEmpty(value)) {
            return false;
        }

        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(value);
            // find() accepts a partial hit; isRegexValid uses matches() for the whole string. An
            // empty input or an invalid pattern yields false.
            return m.find();
        } catch (Exception e) {
            QLog.d(e, TAG, "Unable to confirm hit regex[%s] for value[%s]", pattern, value);
            return false;
        }
    }

    /**
     * Check if provided String is valid EntireString.
     *
     * @param pattern a correct regex pattern.
     * @param value   String to validate with the regex pattern.
     * @return True if entire string pass the regex, False if regex does not or invalid input.
     */
    public boolean isRegexValid(String pattern, String value) {
        if (CTextUtils.isEmpty(pattern) || CTextUtils.isEmpty(value)) {
            return false;
        }

        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(value);
            return m.matches();
        } catch (Exception e) {
            QLog.d(e, TAG, "Unable to validate regex[%s] for value[%s]", pattern, value);
            return false;
        }
    }

    @Override
    public void openKeyboard(Activity activity) {
        KeyboardHelper.toggleKeyboard(this, activity);
    }

    /**
     * Return valid string/empty, if input is null.
     *
     * @param value String value.
     * @return Value or empty string.
     */
    public String optString(String value) {
        return value != null ? value : "";
    }

    /**
     * @param list List of values.
     * @return Returns comma separated list of provided member values.
     */
    public String printList(List<?> list) {
        StringBuilder builder = new StringBuilder();
        // An empty list gives "".
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            if (i < list.size() - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    public float pxToSp(float px) {
        DisplayMetrics matrix = BelsatroSettings.getContext().getResources().getDisplayMetrics();
        // scaledDensity includes the user's font-size setting, unlike density.
        return px / matrix.scaledDensity;
    }

    /**
     * Set all text child elements of given ViewGroup into desired color.
     *
     * @param viewGroup Source root ViewGroup of the elements.
     * @param color     Desires color.
     * @param tintImageViews Also depict ImageView into the same tint color.
     * @param excludeIDs ID's of elements that should be excluded from changing color.
     */
    public void setViewGroupTextColor(final View viewGroup, final int color, final boolean tintImageViews, final Set<Integer> excludeIDs) {
        recursiveTextColor(viewGroup,
                color,
                Color.argb(178, Color.red(color), Color.green(color), Color.blue(color)), // this works 70%
                tintImageViews,
                excludeIDs);
    }

    public int spToPx(float sp) {
        Resources r = BelsatroSettings.getContext().getResources();
        float px = sp * r.getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative sizes.
        return (int) (px + 0.5f);
    }

    /**
     * Calculate string similarity based on the edit distance.
     *
     * @param first  string.
     * @param second second string.
     * @return Double between 0 and 1.
     */
    public double stringDistance(String first, String second) {
        double distance;
        String longer = first, shorter = second;
        // Both arguments must be non-null. The result is a similarity, where 1.0 means equal. For
        // example, "kitten" vs "sitting" has an edit distance of 3 and gives (7-3)/7 ≈ 0.571.
        if (first.length() < second.length()) { // longer should always have greater length
            longer = second;
            shorter = first;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            distance = 1.0; /* both strings are zero length */
        } else {
            distance =
                    (longerLength - editDistance(longer, shorter)) / (double) longerLength;
        }
        return distance;
    }

    @Override
    public void toggleKeyboard(View v, boolean show) {
        KeyboardHelper.showOrHideKeyboard(this, v, show);
    }

    public String underlineText(String text) {
        if (CTextUtils.isEmpty(text)) {
            return null;
        }
        return StringConcat.concat("<u>", text, "</u>");
    }

    /**
     * Url encode string into the utf-8 format.
     *
     * @param value String to be encoded.
     * @return Encoded String.
     */
    public String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            QLog.w(e, TAG, "Problem performing url encoding");
        }
        //encode spaces as %20 instead of +
        return value.replace("+", "%20");
    }

    /**
     * Method calculates the case-insensitive Levenshtein edit distance between two strings.
     *
     * @param longer  The string with greater length.
     * @param shorter The string with shorter or equal length.
     * @return The min edit distance between the strings. Higher value represents lower similarity.
     */
    private int editDistance(String longer, String shorter) {
        // Lower-casing makes "A" and "a" cost nothing to substitute.
        longer = longer.toLowerCase();
        shorter = shorter.toLowerCase();

        // Only one row of the edit-distance table is kept, so memory grows with the shorter
        // string.
        int[] costs = new int[shorter.length() + 1];
        for (int i = 0; i <= longer.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= shorter.length(); j++) {
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        int newValue = costs[j - 1];
                        if (longer.charAt(i - 1) != shorter.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        // lastValue holds this row's value for column j-1, while costs[j] still
                        // holds the previous row until it is overwritten on the next step.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            // Row 0 fills every column itself, while later rows must store their final column
            // here.
            if (i > 0)
                costs[shorter.length()] = lastValue;
        }
        return costs[shorter.length()];
    }

    private void recursiveTextColor(View view, int textColor, int hintColor, boolean tintImageViews, Set<Integer> excludeIDs) {
        // An excluded ViewGroup also skips its whole subtree.
        if (view == null || (excludeIDs != null && excludeIDs.contains(view.getId()))) {
            return;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                recursiveTextColor(child, textColor, hintColor, tintImageViews, excludeIDs);
            }
        } else if (view instanceof Button) {
            return;
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
            ((TextView) view).setHintTextColor(hintColor);
        } else if(tintImageViews && view instanceof ImageView) {
            ((ImageView)view).setColorFilter(textColor);
        }
    }
}
