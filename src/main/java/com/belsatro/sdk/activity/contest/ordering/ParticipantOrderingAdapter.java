/*
 * Shows contest participants as draggable rows split by one header row. Rows above the header are
 * ranked and, on save, get the vote amount configured for their slot; rows below get zero.
 * bindContest sorts the participants, adds them as rows and inserts the header. Drags move rows,
 * and onItemMove then finds the header's new index. saveOrder walks the rows, sends changed votes
 * through the vote service and writes the vote data in an async Realm transaction. headerPosition
 * is shared by binding, drag checks and saving, and ordering and headerView are set by bindContest
 * before drags use them.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.accessibility.BelsatroContestAccessibility;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedDragAndDropAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParticipantOrderingAdapter extends AdvancedDragAndDropAdapter {

    /**
     * Fixed row height in pixels, used to size each participant image from its aspect ratio.
     */
    public final int rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_ordering_participant_row_height);

    public String contestKey;
    /**
     * Adapter index of the header row, with -1 meaning not yet bound; rows with a smaller index
     * count as ranked.
     */
    public int headerPosition = -1;
    /**
     * Ordering config of the bound contest; when null, methods treat it as having zero positions
     * and isDragAllowed refuses every drag.
     */
    public BelsatroContestOrderingData ordering;
    /**
     * Inflated once on the first bindContest and reused by later binds, so its views and listeners
     * persist across rebinds.
     */
    public View headerView;
    public TextView headerText;
    public ImageView headerDivider;
    /**
     * Holds the ordering position style, whose background colour paints the header.
     */
    public final StyleUtilEngine positionStyleUtil = BelsatroUtil.style();
    /**
     * Holds the contest style, whose icon tint colours the header divider.
     */
    public final StyleUtilEngine headerStyleUtil = BelsatroUtil.style();

    public ParticipantOrderingAdapter(BelsatroScreenActivity activity) {
        super(activity);
        // Stable ids let RecyclerView match rows by id across the full notifyDataSetChanged
        // refresh after a drag.
        setHasStableIds(true);
    }

    @Override
    public final void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Super ends the drag first, then the full refresh rebinds every row with its final index.
        super.clearView(recyclerView, viewHolder);
        //Refresh rows once the drag has ended
        refreshAfterLayout(recyclerView);
    }

    public final void bindContest(BelsatroContestData contestData, List<BelsatroParticipantData> participants) {
        // Sorts the caller's list in place, and the rule is chosen per pair. If either participant
        // has votes, more votes come first (5 before 3). Otherwise, if either has a position above
        // 0, the lower position comes first (1 before 2). Otherwise the higher running number
        // comes first.
        Collections.sort(participants, (o1, o2) -> {
            VoteCountData vc1 = o1.getVoteCountData();
            VoteCountData vc2 = o2.getVoteCountData();
            int v1 = vc1.getMyVotes().getTotalCount();
            int v2 = vc2.getMyVotes().getTotalCount();
            int p1 = vc1.getPosition();
            int p2 = vc2.getPosition();

            int vMax = Math.max(v2, v1);
            int pMax = Math.max(p2, p1);

            if (vMax > 0)
                return Integer.compare(v2, v1);
            if (pMax > 0)
                return Integer.compare(p1, p2);

            return Integer.compare(o2.getRunningNumber(), o1.getRunningNumber());
        });

        contestKey = contestData.getKey();
        headerStyleUtil.setStyle(contestData.getStyle());
        ordering = contestData.getContestConfig().getOrdering();

        // Inflated with a null root, so layout params come from the list when the header is added.
        if (headerView == null) {
            Context context = getActivity();
            headerView = LayoutInflater.from(context != null ? context : BelsatroSettings.getContext()).inflate(R.layout.belsatro_contest_ordering_header, null, false);
            headerText = headerView.findViewById(R.id.belsatro_ordering_header_text);
            // Header text shows the number of ranked slots, or 0 without an ordering config.
            int positionCount = ordering != null ? ordering.getPositions().size() : 0;
            headerText.setText(BelsatroSettings.getString(R.string.belsatro_ordering_contest_header_text, positionCount));
            headerDivider = headerView.findViewById(R.id.belsatro_ordering_header_divider);
            headerText.setVisibility(headerPosition != 0 ? View.GONE : View.VISIBLE);
            Integer iconTint = headerStyleUtil.getIconTint();
            BelsatroUtil.image(headerDivider).changeIconTint(iconTint);
        }

        // Index of the first participant with no votes; after the sort, voted rows lead. With
        // votes [10, 6, 0, 0] it becomes 2.
        Integer headerPos = null;

        for (int i = 0; i < participants.size(); i++) {
            BelsatroParticipantData participant = participants.get(i);

            int totalCount = participant.getVoteCountData().getMyVotes().getTotalCount();
            if (headerPos == null && totalCount == 0)
                headerPos = i;

            add(participant.getKey(), participant);
        }

        // An empty list, or one where every participant already has votes, puts the header at the
        // top.
        if (headerPos == null)
            headerPos = 0;

        // Only the first bind sets headerPosition. A rebind keeps the header where it is (it is
        // already in the list), so a header position set by an earlier drag survives, the top
        // included.
        if (headerPosition < 0)
            headerPosition = headerPos;

        // Inserts the header at the index just computed from the votes.
        addHeader(headerPos, headerView);

        String boldFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        // White is kept when there is no ordering config to supply a position background.
        int backgroundColor = Color.WHITE;

        if (ordering != null) {
            BelsatroStyle style = ordering.getPositionStyle();
            positionStyleUtil.setStyle(style);
            backgroundColor = positionStyleUtil.getBackgroundColor();
        }

        // Text colour is picked to contrast with the header background.
        int textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        BelsatroUtil.text(headerText).setFont(boldFont);
        headerText.setTextColor(textColor);
        headerView.setBackgroundColor(backgroundColor);
        // The header text shows only when the header is at the top, i.e. no row is ranked yet.
        headerText.setVisibility(headerPosition == 0 ? View.VISIBLE : View.GONE);

        Integer iconTint = headerStyleUtil.getIconTint();
        BelsatroUtil.image(headerDivider).changeIconTint(iconTint);
    }

    /**
     * Walks the rows in list order; a row's index is both its stored position and its slot. With
     * slot votes [5, 3] and headerPosition 2, rows 0 and 1 get 5 and 3, and every later row gets
     * 0.
     */
    public final void saveOrder(BelsatroResultListener resultListener) {
        List<BelsatroParticipantData> participants = new ArrayList<>();
        RealmList<BelsatroContestOrderingPositionData> positions = new RealmList<>();
        int topParticipantCount = 0;
        int changeCount = 0;

        if (ordering != null)
            positions = ordering.getPositions();

        int itemCount = getRealItemCount();

        for (int i = 0; i < itemCount; i++) {
            int newVotes = 0;
            BelsatroParticipantData participant = (BelsatroParticipantData) getItem(i);

            // Rows without a participant are skipped and add nothing to the counts or the saved
            // list.
            if (participant == null)
                continue;

            VoteCountData voteCountData = participant.getVoteCountData();
            BelsatroMyVotes myVotes = voteCountData.getMyVotes();

            //participants above the header get the votes of their position
            if (headerPosition > i && positions.size() > i) {
                // A null entry in the configured slots leaves the row at zero votes and uncounted
                // as a top participant.
                BelsatroContestOrderingPositionData position = positions.get(i);
                if (position != null) {
                    topParticipantCount++;
                    newVotes = position.getVotes();
                }
            }

            int currentVotes = myVotes.getTotalCount();

            // Only rows whose vote total changes are sent to the vote service and counted.
            if (currentVotes != newVotes) {
                QLog.d("ContestOrderingAdapter", "Save p[%s] v[%s / %s]", participant.getTitle(), currentVotes, newVotes);
                changeCount++;

                BelsatroVoteService.getInstance().setMultiVote(
                    "voteonly",
                    participant.getContestKey(),
                    participant.getKey(),
                    newVotes,
                    null,
                    null,
                    null,
                    true,
                    i
                );
            }

            // Free and total counts are both set to the new amount, so the local data match what
            // was sent.
            myVotes.setFreeCount(newVotes);
            myVotes.setTotalCount(newVotes);

            voteCountData.setMyVotes(myVotes);
            voteCountData.setPosition(i);
            participant.setVoteCountData(voteCountData);
            participants.add(participant);
        }

        // The analytics event is logged only when at least one vote changed.
        if (changeCount > 0) {
            BelsatroAnalytic.event("ordering")
                .addData("key", contestKey)
                .addData("change_count", changeCount)
                .addData("top_count", topParticipantCount)
                .log();
        }

        // Unmanaged vote data is copied into Realm first, then MyVotes is copied in and attached
        // before the final upsert. The listener may be null and is called after the transaction
        // with its result.
        BelsatroRealmHelper.transaction(realm -> {
            for (BelsatroParticipantData participant : participants) {
                VoteCountData voteCountData = participant.getVoteCountData();
                if (!voteCountData.isManaged())
                    voteCountData = realm.copyToRealmOrUpdate(voteCountData);
                voteCountData.setMyVotes(realm.copyToRealm(voteCountData.getMyVotes()));
                realm.copyToRealmOrUpdate(voteCountData);
            }
        }).onAfterTransaction(result -> {
            if (resultListener != null)
                resultListener.onResult(result);
        }).runTransactionAsync();
    }

    @Override
    public final boolean isDragAllowed(@NonNull RecyclerView.ViewHolder h) {
        // Only participant rows can be dragged, so the header never moves by itself.
        if (!(h instanceof ParticipantOrderingVH))
            return false;

        if (ordering == null)
            return false;

        RealmList<BelsatroContestOrderingPositionData> positions = ordering.getPositions();

        // While slots outnumber headerPosition, any participant row may be dragged. With 3 slots
        // and the header at 2, every participant row can move.
        boolean isDragAllowed = (positions != null ? positions.size() : 0) > headerPosition;

        if (!isDragAllowed)
            isDragAllowed = h.getAbsoluteAdapterPosition() <= headerPosition;

        if (isDragAllowed)
            ((ParticipantOrderingVH) h).bottomDivider.setVisibility(View.GONE);

        return isDragAllowed;
    }

    public final void refreshAfterLayout(RecyclerView recyclerView) {
        // The callback returns false and skips notifyDataSetChanged while recyclerView.isComputingLayout() is
        // true. The 100 ms value is the back-off passed to the work service.
        BelsatroWorkService.runOnUiThreadWithBackOff(() -> {
            if (recyclerView.isComputingLayout())
                return false;

            // A full refresh rebinds every row, so position numbers and dividers follow the new
            // header index.
            notifyDataSetChanged();
            return true;
        }, 100L);
    }

    public final void saveOrderAsync(BelsatroResultListener resultListener) {
        // Runs saveOrder on the work service and returns at once; the result arrives through the
        // listener.
        BelsatroWorkService.execute(() -> saveOrder(resultListener));
    }

    // ************************** Bind ****************************
    public final void bindParticipant(final ParticipantOrderingVH vh, int position, BelsatroParticipantData participant) {
        // Clears the title and background so a recycled row shows nothing stale when it has no
        // participant.
        if (participant == null) {
            vh.itemView.setBackgroundColor(Color.TRANSPARENT);
            vh.title.setText("");
            return;
        }

        BelsatroUtil.text(vh.title).html(participant.getTitle());
        String description = participant.getDescription();
        BelsatroUtil.text(vh.description).html(description).setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // A drag starts on the first touch down of the handle or card; returning false lets the
        // touch still reach other handlers.
        vh.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                startDrag(vh);
            return false;
        });
        vh.resultCard.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                startDrag(vh);
            return false;
        });


        BelsatroImageData image = participant.getImage();
        if (image != null) {
            //this changes imageView view size to float ratio
            BelsatroUtil.image(vh.image).setupViewWidth(image.getRatio(), rowHeight, null);
        }

        participant.getImageChooser().to(vh.image);

        //hide play icon if no video file found
        vh.playIcon.setVisibility(participant.getVideo() != null ? View.VISIBLE : View.GONE);

        String articleKey = participant.getArticleKey();
        // With an article key, the row opens that article. Without one, it opens the participant
        // unless the setting requires an article, in which case the row has no click action.
        if (!CTextUtils.isEmpty(articleKey)) {
            vh.touchView.setOnClickListener(new OnBelsatroContentClick().setTarget("article").setArticleKey(articleKey));
        } else {
            if (!BelsatroSettings.getBoolean(R.bool.belsatro_ordering_article_required)) {
                vh.touchView.setOnClickListener(new OnBelsatroContentClick().setData(participant));
            } else {
                vh.touchView.setOnClickListener(null);
            }
        }

        //Check header position
        boolean lastItem = false;
        // lastItem is true for rows at or below the header once every slot is filled; with 3 slots
        // and the header at 3, row 4 gets GONE as the last argument.
        if (position >= headerPosition) {
            RealmList<BelsatroContestOrderingPositionData> positions;
            int positionCount;
            if (ordering != null && (positions = ordering.getPositions()) != null) {
                positionCount = positions.size();
            } else {
                positionCount = 0;
            }
            lastItem = headerPosition >= positionCount;
        }

        BelsatroStyle style = participant.getStyle();
        BelsatroAccessibilityData accessibility = style != null ? style.getAccessibility() : null;
        // The spoken label uses the zero-based adapter position.
        String participantAccessibility = "Position " + position + " ." + participant.getTitle();

        BelsatroContestAccessibility contestAccessibility = new BelsatroContestAccessibility(vh.touchView);
        contestAccessibility.setContestType("ordering");
        contestAccessibility.setContentForParticipant(true);
        contestAccessibility.setParticipantContent(participantAccessibility);
        contestAccessibility.setAccessibilityData(accessibility);

        // The false and null arguments mark a normal bind rather than a drag update.
        vh.updateOrderData(position, getItemCount(), headerPosition, ordering, false, null, lastItem ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder h, int position, Object item) {
        ParticipantOrderingVH vh = (ParticipantOrderingVH) h;
        BelsatroParticipantData participant = (BelsatroParticipantData) item;
        bindParticipant(vh, position, participant);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        return new ParticipantOrderingVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_contest_ordering_participant_row, parent, false));
    }

    @Override
    public final void onItemMove(RecyclerView.ViewHolder src, RecyclerView.ViewHolder dst, int fromPosition, int toPosition) {

        // Super moves the row first, so the scan below sees the list after the move.
        super.onItemMove(src, dst, fromPosition, toPosition);
        int prevPosition = headerPosition;

        // Stays 0 when no header item is found during the scan.
        headerPosition = 0;

        for (int i = 0; i < getItemCount(); i++) {
            AdapterItem adapterItem = getAdapterItem(i);

            // -41 and -42 are the header item types
            if (adapterItem != null && (adapterItem.getTypeID() == -41 || adapterItem.getTypeID() == -42)) {
                headerPosition = i;
                break;
            }
        }

        int itemCount = getItemCount();

        QLog.d("ContestOrderingAdapter", "headerPosition[%s] fromPosition[%s] toPosition[%s]", headerPosition, fromPosition, toPosition);

        if (src instanceof ParticipantOrderingVH) {
            ParticipantOrderingVH vh = (ParticipantOrderingVH) src;
            // The two rows swapped places, so src gets toPosition and dst gets fromPosition.
            vh.updateOrderData(toPosition, itemCount, headerPosition, ordering, true, false, null);
        }

        if (dst instanceof ParticipantOrderingVH) {
            ParticipantOrderingVH vh = (ParticipantOrderingVH) dst;
            vh.updateOrderData(fromPosition, itemCount, headerPosition, ordering, true, null, null);
        }

        // Because of operator precedence, this runs when the header has just reached the top or
        // was at the top before, so the header text is toggled on entering or leaving index 0.
        if (prevPosition != headerPosition && headerPosition == 0 || prevPosition == 0) {
            headerText.setVisibility(headerPosition == 0 ? View.VISIBLE : View.GONE);
            Integer iconTint = headerStyleUtil.getIconTint();
            BelsatroUtil.image(headerDivider).changeIconTint(iconTint);
        }
    }

    @Override
    public final void onSelectedChanged(@Nullable RecyclerView.ViewHolder h, int actionState) {
        super.onSelectedChanged(h, actionState);

        // Hides the divider of the row as soon as it is picked up for dragging.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && h instanceof ParticipantOrderingVH)
            ((ParticipantOrderingVH) h).bottomDivider.setVisibility(View.GONE);
    }
}
