package com.belsatro.sdk.activity.contest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers of the contest tests: the link's screen, the server's votes, views, taps. */
public final class ContestRun {
    private static org.robolectric.android.controller.ActivityController<BelsatroScreenActivity> last;

    private ContestRun() {
    }

    /** AppRunner.start: the screen the link opens. */
    public static BelsatroScreenActivity open(String link) throws Exception {
        return (BelsatroScreenActivity) AppRunner.start(link);
    }

    /** As AppRunner.start, but the screen is kept so that close() can leave it. */
    public static BelsatroScreenActivity openToLeave(String link) throws Exception {
        AppRunner.server();
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.belsatro.sdk.service.log.QLog.setDebug(true);
            com.belsatro.sdk.service.log.QLog.addListener((e, tag, message, level, debug) -> System.out.println(tag + " " + message + (e == null ? "" : " " + e)));
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity.class)).setup();
        AppRunner.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20_000);
        Intent top = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        last = Robolectric.buildActivity(BelsatroScreenActivity.class, top).setup();
        BelsatroScreenActivity screen = last.get();
        AppRunner.idle(300);
        return screen;
    }

    /** The votes the stand-in server has been sent so far. */
    public static java.util.List<com.google.gson.JsonObject> votes() {
        try {
            return AppRunner.server().votes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The views with {@code id} under {@code root}, in layout order. */
    public static java.util.List<android.view.View> all(android.view.View root, int id) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        if (root.getId() == id) out.add(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i), id));
        }
        return out;
    }

    /** Taps the shown text {@code text} (or its nearest clickable parent). */
    public static void tap(android.view.View root, String text) {
        android.view.View view = find(root, text);
        if (view == null) throw new AssertionError("no " + text + " in " + AppRunner.texts(root));
        while (!view.isClickable() && view.getParent() instanceof android.view.View) view = (android.view.View) view.getParent();
        view.performClick();
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString().trim())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Leaves the screen that open started: paused, stopped and destroyed. */
    public static void close() {
        last.pause().stop().destroy();
        AppRunner.idle(300);
    }
}
