package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;

/*
 * Empty placeholder page. The ContentPagerAdapter creates a new instance of this each time,
 * so there can be multiple instances.
 */
public class CloseFragment extends BelsatroContentFragment {

    @Override
    public final int getLayout() {
        return R.layout.belsatro_close_fragment;
    }

    /**
     * Nothing to bind or load. The page only serves as the empty page at position 0, or as the
     * fallback when no content fragment can be made.
     */
    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle args) {

    }
}
