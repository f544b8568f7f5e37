/*
 * Applies fonts named by key to TextViews, caching each loaded Typeface in memory and each font
 * file under the app cache's fonts directory. setFont tags the view with the font name and applies
 * a cached typeface at once; otherwise it shows the default typeface and queues the view while the
 * font file is loaded on a worker thread. When no usable file exists, the font is downloaded and
 * the file is loaded again. assignFont then empties the queue for that font, applying it only to
 * live views whose tag still names it. init() must run before getInstance(), and each shared
 * collection is guarded by synchronizing on itself.
 */
package com.belsatro.sdk.util.text;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.font.FetchFontFile;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class BelsatroFontUtil extends BelsatroLogService {

    private static BelsatroFontUtil instance;

    /**
     * Assigned on a worker thread by the constructor, so it stays null until that task has run,
     * and getFontFile() returns null meanwhile.
     */
    private File dir;
    private final Map<String, Typeface> typeFaceMap = new HashMap<>();
    /**
     * Views waiting for a font, held weakly so a queued view can still be collected; assignFont
     * removes a font's whole list at once.
     */
    private final Map<String, List<WeakReference<TextView>>> textViewMap = new HashMap<>();
    /**
     * Font names with a download in progress, so repeated setFont calls for the same missing font
     * start one request.
     */
    private final Set<String> fetchingFonts = new HashSet<>();

    private BelsatroFontUtil() {
        BelsatroWorkService.execute(() -> {
            dir = new File(BelsatroSettings.getContext().getCacheDir(), "fonts/");
            // mkdirs() returns false when the directory already exists, so this logs only on first
            // creation.
            if (dir.mkdirs()) {
                d("Created dir [%s]", "fonts/");
            }
        });
    }

    private void addTypeface(String font, Typeface typeface) {
        synchronized (typeFaceMap) {
            typeFaceMap.put(font, typeface);
        }
    }

    private void assignFont(String font) {
        Typeface typeface = getTypeface(font);
        assignFont(font, typeface);
    }

    private void downloadFont(String font) {
        if (CTextUtils.isEmpty(font)) {
            return;
        }
        boolean c;
        synchronized (fetchingFonts) {
            c = fetchingFonts.contains(font);
        }
        // The name stays in the set until the load that follows the finished download removes it.
        if (c) {
            return;
        }
        synchronized (fetchingFonts) {
            fetchingFonts.add(font);
        }
        d("downloadFont: %s", font);
        // The listener ignores success: onAfterFontDownload always retries reading the file, and
        // that load decides whether the font is usable.
        new FetchFontFile(font, getFontFile(font))
                .setOnAfterRequestListener(success -> onAfterFontDownload(success, font))
                .runRequest();
    }

    private File getFontFile(String font) {
        if (dir != null) {
            return new File(dir, font);
        }
        return null;
    }

    @SuppressWarnings("SameParameterValue")
    public static BelsatroFontUtil getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FontUtil has not been initialized!");
        }
        return instance;
    }

    /**
     * Removes instead of reading, so each queued view is handled by one assignFont call, and a
     * later setFont for the same font starts a new list.
     */
    private List<WeakReference<TextView>> getTextViewListFromMap(String font) {
        synchronized (textViewMap) {
            return textViewMap.remove(font);
        }
    }

    private Typeface getTypeface(String font) {
        synchronized (typeFaceMap) {
            return typeFaceMap.get(font);
        }
    }

    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("FontUtil is already initialized");
        }
        instance = new BelsatroFontUtil();
        instance.setDebug(false);
    }

    /**
     * Reads the file on a worker thread and caches a typeface that parses; the listener gets null
     * on the UI thread when dir is unset, the file is missing or createFromFile throws.
     */
    private void loadFontAsync(String font, BelsatroResultListener<Typeface> listener) {
        BelsatroWorkService.execute(() -> {
            File fontFile = getFontFile(font);
            Typeface typeface = null;
            if (fontFile != null && fontFile.exists()) {
                try {
                    typeface = Typeface.createFromFile(fontFile);
                } catch (Exception e) {
                    w(e, "Error creating typeface from file");
                }
            }
            if (typeface != null) {
                addTypeface(font, typeface);
            }
            Typeface finalTypeface = typeface;
            BelsatroWorkService.runOnUiThread(() -> {
                listener.onResult(finalTypeface);
            });
        });
    }

    private void onAfterFontDownload(boolean success, String font) {
        loadFontAsync(font, typeface -> {
            synchronized (fetchingFonts) {
                fetchingFonts.remove(font);
            }
            assignFont(font);
        });
    }

    /**
     * Appends to the font's list, creating it on first use; a view set twice before the font
     * arrives is queued twice.
     */
    private void setTextViewToMap(TextView tv, String font) {
        synchronized (textViewMap) {
            List<WeakReference<TextView>> list = textViewMap.get(font);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(new WeakReference<>(tv));
            textViewMap.put(font, list);
        }
    }

    /**
     * The tag is written before any early return so a later assignFont can tell whether this view
     * still wants the font: after setFont(tv, "A") then setFont(tv, "B"), the load of A skips tv
     * because its tag is "B".
     */
    public void setFont(TextView textView, String font) {
        d("setFont: %s", font);
        textView.setTag(R.id.belsatro_text_util_tag_id, font);

        if (CTextUtils.isEmpty(font)) {
            textView.setTypeface(Typeface.create((Typeface) null, Typeface.NORMAL));
            return;
        }

        Typeface typeface = getTypeface(font);

        if (typeface != null) {
            textView.setTypeface(typeface);
            return;
        }

        textView.setTypeface(Typeface.create((Typeface) null, Typeface.NORMAL));

        setTextViewToMap(textView, font);

        // The local file is tried first; a download starts only when that load returns null.
        loadFontAsync(font, typeface1 -> {
            if (typeface1 != null) {
                assignFont(font);
            } else {
                downloadFont(font);
            }
        });
    }

    /**
     * Walks the tree depth first; views that are neither TextView nor ViewGroup are skipped, while
     * TextView subclasses such as Button get the font too.
     */
    public void setGroupFont(View view, String font) {
        if (view == null) {
            return;
        }
        if (view instanceof TextView) {
            setFont((TextView) view, font);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof TextView) {
                    setFont((TextView) child, font);
                } else if (child instanceof ViewGroup) {
                    setGroupFont(child, font);
                }
            }
        }
    }

    private void assignFont(String font, Typeface typeface) {
        if (CTextUtils.isEmpty(font)) {
            return;
        }
        List<WeakReference<TextView>> textViewList = getTextViewListFromMap(font);
        if (textViewList != null) {
            for (WeakReference<TextView> ref : textViewList) {
                TextView tv = ref.get();
                if (tv != null) {
                    Object tag = tv.getTag(R.id.belsatro_text_util_tag_id);
                    if (font.equals(tag)) {
                        d("assignFont: %s", font);
                        tv.setTypeface(typeface);
                    }
                }
            }
        }
    }
}
