/*
 * Lists shop vote packages with two row kinds: view type 1 is the out-of-free-votes row, and any
 * other type is a package row. The constructor limits selection to one package and disallows
 * deselecting it. The caller sets the public fields before binding: base price and vote count feed
 * the saving math, while the shop, contest and participant data feed price text and voting. Every
 * row is wrapped in a ThumbnailFrameLayout, which fixes its aspect ratio.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

public final class ShopPackageAdapter extends AdvancedAbstractAdapter<BelsatroShopPackage, RecyclerView.ViewHolder> {

    // View type 1 is the out of free votes row
    public final void bindRow(RecyclerView.ViewHolder holder, int position, BelsatroShopPackage pack) {
        if(getItemViewType(position) != 1) {
            // This cast holds because onCreateHolder builds a package holder for every type other
            // than 1.
            ShopPackageAdapter$ShopPackageVH item = (ShopPackageAdapter$ShopPackageVH) holder;
            item.update(pack);
            // While selection is locked, rebinding leaves each row's frame as it was.
            if(!selectionLocked) {
                item.setSelected(isSelected(getStringId(holder.getItemId())));
            }
        } else {
            ShopPackageAdapter$OutOfFreeVotesVH outOfFreeVotesItem = (ShopPackageAdapter$OutOfFreeVotesVH) holder;
            // Without both a contest and a participant the out-of-votes row is left unbound and
            // gets no click handler.
            if (contestData!= null && participantData != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click casts a vote for this participant through the vote service and
                        // refreshes the list.
                        BelsatroVoteService.getInstance().setVote(contestData.getKey(), participantData.getKey(), null, null, true);
                        notifyDataSetChanged();
                    }
                });
                // Setting a click listener makes the view clickable, so it is switched off again
                // here; updateTime turns it back on once the cooldown ends.
                holder.itemView.setClickable(false);
                outOfFreeVotesItem.update(contestData, participantData);
            }
        }
    }

    public boolean selectionLocked = false;
    /**
     * Together with basePrice, this sets the reference unit price that each package's saving is
     * compared to.
     */
    public long baseVoteCount = 0;
    public long basePrice = 0;
    public BelsatroShopData shopData;
    public BelsatroParticipantData participantData;
    public BelsatroContestData contestData;

    public ShopPackageAdapter() {
        setMaxSelectCount(1);
        setDeSelectAllowed(false);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, BelsatroShopPackage item) {
        bindRow(holder, position, item);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int type) {
        // Both row types go inside the aspect-fixing frame, so they measure to the same shape.
        ThumbnailFrameLayout frame = new ThumbnailFrameLayout(this, parent.getContext());
        if (type != 1) {
            frame.addView(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_purchase_product_row, frame, false));
            return new ShopPackageAdapter$ShopPackageVH(this, frame);
        } else {
            frame.addView(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_shop_out_of_free_votes, frame, false));
            return new ShopPackageAdapter$OutOfFreeVotesVH(frame);
        }
    }
}
