/*
 * Binds one survey answer to an EditText. updateInput must run first: it finds the EditText,
 * stores the regex and its error text, and picks the keyboard type from fieldType. For "birthday"
 * and "date" it wires a date picker; for other types it wires a live-validation TextWatcher. Saved
 * answers come in through onAnswerUpdate, which writes them into the EditText (dates via
 * updateDate). Answers go out through getAnswer, which builds a SurveyAnswerData and marks errors
 * on the field. isInputFilledCorrectly applies the required and regex rules without touching the
 * UI. The picked date lives in calendar; datePickerInitialCal only sets where the picker opens.
 */
package com.belsatro.sdk.util.view.survey;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Text input field for survey field types such as email, number, phone_number, date and birthday.
 */
class SurveyTextFieldResultHolder extends BelsatroSurveyFieldResultHolder {

    private static final String TAG = "SurveyTextResult";

    /**
     * Where the picker opens when no date has been chosen yet. It starts at the current time, and
     * autoFillBirthYear may move it to the profile's year of birth.
     */
    private final Calendar datePickerInitialCal = BelsatroUtil.time().getCalendarNow();

    private EditText editText;
    /**
     * Date chosen in the picker or restored from an answer. Null means no date yet, which counts
     * as unfilled for required date fields.
     */
    private Calendar calendar;
    /**
     * Null when the input data had no regex (set in updateInput), so every regex check first tests
     * for null.
     */
    private String regex;
    private String regexErrorText;

    public SurveyTextFieldResultHolder(View parentView, String surveyKey) {
        super(parentView, surveyKey);
    }

    /**
     * Reads the user profile and, when the result arrives, moves only the picker's starting date.
     * A null profile or a null year of birth leaves it at the current time. The entered value and
     * calendar are never touched.
     */
    private void autoFillBirthYear() {
        BelsatroRealmHelper.read(realm -> {
            return BelsatroSettings.user().getMyProfile(realm);

        }).onResult(info -> {
            if (info != null) {
                Date date = info.getYearOfBirth();
                if (date == null) {
                    return;
                }
                datePickerInitialCal.setTime(date);
            }
        }).runTransactionAsync();
    }

    private boolean isDatePicker() {
        return "birthday".equals(fieldType) || "date".equals(fieldType);
    }

    /**
     * The picker opens on the already chosen date if there is one, else on datePickerInitialCal. A
     * selection replaces calendar with a fresh instance set to the picked year, month and day; the
     * month is zero-based, as the picker reports it. The selection is then shown as text.
     */
    private void onSelectBirthdayClick(View v) {
        Calendar useCal = datePickerInitialCal;
        if (calendar != null) {
            useCal = calendar;
        }

        DatePickerDialog dateDialog = new DatePickerDialog(v.getContext(), R.style.BelsatroDialog, (view, year, monthDay, dayOfMonth) -> {
            calendar = Calendar.getInstance();
            calendar.set(year, monthDay, dayOfMonth);
            // Set UI text
            setDateText();
        }, useCal.get(Calendar.YEAR), useCal.get(Calendar.MONTH), useCal.get(Calendar.DAY_OF_MONTH));

        // Caps the picker at the current moment, so future dates cannot be chosen.
        dateDialog.getDatePicker().setMaxDate(BelsatroUtil.time().getMsNow());
        dateDialog.show();
    }

    /**
     * Does nothing until a date exists. Otherwise it marks the required indicator as satisfied and
     * shows the date in UI birthday format.
     */
    private void setDateText() {
        if (calendar == null) {
            return;
        }
        updateIsRequiredImage(true);
        editText.setText(BelsatroUtil.time().formatUiBirthday(calendar.getTime()));
    }

    /**
     * A non-empty stored string is parsed into calendar and displayed. An empty one clears the
     * text while calendar still holds the current time, so emptiness is then caught through the
     * empty text, not through calendar == null.
     */
    private void updateDate(SurveyAnswerData data) {
        if (data == null) {
            return;
        }
        calendar = Calendar.getInstance();

        if (!data.getValueString().isEmpty()) {
            calendar.setTime(BelsatroUtil.time().stringToDate(data.getValueString()));
            // set date text
            setDateText();
        } else {
            editText.setText("");
        }
    }

    /**
     * Returns false when a required field has non-empty text that fails the regex. Otherwise a
     * required field passes only with non-empty text and, for date types, a chosen calendar;
     * optional fields always pass. Example: a required email field holding "abc" that fails its
     * regex gives false, and so does an empty required field.
     */
    @Override
    public boolean isInputFilledCorrectly() {
        String str = editText.getText().toString();
        if (isRequired && regex != null && !TextUtils.isEmpty(regex) && !TextUtils.isEmpty(str) && !BelsatroUtil.text().isRegexValid(regex, str)) {
            return false;
        }
        return !isRequired || !(TextUtils.isEmpty(str) || (isDatePicker() && calendar == null));
    }

