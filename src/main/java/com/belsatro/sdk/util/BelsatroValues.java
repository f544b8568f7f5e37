/*
 * Shared SDK constants: animation timings, image sizes, count and length limits, fixed string
 * keys, notification defaults and preference keys, API header names and error-JSON codes. It also
 * holds a gender enum that maps between stored strings and display string resources.
 */
package com.belsatro.sdk.util;

import com.belsatro.sdk.R;

public class BelsatroValues {
    public static final int ANIMATION_DURATION = 400;
    public static final int ANIMATION_DURATION_FAST = 300;

    public static final int KB = 1024;

    /**
     * These two are boxed Integers, unlike the neighbouring int constants.
     */
    public static final Integer IMAGE_SIZE = 720;
    public static final Integer IMAGE_SIZE_SMALL = 420;

    public static final int RECOMMENDATION_COUNT = 3;

    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int USERNAME_MIN_LENGTH = 2;

    public static final long SEARCH_DELAY = 600L;

    public static final String BELSATRO_APP_ID = "com.belsatro.android";

    public static final String CONTEST_FEATURED = "featured";
    public static final String INTERNAL_ID = "internal_id";
    public static final String IMAGE_TRANSITION = "image_transition";

    public static final String MINI = "mini";
    public static final String MINI_VALUE = "true";

    public static final boolean DEFAULT_IS_NOTIFICATION_ENABLED = true;
    public static final int DEFAULT_TIME_BEFORE_NOTIFICATION = 15;

    public static class PreferenceKeys {

        public static final String IS_CONVENTION_NOTIFICATION_ENABLED = "is_convention_notification_enabled";

        public static final String TIME_BEFORE_NOTIFICATION = "time_before_convention_notification";
    }

    /**
     * A compile-time false flag, so code that branches on it only takes the false path while it
     * stays false.
     */
    public static final boolean SHOW_AVAILABLE_VOTES_OUT_OF = false;

    /**
     * Each gender pairs a string resource for display with the string value stored or sent.
     * NO_GENDER_SELECTED uses "none".
     */
    public enum BelsatroGender {
        NO_GENDER_SELECTED(R.string.belsatro_not_specified, "none"),
        FEMALE(R.string.belsatro_female, "female"),
        MALE(R.string.belsatro_male, "male"),
        OTHER(R.string.belsatro_other, "other");

        public final int resString;
        public final String value;

        BelsatroGender(int resString, String value) {
            this.resString = resString;
            this.value = value;
        }

        /**
         * Turns a stored string back into a gender. Matching is case-sensitive, so "Female" does
         * not match. null, "none", "not_chosen" and any unknown value all give NO_GENDER_SELECTED,
         * so every enum's value round-trips.
         */
        public static BelsatroGender getGender(String value) {
            if (value == null) {
                // A switch on a null String throws NullPointerException, so null is first mapped
                // to the empty string, which reaches the default case.
                value = "";
            }
            switch (value) {
                case "female":
                    return FEMALE;
                case "male":
                    return MALE;
                case "other":
                    return OTHER;
                case "not_chosen":
                default:
                    return NO_GENDER_SELECTED;
            }
        }
    }

    public static class BelsatroApiHeader {
        public static final String PASSWORD = "X-Lovented-Password";
        public static final String USER = "X-Lovented-User";
        public static final String BRAND = "belsatro-brand";
    }

    /**
     * Field names and numeric error codes used when reading error JSON bodies.
     */
    public static class ErrorJson {
        public static final String ERROR_CODE = "error_code";

        public static final int CODE_NOT_ENOUGH_STARS = 449;
        public static final int CODE_NOT_ENOUGH_FREE_VOTES = 450;
        public static final int CODE_CONTEST_ENDED = 452;
        public static final int CODE_CONTEST_NOT_CONFIRMED = 455;

        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
    }
}
