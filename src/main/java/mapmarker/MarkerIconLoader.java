/*
 * Fetches one marker's icon bitmap through the work service and passes it to listener. The icon is
 * read from the marker on the calling thread, while the bitmap lookup and the listener call run in
 * the submitted task.
 */
package mapmarker;

import android.graphics.Bitmap;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Loads the marker's icon image off the UI thread and hands the bitmap (null when the marker has none) to the listener.
 */
public class MarkerIconLoader {
    public final BelsatroMapMarkerData marker;
    public BelsatroResultListener<Bitmap> listener;

    public MarkerIconLoader(BelsatroMapMarkerData marker) {
        this.marker = marker;
    }

    public void load() {
        BelsatroImageData icon = marker == null ? null : marker.getMarkerIcon();
        BelsatroWorkService.execute(() -> {
            Bitmap bitmap = icon == null ? null : BelsatroImageService.getInstance().getBitmap(icon.getImageChooser());
            // listener is read when the task runs, not when load is called; if it is still null
            // then, the bitmap is dropped.
            if (listener != null) listener.onResult(bitmap);
        });
    }
}
