package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's answer to one survey field.
 */
public class SurveyAnswerData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("survey_key")
    private String surveyKey;

    @Expose
    @SerializedName("field_id")
    private String fieldID;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("value_string")
    private String valueString;

    @Expose
    @SerializedName("value_number")
    private double valueNumber;

    @Expose
    @SerializedName("values")
    private RealmList<String> values;

    @Expose
    @SerializedName("value_boolean")
    private boolean valueBoolean;

    @Expose
    @SerializedName("images")
    private RealmList<BelsatroImageData> images;

    @Expose
    @SerializedName("files")
    private RealmList<BelsatroFileData> files;

    public void setKey(String key) {
        this.key = key;
    }

    public void setSurveyKey(String surveyKey) {
        this.surveyKey = surveyKey;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public double getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(double valueNumber) {
        this.valueNumber = valueNumber;
    }

    public RealmList<String> getValues() {
        return values;
    }

    public void setValues(RealmList<String> values) {
        this.values = values;
    }

    public RealmList<BelsatroImageData> getImages() {
        return images;
    }

    public RealmList<BelsatroFileData> getFiles() {
        return files;
    }

    public void setFiles(RealmList<BelsatroFileData> files) {
        this.files = files;
    }

    public boolean isValueBoolean() {
        return valueBoolean;
    }
}
