/*
 * Checks that an open article is fetched again when the live database shows a newer update. The
 * article is first shown in its first version. The server's copy is then replaced with a second
 * version whose updated time is a minute ahead, and the same time is written as updated_firebase
 * under the article's path in Firebase Realtime Database. The test waits until the screen shows
 * only the second version.
 */
package com.belsatro.sdk.service.firebase;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belsatro.studio.AppRunner;
import com.belsatro.studio.android.R;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    @Test
    public void aNewerUpdateInTheDatabaseRefetchesTheOpenArticle() throws Exception {
        ContentServer server = AppRunner.server();
        // Clears any earlier override so the article loads its first version.
        server.override("articles/studio-live", null);
        Activity screen = AppRunner.start("belsatro://article/studio-live");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Version one of the story."), 5000);

        // edited on the server after the app fetched it
        String edited = Instant.now().plusSeconds(60).truncatedTo(ChronoUnit.SECONDS).toString();
        server.override("articles/studio-live", JsonParser.parseString("{\"key\":\"studio-live\",\"title\":\"Live story\",\"updated\":\"" + edited + "\","
                + "\"content\":[{\"id\":\"studio-live-t\",\"type\":\"text\",\"text\":\"Version two of the story.\"}]}").getAsJsonObject());
        // The database is the one named by the app's firebase_database_url string, and the value
        // goes under the article's own path.
        FirebaseDatabase.getInstance(RuntimeEnvironment.getApplication().getString(R.string.firebase_database_url))
                .getReference("articles/studio-live").setValue(Map.of("updated_firebase", edited));

        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Version two of the story."), 5000);
        // The old text must be gone, not merely joined by the new one.
        assertTrue(AppRunner.texts(root).toString(), !AppRunner.texts(root).contains("Version one of the story."));
    }
}
