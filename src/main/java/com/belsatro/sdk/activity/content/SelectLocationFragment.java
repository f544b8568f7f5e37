/*
 * Popup page for choosing a city: a CitySearchView reports selections, and OK stores the chosen
 * city on the user's profile in an async Realm transaction, uploads the profile and closes the
 * page. Without a selection, OK shows a generic error text, which the next non-null selection
 * hides again.
 */
package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.location.CitySearchView;

public class SelectLocationFragment extends BelsatroContentFragment {
    @Override
    public final int getLayout() {
        return R.layout.belsatro_select_location_popup;
    }

    //region -- view variables --
    public CitySearchView citySearchView;
    public TextView errorText;
    //endregion


    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        citySearchView = view.findViewById(R.id.select_location_location_select_view);
        citySearchView.setSelectCityListener(this::onCityChanged);
        Button okButton = view.findViewById(R.id.popup_bottom_control_ok);
        okButton.setOnClickListener(onOkClick);

        errorText = view.findViewById(R.id.select_location_error_text);
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle args) {
        // Delayed by 200 ms and posted on the search view, so the keyboard opens after the view
        // has had time to appear.
        citySearchView.postDelayed(() -> BelsatroUtil.text().openKeyboard(activity), 200);
    }

    @Override
    public final void onOkClick() {
        super.onOkClick();
        BelsatroCityLocationData selectedCity = citySearchView.getSelectedCity();
        if (selectedCity != null) {
            // When the transaction succeeds, the upload and the back press run whether or not the
            // city changed.
            BelsatroRealmHelper
                    .transaction(realm -> {
                        BelsatroMyProfile myProfile = BelsatroSettings.user().getMyProfile(realm);
                        if (myProfile != null) {
                            // Only update the profile when the selected city differs from the current one.
                            if (myProfile.getCity() == null || !myProfile.getCity().getUuid().equals(selectedCity.getUuid())) {
                                // The city is copied into Realm first so the profile points to the
                                // stored copy, and then the profile itself is saved.
                                myProfile.setCity(realm.copyToRealmOrUpdate(selectedCity));
                                BelsatroSettings.user().updateMyProfile(myProfile);
                                realm.copyToRealmOrUpdate(myProfile);
                            }
                        }
                    }).onSuccess(() -> {
                        // Upload the updated profile to the server and close this fragment.
                        BelsatroSettings.user().updateProfileToServer();
                        pressBack();
                    })
                    .runTransactionAsync();
        } else {
            String error = BelsatroSettings.getString(R.string.belsatro_generic_error);
            // The error view stays hidden if the string resource is empty.
            BelsatroUtil.text(errorText).html(error).setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        }
    }

    public final void onCityChanged(BelsatroCityLocationData city) {
        // Clear the error once a city is selected.
        if (city != null) {
            // A null text hides the error view; a null city leaves it as it is.
            String error = null;
            BelsatroUtil.text(errorText).html(error).setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        }
    }
}
