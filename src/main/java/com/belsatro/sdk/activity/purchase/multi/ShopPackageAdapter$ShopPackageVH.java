/*
 * Binds one purchasable vote package row: icon, vote count, title and, for priced packs, a
 * per-vote price and a saving percentage. The saving is measured against the adapter's base price
 * and base vote count. Price text goes through the shop's currency template and a
 * ShopWildCardFormatter built from the adapter's shop, contest and participant data. Packs with no
 * price get blank price texts. A row click toggles selection through the adapter and redraws every
 * row, and bindRow then calls setSelected to show or hide the gold frame.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.ShopWildCardFormatter;

class ShopPackageAdapter$ShopPackageVH extends RecyclerView.ViewHolder {

    final ShopPackageAdapter adapter;

    private final View goldFrame;
    private final View innerFrame;
    private final ImageView icon;
    private final TextView unitCostText;
    private final TextView goldFrameUnitCostText;
    private final TextView titleText;
    private final TextView descriptionText;
    private final TextView bottomText;

    public ShopPackageAdapter$ShopPackageVH(ShopPackageAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        View clickLayout = itemView.findViewById(R.id.belsatro_purchase_row_click_layout);
        clickLayout.setOnClickListener(this::onRowClicked);

        goldFrame = itemView.findViewById(R.id.belsatro_purchase_row_gold_frame);
        innerFrame = itemView.findViewById(R.id.belsatro_purchase_row_inner_frame);
        icon = itemView.findViewById(R.id.belsatro_purchase_row_icon);
        goldFrameUnitCostText = itemView.findViewById(R.id.belsatro_purchase_row_top_gold_unit_cost_text);
        unitCostText = itemView.findViewById(R.id.belsatro_purchase_row_unit_cost_text);
        titleText = itemView.findViewById(R.id.belsatro_purchase_row_title_text);
        descriptionText = itemView.findViewById(R.id.belsatro_purchase_row_description_text);
        bottomText = itemView.findViewById(R.id.belsatro_purchase_row_bottom_text);
    }

    /**
     * Holders are recycled, so a free pack must blank the texts a priced pack may have left
     * behind.
     */
    private void handleFreeVoteConditions() {
        unitCostText.setText("");
        goldFrameUnitCostText.setText("");
        bottomText.setText("");
    }

    public void update(BelsatroShopPackage pack) {
        pack.getImageChooser().setDefaultResource(R.drawable.belsatro_votes_large_package).to(icon);
        titleText.setText(String.valueOf(pack.getVoteCount()));

        descriptionText.setText(pack.getTitle());
        long price = pack.getPrice();
        if (price > 0) {
            // With a base of 500 for 5 votes the base unit price is 100; a pack of 10 votes priced
            // 800 costs 80 per vote, so the saving is (1 - 0.8) * 100 = 20.
            double baseUnitPrice = (double)adapter.basePrice / (double)adapter.baseVoteCount;
            double price2 = (double)price;
            // The int cast truncates, so a saving of 19.9 becomes 19.
            int savePercentage = ((int) ((1 - ((price2 / pack.getVoteCount()) / baseUnitPrice)) * 100));
            String savePercentageText = "";
            // A zero or negative saving leaves the saving text empty.
            if (savePercentage > 0) {
                savePercentageText = BelsatroSettings.getString(R.string.belsatro_save_money, savePercentage) + " " + savePercentage + "%";
            }

            unitCostText.setGravity(Gravity.CENTER);
            goldFrameUnitCostText.setGravity(Gravity.CENTER);
            // The per-vote price is divided by 100 before formatting, so 800 over 10 votes gives
            // 0.8.
            double pricePerVote = price2/ pack.getVoteCount() / 100;

            ShopWildCardFormatter cardFormatter = new ShopWildCardFormatter(adapter.shopData, pack)
                    .setContestData(adapter.contestData)
                    .setParticipant(adapter.participantData);

            if (adapter.shopData != null) {
                // The template's "{price}" placeholder is replaced with the shop-formatted
                // per-vote price, and "/" plus the vote label is appended after it.
                String value = adapter.shopData.getCurrencyTemplate().replace("{price}", adapter.shopData.formatPrice(pricePerVote));
                String currencySign = value + "/" + unitCostText.getResources().getString(R.string.belsatro_vote);

                currencySign = cardFormatter.format(currencySign);
                // Special condition to not add vertical pipe character if price gets saved 0%
                if (TextUtils.isEmpty(savePercentageText)) {
                    unitCostText.setText(currencySign);
                } else {
                    unitCostText.setText(currencySign + " | " + savePercentageText);
                }

                // The gold frame text always joins with a space, so it ends in a trailing space
                // when there is no saving.
                goldFrameUnitCostText.setText(currencySign + " " + savePercentageText);
                bottomText.setText(pack.getPriceString(cardFormatter, adapter.shopData));
            }
        } else {
            // No cost, meaning that this product points to free votes
            handleFreeVoteConditions();
        }
    }

    private void onRowClicked(View view) {
        long itemId = getItemId();
        // The adapter maps the numeric item id to the string id that its selection state is keyed
        // by.
        String stringId = adapter.getStringId(itemId);
        adapter.onItemSelected(!adapter.isSelected(stringId), itemId);
        goldFrameUnitCostText.setSelected(true);
        // Rebinding every row lets bindRow move the gold frame off the previously selected row.
        adapter.notifyDataSetChanged();
    }

    /**
     * A selected row shows the gold frame over a white inner background; an unselected one hides
     * it and goes transparent.
     */
    public void setSelected(boolean isSelected) {
        goldFrame.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        innerFrame.setBackgroundColor(isSelected ? Color.WHITE : Color.TRANSPARENT);
    }
}
