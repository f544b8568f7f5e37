/*
 * Tints an icon light gray while the watched text is empty and black once it holds any character,
 * re-evaluating after every edit.
 */
package com.belsatro.studio.profile.edit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.android.R;

class IconTintTextWatcher implements TextWatcher {

    private final ImageView icon;

    public IconTintTextWatcher(ImageView icon) {
        this.icon = icon;
    }

    /**
     * Only the after-edit callback matters here, so the two other callbacks are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        Context ctx = BelsatroSettings.getContext();
        // Any non-empty text counts as input, so a single space already switches the icon to
        // black.
        boolean hasInput = !s.toString().isEmpty();
        if(!hasInput)
            icon.setImageTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.belsatro_light_gray)));
        else
            icon.setImageTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.belsatro_black)));
    }
}
