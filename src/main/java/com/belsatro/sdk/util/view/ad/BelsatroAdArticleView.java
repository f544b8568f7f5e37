/*
 * Shows an article ad inside a BelsatroAdView. update applies the ad's style, fills the article
 * view, wires click handling and positions the content by placement, in that order. Clicks and
 * closes go through BelsatroAdView's static helpers, which report them to the nearest enclosing
 * BelsatroAdView before any navigation or hiding runs. With an internal URL the container
 * navigates on click; without one the article view consumes its touches and reports a click on
 * release. Missing ad data or a missing article resets listeners and background instead of showing
 * content.
 */
package com.belsatro.sdk.util.view.ad;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

/**
 * Simple ADView for article ads.
 */
public class BelsatroAdArticleView extends BelsatroLifecycleFrameLayout {

    private ViewGroup articleContainer;
    private BelsatroArticleView articleView;
    private ImageButton closeButton;
    private boolean adProvidesNavigation;

    public BelsatroAdArticleView(final Context context) {
        super(context);
        init();
    }

    public BelsatroAdArticleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroAdArticleView(final Context context,
                                 final AttributeSet attrs,
                                 final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Defaults fill the parent with a transparent background and no padding or margins. A style
     * replaces only what it sets, and width and height count only when above zero and are
     * converted from dp to pixels; for example, a style width of 0 keeps MATCH_PARENT.
     */
    private void applyStyle(@Nullable final BelsatroStyle style) {
        int color = Color.TRANSPARENT;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        BelsatroRectangle paddings = null;
        BelsatroRectangle margins = null;
        if (style != null) {
            if (!TextUtils.isEmpty(style.getBgColor())) {
                color = BelsatroUtil.color().hexToColor(style.getBgColor());
            }
            paddings = style.getPadding();
            margins = style.getMargin();
            if (style.getWidth() > 0) {
                width = BelsatroUtil.view().dpToPx(style.getWidth());
            }
            if (style.getHeight() > 0) {
                height = BelsatroUtil.view().dpToPx(style.getHeight());
            }
        }
        BelsatroUtil.view(this).applyPadding(paddings).applyMargin(margins);
        setBackgroundColor(color);
        // The size goes to the article view, not this layout; setLayoutParams re-applies the
        // mutated params so the new size is laid out.
        articleView.getLayoutParams().height = height;
        articleView.getLayoutParams().width = width;
        articleView.setLayoutParams(articleView.getLayoutParams());
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attach set to true, so the looked-up children below are children of this
        // layout.
        inflater.inflate(R.layout.belsatro_ad_article_view, this, true);
        articleContainer = findViewById(R.id.belsatro_ad_article_view_article_container);
        articleView = findViewById(R.id.belsatro_ad_article_view_article);
        closeButton = findViewById(R.id.belsatro_ad_article_view_close_button);
        // Goes through setOnAdClose, so the close is also reported to the enclosing BelsatroAdView
        // before this view is hidden.
        BelsatroAdView.setOnAdClose(closeButton, v -> {
            setVisibility(GONE);
        });

        articleView.setThumbnails(true);
    }

    /**
     * Clears what update sets, but the container keeps a listener that still reports clicks,
     * because setOnAdClick installs one even for a null listener. The article content and sizes
     * are left as they were.
     */
    private void reset() {
        setBackground(null);
        adProvidesNavigation = false;
        BelsatroAdView.setOnAdClick(articleContainer, null);
        articleView.setOnTouchListener(null);
    }

    /**
     * Gravity is or-ed with CENTER_HORIZONTAL, so TOP becomes TOP|CENTER_HORIZONTAL. Width always
     * matches the parent, and only the over placement also fills the height.
     */
    private void setLayoutGravity(final int gravity, final boolean over) {
        final ViewGroup.LayoutParams absLayoutParams = articleContainer.getLayoutParams();
        if (absLayoutParams instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams) absLayoutParams;
            linearLayoutParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
        }
        if (over) {
            absLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            absLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            absLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            absLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public void update(@Nullable final AdData adData) {
        if(adData == null) {
            reset();
            return;
        }
        final BelsatroArticleData article = adData.getArticle();
        if (article == null) {
            reset();
            return;
        }
        // Runs with a null style too, which restores the defaults on a reused view.
        applyStyle(adData.getStyle());

        articleView.update(article);

        final BelsatroNavigationData navigation = adData.getNavigation();
        // Only a non-empty internal URL counts as navigation. The container then navigates after
        // reporting the click, and any touch listener left by an earlier update is removed from
        // the article view.
        if (navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl())) {
            adProvidesNavigation = true;
            BelsatroAdView.setOnAdClick(articleContainer, new OnBelsatroContentClick().setData(navigation));
            articleView.setOnTouchListener(null);
        } else {
            adProvidesNavigation = false;
            BelsatroAdView.setOnAdClick(articleContainer, null);
            // Returning true consumes every touch, so the container's click listener never fires
            // here. A click is reported only on ACTION_UP, and performClick then runs the article
            // view's own click handling.
            articleView.setOnTouchListener((v,e) -> {
                if(e.getAction() == MotionEvent.ACTION_UP) {
                    BelsatroAdView.notifyAdClicked(articleView);
                    v.performClick();
                }
                return true;
            });
        }

        // Placement
        final String placement = adData.getPlacement();
        // Top, bottom and over show the close button. Any other value, null included because the
        // literal is the receiver of equals, centres vertically, wraps the height and hides the
        // button.
        if ("top".equals(placement)) {
            setLayoutGravity(Gravity.TOP, false);
            closeButton.setVisibility(VISIBLE);
        } else if ("bottom".equals(placement)) {
            setLayoutGravity(Gravity.BOTTOM, false);
            closeButton.setVisibility(VISIBLE);
        } else if ("over".equals(placement)) {
            setLayoutGravity(Gravity.CENTER, true);
            closeButton.setVisibility(VISIBLE);
        } else {
            setLayoutGravity(Gravity.CENTER_VERTICAL, false);
            closeButton.setVisibility(GONE);
        }
    }

}
