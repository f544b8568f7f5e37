/*
 * A horizontal row of a 24 dp icon and a text that shows, and on tap toggles, whether the topic
 * key of its BelsatroFollowData is followed. update stores the data, applies colours and calls
 * updateState, which reads the current state from BelsatroTopicManager and picks the follow or
 * unfollow text and icon. A tap goes to toggle, which disables the button until the manager's
 * callback reaches onToggled; that method re-enables it and refreshes the state on the UI thread.
 * Null data hides the whole button.
 */
package com.belsatro.sdk.util.view.follow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Follow / unfollow button of a notification topic ("follow" article field). Shows the follow
 * texts and icons of its data and toggles the subscription on tap.
 */
public class TopicFollowButton extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;
    private BelsatroFollowData follow;

    public TopicFollowButton(Context context) {
        this(context, null);
    }

    public TopicFollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopicFollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The icon is a 24 dp square, with an 8 dp gap before the text.
        int size = BelsatroUtil.view().dpToPx(24);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(size, size));
        textView = new TextView(context);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMarginStart(BelsatroUtil.view().dpToPx(8));
        addView(textView, textParams);
    }

    public void update(BelsatroFollowData follow, BelsatroStyle style) {
        this.follow = follow;
        // Set on each update: the article renderer resets the row's click listener before it.
        setOnClickListener(v -> toggle());
        // An explicit style wins over the follow data's own style. Each colour is applied only
        // when its hex value is non-empty, so an empty field keeps the colour set earlier.
        BelsatroStyle buttonStyle = style != null ? style : follow != null ? follow.getStyle() : null;
        if (buttonStyle != null) {
            if (!TextUtils.isEmpty(buttonStyle.getTextColor())) {
                textView.setTextColor(BelsatroUtil.color().hexToColor(buttonStyle.getTextColor()));
            }
            if (!TextUtils.isEmpty(buttonStyle.getIconTint())) {
                iconView.setColorFilter(BelsatroUtil.color().hexToColor(buttonStyle.getIconTint()));
            }
        }
        updateState();
    }

    private boolean isFollowing() {
        // A null or empty topic key counts as not following, without asking the manager.
        return follow != null && !TextUtils.isEmpty(follow.getTopicKey()) && BelsatroTopicManager.isFollowing(follow.getTopicKey());
    }

    private void updateState() {
        if (follow == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        boolean following = isFollowing();
        String text = following ? follow.getUnfollowText() : follow.getFollowText();
        textView.setText(text);
        // Empty text hides the text view, and a null icon hides the icon view, so an unset part
        // takes no space.
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        BelsatroImageData icon = following ? follow.getUnfollowIcon() : follow.getFollowIcon();
        iconView.setVisibility(icon != null ? VISIBLE : GONE);
        if (icon != null) {
            icon.getImageChooser().to(iconView);
        }
        // Exposes the following state as the view's selected state.
        setSelected(following);
    }

    private void toggle() {
        // Without a topic key a tap does nothing, and the button stays enabled.
        if (follow == null || TextUtils.isEmpty(follow.getTopicKey())) {
            return;
        }
        // A disabled view gets no further clicks, so no second request can start before the
        // callback; onToggled re-enables the button.
        setEnabled(false);
        if (isFollowing()) {
            // The direction is taken from the state at tap time. The callback result r is ignored,
            // and updateState reads the state from the manager again.
            BelsatroTopicManager.unfollowTopic(follow.getTopicKey(), r -> onToggled());
        } else {
            BelsatroTopicManager.followTopic(follow.getTopicKey(), r -> onToggled());
        }
    }

    private void onToggled() {
        // The callback's thread is not assumed, so the view changes are posted to the UI thread.
        BelsatroWorkService.runOnUiThread(() -> {
            setEnabled(true);
            updateState();
        });
    }
}
