/*
 * Runs the app under Robolectric against a content server on loopback. server() starts that server
 * once per JVM. start and launch build SplashActivity from an intent, and nextScreen takes the
 * next activity the app asked for and builds it. idle and waitUntil pump the main looper in step
 * with real time while the SDK's threads do their network work. The static fields splash and
 * controller are shared between calls: launch sets splash and nextScreen sets controller, and
 * finished needs the splash of an earlier launch. url and http reach the same server directly.
 */
package com.belsatro.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.studio.splash.SplashActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ContentServer;

/**
 * Runs the program as a person starts it: the stand-in content server on loopback, the app from
 * its manifest, the launcher (or a tapped belsatro:// link) and each screen it opens, with the main
 * looper pumped while the SDK's own threads talk to the server.
 */
public final class AppRunner {

    /**
     * Set once by server() and kept for the whole run, so every test of this class loader shares
     * one server.
     */
    private static ContentServer server;

    /** The controller of the screen started last, to take it further (pause, destroy). */
    public static ActivityController<? extends Activity> controller;

    /** The launcher of the last {@link #launch}, to hand it the results of the screens it asked for. */
    public static Activity splash;

    private AppRunner() {
    }

    /** One of the stand-in server's data files ({@code apps/demo-app}), to change and hand to {@code server().override}. */
    public static JsonObject data(String name) throws IOException {
        // The path is relative to the working directory of the test run.
        return JsonParser.parseString(Files.readString(Path.of("stubs/server/data/" + name + ".json"))).getAsJsonObject();
    }

    /**
     * The stand-in server, started once for the whole test run on the port the app's settings name;
     * while another run holds that port, this one waits for it.
     */
    public static synchronized ContentServer server() throws IOException {
        // Gives up after 20 minutes of finding the port busy.
        long end = System.currentTimeMillis() + 20 * 60_000;
        while (server == null) {
            try {
                server = ContentServer.start(ContentServer.DEFAULT_PORT);
                // System properties are JVM-wide, unlike this static field, so a second
                // Robolectric sandbox, starting with server still null, can tell that its own JVM
                // already holds the port.
                System.setProperty("standin.server.jvm", "held");
            } catch (java.net.BindException busy) {
                // another sandbox of this JVM (a method with its own Robolectric config) holds it: no wait ends that
                if (System.getProperty("standin.server.jvm") != null) throw new IllegalStateException("port held in this JVM; give the test a class of its own", busy);
                if (System.currentTimeMillis() > end) throw busy;
                try {
                    // Retries once a second while another run holds the port.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return server;
    }

    /** The stand-in server's URL of a path from its root ("/api/..."). */
    public static java.net.URL url(String path) throws IOException {
        return new java.net.URL("http://127.0.0.1:" + ContentServer.DEFAULT_PORT + path);
    }

    /**
     * Sends the stand-in server a request for a path from its root, with the body when one is
     * given, and returns its answer as text (its error answer on an error status).
     */
    public static String http(String method, String path, String body) {
        try {
            // Makes sure the server is running before the first request.
            server();
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) url(path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (java.io.OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws on a status of 400 or above, so the error stream is read then;
            // a 404, for example, returns the server's error body as text.
            java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            // IOException becomes an AssertionError, so callers fail the test without declaring
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher, with {@code link} as the intent's data when given, and returns the
     * first screen it opens, started in its turn.
     */
    public static Activity start(String link) throws IOException {
        // Without a link the intent is the launcher's main action; with one it is a view action
        // carrying the link as data.
        Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        // An explicit component, so the intent always reaches SplashActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (link != null) intent.setData(Uri.parse(link));
        return launch(intent);
    }

    /** Starts the launcher with that intent (a tapped notification's, say) and returns the first screen it opens. */
    public static Activity launch(Intent intent) throws IOException {
        server();
        // native graphics set up on this thread first, before the program's own threads decode images
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // Running with -Dstart.log=true sends Android logs and the SDK's QLog output to standard
        // output.
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.belsatro.sdk.service.log.QLog.setDebug(true);
            com.belsatro.sdk.service.log.QLog.addListener((e, tag, message, level, debug) -> System.out.println(tag + " " + message + (e == null ? "" : " " + e)));
        }
        // setup() takes the splash through create, start and resume. It is kept in splash so
        // finished can return results to it.
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Allows up to 20 s for the splash to open its first screen.
        return nextScreen(20_000);
    }

    /**
     * Hands the result of the screen the launcher started for a result back to the launcher (by
     * its request code: receiveResult matches intents by component alone, and the screens opened
     * later, for no result, are the same activity).
     */
    public static void finished(Activity screen) {
        // The screen's shadow holds the result code and intent that the screen set.
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(screen);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        // Drains the splash's queue of starts for a result; entries passed over here are gone for
        // later calls.
        while ((asked = shadowOf(splash).getNextStartedActivityForResult()) != null) {
            // A request code of 0 or more marks a start for a result. filterEquals compares
            // action, data, type, component and categories but not extras, so same-class screens
            // opened for no result do not match a queued entry.
            if (asked.requestCode >= 0 && asked.intent.filterEquals(screen.getIntent())) {
                shadowOf(splash).callOnActivityResult(asked.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                return;
            }
        }
        throw new AssertionError("the launcher asked for no result of " + screen.getIntent());
    }

    /**
     * Waits for the next screen that the program starts (the top one of a stack; intents for other
     * apps, which name no component, are passed over), and starts it.
     */
    public static Activity nextScreen(long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, so the lambda can hand the found intent out.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // the shadow hands back the newest first: with a stack started at once, that is its top
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents for other apps name no component and are passed over.
                if (next.getComponent() != null) found[0] = next;
            }
            return found[0] != null;
        }, timeoutMs);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found[0].getComponent().getClassName());
            // setup() takes the new screen to resumed, and the controller is kept for later
            // lifecycle steps.
            controller = Robolectric.buildActivity(cls, found[0]).setup();
            // Gives the new screen 300 ms for its first loads before it is returned.
            idle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any pumping, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(50);
        }
    }

    /**
     * Lets the program's threads and the main looper run for about {@code ms} milliseconds; the
     * looper's clock moves on with the real one, so delayed tasks come due.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even 0 ms runs one step.
        do {
            try {
                // Sleeps 10 ms of real time so the SDK's threads can run, then moves the main
                // looper's clock by the same 10 ms and runs what came due.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early instead of swallowing the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** The texts of the shown text views under {@code root}, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible is skipped with its whole subtree, so texts under a gone
        // parent never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones dropped: "  Vote " is listed as "Vote".
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        // A TextView that is also a ViewGroup gives its own text before its children's, which
        // keeps the layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
