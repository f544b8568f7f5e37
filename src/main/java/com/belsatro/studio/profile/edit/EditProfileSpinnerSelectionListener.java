/*
 * Shows or hides a companion view and recolors an icon according to the spinner's selection. A
 * null adapter item counts as the "other" choice: it reveals the view and grays the icon. Any
 * non-null item hides the view and tints the icon black. Clearing the selection is handled like
 * the null case.
 */
package com.belsatro.studio.profile.edit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.android.R;

class EditProfileSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    private final View toggledView;
    private final ImageView icon;

    public EditProfileSpinnerSelectionListener(View toggledView, ImageView icon) {
        this.toggledView = toggledView;
        this.icon = icon;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
        Context ctx = BelsatroSettings.getContext();
        Object selectedItem = parent.getAdapter().getItem(position);
        // A null adapter item marks the free-entry option, and the toggled view appears only for
        // that item.
        boolean isOtherOption = selectedItem == null;
        if(isOtherOption) {
            toggledView.setVisibility(View.VISIBLE);
            icon.setImageTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.belsatro_light_gray, null)));
        }else {
            toggledView.setVisibility(View.GONE);
            icon.setImageTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.belsatro_black, null)));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Context ctx = BelsatroSettings.getContext();
        toggledView.setVisibility(View.VISIBLE);
        icon.setImageTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.belsatro_light_gray, null)));
    }
}
