/*
 * Shows a contest between two participants, using the data loader that the hosting contest
 * fragment passes in. The layout's title, description, two participant views and two vote buttons
 * are looked up when the layout is created, and the screen stays in its loading phase until data
 * arrives. updateContent draws the loader's current contest and participants right away, then
 * registers updateContestData as a data listener once, so later loader refreshes redraw the same
 * views. The first non-null contest can also open a realtime connection whose updates call
 * updateContent again. The toolbar is shown in portrait and hidden in landscape.
 */
package com.belsatro.sdk.activity.contest;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.List;

public class BattleContestFragment extends ContestSkinFragment {

    public BelsatroContestData contest;
    /**
     * Set after the first realtime connection is started, so each fragment instance opens at most
     * one connection, however many updates arrive.
     */
    public boolean firebaseConnected = false;
    /**
     * Keeps repeated content updates from registering a second data listener on the loader.
     */
    private boolean dataListenerAdded = false;

    public TextView titleView, descriptionView;
    public BelsatroParticipantView participantView1, participantView2;
    public BelsatroVoteButton voteButton1, voteButton2;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_battle_contest_fragment;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Disable the toolbar in landscape mode
        FragmentActivity activity = getActivity();
        // The activity is null while the fragment is detached, and the cast requires the host to
        // be a BelsatroScreenActivity.
        if (activity != null) {
            ((BelsatroScreenActivity) activity).setHasToolbar(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final void onLayoutCreated(View rootView, Bundle savedState) {
        titleView = (TextView) findViewById(R.id.belsatro_battle_contest_title);
        descriptionView = (TextView) findViewById(R.id.belsatro_battle_contest_description);
        participantView1 = (BelsatroParticipantView) findViewById(R.id.belsatro_battle_contest_participant_1);
        voteButton1 = (BelsatroVoteButton) findViewById(R.id.belsatro_battle_contest_vote_button_1);
        participantView2 = (BelsatroParticipantView) findViewById(R.id.belsatro_battle_contest_participant_2);
        voteButton2 = (BelsatroVoteButton) findViewById(R.id.belsatro_battle_contest_vote_button_2);

        // The loading phase lasts until updateContestData receives a non-null contest and calls
        // startContentPhase.
        startLoadingPhase();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity act, Bundle savedState) {
        // Applies the same toolbar rule as onConfigurationChanged, because no configuration change
        // fires when the screen first opens.
        act.setHasToolbar(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // The loader is null when the parent never set it; nothing is drawn then and the screen
        // stays in its loading phase.
        if (loader != null) {
            updateContestData(loader.getContest(), loader.getParticipants());
            if (!dataListenerAdded) {
                loader.addOnDataListener(this::updateContestData);
                dataListenerAdded = true;
            }
        }
    }

    public final void updateContestData(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        // A null contest leaves the views and the loading phase untouched.
        if (contest == null) return;

        if (!firebaseConnected && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
            d("Connect to firebase");
            // The connection's update callback runs updateContent, which draws the loader's
            // current data again.
            ContestFirebaseConnection.init(contest.getKey()).setOnUpdate(this::updateContent).startConnection(this);
            firebaseConnected = true;
        }

        startContentPhase();

        d("updateContestData: %s", contest.getKey());
        this.contest = contest;
        titleView.setText(contest.getTitle());
        descriptionView.setText(contest.getText());

        // With no participants, only the title and description are refreshed and both participant
        // slots keep whatever they showed before.
        if (this.contest == null || participants == null || participants.isEmpty()) return;

        d("updateContestParticipants: %s", this.contest.getKey());
        // A list of size 1 leaves both slots unchanged, and entries after index 1 are never shown.
        if (participants.size() < 2) return;

        String contestKey = this.contest.getKey();
        BelsatroParticipantData participant1 = participants.get(0);
        BelsatroParticipantData participant2 = participants.get(1);

        // A null entry leaves that slot's views and vote button keys as they were.
        if (participant1 != null) {
            voteButton1.setContestKey(contestKey);
            voteButton1.setParticipantKey(participant1.getKey());
            // Voting for this participant goes through voteButton1, which now carries the contest
            // and participant keys.
            participantView1.update(contest, participant1, "no_button");
        }
        if (participant2 != null) {
            voteButton2.setContestKey(contestKey);
            voteButton2.setParticipantKey(participant2.getKey());
            participantView2.update(contest, participant2, "no_button");
        }
    }

}
