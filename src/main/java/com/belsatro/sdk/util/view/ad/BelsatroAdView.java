/*
 * Holds one ad view at a time and builds, swaps and refreshes it from ad data. update shows the
 * data directly, or for data holding only a key it fetches the ad, reads it back from Realm and
 * shows it if that key is still wanted. show recreates the child when the type changes, then
 * updates it either through the default image and article views or through the configured ad
 * factory. A layout listener reports the child's first window visibility to AdAnalytics. Child
 * views report clicks and closes through static helpers that find this view by walking up the
 * parents.
 */
package com.belsatro.sdk.util.view.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.video.ad.VideoAdDisplayer;
import com.belsatro.sdk.activity.video.ad.VideoAdListener;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ad.FetchAdData;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

/**
 * Ad container/factory view for displaying ads.
 */
public class BelsatroAdView extends BelsatroLifecycleFrameLayout {

    /**
     * The single child currently added, or null. setAdView and removeAdView keep it and the layout
     * listener in step.
     */
    private View displayingAdView;
    /**
     * Type of the data the child was made for; show compares it to decide whether to rebuild.
     */
    private String displayingType;
    /**
     * Key of the latest update, checked when an async fetch completes. For example, a row updated
     * from key A to key B ignores A's late result.
     */
    private String wantedKey;
    private final AdAnalytics analytics = new AdAnalytics();
    /**
     * Stores the listener handed to the displayer so notifyAdClosed can forward a dismissal to it.
     */
    private final VideoAdDisplayer videoAdDisplayer = videoAdListener -> this.videoAdListener = videoAdListener;
    private VideoAdListener videoAdListener;
    /**
     * True when create took the default path, so show updates the child itself instead of through
     * the factory.
     */
    private boolean defaultImplementation;
    /**
     * One-shot: after the child's first layout pass, reports whether its window is visible and
     * then unregisters itself.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final int windowVisibility = displayingAdView.getWindowVisibility();
            analytics.notifyAdVisible(windowVisibility == VISIBLE);
            displayingAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    public BelsatroAdView(final Context context) {
        super(context);
        init();
    }

    public BelsatroAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroAdView(final Context context,
                          final AttributeSet attrs,
                          final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns null for a null or unknown type, which leaves the slot empty.
     */
    private View createDefaultAdView(@NonNull final AdData adData) {
        final String type = adData.getType();
        if (type == null) {
            return null;
        }
        switch (type) {
            case "image": {
                return new BelsatroAdImageView(getContext());
            }
            case "article": {
                return new BelsatroAdArticleView(getContext());
            }
        }
        return null;
    }

    /**
     * Checks the view itself, then walks up its parents to the nearest BelsatroAdView. With no
     * enclosing BelsatroAdView, events are dropped.
     */
    private static BelsatroAdView findAdView(@NonNull final View view) {
        if(view instanceof BelsatroAdView) {
            return (BelsatroAdView) view;
        }
        for(ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if(parent instanceof BelsatroAdView) {
                return (BelsatroAdView) parent;
            }
        }
        return null;
    }

    private void init() {
        // The container takes no clicks itself; clicks are handled by listeners on the ad's
        // children.
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Static, so any view inside an ad can report a click; the click is logged only if an
     * enclosing BelsatroAdView exists.
     */
    public static void notifyAdClicked(@Nullable final View view) {
        if(view != null) {
            final BelsatroAdView adView = findAdView(view);
            if(adView != null) {
                adView.analytics.logClick();
            }
        }
    }

    public static void notifyAdClosed(@Nullable final View view) {
        if(view != null) {
            BelsatroAdView adView = findAdView(view);
            if(adView != null) {
                // The video listener is told of the dismissal before the close is logged; logClose
                // ignores closes after the first until the next load.
                if(adView.videoAdListener != null) {
                    adView.videoAdListener.onAdDismiss();
                }
                adView.analytics.logClose();
            }
        }
    }

    /**
     * Unregisters the layout listener while the child is still attached, then detaches the child
     * and clears the reference.
     */
    private void removeAdView() {
        if (displayingAdView != null) {
            displayingAdView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayout);
            removeView(displayingAdView);
            displayingAdView = null;
        }
    }

