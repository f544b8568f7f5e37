package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The buttons of a survey.
 */
public class BelsatroSurveySettingsData extends RealmObject {

    @Expose
    @SerializedName("submit_button")
    private BelsatroButtonData submitButton;

    @Expose
    @SerializedName("cancel_button")
    private BelsatroButtonData cancelButton;

    public BelsatroButtonData getSubmitButton() {
        return submitButton;
    }

    public BelsatroButtonData getCancelButton() {
        return cancelButton;
    }
}
