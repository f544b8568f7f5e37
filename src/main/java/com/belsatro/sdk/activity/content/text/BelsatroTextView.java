/*
 * Binds one article field to this text view: it reads the field's style and text, then either
 * hands the text to a TextTimeUpdater when the field's custom data holds a "belsatro_time" object,
 * or renders it as HTML itself. The updater is created on first need, reconfigured on later binds,
 * and released when a later field has no such object, so one view keeps at most one updater. Style
 * values that are unset or not positive fall back to black text, a default size, unchanged spacing
 * and no line limit.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TextUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import org.json.JSONObject;

public class BelsatroTextView extends AppCompatTextView {

    private static final String TAG = BelsatroTextView.class.getSimpleName();

    /**
     * Non-null only while the bound field carries a time config; bindData checks it to decide
     * whether it or the updater writes the text.
     */
    public TextTimeUpdater timeUpdater;
    /**
     * Raw text of the last bound field, which may contain HTML.
     */
    public String text;

    public BelsatroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void bindData(ArticleFieldData data) {

        final BelsatroStyle cs = data.getStyle();
        this.text = data.getText();

        int maxLines = 0;
        int lineHeightPx = 0;
        float letterSpacing = 0;
        int textSize = 0;
        int textColor = Color.BLACK;
        String fontKey = null;

        // Check for a Belsatro time
        final JSONObject articleDataCustomData = data.getCustomData();
        if (articleDataCustomData == null) {
            if (timeUpdater != null) {
                timeUpdater.release();
                timeUpdater = null;
            }
        } else {
            JSONObject belsatroTime = null;
            try {
                // optJSONObject returns null when the key is missing or is not an object; the try
                // mainly guards toString(2) in the log call, which can throw JSONException.
                belsatroTime = articleDataCustomData.optJSONObject("belsatro_time");
                if (belsatroTime != null) {
                    QLog.d(TAG, "BelsatroTime for fieldID[%s] text[%s]:\n%s", data.getId(), text, belsatroTime.toString(2));
                }
            } catch (Exception e) {
                QLog.w(e, TAG, "Error loading Belsatro time");
            }
            if (belsatroTime != null) {
                // Reusing the existing updater avoids registering a second lifecycle observer for
                // the same view.
                if (timeUpdater == null) {
                    timeUpdater = new TextTimeUpdater(data, belsatroTime, this);
                } else {
                    timeUpdater.configure(data, belsatroTime);
                }
            } else {
                if (timeUpdater != null) {
                    timeUpdater.release();
                    timeUpdater = null;
                }
            }
        }

        setEllipsize(TextUtils.TruncateAt.END);

        TextUtilEngine textEngine = BelsatroUtil.text(this);
        if (cs != null) {
            if (!TextUtils.isEmpty(cs.getTextColor())) {
                textColor = BelsatroUtil.color().hexToColor(cs.getTextColor());
            }

            fontKey = cs.getFontKey();

            // The style size is in sp; a result of 0 or less, such as from an unset size, is
            // replaced below by the default dimension.
            textSize = BelsatroUtil.text().spToPx(cs.getTextSize());

            maxLines = cs.getMaxLines();

            lineHeightPx = cs.getTextLineHeight();

            letterSpacing = cs.getTextLetterSpacing();
        }
        if (textSize <= 0) {
            textSize = BelsatroSettings.getDimensionPixelSize(R.dimen.default_text_size);
        }

        // The line height is taken as dp of extra spacing added between lines, with multiplier 1
        // so the font's own spacing is kept.
        if (lineHeightPx > 0) {
            setLineSpacing(BelsatroUtil.view().dpToPx(lineHeightPx), 1);
        }
        if (letterSpacing > 0) {
            setLetterSpacing(letterSpacing);
        }
        setTextColor(textColor);
        BelsatroFontUtil.getInstance().setFont(this, fontKey);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setGravity(BelsatroUtil.view().getGravity(cs));

        // With an updater attached, its refreshText writes the text, so the HTML rendering here is
        // skipped.
        if (timeUpdater == null) {
            textEngine.html(text);

            // Links are made clickable only when the raw text contains an anchor tag, such as an
            // opening "<a" or a closing "</a>".
            if (!CTextUtils.isEmpty(text) && (text.contains("<a") || text.contains("</a>"))) {
                textEngine.makeLinksClickable();
            } else {
                textEngine.makeLinksNotClickable();
            }
        }

        // This block overrides the ellipsize set earlier: a positive max such as 3 cuts off the
        // third line with an ellipsis, while 0 or less removes both the limit and the ellipsis.
        if (maxLines > 0) {
            setMaxLines(maxLines);
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }
    }
}
