/*
 * Adapter for the poll list: each row is inflated from one layout, and each participant is bound
 * to its BelsatroParticipantView together with the contest last passed to updateContestStatus,
 * using "poll_text". The header, loading row and keyed list storage it uses are inherited from
 * AdvancedAbstractAdapter.
 */
package com.belsatro.sdk.util.view.contest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

class BelsatroPollContestParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, BelsatroPollContestParticipantAdapter.SurveyParticipantVH> {
    /**
     * Null until updateContestStatus runs; the fragment sets it right after clearing the list and
     * before adding rows, so bound rows always see the current contest.
     */
    private BelsatroContestData contestData;

    public BelsatroPollContestParticipantAdapter() {

    }

    public void updateContestStatus(BelsatroContestData contestData) {
        this.contestData = contestData;
    }

    @Override
    public void onBindRowHolder(SurveyParticipantVH holder, int position, BelsatroParticipantData data) {
        holder.participantView.updateNoLoad(contestData, data, "poll_text");
    }

    @NonNull
    @Override
    public SurveyParticipantVH onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new SurveyParticipantVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_poll_contest_participant_row, parent, false));
    }

    ////////////////
    // VIEW HOLDER
    ////////////////

    public static class SurveyParticipantVH extends RecyclerView.ViewHolder {
        private final BelsatroParticipantView participantView;

        public SurveyParticipantVH(@NonNull View itemView) {
            super(itemView);
            participantView = itemView.findViewById(R.id.belsatro_poll_contest_participant_row_participant_view);
        }
    }
}
