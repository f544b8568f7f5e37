/*
 * Robolectric tests, run with native graphics, of the image upload screen and of
 * UploadImageRequest. The first test feeds a generated photo through the picker's gallery row and
 * the system picker result, rotates and crops it on the upload screen, and checks the stored
 * JPEG's size and texts on the stub server. The second edits an existing image's texts through the
 * upload_image link, including empty texts, and the third runs the request straight from a file
 * path and checks that the file is left unchanged.
 */
package com.belsatro.sdk.activity.content.image.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The upload job, in native graphics: the photo is decoded, cropped, rotated and sent as a real JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadImageJobTest {

    @Test
    public void aPickedPhotoIsRotatedTitledAndUploadedAndTheCallerGetsItsKey() throws Exception {
        // Single-slot arrays collect the key each listener receives: picked for request 404,
        // uploaded for the select screen's own id.
        String[] picked = new String[1], uploaded = new String[1];
        PickImageListener caller = picks(picked);
        BelsatroSettings.image().addImagePickListener(404, caller);
        Activity screen = AppRunner.start("belsatro://select_image/mine");
        AppRunner.waitUntil(() -> SelectImageJobsTest.fragment(screen) != null && SelectImageJobsTest.fragment(screen).adapter != null, 5000);
        BelsatroSelectImageFragment select = SelectImageJobsTest.fragment(screen);
        PickImageListener uploads = picks(uploaded); // what the upload reports to the select screen
        // The upload reports to the select screen under its instanceId, so a second listener on
        // that id sees the new key.
        BelsatroSettings.image().addImagePickListener(select.instanceId, uploads);

        // a landscape photo, 40 x 20, picked in the system picker
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 RGB image that starts all black, encoded as PNG, to act as a landscape photo.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = Uri.parse("content://photos.app/photo.png");
        // The shadow content resolver serves these bytes for the content URI, so the app can read
        // the "picked" photo.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        Taps.tap(select.adapter.galleryRow);
        // The gallery row starts the system picker for a result. Feeding RESULT_OK with the photo
        // URI back stands in for the user's choice.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));

        Activity uploadScreen = AppRunner.nextScreen(5000);
        BelsatroUploadImageFragment up = ContentRun.content(uploadScreen, BelsatroUploadImageFragment.class);
        // Waits until the crop view has decoded the image, so its rect gives the source width of
        // 40.
        AppRunner.waitUntil(() -> up.cropImageView.getWholeImageRect() != null, 10000);
        assertEquals(40, up.cropImageView.getWholeImageRect().width());
        // Rotating right turns 40x20 into 20x40, and the full crop keeps the whole rotated image,
        // as checked below.
        Taps.tap(uploadScreen.findViewById(com.belsatro.sdk.R.id.upload_image_rotate_right));
        Taps.tap(uploadScreen.findViewById(com.belsatro.sdk.R.id.upload_image_full_crop));
        up.titleInput.setText("Green field");
        up.descriptionInput.setText("Seen from the hill");
        ((BelsatroScreenActivity) uploadScreen).onOkClick(null);

        AppRunner.waitUntil(() -> uploaded[0] != null, 10000);
        assertTrue(uploadScreen.isFinishing());
        String key = uploaded[0];
        String kept = AppRunner.http("GET", "/api/images/" + key, null);
        assertTrue(kept, kept.contains("\"Green field\"") && kept.contains("\"description\":\"Seen from the hill\""));
        BufferedImage sent = ImageIO.read(AppRunner.url("/api/images/" + key + "/file"));
        // Reads back the file the server stored, so the size reflects what the app actually sent.
        assertEquals("rotated, whole", "20x40", sent.getWidth() + "x" + sent.getHeight());

        // The new image now shows in the select grid, and tapping it picks it for the request-404
        // caller.
        SelectImageJobsTest.tap(screen, key);
        assertEquals(key, picked[0]);
        assertNotNull(caller); // held, as the caller holds them
        assertNotNull(uploads);
    }

    @Test
    public void anUploadImageLinkOpensItsImageToEditAndTheNewTextsAreServedBackEvenEmpty() throws Exception {
        Activity screen = AppRunner.start("belsatro://upload_image/img-blue");
        BelsatroUploadImageFragment up = ContentRun.content(screen, BelsatroUploadImageFragment.class);
        // The title arrives from the server, so the form is edited only after it has loaded.
        AppRunner.waitUntil(() -> "Blue image".equals(up.titleInput.getText().toString()), 5000);
        assertEquals("img-blue", up.imageKey);

        up.descriptionInput.setText("Blue, seen at dusk");
        // The top-right toolbar button saves the texts, which the server then serves back.
        Taps.tap(screen.findViewById(com.belsatro.sdk.R.id.belsatro_toolbar_top_right_button));
        AppRunner.waitUntil(() -> AppRunner.http("GET", "/api/images/img-blue", null).contains("\"description\":\"Blue, seen at dusk\""), 5000);

        // both emptied: sent empty, as the screen and the stored copy have them
        BelsatroUploadImageFragment again = ContentRun.content(AppRunner.start("belsatro://upload_image/img-blue"), BelsatroUploadImageFragment.class);
        AppRunner.waitUntil(() -> "Blue, seen at dusk".equals(again.descriptionInput.getText().toString()), 5000);
        again.titleInput.setText("");
        again.descriptionInput.setText("");
        Taps.tap(again.getActivity().findViewById(com.belsatro.sdk.R.id.belsatro_toolbar_top_right_button));
        // The pattern needs title before description in the served JSON, with both as empty
        // strings and not missing or null.
        AppRunner.waitUntil(() -> AppRunner.http("GET", "/api/images/img-blue", null).matches(".*\"title\":\"\".*\"description\":\"\".*"), 5000);
    }

    @Test
    public void aPhotoUploadedFromAReadableFileLeavesThatFileAsItWas() throws Exception {
        AppRunner.start("belsatro://select_image/mine");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 40 by 20 JPEG written into the app's files directory, so the request reads a plain
        // file path and not a content URI.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), jpg.toByteArray());

        boolean[] done = new boolean[1];
        // Request id 405, the file path parsed as a URI, title "Field" and no description.
        UploadImageRequest upload = new UploadImageRequest(405, Uri.parse(photo.getAbsolutePath()), "Field", null);
        // The listener stores the success flag, so a failed upload leaves done false and the wait
        // times out.
        upload.setOnAfterRequestListener(success -> done[0] = success).runRequest();
        AppRunner.waitUntil(() -> done[0], 10000);
        // The extra idle lets any work that runs after the listener finish before the file is
        // checked.
        AppRunner.idle(500);
        assertNotNull(upload.getImageKey());
        assertTrue(photo.exists());
        // Byte-for-byte equality shows the source file was neither rewritten nor removed.
        assertArrayEquals(jpg.toByteArray(), Files.readAllBytes(photo.toPath()));
    }

    /**
     * Returns a listener that records only single picks into key[0] and ignores every other
     * callback.
     */
    static PickImageListener picks(String[] key) {
        return new PickImageListener() {
            public void onImagePicked(String image) { key[0] = image; }
            public void onMultipleImagesPicked(String[] images) { }
            public void onImagePickCanceled() { }
            public void onImageUploadStarted() { }
            public void onImageUploadFailed() { }
        };
    }
}
