/*
 * Static helpers that show, hide or toggle the soft keyboard through the system
 * InputMethodManager, which they look up from the given view's or activity's context. Each call
 * skips its keyboard action when that lookup returns null, so a missing service does nothing
 * rather than throwing.
 */
package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardHelper {
    public static void hideKeyboard(KeyboardUtilEngine instance, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Hiding goes by window token, so it works whichever view in that window holds input
            // focus.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard(KeyboardUtilEngine instance, Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // SHOW_FORCED is the flag for showing and HIDE_IMPLICIT_ONLY the flag for hiding,
                // so one call shows or hides the keyboard depending on whether it is visible.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    public static void showOrHideKeyboard(KeyboardUtilEngine instance, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show) {
            // Focus is requested first because showSoftInput targets the view that receives input,
            // and the request can be ignored for a view without focus.
            view.requestFocus();
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        } else {
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
