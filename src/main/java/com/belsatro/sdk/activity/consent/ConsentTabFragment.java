/*
 * One consent tab that lists, in a RecyclerView, the sub-consents of a single type from a stored
 * consent record. updateContent takes the consent key from the fragment arguments and the type
 * from extras, then loads the record from Realm asynchronously. showConsents then adds each
 * sub-consent of the matching type to the adapter.
 */
package com.belsatro.sdk.activity.consent;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.util.CTextUtils;

public class ConsentTabFragment extends BelsatroContentFragment {

    public static final String CONSENT_KEY_TYPE = "consent_type";

    public final SubConsentAdapter adapter = new SubConsentAdapter();
    /**
     * Defaults to "primary" and is replaced in updateContent before the query runs, so
     * showConsents filters by the latest value.
     */
    public String consentType = "primary";

    public ConsentTabFragment() {
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_consent_tab_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        RecyclerView mainRecycler = findViewById(R.id.belsatro_consent_tab_recycler);
        mainRecycler.setLayoutManager(new LinearLayoutManager(layout.getContext()));
        mainRecycler.setAdapter(adapter);
    }

    public final void showConsents(BelsatroConsentData consentData) {
        if (consentData == null) {
            d("consent is null");
            return;
        }

        for (BelsatroSubConsentData subConsent : consentData.getSubConsents()) {
            // Sub-consents of other types are skipped; matches are added under their key, and
            // entries already in the adapter are not cleared here.
            if (consentType.equals(subConsent.getConsentType())) {
                adapter.add(subConsent.getKey(), subConsent);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle extras) {
        Bundle args = getArguments();

        // A missing or empty key logs a message and returns without querying.
        String consentKey = args != null ? args.getString("intent_belsatro_key") : null;

        if (CTextUtils.isEmpty(consentKey)) {
            d("consentKey is empty");
            return;
        }

        d("updateContent() consentKey: %s", consentKey);
        consentType = extras.getString("consent_type", "primary");

        BelsatroRealmHelper.read(realm -> {
                    BelsatroConsentData consentData = RealmQueryHelper.findFirstByField(realm, BelsatroConsentData.class, "key", consentKey);
                    if (consentData != null) {
                        // copyFromRealm returns an unmanaged copy, so showConsents can use the
                        // record after the read transaction ends; the result is null when no
                        // record matches.
                        return realm.copyFromRealm(consentData);
                    }

                    return consentData;
                })
                .onResult(this::showConsents)
                .runTransactionAsync();
    }
}
