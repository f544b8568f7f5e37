/*
 * Shows one map marker's details in a hideable bottom sheet: title, optional description and
 * image, a linked article, a favourite toggle and a button that opens the marker's coordinates in
 * a maps app. onLayoutCreated sets up the BottomSheetBehavior hidden and registers
 * bottomSheetCallback. showMarker then fills the views, records the location and half-expands the
 * sheet. The callback writes each new behavior state into the shared state field, which
 * setExpanded reads to skip redundant changes and onSlide reads to decide when a downward drag
 * should hide the sheet. Card margins follow screen orientation both at creation and on
 * configuration changes.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.accessibility.BelsatroBottomSheetAccessibility;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Locale;

public class BelsatroMapBottomSheetFragment extends BelsatroContentFragment {

    // Height of the bottom sheet when collapsed:
    public static final int peekHeight = BelsatroUtil.view().dpToPx(80);

    public BottomSheetBehavior bottomSheetBehavior;
    public CardView card;
    public ImageView image, navigationButton;
    public BelsatroTextView description, title;
    public BelsatroFavouriteView favourite;
    public BelsatroArticleView article;

    /**
     * Stays null until showMarker finds a point; openInMaps does nothing while it is null.
     */
    public LatLng location = null;
    /**
     * Read only in updateContent, so changing it afterwards has no effect until the next
     * updateContent call.
     */
    public boolean hasNavigation = false;
    /**
     * Cached copy of the behavior state, written by bottomSheetCallback; it starts as HIDDEN to
     * match the state set in onLayoutCreated.
     */
    public int state = BottomSheetBehavior.STATE_HIDDEN;

    @Override
    public int getLayout() {
        return R.layout.belsatro_map_sheet_layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        // The card is null before onLayoutCreated. Portrait clears all margins; landscape uses
        // 50dp on the left and right only.
        if (card != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                BelsatroUtil.view(card).setMargin(0);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int margin = BelsatroUtil.view().dpToPx(50);
                BelsatroUtil.view(card).setMargin(margin, 0, margin, 0);
            }
        }
    }

    @Override
    public void onLayoutCreated(View parent, @Nullable Bundle savedInstanceState) {
        article = (BelsatroArticleView) findViewById(R.id.content_map_article);
        card = (CardView) findViewById(R.id.content_map_card);
        image = (ImageView) findViewById(R.id.content_bottom_sheet_img);
        description = (BelsatroTextView) findViewById(R.id.content_bottom_sheet_decs_view);
        title = (BelsatroTextView) findViewById(R.id.content_bottom_sheet_title_view);
        favourite = (BelsatroFavouriteView) findViewById(R.id.content_bottom_sheet_favourite_view);

        navigationButton = (ImageView) findViewById(R.id.content_bottom_sheet_navigation_button);

        FrameLayout bottomSheet = (FrameLayout) findViewById(R.id.content_map_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setPeekHeight(peekHeight);
        // Fit-to-contents must be off for the half-expanded state to be used; the 0.3 ratio makes
        // the half-expanded sheet 30% of the parent's height.
        bottomSheetBehavior.setFitToContents(false);
        bottomSheetBehavior.setHalfExpandedRatio(0.3f);

        // onConfigurationChanged only reports later changes, so the current orientation is read
        // here and the same margin rule is applied.
        int orientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        if (card != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                BelsatroUtil.view(card).setMargin(0);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int margin = BelsatroUtil.view().dpToPx(50);
                BelsatroUtil.view(card).setMargin(margin, 0, margin, 0);
            }
        }

        new BelsatroBottomSheetAccessibility(bottomSheet)
                .bottomSheetBehavior(bottomSheetBehavior);
    }


    @Override
    public void updateContent(@NonNull BelsatroScreenActivity host, @Nullable Bundle savedInstanceState) {
        // Navigation button opens the marker location in Google Maps:
        navigationButton.setVisibility(hasNavigation? View.VISIBLE: View.GONE);
        // The listener reads location at click time, so it always navigates to the most recently
        // shown marker.
        navigationButton.setOnClickListener(this::openInMaps);

        BelsatroUtil.accessibility(navigationButton).setContentDescription(
                BelsatroSettings.getString(R.string.belsatro_accessibility_map_navigation_button_content)
        );

    }

    public void openInMaps(View view) {
        if (location != null) {
            // The same coordinates are used as both the map position and the query, always with a
            // dot decimal separator: 60.17, 24.94 gives "geo:60.170000,24.940000?q=60.170000,24.940000".
            String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f", location.latitude, location.longitude, location.latitude, location.longitude);
            // The geo URI is handed to the content opener with the Google Maps package name and
            // the "web" target.
            new OnBelsatroContentClick().setTarget("web").setOpenInBrowser( true )
                    .setAppUrl(uri).setIntentPackage("com.google.android.apps.maps").openContent();
        }
    }

    public void showMarker(BelsatroMapMarkerData marker) {
        // Only the marker's first point is used; when it is null, location keeps its earlier
        // value.
        BelsatroMapPoint point = marker.getPoints().first();
        if (point != null) {
            location = new LatLng(point.getLat(), point.getLon());
        }

        if (marker.getArticle() != null) {
            // Thumbnails are turned off and nested scrolling is turned on so the article's list
            // scrolls inside the sheet.
            article.setThumbnails(false);
            article.update(marker.getArticle());
            article.setRecyclerNestedScrollingEnabled(true);
        } else {
            // The cast selects the article-data overload, and passing null clears any article left
            // from a previous marker.
            article.update((BelsatroArticleData) null);
        }

        title.setText(marker.getTitle());

        // A null or empty description removes the view from the layout, so it leaves no blank
        // space.
        if (CTextUtils.isEmpty(marker.getDescription())) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(marker.getDescription());
            description.setVisibility(View.VISIBLE);
        }

        if (marker.getImage() == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            BelsatroUtil.image().getImageChooser(marker.getImage()).to(image);
        }

        // "mapItem" is the type BelsatroMapFragment.filterFavourites queries for. Both must stay
        // the same.
        favourite.type = "mapItem";
        favourite.key = marker.getKey();
        // Type and key must be set before loading, because the lookup uses them to find this
        // marker's favourite record.
        favourite.loadFavouriteState();
        favourite.setOnStatusChangedListener(fav -> {
            if (fav != null) {
                // A null status is ignored; otherwise the button is styled for the new state using
                // yellow and gray.
                favourite.applyStateStyle(fav, R.color.yellow, R.color.belsatro_gray);
            }
        });

        setExpanded(true);
    }

    /**
     * true moves the sheet to half-expanded and false hides it. This does nothing before
     * onLayoutCreated, and it skips the call when the cached state already matches. Calling it
     * with true on a fully expanded sheet moves the sheet down to half-expanded.
     */
    public void setExpanded(boolean visible) {
        if (bottomSheetBehavior != null) {
            if (visible) {
                if (state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
            } else {
                if (state != BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
    }

    /**
     * Bottom Sheet Callback
     */
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            state = newState;

            // When fully expanded the card is drawn flat and flush: no corner radius, no elevation
            // and no top margin. Every other state restores the rounded, raised card with a 4 top
            // margin.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                card.setRadius(0);
                card.setCardElevation(0);
                BelsatroUtil.view(card).setMarginTop(0);
            } else {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Clearing the article when the sheet hides drops the previous marker's
                    // content.
                    article.update((BelsatroArticleData) null);
                }
                card.setRadius(20);
                card.setCardElevation(10);
                BelsatroUtil.view(card).setMarginTop(4);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            // A negative offset means the sheet is below its collapsed height, with -1 being fully
            // hidden. A drag that starts from the collapsed or half-expanded state and goes below
            // the peek height hides the sheet straight away instead of letting it snap back.
            if (slideOffset < 0) {
                if (state == BottomSheetBehavior.STATE_COLLAPSED
                 || state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    // Hide bottom sheet
                    if (bottomSheetBehavior != null) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
            }
        }
    };

}
