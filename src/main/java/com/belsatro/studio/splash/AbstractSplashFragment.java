package com.belsatro.studio.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.studio.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public abstract class AbstractSplashFragment extends BelsatroContentFragment {

    private boolean isSplashOverride = false;

    /**
     * Final and empty, so splash fragments never react to screen content updates.
     */
    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, Bundle extras) {
    }

    /**
     * Called when the fragment layout is created.
     *
     * @param layout The layout
     */
    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {

    }

    public void onSplashActivityCreate(@NonNull SplashActivity splashActivity) {

    }


    public void onAppDataLoaded(@NonNull BelsatroAppData appData) {

    }

    /**
     * @return Returns duration in milliseconds how long the splash should be shown.
     */
    public long getSplashDuration() {
        // Default of 600 ms. Subclasses may override it.
        return 600L;
    }

    /**
     * If you override this method you can handle the consent task in your splash fragment.
     *
     * @return True if the consent task is handled here
     */
    public boolean handleConsentTask(@NonNull Runnable postCheck) {
        return false;
    }

    /**
     * Hands a task to the splash activity, which waits for it before continuing.
     */
    public final void addSplashTask(Future<Boolean> future, String name) {
        // If we have a task to run and splash context.
        if(future != null) {
            // Only a SplashActivity host can take tasks. A null future, or any other host, drops
            // the task without notice.
            Context ctx = getActivity();
            if(ctx instanceof SplashActivity) {
                // Add the splash task to the queue.
                ((SplashActivity) ctx).addSplashTask(future, name);
            }
        }
    }

    /**
     * Clears the navigation override and tells the SplashActivity to schedule its ready step.
     */
    public void continueSplashReady() {
        // The flag is cleared before scheduling, so isSplashNavigationOverridden() already returns
        // false when the activity runs its ready step.
        this.setSplashOverride(false);
        Context ctx = getActivity();
        // Outside a SplashActivity only the flag changes and nothing is scheduled.
        if(ctx instanceof SplashActivity) {
            ((SplashActivity) ctx).scheduleSplashReady();
        }
    }

    /**
     * @return True if this layout continues its own navigation.
     */
    public boolean isSplashNavigationOverridden() {
        return isSplashOverride;
    }

    public void setSplashOverride(boolean splashOverride) {
        isSplashOverride = splashOverride;
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_studio_splash_fragment;
    }

    public List<Intent> getSplashNavigationTopStack(Context ctx) {
        // Returns a new, empty and modifiable list on each call, so by default nothing is added
        // above the next screen.
        return new ArrayList<>();
    }


}
