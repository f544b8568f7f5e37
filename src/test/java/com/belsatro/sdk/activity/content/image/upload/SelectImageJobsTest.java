/*
 * Robolectric tests of the image picker screen, together with static helpers that the upload tests
 * also use. upload() posts an image to the stub server as the current user, fragment() finds the
 * picker fragment, shows() checks the adapter for a key, and tap() taps a grid cell. The tests
 * register a PickImageListener under a request id, open the picker by deep link or by a content
 * click, and read what the listener receives.
 */
package com.belsatro.sdk.activity.content.image.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.belsatro.sdk.activity.content.ContentRun;

import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SelectImageJobsTest {

    /** An image of mine (the app's user) on the server, uploaded as the app uploads one; returns its key. */
    public static String upload(String title) throws Exception {
        // Makes sure the stub server is running before its URL is used, because this helper may be
        // called before the app starts.
        AppRunner.server();
        HttpURLConnection c = (HttpURLConnection) AppRunner.url("/api/images").openConnection();
        c.setDoOutput(true);
        // XyZ is the multipart boundary written between the parts below; the final "--XyZ--"
        // closes the body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // The access token of the current settings user decides who owns the image. Before the app
        // has its user, the upload belongs to nobody, which the first test relies on.
        c.setRequestProperty("Authorization", "Bearer " + BelsatroSettings.user().getAccessToken());
        try (OutputStream out = c.getOutputStream()) {
            // First part: a JSON "data" field with the title. Second part: the file header,
            // followed by the PNG bytes from the stub data.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n{\"title\":\"" + title + "\"}\r\n"
                    + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(Path.of("stubs/server/data/images/img-blue.png")));
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The greedy leading pattern captures the last "key" in a single-line body, for example
        // {"key":"abc","title":"Beach"} gives abc. If there is no match, the whole body is
        // returned unchanged.
        return body.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1");
    }

    public static BelsatroSelectImageFragment fragment(Activity screen) {
        return ContentRun.content(screen, BelsatroSelectImageFragment.class);
    }

    /** Taps the image of {@code key} in the grid. */
    public static void tap(Activity screen, String key) {
        androidx.recyclerview.widget.RecyclerView grid = screen.findViewById(com.belsatro.sdk.R.id.select_image_recycler);
        // Gives the grid time to bind. Only attached children are scanned, so an image scrolled
        // out of view ends in the AssertionError below.
        AppRunner.idle(300);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter.ImageViewHolder
                    && key.equals(((com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter.ImageViewHolder) holder).imageKey)) {
                Taps.tap(((com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter.ImageViewHolder) holder).imageButton);
                return;
            }
        }
        throw new AssertionError("no image " + key);
    }

    public static boolean shows(BelsatroSelectImageFragment f, String key) {
        // A key counts as shown when the adapter can find an item with that id.
        return f.adapter.getAdapterItemForID(key) != null;
    }

    @Test
    public void myImagesShowInAGridOneIsDeletedOnConfirmAndTheCallerGetsThePickedKey() throws Exception {
        // Uploaded before AppRunner.start, so it is not the user's image and must not appear under
        // "mine".
        String others = upload("Not mine"); // before the app has its user: nobody's
        AppRunner.start(null);
        String beach = upload("Beach"), hill = upload("Hill");
        String[] picked = new String[1];
        PickImageListener caller = new PickImageListener() {
            public void onImagePicked(String key) { picked[0] = key; }
            public void onMultipleImagesPicked(String[] keys) { }
            public void onImagePickCanceled() { }
            public void onImageUploadStarted() { }
            public void onImageUploadFailed() { }
        };
        // Request id 404 is the id the "mine" deep link reports picks to, as the tap below shows
        // through picked[0].
        BelsatroSettings.image().addImagePickListener(404, caller);

        Activity screen = AppRunner.start("belsatro://select_image/mine");
        AppRunner.waitUntil(() -> fragment(screen) != null && fragment(screen).adapter != null
                && shows(fragment(screen), beach) && shows(fragment(screen), hill), 5000);
        BelsatroSelectImageFragment select = fragment(screen);
        assertFalse(shows(select, others));

        // Asks for confirmation first. Only pressing the dialog's positive button deletes the
        // image, after which the grid drops hill.
        select.confirmDelete(hill);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Taps.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.waitUntil(() -> !shows(select, hill), 5000);
        assertTrue(shows(select, beach));

        tap(screen, beach);
        assertEquals(beach, picked[0]);
        // A single pick reports the key and closes the picker.
        assertTrue(screen.isFinishing());
        assertNotNull(caller); // held, as the caller holds it
    }

    @Test
    public void severalImagesArePickedBesideTheOnesTheCallerHadSelected() throws Exception {
        // Single-slot arrays let the anonymous listener store what it receives.
        String[][] picked = new String[1][];
        PickImageListener caller = new PickImageListener() {
            public void onImagePicked(String key) { }
            public void onMultipleImagesPicked(String[] keys) { picked[0] = keys; }
            public void onImagePickCanceled() { }
            public void onImageUploadStarted() { }
            public void onImageUploadFailed() { }
        };
        Activity feed = AppRunner.start("belsatro://feed/news");
        String beach = upload("Beach"), hill = upload("Hill"), lake = upload("Lake");
        // The same id, 7005, is given to the content click below, so the picker's result reaches
        // this listener.
        BelsatroSettings.image().addImagePickListener(7005, caller);
        // as a composer opens it: several allowed, with what it already holds
        new com.belsatro.sdk.activity.content.OnBelsatroContentClick().setImageRequestID(7005).setMultiSelectAllowed(true)
                .setSelected(new String[]{beach}).onClick(feed.getWindow().getDecorView());
        Activity screen = AppRunner.nextScreen(5000);
        AppRunner.waitUntil(() -> fragment(screen) != null && fragment(screen).adapter != null
                && shows(fragment(screen), beach) && shows(fragment(screen), hill) && shows(fragment(screen), lake), 5000);
        BelsatroSelectImageFragment select = fragment(screen);

        tap(screen, hill);
        select.onOkClick();
        assertNotNull(picked[0]);
        // Compared as sets, so order does not matter: the preselected beach together with the
        // tapped hill.
        assertEquals(java.util.Set.of(beach, hill), java.util.Set.of(picked[0]));
        assertNotNull(caller);
    }
}
