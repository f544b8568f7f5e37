/*
 * Starts the app under Robolectric with native graphics on a 360 by 640 dp xxhdpi screen and waits
 * a while. It then writes the activity name and its visible texts to standard output and renders
 * the decor view into a 1080 by 1920 bitmap. AppRunner does the starting and waiting; this class
 * only reads system properties, prints and draws.
 */
package com.belsatro.studio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: the stand-in server and the app from its launcher (or the link in
 * -Dstart.link; the stand-in's app data of -Dstart.app in place of the app's own), until the first
 * screen shows; prints its texts and saves a PNG of it (-Dstart.png, default
 * target/first-screen.png). Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("start.link", "");
        String app = System.getProperty("start.app", "");
        // Set before AppRunner.start, so the alternative app is in place when the app starts.
        if (!app.isEmpty()) com.belsatro.sdk.service.settings.BelsatroSettings.start().setAltStartingApp(app);
        Activity screen = AppRunner.start(link.isEmpty() ? null : link);
        // start.wait defaults to 3000 ms; Long.getLong returns that default when the property is
        // missing or is not a number.
        AppRunner.idle(Long.getLong("start.wait", 3000));
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + (link.isEmpty() ? "" : " for " + link));
        for (String text : AppRunner.texts(root)) System.out.println("  " + text);

        // 1080 by 1920 pixels is the qualifier's 360 by 640 dp times xxhdpi's factor of 3.
        // Measuring and laying out at exactly that size keeps the picture from depending on the
        // window's own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/first-screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }
}
