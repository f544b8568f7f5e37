/*
 * Turns BelsatroSubConsentData items into rows inflated from belsatro_sub_consent_row, each with a
 * SubConsentAdapter$SubConsentVH holder, and keeps the consentValues map that those holders fill
 * as switches change.
 */
package com.belsatro.sdk.activity.consent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

public final class SubConsentAdapter extends AdvancedAbstractAdapter {

    /**
     * Raw map from consent key (String) to Boolean. Row holders write into it and
     * BelsatroConsentFragment.saveEdits reads it.
     */
    public final HashMap consentValues = new HashMap();

    @Override
    public final void onBindRowHolder(@SuppressWarnings("rawtypes") RecyclerView.ViewHolder baseHolder, int position, @Nullable Object data) {
        SubConsentAdapter$SubConsentVH holder = (SubConsentAdapter$SubConsentVH) baseHolder;
        final BelsatroSubConsentData consentData = (BelsatroSubConsentData) data;
        if (consentData == null) {
            return;
        }

        // With an empty title, the description moves into the title and the description slot stays
        // empty, so the arrow is hidden and a row tap flips the switch. Example: an empty title
        // with description X shows X as the title with no expand arrow.
        String title = consentData.getTitle();
        String description = null;
        if (CTextUtils.isEmpty(title)) {
            title = consentData.getDescription();
        } else {
            description = consentData.getDescription();
        }

        if (CTextUtils.isEmpty(description)) {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout.
            holder.getArrowImage().setVisibility(View.INVISIBLE);
        } else {
            holder.getArrowImage().setVisibility(View.VISIBLE);
        }

        BelsatroUtil.text(holder.getTitleText()).html(title);

        BelsatroUtil.text(holder.getDescriptionText()).html(description)
                .makeLinksClickable();

        // setConsent runs after the texts are set and applies the switch state and the
        // asynchronous saved-value lookup.
        holder.setConsent(consentData);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_sub_consent_row, parent, false);
        return new SubConsentAdapter$SubConsentVH(rowView);
    }
}
