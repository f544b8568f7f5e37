package com.belsatro.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.belsatro.studio.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * AppRunner.start for a belsatro:// link whose screen the launcher opens on top of the starting
 * screen (one startActivities call): returns that top screen, started, rather than the one below.
 */
public final class LinkRunner {

    /** The controller of the last screen opened, to take it further (destroy). */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    private LinkRunner() {
    }

    public static Activity open(String link) throws Exception {
        AppRunner.server();
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.belsatro.sdk.service.log.QLog.setDebug(true);
            com.belsatro.sdk.service.log.QLog.addListener((e, tag, message, level, debug) -> System.out.println(tag + " " + message + (e == null ? "" : " " + e)));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return next(20_000);
    }

    /** Starts the screen the program started last (intents for other apps are passed over). */
    public static Activity next(long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        AppRunner.waitUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) found[0] = i; // the last one started
            }
            return found[0] != null;
        }, timeoutMs);
        Intent top = found[0];
        while (shadowOf(app).getNextStartedActivity() != null) ;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(top.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, top).setup();
        Activity activity = controller.get();
        AppRunner.idle(300);
        return activity;
    }
}
