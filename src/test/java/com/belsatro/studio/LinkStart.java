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
 * Opens a belsatro:// link from the launcher and returns the screen on top. The launcher starts the
 * default screen and the link's screen together; Robolectric hands out the newest started intent
 * first, while AppRunner.start takes the oldest (the default screen).
 */
public final class LinkStart {

    /** The controller of the screen last started here (to pause it, for one). */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    private LinkStart() {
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
        AppRunner.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20_000);
        return top();
    }

    /** Starts the newest activity the program started (dropping older ones) and returns it. */
    @SuppressWarnings("unchecked")
    public static Activity top() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent top = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(top.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, top).setup();
        Activity activity = controller.get();
        AppRunner.idle(300);
        return activity;
    }
}
