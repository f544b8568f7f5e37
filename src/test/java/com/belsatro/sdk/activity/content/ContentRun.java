package com.belsatro.sdk.activity.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.studio.AppRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps through the screens of the content area as a person uses them. */
public final class ContentRun {

    private ContentRun() {
    }

    /** Waits for the program to start activities and starts the newest one (the one on top). */
    @SuppressWarnings("unchecked")
    public static Activity top(long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs);
        Intent top = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (top == null && next.getComponent() != null) top = next;
        }
        if (top == null) throw new AssertionError("no screen was started");
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(top.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, top).setup().get();
        AppRunner.idle(300);
        return activity;
    }

    /** The next activity intent the program started (null when none), without starting it. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the fragment in the screen's frame is of the given class, and returns it. */
    public static <T extends Fragment> T content(Activity screen, int frame, Class<T> cls) {
        AppRunner.waitUntil(() -> cls.isInstance(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(frame)), 10_000);
        return cls.cast(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(frame));
    }

    /** Waits until the screen holds a fragment of the given class (in any frame or page), and returns it. */
    public static <T extends Fragment> T content(Activity screen, Class<T> cls) {
        java.util.function.Supplier<T> find = () -> ((FragmentActivity) screen).getSupportFragmentManager().getFragments()
                .stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
        AppRunner.waitUntil(() -> find.get() != null, 10_000);
        return find.get();
    }

    /** Taps the shown text under root (or the nearest parent that takes taps). */
    public static void tap(android.view.View root, String text) {
        android.view.View view = find(root, text);
        if (view == null) throw new AssertionError("no text " + text + " in " + AppRunner.texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof android.view.View) view = (android.view.View) view.getParent();
        view.performClick();
        AppRunner.idle(300);
    }

    public static android.widget.TextView find(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) view).getText()).trim())) return (android.widget.TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until a text the screen shows holds the given one; on a timeout, fails naming what it shows. */
    public static void await(Activity screen, String text) {
        android.view.View root = screen.getWindow().getDecorView();
        try {
            AppRunner.waitUntil(() -> AppRunner.texts(root).stream().anyMatch(t -> t.contains(text)), 10_000);
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + AppRunner.texts(root));
        }
    }

    /** Draws the screen frame by frame (which drives drawer slides) until the condition holds. */
    public static void frames(Activity screen, java.util.function.BooleanSupplier until) {
        android.view.View root = screen.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        AppRunner.waitUntil(() -> {
            root.draw(canvas);
            return until.getAsBoolean();
        }, 5_000);
    }
}
