/*
 * Spinner adapter whose items are years, computed once when it is constructed from the device
 * calendar and shown as plain numbers.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Birth year choices, from the current year back 100 years.
 */
public class BelsatroAgeAdapter extends UserSpinnerAdapter<Integer> {

    private static final int YEAR_COUNT = 100;

    public BelsatroAgeAdapter(Context context) {
        super(context);
    }

    @Override
    List<Integer> makeItems() {
        List<Integer> years = new ArrayList<>();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The bound is inclusive, so there are 101 entries, from the current year Y down to Y -
        // 100.
        for (int i = 0; i <= YEAR_COUNT; i++) {
            years.add(year - i);
        }
        return years;
    }

    @Override
    String getText(Integer year) {
        // Null, the deselection item, is shown as empty text.
        return year == null ? "" : String.valueOf(year);
    }
}
