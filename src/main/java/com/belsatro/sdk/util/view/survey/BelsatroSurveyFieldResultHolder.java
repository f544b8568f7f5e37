/*
 * Base class for survey field views. Subclasses supply input binding, styling, answer extraction
 * and error display. update takes an ArticleFieldData and first records the field id, required
 * flag and type. It then applies the field style, lets the subclass bind the input, and starts an
 * asynchronous load of the stored answer. Finally it styles the view, applies accessibility data
 * and sets the header hint. The stored answer is looked up by surveyKey and fieldID and handed to
 * onAnswerUpdate, so fieldID has to be set before updateAnswer runs.
 */
package com.belsatro.sdk.util.view.survey;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public abstract class BelsatroSurveyFieldResultHolder {

    protected final String TAG = getClass().getSimpleName();

    protected String fieldID;
    protected String fieldType;
    protected boolean isRequired;
    protected final View fieldLayout;
    protected final String surveyKey;

    protected ImageView requiredImage;
    protected TextView headerText;

    /**
     * One style engine per holder: setParentStyle adds the parent style at index 0 and update sets
     * the field's own style. Text styling and accessibility read from it.
     */
    private final StyleUtilEngine styleEngine = BelsatroUtil.style();

    private void setAccessibility(View itemView) {
        BelsatroAccessibilityData accessibility = styleEngine.getAccessibility();
        if (accessibility != null) {
            BelsatroUtil.accessibility(itemView).setAccessibilityData(accessibility);
        }
    }

    public BelsatroSurveyFieldResultHolder(View itemView, String surveyKey) {
        this.fieldLayout = itemView;
        this.surveyKey = surveyKey;

        // Either view may be missing from the layout, so later code null-checks both.
        requiredImage = itemView.findViewById(R.id.survey_field_is_required_image);
        headerText = itemView.findViewById(R.id.survey_field_text_header);
    }

    private void updateIsRequired(BelsatroInputData input) {
        if (requiredImage != null) {
            requiredImage.setVisibility(input.isRequired() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateHeaderHintText(BelsatroInputData input) {
        if(headerText == null){
            return;
        }

        // An empty hint keeps whatever header text the layout already shows.
        if (!CTextUtils.isEmpty(input.getHint())) {
            headerText.setText(input.getHint());
        }

        setTextStyle(headerText);
    }

    public void setParentStyle(BelsatroStyle parentStyle) {
        if (parentStyle == null) return;

        styleEngine.addParentStyle(0, parentStyle);
    }

    public abstract void setStyle(StyleUtilEngine styleEngine, View root);

    public abstract void updateInput(View root, BelsatroInputData input);

    public void update(ArticleFieldData articleData) {
        fieldID = articleData.getId();

        BelsatroInputData input = articleData.getInput();
        // Without input only the id is recorded. Style, answer, accessibility and header are left
        // untouched for this field.
        if (input == null) {
            isRequired = false;
            fieldType = null;
            return;
        }

        isRequired = input.isRequired();
        fieldType = input.getType();

        // The style is set before the subclass hooks and setTextStyle so they all read this
        // field's style.
        styleEngine.setStyle(articleData.getStyle());

        updateIsRequired(input);
        updateInput(fieldLayout, input);
        updateAnswer();
        setStyle(styleEngine, fieldLayout);

        setAccessibility(fieldLayout);

        updateHeaderHintText(input);
    }

    public abstract SurveyAnswerData getAnswer();

    public final void updateAnswer() {
        BelsatroRealmHelper.read(realm -> {
            // The first record matching both keys is turned into an unmanaged copy with
            // copyFromRealm, so it can be used outside the read. The result is null when nothing
            // matches.
            SurveyAnswerData data = realm.where(SurveyAnswerData.class)
                    .equalTo("surveyKey", surveyKey)
                    .equalTo("fieldID", fieldID)
                    .findFirst();
            return data != null ? realm.copyFromRealm(data) : data;
        }).onResult(this::onAnswerUpdate).runTransactionAsync();
    }

    public abstract void onAnswerUpdate(SurveyAnswerData answerData);

    public abstract void showError(String message);

    public void hideError() {

    }

    /**
     * if (<this field is required> && <field is not valid>)
     * <p>
     * allows for field validation and updating requiredImage to show the user errors
     *
     * @param isValid the current validity of the field.
     */
    public void updateIsRequiredImage(boolean isValid) {
        if (requiredImage != null && isRequired) {
            // Applies only to required fields. INVISIBLE rather than GONE keeps the icon's space
            // when the field is valid.
            requiredImage.setVisibility(isValid ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * False when the field is required but empty, or its value is invalid.
     */
    public boolean isInputFilledCorrectly() {
        // The base treats every field as valid. Subclasses override this to check their input.
        return true;
    }

    public String getFieldID() {
        // Returns an empty string instead of null when update has not set an id.
        return fieldID == null ? "" : fieldID;
    }

    public void setTextStyle(TextView textView) {
        // Black is the fallback color, and the font key falls back to the app's normal font
        // setting.
        BelsatroUtil.text(textView)
                .setTextColor(styleEngine.getTextColor(Color.BLACK))
                .setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
    }
}
