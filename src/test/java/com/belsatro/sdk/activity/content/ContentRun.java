/*
 * Helpers for tests that poll the running app. They read started intents from the Robolectric
 * application shadow, wait for a fragment of a given class to appear, and draw frames until a
 * condition holds. All waits go through AppRunner.waitUntil with fixed time limits.
 */
package com.belsatro.sdk.activity.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.studio.AppRunner;

import org.robolectric.RuntimeEnvironment;

/** Steps through the screens of the content area as a person uses them. */
public final class ContentRun {

    private ContentRun() {
    }

    /**
     * The next activity intent the program started (null when none), without starting it; the
     * system's permission request, which the app makes a moment after its start, is passed over.
     */
    public static Intent started() {
        Intent next;
        // Each getNextStartedActivity call consumes one intent, so skipped permission requests are
        // also removed from the queue.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getAction() != null && next.getAction().endsWith(".action.REQUEST_PERMISSIONS"));
        return next;
    }

    /** Waits until the fragment in the screen's frame is of the given class, and returns it. */
    public static <T extends Fragment> T content(Activity screen, int frame, Class<T> cls) {
        AppRunner.waitUntil(() -> cls.isInstance(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(frame)), 10_000);
        // The fragment is looked up again after the wait, so the returned instance is the one now
        // in the frame.
        return cls.cast(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(frame));
    }

    /** Waits until the screen holds a fragment of the given class (in any frame or page), and returns it. */
    public static <T extends Fragment> T content(Activity screen, Class<T> cls) {
        // Returns the first match in the fragment manager's list, or null when there is none;
        // child fragments nested inside other fragments are not searched.
        java.util.function.Supplier<T> find = () -> ((FragmentActivity) screen).getSupportFragmentManager().getFragments()
                .stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
        AppRunner.waitUntil(() -> find.get() != null, 10_000);
        return find.get();
    }

    /** Draws the screen frame by frame (which drives drawer slides) until the condition holds. */
    public static void frames(Activity screen, java.util.function.BooleanSupplier until) {
        android.view.View root = screen.getWindow().getDecorView();
        // Width and height are at least 1 because createBitmap rejects zero sizes, which a view
        // that has not been laid out reports.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        AppRunner.waitUntil(() -> {
            // Drawing before each check moves animations such as the drawer slide forward.
            root.draw(canvas);
            return until.getAsBoolean();
        }, 5_000);
    }
}
