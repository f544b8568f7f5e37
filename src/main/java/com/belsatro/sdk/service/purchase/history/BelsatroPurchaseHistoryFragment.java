/*
 * Shows the stored purchase history in a RecyclerView, optionally topped by a header for the
 * contest whose key arrives in the screen's argument bundle. onLayoutCreated wires the adapter and
 * enters the loading phase. updateContent then starts the header load and tells the adapter to
 * reload rows for that contest. The header load ends in startContentPhase whether it is skipped,
 * gets null data or succeeds. Message code 51 from the handler makes the adapter reload its rows.
 */
package com.belsatro.sdk.service.purchase.history;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.purchase.BaseShopFragment;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

public class BelsatroPurchaseHistoryFragment extends BaseShopFragment {

    private final PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter();
    private RecyclerView recyclerView;
    private BelsatroParallaxImageView headerImage;
    private View headerLayout;
    private TextView headerTitle;

    public BelsatroPurchaseHistoryFragment() {
        setLogTag("PurchaseHistoryFragment");
    }

    private void loadHeader(String contestKey) {
        // Skips when there is no contest or a header was already built, so repeated updateContent
        // calls don't insert a second header.
        if (TextUtils.isEmpty(contestKey) || headerLayout != null) {
            w("Not loading contest header");
            startContentPhase();
            return;
        }

        BelsatroSDK.getContest(contestKey)
                .onData(data -> {
                    if (getContext() == null) return; // the screen was left before the contest came
                    if (data == null) {
                        w("Contest data is null");
                        startContentPhase();
                        return;
                    }

                    // Inflated with the list as parent but not attached, so RecyclerView layout
                    // params apply while the adapter decides where the view goes.
                    headerLayout = LayoutInflater.from(getContext()).inflate(R.layout.purchase_history_contest_header, recyclerView, false);

                    headerImage = headerLayout.findViewById(R.id.belsatro_purchase_history_header_image);
                    Resources resources = BelsatroSettings.getContext().getResources();
                    headerImage.setParallaxTopOffset(resources.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
                    // Parallax amount is half the header image height and the top offset is the
                    // toolbar height, both read from dimension resources.
                    headerImage.setParallax(resources.getDimensionPixelSize(R.dimen.belsatro_purchase_history_contest_header_image_height) / 2);

                    headerTitle = headerLayout.findViewById(R.id.belsatro_purchase_history_header_title);
                    headerTitle.setText(data.getTitle());

                    data.getImageChooser().to(headerImage);

                    // The header goes to position 0, above all purchase rows; the full redraw is
                    // needed because rows may already be showing.
                    adapter.addHeader(0, headerLayout);
                    adapter.notifyDataSetChanged();
                    startContentPhase();
                    d("Contest header added");
                }).load();
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_purchase_history_fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 51 reloads the rows first; every message, this one included, is then passed to the
        // base handler.
        if (msg.what == 51) {
            adapter.updateContent();
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        // The adapter gets the inherited shop manager before the null check, so the list is wired
        // even when the screen then closes.
        adapter.setShopManager(shopManager);

        recyclerView = (RecyclerView) findViewById(R.id.belsatro_pending_purchase_fragment_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        if (shopManager == null) {
            e("Unable to open shop, ShopManager is null");
            finish();
            return;
        }

        // The adapter keeps its loading state until the Realm read and every participant load have
        // finished.
        startLoadingPhase();
        adapter.setLoading(true);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle argumentBundle) {
        // A missing key gives null, which loadHeader treats as no contest and the adapter as no
        // contest filter.
        String contestKey = argumentBundle.getString("intent_contest_key");
        loadHeader(contestKey);

        adapter.setContestKey(contestKey);
        adapter.updateContent();
    }
}
