/*
 * Shows an update prompt whose text and "later" button depend on the policy argument, and sends
 * the store button to an ACTION_VIEW intent built from a store url formatted with the app's
 * package name. The policy is read once in onLayoutCreated and kept in suggested. The back and up
 * handlers then read that field to decide whether the event is swallowed.
 */
package com.belsatro.sdk.activity.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;

/**
 * The app update prompt, stacked on top at start when an update is available.
 *
 * arguments required:
 * - intent_belsatro_key: String update policy, "suggested" or "forced"
 */
public class BelsatroUpdateFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Stays false until onLayoutCreated runs, and whenever the arguments or the key are missing,
     * so a missing or unknown policy is handled like a forced one.
     */
    private boolean suggested;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_update_fragment;
    }

    /**
     * Both policies lead to the app's store page; only a suggested update can be put off, which
     * closes the prompt (its button or back); back on a forced update leaves the prompt standing.
     */
    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Only the exact string "suggested" yields true; "forced", any other value and null
        // arguments all give false.
        suggested = arguments != null && "suggested".equals(arguments.getString("intent_belsatro_key"));
        ((TextView) view.findViewById(R.id.belsatro_update_text)).setText(BelsatroSettings.getString(
                suggested ? R.string.belsatro_update_suggested : R.string.belsatro_update_forced));
        view.findViewById(R.id.belsatro_update_button).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(BelsatroSettings.getString(R.string.belsatro_update_store_url, v.getContext().getPackageName())))));
        View later = view.findViewById(R.id.belsatro_update_later_button);
        // GONE rather than INVISIBLE, so the hidden button on a forced update also takes no space
        // in the layout.
        later.setVisibility(suggested ? View.VISIBLE : View.GONE);
        later.setOnClickListener(v -> closeActivity());
    }

    @Override
    public final boolean onBackPressed() {
        return !suggested;
    }

    /**
     * Up follows the same rule as back, so the toolbar's up arrow cannot get past a forced update
     * either.
     */
    @Override
    public final boolean onUpClick() {
        return !suggested;
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle args) {

    }
}
