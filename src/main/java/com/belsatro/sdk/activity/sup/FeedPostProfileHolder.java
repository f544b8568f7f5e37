/*
 * Header row for a feed that shows the signed-in user's profile image and full name. The profile
 * is loaded once, when the holder is constructed. Tapping either the profile image button or the
 * plus button opens the feed's internal SUP screen. The feedId field is fixed per holder and only
 * builds that URL.
 */
package com.belsatro.sdk.activity.sup;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public final class FeedPostProfileHolder extends RecyclerView.ViewHolder {

    /* Static */

    public static final int DEFAULT_VIEW_TYPE = 0;

    /* Object */

    public final String feedId;
    public final BelsatroModifiableImageView profileImage;
    public final TextView profileName;

    public FeedPostProfileHolder(View view, String feedId) {
        super(view);
        this.feedId = feedId;
        profileImage = view.findViewById(R.id.belsatro_sup_feed_post_profile_image);
        profileName = view.findViewById(R.id.belsatro_sup_feed_post_profile_name_text);
        view.findViewById(R.id.belsatro_sup_feed_post_profile_image_button).setOnClickListener(this::openFeed);
        view.findViewById(R.id.belsatro_sup_feed_post_plus_button).setOnClickListener(this::openFeed);
        loadProfile();
    }

    public final void loadProfile() {
        // The profile load is asynchronous; a null profile leaves both views at their layout
        // defaults.
        BelsatroSDK.getMyProfile().onData(v -> {
            if (v != null) {
                v.getImageChooser().to(profileImage);
                profileName.setText(v.getFullName());
            }
        }).load();
    }

    public final void openFeed(View view) {
        OnBelsatroContentClick.internalUrl("belsatro://sup/" + feedId).openContent();
    }
}