    private void setAdView(@Nullable final View adView) {
        // When both views share an id other than NO_ID, the new view is dropped and the current
        // child kept. Otherwise the child is replaced, and a null view simply empties the slot.
        if (adView != null
                && displayingAdView != null
                && displayingAdView.getId() != View.NO_ID
                && adView.getId() == displayingAdView.getId()) {
            return;
        }
        removeAdView();
        if (adView != null) {
            // Added at full width, wrapped height and centred, with the layout listener so its
            // visibility is reported after its first layout.
            addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            displayingAdView = adView;
            displayingAdView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayout);
        }
    }

    /**
     * Replaces the view's click listener with one that always reports an ad click before the given
     * listener runs, even when that listener is null.
     */
    public static void setOnAdClick(@NonNull final View view, @Nullable final View.OnClickListener listener) {
        view.setOnClickListener(v -> {
            BelsatroAdView.notifyAdClicked(view);
            if(listener != null) {
                listener.onClick(v);
            }
        });
    }

    /**
     * Same pattern for closes: the close is reported first, so the enclosing view logs it before
     * the listener, such as one that hides the ad view.
     */
    public static void setOnAdClose(@NonNull final View view, @Nullable final View.OnClickListener listener) {
        view.setOnClickListener(v -> {
            BelsatroAdView.notifyAdClosed(view);
            if(listener != null) {
                listener.onClick(v);
            }
        });
    }

    /**
     * Updates the shown view, which update has made for the ad's type.
     */
    private void updateDefaultAdView(@NonNull final AdData adData) {
        final String type = adData.getType();
        if (type == null) {
            return;
        }
        switch (type) {
            case "image": {
                // A child of another class is left untouched, for example when the factory built a
                // view for this type.
                if(displayingAdView instanceof BelsatroAdImageView) {
                    ((BelsatroAdImageView) displayingAdView).update(adData);
                }
                break;
            }
            case "article": {
                if(displayingAdView instanceof BelsatroAdArticleView) {
                    ((BelsatroAdArticleView) displayingAdView).update(adData);
                }
                break;
            }
        }
    }

    /**
     * Null data removes the child. The configured factory gets the first chance to build a view,
     * and a null from it falls back to the default views.
     */
    public void create(@Nullable final AdData adData) {
        if(adData == null) {
            removeAdView();
            return;
        }

        final BelsatroAdFactory adFactory = BelsatroSettings.factory().getAdFactory();
        View adView = adFactory != null ? adFactory.makeAdView(adData, getContext()) : null;

        // Use default view if external one returns null
        defaultImplementation = false;
        if (adView == null) {
            adView = createDefaultAdView(adData);
            // Set even if the default path also returns null; show then sees no child and calls
            // create again on the next update.
            defaultImplementation = true;
        }

        // Add view to layout
        setAdView(adView);
        displayingType = adData.getType();
    }

    public VideoAdDisplayer getVideoAdDisplayer() {
        return videoAdDisplayer;
    }

    public void update(@Nullable final AdData adData) {
        update(adData, -1);
    }

    /**
     * The one-argument overload passes index -1. An ad given by its key alone is shown once its
     * data has been fetched, if this view still wants that ad; until then, and when the fetch
     * fails, the view shows no ad.
     */
    public void update(@Nullable final AdData adData, final int index) {
        // Recorded on every call, null included, so any pending fetch for an earlier key is then
        // ignored.
        wantedKey = adData != null ? adData.getKey() : null;
        // Data with a key but no type is only a reference. The child is removed and displayingType
        // cleared so that the fetched ad builds a fresh view.
        if(adData != null && adData.getType() == null && adData.getKey() != null) {
            final String key = adData.getKey();
            removeAdView();
            displayingType = null;
            // On success the ad is read by key and copied out of Realm, so the result stays usable
            // after the read transaction; it is shown only if its key is still the wanted one.
            new FetchAdData(key).setOnSuccessListener(() -> BelsatroRealmHelper.read(realm ->
                    realm.copyFromRealm(realm.where(AdData.class).equalTo("key", key).findFirst()))
                    .onResult(fetched -> {
                        if(key.equals(wantedKey)) show(fetched, index);
                    }).runTransactionAsync()).runRequest();
            return;
        }
        show(adData, index);
    }

    private void show(@Nullable final AdData adData, final int index) {
        // Null data reaches create, which removes the child; the load call below then gets a null
        // key and stops tracking.
        if(adData == null || displayingAdView == null || !TextUtils.equals(displayingType, adData.getType())) {
            // Lazy creation, and a new view when a recycled row gets an ad of another type
            create(adData);
        }
        // The title serves as the analytics key, so an ad with a different title starts a new
        // round of show tracking.
        analytics.logAdLoad(adData != null ? adData.getTitle() : null);
        if(adData != null) {
            final BelsatroAdFactory adFactory = BelsatroSettings.factory().getAdFactory();
            if (displayingAdView != null) {
                // A default child is updated here. A factory-built child is passed to the
                // factory's updateAdView together with the row index, which is -1 from the
                // one-argument update.
                if(defaultImplementation) {
                    updateDefaultAdView(adData);
                    return;
                }
                if(adFactory != null) {
                    adFactory.updateAdView(displayingAdView, adData, index);
                }
            }
        }
    }

}
