/*
 * Top overlay for the map screen. It holds a search field with horizontal search-help chips, a
 * left button, a favourites button that toggles list mode, and an optional HTML banner. It
 * contains no map logic: search submits, left-button taps and toggles go to the host through
 * searchListener, clearListener and toggleListener, and the overlay's measured height goes out
 * through heightListener. The host must set these listeners before the user can interact.
 * updateContent loads the map named by the argument key, and onMapData uses it to configure the
 * chips, which controls are shown, and the banner.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroNonNullResultListener;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.List;

import searchhelp.SearchHelpAdapter;

import org.json.JSONObject;

public class BelsatroMapTopLayoutFragment extends BelsatroContentFragment {

    public View searchCard;
    public BelsatroSearchView searchView;
    public SearchHelpAdapter searchHelpAdapter;
    public RecyclerView searchHelpList;

    public CardView leftButtonCard;
    public ImageButton leftButton;
    public BelsatroFavouriteView favouritesButton;
    public TextView topText;

    /**
     * Passed unchanged to toggleListener on every toggle.
     */
    public int selectedPosition;
    public boolean listMode = false;


    public BelsatroResultListener<String> searchListener;
    public BelsatroResultListener<Integer> toggleListener;
    public BelsatroResultListener<String> clearListener;
    public BelsatroNonNullResultListener<Integer> heightListener;

    @Override
    public int getLayout() {
        return R.layout.belsatro_map_top_fragment;
    }

    @Override
    public void onLayoutCreated(View parent, @Nullable Bundle savedInstanceState){
        searchCard = findViewById(R.id.content_map_search_card);
        searchView = (BelsatroSearchView) findViewById(R.id.content_map_search_view);
        searchHelpList = (RecyclerView)findViewById(R.id.content_search_helps);
        leftButtonCard = (CardView) findViewById(R.id.left_button_card);
        topText = (TextView) findViewById(R.id.container_map_top_text);

        leftButton = (ImageButton) findViewById(R.id.content_map_left_button);
        favouritesButton = (BelsatroFavouriteView) findViewById(R.id.content_map_favourites_button);

        searchHelpAdapter = new SearchHelpAdapter();
        searchHelpAdapter.onItemClickListener = this::onSearchHelpSelected;
        searchHelpList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        searchHelpList.setAdapter(searchHelpAdapter);

        searchView.setOnSearchListener(this::onSearchSubmit);
        leftButton.setOnClickListener(v -> {
            // The left button reports an empty string to the host through clearListener.
            clearListener.onResult("");
        });
        // The favourites button switches between map and list mode; it does not toggle a
        // favourite.
        favouritesButton.setOnClickListener(this::onToggleList);

        // Remove the search field padding and let the search button wrap its content
        View searchEditText = searchView.editText;
        if (searchEditText != null) {
            searchEditText.setPadding(0,0,0,0);
        }
        if (searchView.searchImageButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            searchView.searchImageButton.setLayoutParams(params);
        }

        // The banner starts hidden, and onMapData decides whether to show it.
        topText.setVisibility(View.GONE);

        searchView.setLines(1);
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity host, @Nullable Bundle savedInstanceState) {

        // The highlight is redrawn only in list mode; the map-mode style is left as it is.
        if (listMode) {
            favouritesButton.applyStateStyle(true, R.color.yellow, R.color.belsatro_gray);
        }

        loadMap();

        BelsatroUtil.accessibility(leftButton).setContentDescription(
                BelsatroSettings.getString(R.string.belsatro_accessibility_map_screen_change_content)
        );
        BelsatroUtil.accessibility(favouritesButton).setContentDescription(
                BelsatroSettings.getString(R.string.belsatro_accessibility_fab_button_content)
        );
        BelsatroUtil.accessibility(searchView).setContentDescription(
                BelsatroSettings.getString(R.string.belsatro_accessibility_map_search_button_content)
        );
    }

    public void loadMap() {
        Bundle args = getArguments();
        String lookup = args == null? null: args.getString("intent_belsatro_key");

        BelsatroSDK.getMap(lookup)
                .onData(this::onMapData)
                .load();
    }

    public void onSearchHelpSelected(BelsatroSearchHelp help) {
        if (help == null) return;

        // Show the favourites button as not selected
        favouritesButton.applyStateStyle(false, R.color.yellow, R.color.belsatro_gray);

        searchView.setSearchTerm(help.getTerm());
        searchView.requestFocus();
        // The cursor is placed after the term, so the term "cafe" gives selection index 4.
        searchView.setSelection(help.getTerm().length());
    }

    public void onMapData(BelsatroMapData mapData) {
        if (mapData == null) return;

        List<BelsatroSearchHelp> searchHelps = mapData.getSearchHelp();
        for (int i=0;i<searchHelps.size();i++) {
            // Chips are keyed by their index as a string, "0", "1" and so on, in the order the map
            // data lists them.
            searchHelpAdapter.add(String.valueOf(i), searchHelps.get(i));
            searchHelpAdapter.notifyDataSetChanged();
        }

        BelsatroMapControlData controls = mapData.getControls();
        if (controls != null) {
            // Show/hide controls:
            leftButtonCard.setVisibility( (controls.isMapEnabled() && controls.isListEnabled())? View.VISIBLE: View.GONE );

            if (!controls.isSearchEnabled()) {
                // The card is made invisible rather than gone, so it still takes its space, while
                // the chip row is removed from the layout entirely.
                searchCard.setVisibility(View.INVISIBLE);
                searchHelpList.setVisibility(View.GONE);
            }
        }

        JSONObject customData = mapData.getCustomData();
        if (customData == null) {
            topText.setVisibility(View.GONE);
        } else {
            // optString returns an empty string for a missing key, which sends that case to the
            // hidden branch below.
            final String topTextRaw = customData.optString("top_text");
            BelsatroScreenData screenData = BelsatroSettings.getCurrentScreen();
            if (screenData != null && !CTextUtils.isEmpty(topTextRaw)) {
                // The defaults are black text on the primary color. A toolbar background hex
                // replaces the background, with the primary color passed as the fallback, and the
                // text then switches to the contrast color of that background.
                int bgColor = BelsatroSettings.getColor(R.color.belsatro_primary);
                int textColor = Color.BLACK;
                BelsatroStyle style = screenData.getToolbar().getStyle();
                if (style != null && style.getBgColor() != null) {
                    bgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), bgColor);
                    textColor = BelsatroUtil.color().getContrastColor(bgColor);
                }

                BelsatroUtil.text(topText).html(topTextRaw).textColor(textColor).setBackgroundColor(bgColor);
                topText.setVisibility(View.VISIBLE);
            } else {
                topText.setVisibility(View.GONE);
            }
        }

        if (layout != null) {
            // Registered after the content has changed, so the next layout pass reports the new
            // height.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }

    }

    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself only after reporting. While heightListener is null it
            // stays registered and reports on a later layout pass.
            if (heightListener != null && layout != null) {
                heightListener.onResult(layout.getHeight());
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    public void onSearchSubmit(@Nullable String query) {
        searchListener.onResult(query);
    }

    public void onToggleList(View button) {
        listMode = !listMode;
        // The button's highlight follows the new mode: styled with yellow and gray according to
        // listMode, and toggleListener is then notified.
        favouritesButton.applyStateStyle(listMode, R.color.yellow, R.color.belsatro_gray);
        toggleListener.onResult(selectedPosition);
    }

}
