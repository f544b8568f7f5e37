/*
 * Keyboard operations: hide for a view, open for an activity, or show and hide by flag.
 */
package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.view.View;

public interface KeyboardUtilEngine {
    void hideKeyboard(View view);

    void openKeyboard(Activity activity);

    void toggleKeyboard(View view, boolean show);
}
