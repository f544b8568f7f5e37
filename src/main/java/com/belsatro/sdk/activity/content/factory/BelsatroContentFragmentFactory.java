package com.belsatro.sdk.activity.content.factory;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

/**
 * Maps content paths to screens. Each method gets the path and the arguments bundle, and
 * applyContentDefaults returns true only when it handled the path.
 */
public interface BelsatroContentFragmentFactory {
    /**
     * @param activity is the target Activity.
     * @param path is the content path.
     * @param arguments are arguments that are passed to the activity/content.
     * @return whether the path was handled.
     */
    boolean applyContentDefaults(BelsatroScreenActivity activity, String path, Bundle arguments);

    /**
     * Create a BelsatroContentFragment based on path.
     * @param context is the context.
     * @param path is the path part of the URI, e.g /profiles
     * @param arguments are arguments that are passed to the activity/content.
     * @return a BelsatroContentFragment.
     */
    BelsatroContentFragment makeContentFragment(Context context, String path, Bundle arguments);

    /**
     * Get the internal URI for a path.
     * @param path is the content path.
     * @param arguments are arguments that are passed to the activity/content.
     * @return an Uri for path.
     */
    Uri getInternalUri(String path, Bundle arguments);
}
