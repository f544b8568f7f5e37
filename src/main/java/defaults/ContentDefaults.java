/*
 * Static helpers that give a content fragment factory's default answers: no custom handling of any
 * path, and the internal uri taken from the opening arguments.
 */
package defaults;

import android.net.Uri;
import android.os.Bundle;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;

/**
 * The default behaviour of a {@link BelsatroContentFragmentFactory}, shared by the factories that
 * only add their own content types.
 */
public final class ContentDefaults {

    private ContentDefaults() {
    }

    /**
     * The factory handles no path itself: the screen's own per-type defaults apply.
     */
    public static boolean applyDefaults(BelsatroContentFragmentFactory factory, BelsatroScreenActivity activity,
                                        String path, Bundle arguments) {
        // Every argument is ignored, and false is returned for any path.
        return false;
    }

    /**
     * The internal URI is the one the content was opened with (extra {@code intent_internal_url}).
     */
    public static Uri buildInternalUri(BelsatroContentFragmentFactory factory, String path, Bundle arguments) {
        String internalUrl = arguments == null ? null : arguments.getString("intent_internal_url");
        return internalUrl == null ? null : Uri.parse(internalUrl);
    }
}