    /**
     * Always returns an answer, even for invalid input; validation only puts an error on the
     * EditText. A regex failure takes precedence over the required message. Unlike
     * isInputFilledCorrectly, the regex is also tested on empty text here, so an empty required
     * field whose regex rejects "" shows regexErrorText.
     */
    @Nullable
    @Override
    public SurveyAnswerData getAnswer() {
        String str = editText.getText().toString();

        // Clears any earlier error first, so valid input ends up with none.
        editText.setError(null);
        if (isRequired) {
            if (regex != null && !TextUtils.isEmpty(regex) && !BelsatroUtil.text().isRegexValid(regex, str)) {
                editText.setError(regexErrorText);
            } else {
                if (TextUtils.isEmpty(str) || (isDatePicker() && calendar == null)) {
                    editText.setError(BelsatroSettings.getString(R.string.belsatro_survey_this_field_is_required));
                }
            }
        }

        SurveyAnswerData data = new SurveyAnswerData();
        // The key joins survey key and field ID with no separator, e.g. "s1" and "7" give "s17".
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);

        // Only the "number" type gets exactly TYPE_CLASS_NUMBER in updateInput, so only number
        // fields take this branch.
        if (editText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
            // Integer.MIN_VALUE is kept when parsing fails, e.g. "12a" is stored as -2147483648.
            // For empty text, number is set to 0, parseDouble("") then throws, and 0 is stored
            // with a logged warning.
            double number = Integer.MIN_VALUE;
            try {
                if (CTextUtils.isEmpty(str)) {
                    number = 0;
                }
                number = Double.parseDouble(str);
            } catch (NumberFormatException ex) {
                QLog.w(ex, TAG, "Error getting number value from survey answer");
            }
            data.setValueNumber(number);
        } else {
            // Date answers are stored in yMDFormat rather than the displayed UI format. If the
            // text was cleared, the empty string is stored.
            if (isDatePicker() && calendar != null) {
                if (!editText.getText().toString().isEmpty()) {
                    data.setValueString(BelsatroUtil.time().yMDFormat(calendar.getTime()));
                } else {
                    data.setValueString(str);
                }
            } else {
                data.setValueString(str);
            }
        }

        return data;
    }

    /**
     * A null answer or an unset field type is ignored. Number answers are cut to int for display,
     * e.g. 3.7 shows "3".
     */
    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        if (answerData == null || fieldType == null) {
            return;
        }
        switch (fieldType) {
            case "number":
                int number = ((int) answerData.getValueNumber());
                editText.setText(String.valueOf(number));
                break;
            case "birthday":
            case "date":
                updateDate(answerData);
                break;
            default:
                editText.setText(answerData.getValueString());
                break;
        }
    }

    /**
     * Text colour falls back to black, and the font key to the app's normal font. The font is
     * applied to the whole parentView group, not only the EditText.
     */
    @Override
    public void setStyle(StyleUtilEngine style, View parentView) {
        if (style == null) {
            return;
        }
        editText.setTextColor(style.getTextColor(Color.BLACK));
        String font = style.getFontKey(BelsatroSettings.getString(
            R.string.belsatro_app_font_key_normal));
        BelsatroFontUtil.getInstance().setGroupFont(parentView, font);
    }

    @Override
    public void showError(String loc) {
        editText.setError(loc);
    }

    /**
     * Must be called before the other methods, since editText is assigned here. With an empty
     * fieldType it logs and returns before that, so editText stays unset.
     */
    @Override public void updateInput(View parentView, BelsatroInputData info) {
        if (CTextUtils.isEmpty(fieldType)) {
            QLog.w(TAG, "Field[%s] input type is null", fieldID);
            return;
        }
        QLog.d(TAG, "field[%s] isIs_required[%s] type[%s]", fieldID, info.isRequired(), info.getType());

        editText = parentView.findViewById(R.id.survey_field_edit_text);
        // An empty regex becomes null, so later checks skip it.
        regex = !TextUtils.isEmpty(info.getRegex()) ? info.getRegex() : null;
        regexErrorText = info.getRegexErrorText();

        if (!CTextUtils.isEmpty(info.getHint())) {
            editText.setHint(info.getHint());
        }

        // Default for every other type, including the date types: capitalised multi-line text.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        switch (fieldType) {
            case "number":
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case "email":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case "phone_number":
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
        }

        editText.setInputType(inputType);

        if (isDatePicker()) {
            // Date fields are clickable but not focusable, so tapping opens the picker instead of
            // the keyboard. The profile lookup for the picker's start date begins here.
            editText.setOnClickListener(v -> onSelectBirthdayClick(v));
            // disable editing while date picker is used
            editText.setFocusable(false);
            editText.setClickable(true);
            autoFillBirthYear();
        } else {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Runs on each change. A regex failure is checked first and applies whether or
                    // not the field is required, even to empty text. Next comes the
                    // required-and-empty case. Only when both pass are the error cleared and the
                    // indicator marked satisfied.
                    if (regex != null && !TextUtils.isEmpty(regex) && !BelsatroUtil.text().isRegexValid(regex, charSequence.toString())) {
                        updateIsRequiredImage(false);
                        editText.setError(regexErrorText);
                        return;
                    }

                    if (isRequired && TextUtils.isEmpty(charSequence)) {
                        updateIsRequiredImage(false);
                        editText.setError(BelsatroSettings.getString(R.string.belsatro_survey_this_field_is_required));
                        return;
                    }

                    updateIsRequiredImage(true);
                    editText.setError(null);
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });
        }
    }
}
