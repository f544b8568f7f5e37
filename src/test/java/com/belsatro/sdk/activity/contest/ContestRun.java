/*
 * Helpers shared by the contest tests. open starts a link and remembers its controller so that
 * close can tear down that same screen later. votes reads the server's recorded votes, and all
 * collects views by ID through the whole tree.
 */
package com.belsatro.sdk.activity.contest;

import android.app.Activity;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.studio.AppRunner;

/** Test helpers of the contest tests: the link's screen, the server's votes, views. */
public final class ContestRun {
    /**
     * Only open sets this field, so close always acts on the last screen open started, even after
     * other screens were started by AppRunner. Calling close before any open leaves it null.
     */
    private static org.robolectric.android.controller.ActivityController<? extends Activity> last;

    private ContestRun() {
    }

    /** AppRunner.start: the screen the link opens, kept so that close() can leave it. */
    public static BelsatroScreenActivity open(String link) throws Exception {
        BelsatroScreenActivity screen = (BelsatroScreenActivity) AppRunner.start(link);
        // The controller is read right after start, before any other screen can be started.
        last = AppRunner.controller;
        return screen;
    }

    /** The votes the stand-in server has been sent so far. */
    public static java.util.List<com.google.gson.JsonObject> votes() {
        try {
            return AppRunner.server().votes();
        } catch (java.io.IOException e) {
            // Turning the IOException into an AssertionError lets callers use votes inside lambdas
            // passed to AppRunner.waitUntil without handling a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The views with {@code id} under {@code root}, in layout order. */
    public static java.util.List<android.view.View> all(android.view.View root, int id) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        // The root is checked before its children, which gives pre-order, that is layout order. A
        // matching group is still searched below, so nested views with the same ID are included.
        if (root.getId() == id) out.add(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i), id));
        }
        return out;
    }

    /** Leaves the screen that open started: paused, stopped and destroyed. */
    public static void close() {
        last.pause().stop().destroy();
        // The short idle lets work queued by the teardown run before the test goes on.
        AppRunner.idle(300);
    }
}
