/*
 * Builds the purchase history list by reading stored purchases from Realm and pairing each with
 * its participant, which is fetched separately. updateContent starts the query; addPurchaseData
 * records how many purchases came back and, for each, files the purchase under its order ID in
 * purchaseHistoryDataMap and requests the participant. As each order gets both halves it moves to
 * adapterList. Only when that list holds purchaseCount entries is it sorted and copied into the
 * adapter, and the temporary map and list cleared. Rows for pending or purchased orders offer a
 * button that asks the shop manager to check the purchase; the listener's result removes the order
 * from loadingSet and reloads everything.
 */
package com.belsatro.sdk.service.purchase.history;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseHistoryAdapter extends AdvancedAbstractAdapter<PurchaseHistoryAdapter.PurchaseDataCombiner, PurchaseHistoryAdapter.PurchaseDataVH> {
    private static final String TAG = "PurchaseHistoryAdapter";
    /**
     * Lets the anonymous listener reach the private result handler through an explicit adapter
     * reference.
     */
    private static void notifyPendingPurchase(PurchaseHistoryAdapter adapter, BelsatroPurchaseData data) {
        adapter.pendingPurchaseResult(data);
    }

    /**
     * Temporary per-order pairing keyed by order ID, emptied after each complete load.
     */
    private final Map<String, PurchaseDataCombiner> purchaseHistoryDataMap = new HashMap<>();
    /**
     * Completed pairs collected until all purchaseCount orders are present, kept apart from the
     * adapter's rows so a partial load is never shown.
     */
    private final List<PurchaseDataCombiner> adapterList = new ArrayList<>();
    private String contestKey;
    private String participantKey;
    /**
     * Order IDs whose pending check is running; their rows show a spinner instead of the button
     * label.
     */
    private final Set<String> loadingSet = new HashSet<>();
    private BelsatroShopManagerInterface shopManager;
    /**
     * Number of purchases the current load waits for; 0 after clear().
     */
    private int purchaseCount = 0;

    private void addPurchaseData(List<BelsatroPurchaseData> list) {
        // A null or empty result ends the loading state at once with no rows, since no participant
        // load will follow to finish it.
        if (list == null || list.isEmpty()) {
            clear();
            setLoading(false);
            notifyDataSetChanged();
            return;
        }

        // Set before any pair is filed, because addToAdapter compares against it as pairs
        // complete.
        purchaseCount = list.size();
        for (BelsatroPurchaseData data : list) {
            internalLoadOtherData(data);
        }
    }

    private void addToAdapter(String key, PurchaseDataCombiner combiner) {
        QLog.d(TAG, "addToAdapter: %s", key);
        synchronized (adapterList) {
            // PurchaseDataCombiner doesn't override equals, so this is an identity check that
            // stops one order being added twice if its data is reported again.
            if (adapterList.contains(combiner)) {
                return;
            }
            adapterList.add(combiner);
            // With three purchases, the first two completed pairs return here and the third
            // triggers the sort and fill.
            if (adapterList.size() < purchaseCount) {
                return;
            }

            Collections.sort(adapterList, comparator);
            // super.clear() rather than this class's clear(), which would empty adapterList, the
            // list about to be copied, and reset purchaseCount.
            super.clear();
            for (PurchaseDataCombiner c : adapterList) {
                // Each row is keyed by its order ID, which onItemClick later looks up.
                add(c.getPurchaseHistory().getOrderID(), c);
            }
        }

        // Emptied so the next load starts fresh; the adapter rows now hold the combiners.
        clearTempData();
        setLoading(false);
        notifyDataSetChanged();
    }

    private void addToPurchaseHistory(String key, Object data) {
        if (data == null) {
            QLog.w(TAG, "Trying to add null object to order[%s]", key);
            return;
        }

        PurchaseDataCombiner combiner;
        synchronized (purchaseHistoryDataMap) {
            // The code accepts purchase and participant in either order; whichever comes first
            // creates the combiner and the other completes it.
            combiner = purchaseHistoryDataMap.get(key);
            if (combiner == null) {
                combiner = new PurchaseDataCombiner();
            }

            if (data instanceof BelsatroPurchaseData) {
                combiner.setPurchaseHistory((BelsatroPurchaseData) data);
            }

            purchaseHistoryDataMap.put(key, combiner);
        }

        // The participant is attached outside the lock; any other type is only logged and leaves
        // the combiner incomplete.
        if (data instanceof BelsatroParticipantData) {
            combiner.setParticipant(((BelsatroParticipantData) data));
        } else if (!(data instanceof BelsatroPurchaseData)) {
            String type = data.getClass().getSimpleName();
            QLog.w(TAG, "Unknown data for order[%s] data type[%s]", key, type);
        }

        synchronized (purchaseHistoryDataMap) {
            purchaseHistoryDataMap.put(key, combiner);
        }

        // Only a combiner holding both purchase and participant moves on; one still waiting stays
        // in the map.
        if (combiner.isAllDataLoaded()) {
            addToAdapter(key, combiner);
        }
    }

    private void clearTempData() {
        synchronized (purchaseHistoryDataMap) {
            purchaseHistoryDataMap.clear();
        }
        synchronized (adapterList) {
            adapterList.clear();
        }
    }

    private String getStatusString(String status) {
        // Both "purchased" and "pending" show the pending text and unknown statuses appear as the
        // raw string; listing default first doesn't change which case matches.
        switch (status) {
            default:
                return status;
            case "purchased":
            case "pending":
                return BelsatroSettings.getString(R.string.belsatro_pending);
            case "acknowledged":
                return BelsatroSettings.getString(R.string.belsatro_purchase_succeeded);
            case "unspecified":
                return BelsatroSettings.getString(R.string.belsatro_purchase_failed);
        }
    }

    private void internalLoadOtherData(BelsatroPurchaseData data) {
        String key = data.getOrderID();
        // The purchase is filed first, so its combiner already exists when the participant request
        // returns.
        addToPurchaseHistory(key, data);

        //Download
        BelsatroSDK.getSingleParticipant(data.getVote().getParticipantKey())
                .onData(participant -> addToPurchaseHistory(key, participant)).load();
    }

    private void pendingPurchaseResult(BelsatroPurchaseData historyData) {
        // Freeing the order ID ends its row spinner, and the reload rereads the purchases from
        // Realm.
        loadingSet.remove(historyData.getOrderID());
        // Only logged; the row's look comes from the reloaded data.
        boolean purchased = "acknowledged".equals(historyData.getStatus());
        QLog.d(TAG, "PurchaseStatus for[%s] isPurchased[%s]", historyData.getOrderID(), purchased);
        updateContent();
    }

    private final ShopPurchaseListener pendingPurchaseListener = new ShopPurchaseListener() {
        @Override
        public void onPurchaseError(BelsatroPurchaseData data, int responseCode, String message) {
            // Both outcomes pass through BelsatroWorkService.runOnUiThread before touching the
            // adapter; the error path also shows a long toast.
            BelsatroWorkService.runOnUiThread(() -> {
                Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_pending_purchase_failed), Toast.LENGTH_LONG).show();
                notifyPendingPurchase(PurchaseHistoryAdapter.this, data);
            });
        }

        @Override
        public void onPurchaseSuccess(BelsatroPurchaseData data) {
            BelsatroWorkService.runOnUiThread(() -> notifyPendingPurchase(PurchaseHistoryAdapter.this, data));
        }
    };

    private final Comparator<PurchaseDataCombiner> comparator = (o1, o2) -> {
        Date firstUpdate = o1.getPurchaseHistory().getInternalUpdateTime();
        Date secondUpdate = o2.getPurchaseHistory().getInternalUpdateTime();

        String firstStatus = o1.getPurchaseHistory().getStatus();
        String secondStatus = o2.getPurchaseHistory().getStatus();

        // Pending orders sort above all others, then newest internalUpdateTime first: a pending
        // order from Monday precedes an acknowledged one from Tuesday, and of two acknowledged
        // orders Tuesday's comes first. "purchased" is not grouped with "pending" here although
        // rows show both alike.
        if ("pending".equals(firstStatus) && !"pending".equals(secondStatus)) {
            return -1;
        } else if ("pending".equals(secondStatus) && !"pending".equals(firstStatus)) {
            return 1;
        }

        return -firstUpdate.compareTo(secondUpdate); //Sort the newest date to top
    };

    @Override
    public void clear() {
        // Resets the expected count and drops half-built pairs before the base rows are removed.
        purchaseCount = 0;
        clearTempData();
        super.clear();
    }

    @Override
    public void onBindRowHolder(PurchaseDataVH holder, int position, PurchaseDataCombiner data) {
        if (data == null) {
            return;
        }

        // Both are non-null here, because rows are only added for combiners that passed
        // isAllDataLoaded.
        BelsatroParticipantData participant = data.getParticipant();
        BelsatroPurchaseData dataHistory = data.getPurchaseHistory();

        holder.orderIdValue.setText(dataHistory.getOrderID());
        holder.title.setText(participant.getTitle());
        holder.statusValue.setText(getStatusString(dataHistory.getStatus()));
        holder.time.setText(BelsatroUtil.time().formatDateAndTime(dataHistory.getCreated()));
        holder.voteCountStar.setText(BelsatroUtil.text().formatNumber(dataHistory.getVote().getCount()));

        // Three looks follow: "unspecified" shows the refund text with red status and no button or
        // star; "pending" and "purchased" get an orange background, the vote count and the
        // complete button; anything else, such as "acknowledged", hides the votes area and shows
        // the star, green status and no button.
        boolean pending = "pending".equals(dataHistory.getStatus());
        boolean showValue = pending || "purchased".equals(dataHistory.getStatus());

        boolean unspecified = "unspecified".equals(dataHistory.getStatus());
        holder.votesLayout.setVisibility(showValue || unspecified ? View.VISIBLE : View.INVISIBLE);

        holder.votesTitle.setText(unspecified ?
                BelsatroSettings.getString(R.string.belsatro_automatically_refunded) :
                BelsatroSettings.getString(R.string.belsatro_votes) + ":");

        int backgroundColor = showValue ?
                BelsatroUtil.color().getColorFromResource(R.color.belsatro_orange) :
                BelsatroUtil.color().getColorFromResource(R.color.belsatro_white);

        BelsatroUtil.view(holder.itemView).setupRippleForeground(backgroundColor, Color.BLACK);
        if (unspecified) {
            holder.votesValue.setText("");
            holder.statusValue.setTextColor(BelsatroUtil.color().getColorFromResource(R.color.belsatro_red_dark));
            holder.button.setVisibility(View.GONE);
            holder.voteCountStar.setVisibility(View.GONE);
        } else if (showValue) {
            holder.votesValue.setText(String.valueOf(dataHistory.getVote().getCount()));
            holder.voteCountStar.setVisibility(View.GONE);
            holder.statusValue.setTextColor(BelsatroUtil.color().getColorFromResource(R.color.belsatro_red_dark));
            holder.button.setVisibility(View.VISIBLE);
        } else {
            holder.voteCountStar.setVisibility(View.VISIBLE);
            holder.statusValue.setTextColor(BelsatroUtil.color().getColorFromResource(R.color.belsatro_green_dark));
            holder.button.setVisibility(View.GONE);
        }

        // The spinner only shows on rows that have a button and whose check is running.
        boolean loading = showValue && loadingSet.contains(data.getPurchaseHistory().getOrderID());
        holder.setButtonLoading(loading);

        participant.getImageChooser().to(holder.image);
    }

    public void onItemClick(long id) {
        PurchaseDataCombiner combiner = getItemForID(getStringId(id));
        if (combiner != null) {
            // Marks the row busy before the check starts, then redraws to show the spinner; a
            // failed lookup only redraws.
            loadingSet.add(combiner.getPurchaseHistory().getOrderID());
            shopManager.checkPendingPurchase(combiner.getPurchaseHistory(), pendingPurchaseListener);
        }

        notifyDataSetChanged();
    }

    @Override
    public PurchaseDataVH onCreateHolder(ViewGroup parent, int viewType) {
        // A row's button click returns here through onItemClick with the holder's item id.
        return new PurchaseDataVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_purchase_history_row, parent, false), this::onItemClick);
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public void setShopManager(BelsatroShopManagerInterface shopManager) {
        this.shopManager = shopManager;
    }

    /**
     * Drops half-built pairs from any earlier load, then runs the Realm read through
     * runTransactionAsync and passes the result to addPurchaseData.
     */
    public void updateContent() {
        clearTempData();
        BelsatroRealmHelper
                .read(realm -> {
                    RealmQuery<BelsatroPurchaseData> query = realm.where(BelsatroPurchaseData.class);
                    // A participant key outranks the contest key; with neither, every stored
                    // purchase is loaded.
                    if (!TextUtils.isEmpty(participantKey)) {
                        query.equalTo("participantKey", participantKey);
                    } else if (!TextUtils.isEmpty(contestKey)) {
                        query.equalTo("contestKey", contestKey);
                    } else {
                        QLog.w(TAG, "Warning all purchases loaded");
                    }

                    RealmResults<BelsatroPurchaseData> list = query.findAll();
                    // copyFromRealm returns unmanaged copies, so the objects stay usable after the
                    // Realm instance used for the read is closed.
                    return realm.copyFromRealm(list);
                })
                .onResult(this::addPurchaseData)
                .runTransactionAsync();
    }

    /**
     * Pairs one order's purchase with its participant; a row needs both.
     */
    public static class PurchaseDataCombiner {
        private BelsatroParticipantData participant;
        private BelsatroPurchaseData purchaseHistory;

        public BelsatroParticipantData getParticipant() {
            return participant;
        }

        public BelsatroPurchaseData getPurchaseHistory() {
            return purchaseHistory;
        }

        public boolean isAllDataLoaded() {
            return purchaseHistory != null && participant != null;
        }

        public void setParticipant(BelsatroParticipantData belsatroParticipantData) {
            participant = belsatroParticipantData;
        }

        public void setPurchaseHistory(BelsatroPurchaseData belsatroPurchaseData) {
            this.purchaseHistory = belsatroPurchaseData;
        }
    }

    public static class PurchaseDataVH extends RecyclerView.ViewHolder {

        private final AdvancedAbstractAdapter.OnAdvancedAdapterItemClick onItemClick;
        private final TextView title, time, votesTitle, votesValue, statusValue, orderIdValue;
        private final BelsatroImageView image;
        private final View votesLayout, buttonLoadingSpinner, orderIdLayout;
        private final BelsatroVoteCountStar voteCountStar;
        private final Button button;

        /**
         * Tapping the row toggles the order ID line; only the button reports a click to the
         * adapter.
         */
        public PurchaseDataVH(View itemView, AdvancedAbstractAdapter.OnAdvancedAdapterItemClick onAdvancedAdapterItemClick) {
            super(itemView);
            onItemClick = onAdvancedAdapterItemClick;
            itemView.setOnClickListener(this::onRowClick);

            title = itemView.findViewById(R.id.purchase_history_row_title);
            time = itemView.findViewById(R.id.purchase_history_row_time);
            image = itemView.findViewById(R.id.purchase_history_row_image);

            votesTitle = itemView.findViewById(R.id.purchase_history_row_votes_title);
            votesTitle.setText(BelsatroSettings.getString(R.string.belsatro_votes) + ":");
            votesLayout = itemView.findViewById(R.id.purchase_history_row_votes_layout);
            votesValue = itemView.findViewById(R.id.purchase_history_row_votes_value);

            TextView statusTitle = itemView.findViewById(R.id.purchase_history_row_status_title);
            statusTitle.setText(BelsatroSettings.getString(R.string.belsatro_status) + ":");
            statusValue = itemView.findViewById(R.id.purchase_history_row_status_value);

            voteCountStar = itemView.findViewById(R.id.purchase_history_row_vote_count_star);

            buttonLoadingSpinner = itemView.findViewById(R.id.purchase_history_row_button_loading_spinner);
            button = itemView.findViewById(R.id.purchase_history_row_button);
            button.setOnClickListener(this::onClick);

            TextView orderIdTitle = itemView.findViewById(R.id.purchase_history_row_order_id_title);
            orderIdTitle.setText(BelsatroSettings.getString(R.string.belsatro_order_id) + ":");
            orderIdLayout = itemView.findViewById(R.id.purchase_history_row_order_id_layout);
            orderIdValue = itemView.findViewById(R.id.purchase_history_row_order_id_value);
        }

        private void onRowClick(View view) {
            boolean oldVisibility = orderIdLayout.getVisibility() == View.VISIBLE;
            orderIdLayout.setVisibility(oldVisibility ? View.GONE : View.VISIBLE);
        }

        /**
         * While loading, the button is disabled and its label cleared so only the spinner shows.
         */
        private void setButtonLoading(boolean loading) {
            button.setEnabled(!loading);
            buttonLoadingSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (loading) {
                button.setText("");
            } else {
                button.setText(BelsatroSettings.getString(R.string.belsatro_complete_purchase));
            }
        }

        public void onClick(View v) {
            // getItemId is the adapter's id for this row, which onItemClick turns back into the
            // row's key.
            onItemClick.onItemClick(getItemId());
        }
    }
}
