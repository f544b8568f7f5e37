/*
 * Shows a single convention in a BelsatroConventionView. When the layout is created the fragment
 * finds that view and enters its loading phase. updateContent then reads the convention key from
 * the arguments and calls loadConvention; its data callback binds the convention into the view and
 * switches to the content phase 300 ms later. Back and up navigation first close the notification
 * settings card if it is open. Each pause asks the notification service to check convention
 * notification scheduling again.
 */
package com.belsatro.sdk.activity.convention;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.notifications.BelsatroNotificationService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.BackPressHandler;

public class ConventionFragment extends BelsatroContentFragment implements OnBackListener {
    public BelsatroConventionView conventionView;

    @Override
    public final int getLayout() {
        return R.layout.convention_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        conventionView = findViewById(R.id.convention_fragment_convention_view);
        // The loading phase stays on until loadConvention's callback switches to content.
        startLoadingPhase();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Re-check convention notification scheduling
        BelsatroNotificationService.checkConventionNotificationStatus();
    }

    @Override
    public boolean onUpClick() {
        // Up navigation goes through the shared back-press handler instead of closing the screen
        // here.
        return BackPressHandler.handleBackPress(this);
    }

    @Override
    public final boolean onBackPressed() {

        // An open settings card takes the back press: it is closed and the press is consumed.
        if (conventionView.notificationSettingsCard.getVisibility() == View.VISIBLE){
            conventionView.toggleNotificationSettings(false);
            return true;
        }
        // False lets the default back handling run.
        return false;
    }

    public final void loadConvention(String conventionKey) {
        // The callback may receive null, as the log line allows for, and passes it to
        // bindConvention as it is.
        BelsatroSDK.getConvention(conventionKey).onData(conData -> {
            d("loadConventionData): %s", conData != null ? conData.getKey() : "null");
            conventionView.bindConvention(conData);
            // The 300 ms delay gives the bound view time before the content phase starts.
            startContentPhaseWithDelay(300L);
        }).load();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // The convention key comes from the "intent_belsatro_key" argument; a missing or empty key
        // loads nothing.
        String belsatroKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key");
        if (!CTextUtils.isEmpty(belsatroKey)) {
            loadConvention(belsatroKey);
        }
    }
}
