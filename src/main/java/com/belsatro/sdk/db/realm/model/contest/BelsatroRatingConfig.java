/*
 * Describes how a rating input is configured: a style, a maximum rating, a per-participant limit,
 * submit-button and all-ratings-required flags, a step size given as a string, and an optional
 * list of sub-rating configurations. Gson fills each field from its named JSON key and Realm
 * persists the object, with the sub-ratings held in a RealmList.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmList;
import io.realm.RealmObject;

public class BelsatroRatingConfig extends RealmObject {

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Primitive ints and booleans default to 0 and false when their keys are absent, so a missing
     * max_rating reads as 0 rather than as unset.
     */
    @Expose
    @SerializedName("max_rating")
    private int maxRating;

    @Expose
    @SerializedName("max_per_participant")
    private int maxPerParticipant;

    @Expose
    @SerializedName("is_submit_button")
    private boolean isSubmitButton;

    @Expose
    @SerializedName("is_all_ratings_required")
    private boolean isAllRatingsRequired;

    /**
     * Kept as a raw String, and nothing here checks it against the RatingStepSize constants, so an
     * unknown value passes through unchanged.
     */
    @Expose
    @SerializedName("step_size")
    private String stepSize;

    @Expose
    @SerializedName("sub_rating_configs")
    private RealmList<BelsatroSubRatingConfig> subRatingConfigs;

    public BelsatroRatingConfig() {}

    public int getMaxPerParticipant() {
        return maxPerParticipant;
    }

    public int getMaxRating() {
        return maxRating;
    }

    public String getStepSize() {
        return stepSize;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public RealmList<BelsatroSubRatingConfig> getSubRatingConfigs() {
        return subRatingConfigs;
    }

    /**
     * Returns false both for a null list (key absent) and for an empty one, so callers can test
     * this instead of null-checking getSubRatingConfigs.
     */
    public boolean hasSubRatings() {
        return subRatingConfigs != null && subRatingConfigs.size() > 0;
    }

    public boolean isAllRatingsRequired() {
        return isAllRatingsRequired;
    }

    public boolean isSubmitButton() {
        return isSubmitButton;
    }

    public void setAllRatingsRequired(boolean allRatingsRequired) {
        isAllRatingsRequired = allRatingsRequired;
    }

    public void setMaxPerParticipant(int maxPerParticipant) {
        this.maxPerParticipant = maxPerParticipant;
    }

    public void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
    }

    public void setStepSize(String stepSize) {
        this.stepSize = stepSize;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setSubRatingConfigs(RealmList<BelsatroSubRatingConfig> subRatingConfigs) {
        this.subRatingConfigs = subRatingConfigs;
    }

    public void setSubmitButton(boolean submitButton) {
        isSubmitButton = submitButton;
    }

    /**
     * String constants for the step-size values; they are plain Strings, not an enum, so nothing
     * restricts stepSize to them.
     */
    public static class RatingStepSize {

        public static final String ONE = "one";
        public static final String HALF = "half";
        public static final String QUARTER = "quarter";
        public static final String FRACTION = "fraction";

    }

}
