/*
 * Shows contest participants in a RecyclerView, either as grid tiles or as full-width result rows,
 * choosing the layout and view holder by view type. Participants are stored in the base adapter
 * under their key, and each add can raise maxVotes, which clear resets to zero. When a row is
 * bound, it fills a participant view with the contestData field set by updateContest. If the
 * participant has no number string, the row instead shows a running number computed from its
 * position.
 */
package com.belsatro.sdk.util.view.contest;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ContestParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, RecyclerView.ViewHolder> {

    /**
     * View type constants: LIST_ROW selects the result layout, and any other value gets the grid
     * layout.
     */
    public static final int GRID_ROW = 0;
    public static final int LIST_ROW = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ContestParticipantListType{}

    private String contestKey;
    private long maxVotes = 0;
    /**
     * Width-to-height ratio applied to every grid participant view when it is bound.
     */
    private static final float GRID_PARTICIPANT_ASPECT_RATIO = 0.75f;

    /**
     * Set only by updateContest and passed unchanged to every bind, so it is null until that call.
     */
    private BelsatroContestData contestData;

    public static class ParticipantViewHolder extends RecyclerView.ViewHolder{
        private final BelsatroParticipantView participantView;

        public ParticipantViewHolder(View contestParticipantView){
            super(contestParticipantView);
            // The grid layout must contain this id, otherwise findViewById returns null and the
            // next call throws.
            participantView = contestParticipantView.findViewById(R.id.contest_participant_grid_view_holder_participant_view);
            participantView.setLoadingSpinnerEnabled(false);
        }

    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder{
        private final BelsatroParticipantView participantView;

        public ResultViewHolder(View contestParticipantValuesView) {
            super(contestParticipantValuesView);
            participantView = contestParticipantValuesView.findViewById(R.id.contest_participant_result_view_holder_participant_view);
            participantView.setLoadingSpinnerEnabled(false);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Every view type other than LIST_ROW falls through to the grid layout below.
        if(viewType == LIST_ROW){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contest_participant_result_row, parent, false);
            return new ResultViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contest_participant_grid_row, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public int getColumnSize(int position) {
        // List rows span the whole width
        return getItemViewType(position) == LIST_ROW ?
                MAX_COLUMN_COUNT : super.getColumnSize(position);
    }

    private void onBindGridRow(ParticipantViewHolder viewHolder, int position, BelsatroParticipantData data){
        if(data == null){
            return;
        }

        String runningNumber = data.getNumberString();
        if(TextUtils.isEmpty(runningNumber)){
            // Position-based fallback, for example position 3 with one header gives 3 + 1 - 1 = 3,
            // or 4 while loading.
            runningNumber = String.valueOf((position + 1 - getHeaderCount()) + (isLoading() ? 1 : 0 ));
        }

        viewHolder.participantView.setAspectRatio(GRID_PARTICIPANT_ASPECT_RATIO);
        viewHolder.participantView.setRunningNumber(runningNumber);
        // Grid rows use the "default" variant, while result rows pass "result".
        viewHolder.participantView.updateNoLoad(contestData, data, "default");
    }

    private void onBindResultRow(ResultViewHolder viewHolder, int position, BelsatroParticipantData data){
        if(data == null){
            return;
        }

        String runningNumber = data.getNumberString();
        if(TextUtils.isEmpty(runningNumber)){
            runningNumber = String.valueOf((position + 1 - getHeaderCount()) + (isLoading() ? 1 : 0 ));
        }

        viewHolder.participantView.setRunningNumber(runningNumber);
        viewHolder.participantView.updateNoLoad(contestData, data, "result");
    }

    @Override
    public void onBindRowHolder(RecyclerView.ViewHolder holder, int position, BelsatroParticipantData item) {
        // Reads the participant again by position and binds only if it is non-null and isValid
        // returns true, so otherwise the holder keeps whatever it showed before.
        BelsatroParticipantData participant = this.getItem(position);
        if(participant != null && participant.isValid()) {
            // This cast is safe only because onCreateHolder pairs LIST_ROW with ResultViewHolder
            // and every other type with ParticipantViewHolder.
            if ((holder.getItemViewType() == LIST_ROW)){
                onBindResultRow((ResultViewHolder) holder, position, participant);
                return;
            }

            onBindGridRow((ParticipantViewHolder) holder, position, participant);
        }
    }

    public String getContestKey() {
        return contestKey;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void add(BelsatroParticipantData participantData){
        // Uses position 0, which is not -1, so every item added this way counts toward maxVotes.
        add(participantData, 0);
    }

    public void add(BelsatroParticipantData participantData, int position){
        // The participant and its vote count data must be non-null, or this line throws.
        long totalVoteCount = participantData.getVoteCountData().getTotalVoteCount();
        // Items added at position -1 do not update the max votes
        if(position != -1 && maxVotes < totalVoteCount){
            maxVotes = totalVoteCount;
        }

        add(participantData.getKey(), participantData, position);
    }

    public void updateContest(BelsatroContestData belsatroContestData){
        this.contestData = belsatroContestData;
        // The contest must be non-null, since its key is copied into contestKey.
        setContestKey(belsatroContestData.getKey());
    }

    @Override
    public void clear(){
        // Resets the vote maximum together with the items, so a later refill starts from zero.
        maxVotes = 0;
        super.clear();
    }

    public void updateContent(List<BelsatroParticipantData> items){
        // Clearing first means maxVotes reflects only the new list, because each item then passes
        // through add at position 0.
        this.clear();
        for(BelsatroParticipantData item : items){
            add(item);
        }
    }
}
