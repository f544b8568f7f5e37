/*
 * Spinner adapter that lists every BelsatroGender constant and shows each one through its string
 * resource.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroValues;

import java.util.Arrays;
import java.util.List;

/**
 * Gender choices, "not specified" first.
 */
public class BelsatroGenderAdapter extends UserSpinnerAdapter<BelsatroValues.BelsatroGender> {

    public BelsatroGenderAdapter(Context context) {
        super(context);
    }

    @Override
    List<BelsatroValues.BelsatroGender> makeItems() {
        // The items follow the enum's declaration order, so reordering the constants reorders the
        // spinner.
        return Arrays.asList(BelsatroValues.BelsatroGender.values());
    }

    @Override
    String getText(BelsatroValues.BelsatroGender gender) {
        // Null, the deselection item, is shown as empty text.
        return gender == null ? "" : BelsatroSettings.getString(gender.resString);
    }
}
