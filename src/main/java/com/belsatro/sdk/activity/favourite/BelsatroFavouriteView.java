/*
 * Shows a star that reflects whether a stored favourite record exists for the pair of type and
 * key, and flips that record when tapped. loadFavouriteState reads the Realm store asynchronously
 * and passes whether a row was found to updateState. A click runs a write transaction that stores
 * the opposite of the cached state, then updates the view and dispatches an event message carrying
 * the key. updateState caches the state, swaps the drawable, notifies the listener and announces
 * the change for accessibility. type and key must be set first; if either is empty, loading shows
 * a hollow star and clicks are ignored.
 */
package com.belsatro.sdk.activity.favourite;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroFavouriteView extends AppCompatImageView {

    public BelsatroResultListener listener;
    public String type;
    public String key;
    /**
     * Null means no stored state has arrived yet, so updateState accepts the first non-null result
     * without comparing it.
     */
    public Boolean favourite = null;

    public BelsatroFavouriteView(Context context, AttributeSet atts) {
        this(context, atts, -1);
    }

    public BelsatroFavouriteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.belsatro_ic_star_hollow_light);
        setOnClickListener(this::toggleFavourite);
        BelsatroUtil.accessibility(this).setContentDescription("Favourite Button");
    }

    public final void loadFavouriteState() {
        if(CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) {
            setImageResource(R.drawable.belsatro_ic_star_hollow_light);
            return;
        }

        // The read yields true when a row matches both type and key, and updateState receives that
        // result.
        BelsatroRealmHelper.read(realm -> {
            BelsatroFavouriteData favourite = realm.where(BelsatroFavouriteData.class)
                    .equalTo("type", type)
                    .equalTo("key", key)
                    .findFirst();
            return favourite != null;
        }).onResult(this::updateState).runTransactionAsync();
    }

    /**
     * The new state is computed from the cached field, not by re-reading the database. Before
     * loadFavouriteState has delivered the stored state, a click counts as adding the favourite.
     */
    public final void toggleFavourite(View v) {
        if(CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) {return;}

        BelsatroRealmHelper.transaction(realm -> {
            // A null or false cache gives true and a true cache gives false, so a click before
            // loading finishes adds the favourite.
            boolean newState = favourite == null || !favourite;
            BelsatroFavouriteData.toggleFavourite(realm, type, key, newState);
            return newState;
        }).onResult(state -> {
            updateState(state);

            // The message is sent only after the new state is shown, with the key as its object.
            Message message = new Message();
            message.what = 53;
            message.obj = this.key;

            BelsatroEventService.getInstance().dispatchEvent(message);
        }).runTransactionAsync();
    }

    /**
     * Unlike updateState, this changes neither the cached state nor the listener. state is
     * unboxed, so it must not be null.
     */
    public final void applyStateStyle(Boolean state, @ColorRes int active, @ColorRes int noActive) {
        if(state) {
            setImageResource(R.drawable.belsatro_ic_star_filled_light);
            setColorFilter(BelsatroSettings.getColor(active));
        } else {
            setImageResource(R.drawable.belsatro_ic_star_hollow_light);
            setColorFilter(BelsatroSettings.getColor(noActive));
        }
    }

    // ==========================================================================================
    // PUBLIC Interface
    // ==========================================================================================

    public final void updateState(Boolean state) {
        // A null result counts as not favourite and always redraws and notifies, even if the cache
        // was already false.
        if(state == null) {
            this.favourite = false;
        } else if(this.favourite != null && this.favourite == state) {
            return;
        } else {
            this.favourite = state;
        }

        if(this.favourite) {
            setImageResource(R.drawable.belsatro_ic_star_filled_light);
        } else {
            setImageResource(R.drawable.belsatro_ic_star_hollow_light);
        }

        if(this.listener != null) {
            this.listener.onResult(this.favourite);
        }

        BelsatroUtil.accessibility(this).announceForAccessibility(this.favourite ? "Added to favourites" : "Removed from favourites");
    }

    /**
     * Observe when status of the component changes
     *
     * @param listener listener for new state
     */
    public void setOnStatusChangedListener(BelsatroResultListener<Boolean> listener) {
        this.listener = listener;
    }
}
