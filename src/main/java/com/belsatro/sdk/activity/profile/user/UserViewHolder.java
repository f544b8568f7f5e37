/*
 * Caches the text1 TextView of the platform spinner item layouts, so that binding a recycled row
 * skips findViewById.
 */
package com.belsatro.sdk.activity.profile.user;

import android.view.View;
import android.widget.TextView;

/**
 * View holder of a user data spinner row (gender, birth year), kept as the row view's tag.
 */
public class UserViewHolder {

    private final TextView text;

    public UserViewHolder(View view) {
        this.text = view.findViewById(android.R.id.text1);
    }

    public TextView getText() {
        return text;
    }
}
