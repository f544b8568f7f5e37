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
 * For the studio jobs: AppRunner.start(link) starts the oldest of the screens the launcher starts
 * together (the default screen); {@link #top()} starts the newest one (the link's, the consent or
 * sign-up screen the start asked for) instead.
 */
public final class StudioRun {

    private StudioRun() {
    }

    /** The launcher of the last {@link #start}, to hand it the results of the screens it asked for. */
    public static Activity splash;

    /** As AppRunner.start, but returns the newest screen the launcher started. */
    public static Activity start(String link) throws Exception {
        AppRunner.server();
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.belsatro.sdk.service.log.QLog.setDebug(true);
            com.belsatro.sdk.service.log.QLog.addListener((e, tag, message, level, debug) -> System.out.println(tag + " " + message + (e == null ? "" : " " + e)));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW).setClass(app, SplashActivity.class);
        if (link != null) intent.setData(Uri.parse(link));
        return launch(intent);
    }

    /** Starts the launcher with that intent (a tapped notification's, say); returns the newest screen. */
    public static Activity launch(Intent intent) throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        return top(20_000);
    }

    /**
     * Hands the result of the screen the launcher started for a result back to the launcher (by
     * its request code: receiveResult matches intents by component alone, and the screens opened
     * later, for no result, are the same activity).
     */
    public static void finished(Activity screen) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(screen);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        while ((asked = shadowOf(splash).getNextStartedActivityForResult()) != null) {
            if (asked.requestCode >= 0 && asked.intent.filterEquals(screen.getIntent())) {
                shadowOf(splash).callOnActivityResult(asked.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                return;
            }
        }
        throw new AssertionError("the launcher asked for no result of " + screen.getIntent());
    }

    /** Waits for the program to start activities and starts the newest of them. */
    @SuppressWarnings("unchecked")
    public static Activity top(long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs);
        Intent top = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(top.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, top).setup().get();
        AppRunner.idle(300);
        return activity;
    }
}
