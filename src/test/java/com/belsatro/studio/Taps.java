package com.belsatro.studio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a shown text under a view and taps it (or the nearest parent that takes taps). */
public final class Taps {

    private Taps() {
    }

    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no text " + text + " in " + AppRunner.texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppRunner.idle(300);
    }

    /** Waits until the shown texts under the view pass the check; on a timeout, fails naming them. */
    public static void await(View view, java.util.function.Predicate<java.util.List<String>> check) {
        try {
            AppRunner.waitUntil(() -> check.test(AppRunner.texts(view)), 8_000);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; texts: " + AppRunner.texts(view));
        }
    }
}
