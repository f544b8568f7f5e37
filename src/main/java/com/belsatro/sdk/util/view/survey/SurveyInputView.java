/*
 * A FrameLayout that inflates one of three survey field layouts and wraps it in the matching
 * result holder, chosen from the input type of the bound field. update reuses the holder while the
 * kind stays the same and rebuilds it when the kind changes. The query methods delegate to the
 * current holder and return fixed defaults before the first update.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;

/**
 * One survey input ("input" article field): shows the field holder of its input type ("image",
 * "files" or a text type) and answers for it.
 */
public class SurveyInputView extends FrameLayout {
    private BelsatroSurveyFieldResultHolder holder;
    private String holderType;

    public SurveyInputView(Context context) {
        super(context);
    }

    public SurveyInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurveyInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void update(ArticleFieldData field, String surveyKey, BelsatroStyle parentStyle) {
        BelsatroInputData input = field != null ? field.getInput() : null;
        String type = input != null ? input.getType() : null;
        // Any type other than "image" or "files", including a null field or input, maps to "text";
        // for example, "email" gives "text".
        String kind = "image".equals(type) ? "image" : "files".equals(type) ? "files" : "text";
        // surveyKey is used only when a holder is created, so a reused holder keeps the key of the
        // update that created it.
        if (holder == null || !kind.equals(holderType)) {
            removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if ("image".equals(kind)) {
                // With attachToRoot true, inflate returns this view itself, so the holder gets the
                // container holding the inflated layout.
                View view = inflater.inflate(R.layout.survey_field_images_layout, this, true);
                holder = new SurveyImagesFieldResultHolder(view, surveyKey);
            } else if ("files".equals(kind)) {
                View view = inflater.inflate(R.layout.survey_field_files_layout, this, true);
                holder = new SurveyFileResultHolder(view, surveyKey);
            } else {
                View view = inflater.inflate(R.layout.survey_field_text_layout, this, true);
                holder = new SurveyTextFieldResultHolder(view, surveyKey);
            }
            holderType = kind;
        }
        // The style is set on every update before the data. A null field leaves the holder's
        // previous content as it was.
        holder.setParentStyle(parentStyle);
        if (field != null) {
            holder.update(field);
        }
    }

    public String getFieldID() {
        // Before the first update: an empty id, a null answer, not required, and counted as filled
        // correctly.
        return holder != null ? holder.getFieldID() : "";
    }

    public SurveyAnswerData getAnswer() {
        return holder != null ? holder.getAnswer() : null;
    }

    public boolean isRequired() {
        return holder != null && holder.isRequired;
    }

    public boolean isInputFilledCorrectly() {
        return holder == null || holder.isInputFilledCorrectly();
    }
}
