/*
 * Builds the ranked participant rows shown on a contest share card. A caller passes the contest
 * and its participants to updateParticipants, usually through updateParticipantsAsync on a worker
 * thread. That method keeps the contest's style and ordering positions in fields, sorts the list
 * and picks the top entries. It then fills the adapter on the UI thread. onBindRowHolder later
 * reads the same style and positions fields to colour each row and to choose its label, so binding
 * reflects whatever the last update stored.
 */
package com.belsatro.sdk.activity.contest.share;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.Collections;
import java.util.List;

public final class ContestMultiShareAdapter extends AdvancedAbstractAdapter {
    /**
     * Read from the same dimension the fragment uses to size the list, so that list height equals
     * row count times this value.
     */
    public final int rowHeight;
    @Nullable
    public BelsatroStyle style;
    @Nullable
    public RealmList<BelsatroContestOrderingPositionData> positions;

    public ContestMultiShareAdapter() {
        this.rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_multi_share_row_height);
    }

    /**
     * The ordering's position style replaces the contest style whenever an ordering exists.
     * Positions are only set here and are never cleared when a later contest has no ordering.
     */
    public void updateParticipants(@Nullable BelsatroContestData contest, @NonNull List<BelsatroParticipantData> participantData) {
        if (contest != null) {
            this.style = contest.getStyle();
            final BelsatroContestOrderingData orderingData = contest.getContestConfig().getOrdering();
            if (orderingData != null) {
                this.style = orderingData.getPositionStyle();
                this.positions = orderingData.getPositions();
            }
        }

        final BelsatroContestConfig voteConfig = contest != null ? contest.getContestConfig() : null;
        final int maxTopX = voteConfig != null ? voteConfig.getShareTopX() : 0;
        // A negative share limit means every participant. For example, -1 with 5 participants
        // gives 5, while 3 gives 3 and 0 adds nothing.
        final int actualMaxTopX = maxTopX < 0 ? participantData.size() : maxTopX;
        if (participantData != null && actualMaxTopX > 0) {
            // Sorts the caller's list in place: most of the participant's own vote total first,
            // and ties broken by ascending position. For example, totals 7, 10, 7 at positions 2,
            // 1, 0 end up ordered as 10, then the 7 at position 0, then the 7 at position 2.
            Collections.sort(participantData, (o1, o2) -> {
                final VoteCountData count1 = o1.getVoteCountData();
                final VoteCountData count2 = o2.getVoteCountData();
                int compare = Integer.compare(count2.getMyVotes().getTotalCount(), count1.getMyVotes().getTotalCount());
                if (compare == 0) {
                    compare = Integer.compare(count1.getPosition(), count2.getPosition());
                }
                return compare;
            });
            // Taken as a view of the already sorted list and clamped to its size, so a limit
            // larger than the list does not throw.
            final List<BelsatroParticipantData> topParticipants = participantData.subList(0, Math.min(actualMaxTopX, participantData.size()));
            final int topCount = actualMaxTopX;
            // The adapter contents are changed only on the UI thread. Rows are added only when
            // ordering positions are known, and at most topCount of them.
            BelsatroWorkService.runOnUiThread(() -> {
                clear();
                for (BelsatroParticipantData participant : topParticipants) {
                    if (positions == null || getItemCount() >= topCount) {
                        continue;
                    }
                    add(participant.getKey(), participant);
                }
                notifyDataSetChanged();
            });
        }
    }

    public void updateParticipantsAsync(@Nullable BelsatroContestData contest, @NonNull List<BelsatroParticipantData> participantData) {
        BelsatroWorkService.execute(() -> updateParticipants(contest, participantData));
    }

    @Override
    public void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int pos, @Nullable Object obj) {
        MultiShareVH vh = (MultiShareVH) holder;
        final BelsatroParticipantData participant = (BelsatroParticipantData) obj;
        if (participant == null) {
            return;
        }

        // Binding reads the same vote total that the sort used, so the displayed order and the
        // counts agree.
        final int voteCount = participant.getVoteCountData().getMyVotes().getTotalCount();
        final BelsatroImageData imageData = participant.getImage();
        if (imageData != null) {
            // Width is taken from the image ratio at the fixed row height, and the decode sample
            // size is twice that height.
            BelsatroUtil.image(vh.image).setupViewWidth(imageData.getRatio(), this.rowHeight, null);
        }
        participant.getImageChooser().sampleSize(this.rowHeight * 2).to(vh.image);

        final BelsatroStyle currentStyle = this.style;
        final String titleString = participant.getTitle();
        final String voteCountString = String.valueOf(voteCount);
        final String boldFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);

        int textColor = Color.BLACK;
        int bgColor = Color.WHITE;
        int dividerColor = Color.BLACK;
        String fontKey = boldFontKey;

        if (currentStyle != null) {
            if (this.positions != null) {
                // With an ordering, the first three rows use primary as background and secondary
                // as divider, and later rows swap the two. Without an ordering, the style's
                // background colour and a black divider are used.
                if (pos < 3) {
                    bgColor = BelsatroUtil.color().hexToColor(currentStyle.getPrimaryColor(), Color.WHITE);
                    dividerColor = BelsatroUtil.color().hexToColor(currentStyle.getSecondaryColor(), Color.WHITE);
                } else {
                    bgColor = BelsatroUtil.color().hexToColor(currentStyle.getSecondaryColor(), Color.WHITE);
                    dividerColor = BelsatroUtil.color().hexToColor(currentStyle.getPrimaryColor(), Color.WHITE);
                }
            } else {
                bgColor = BelsatroUtil.color().hexToColor(currentStyle.getBgColor(), Color.WHITE);
                dividerColor = Color.BLACK;
            }
            textColor = BelsatroUtil.color().hexToColor(currentStyle.getTextColor(), Color.BLACK);
            // The style's font is used only when it is non-empty, otherwise the bold app font
            // stays.
            fontKey = !CTextUtils.isEmpty(currentStyle.getFontKey()) ? currentStyle.getFontKey() : fontKey;
        }

        String countText = voteCountString;
        // A position title with a matching index replaces the vote number. For example, row 0
        // shows the first position's title if it has one, else the count.
        if (this.positions != null && this.positions.size() > pos) {
            final String positionTitle = this.positions.get(pos).getTitle();
            if (!CTextUtils.isEmpty(positionTitle)){
                countText = positionTitle;
            }
        }

        vh.itemView.setBackgroundColor(bgColor);
        vh.bottomDivider.setBackgroundColor(dividerColor);
        BelsatroUtil.text(vh.titleText).setFont(fontKey).setTextColor(textColor).html(titleString);
        BelsatroUtil.text(vh.voteCountText).setFont(fontKey).setTextColor(textColor).html(countText);

        // Rows with no votes keep their background and divider but hide image, title and count.
        final boolean hideViews = voteCount <= 0;

        vh.image.setVisibility(hideViews ? View.GONE : View.VISIBLE);
        vh.titleText.setVisibility(hideViews ? View.GONE : View.VISIBLE);
        vh.voteCountText.setVisibility(hideViews ? View.GONE : View.VISIBLE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        return new MultiShareVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_contest_share_multi_participant_row, parent, false));
    }

    /**
     * Holds the four row views found once per inflated row, so binding does not search the layout
     * again.
     */
    public static class MultiShareVH extends RecyclerView.ViewHolder {
        ImageView image;
        TextView titleText;
        TextView voteCountText;
        View bottomDivider;

        public MultiShareVH(@NonNull View itemView) {
            super(itemView);

            this.image = itemView.findViewById(R.id.contest_share_multi_row_image);
            this.titleText = itemView.findViewById(R.id.contest_share_multi_row_title);
            this.voteCountText = itemView.findViewById(R.id.contest_share_multi_row_vote_count);
            this.bottomDivider = itemView.findViewById(R.id.contest_share_multi_row_bottom_divider);
        }
    }
}
