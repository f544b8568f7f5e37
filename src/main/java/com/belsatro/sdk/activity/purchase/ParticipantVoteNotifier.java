/*
 * Tells the user through a gold image toast how many paid votes a contest participant gained. The
 * constructor snapshots the participant's current votes into a VoteCountState. showVoteToast later
 * rereads the votes from the database and, if the paid count rose, shows a pluralised HTML message
 * with the participant title and the gain. loadByKey builds a notifier from the stored
 * participant, or returns null when none is stored.
 */
package com.belsatro.sdk.activity.purchase;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.toast.ImageToast;

public final class ParticipantVoteNotifier {

    public final BelsatroParticipantData participant;
    public final VoteCountState voteCount;

    public ParticipantVoteNotifier(@NonNull BelsatroParticipantData participant){
        // Expects vote count data on the participant; these votes become the baseline for later
        // comparisons.
        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        this.voteCount = new VoteCountState(participant.getKey(), myVotes);
        this.participant = participant;
    }

    public static ParticipantVoteNotifier loadByKey(@NonNull String participantKey){
        BelsatroParticipantData dbParticipant = BelsatroRealmHelper.read((realm)-> BelsatroParticipantData.getContestParticipant(realm, participantKey)).getData();
        if(dbParticipant==null) return null;
        return new ParticipantVoteNotifier(dbParticipant);
    }

    // Shows a toast when new paid votes were detected for the participant.
    public final void showVoteToast(){
        if(voteCount!=null && participant!=null){
            voteCount.cachedVotes = voteCount.loadMyVotes(voteCount.participantKey); // update detected vote (realm)
            if(voteCount.hasNewPaidVotes()){
                Context context = BelsatroSettings.getContext();
                ImageToast toast = ImageToast.make(context)
                        .setBackgroundColor(context.getResources().getColor(R.color.belsatro_gold))
                        .setTextColor(Color.WHITE).setImage(participant.getImageChooser());
                // Example: a baseline paid count of 2 and a reread count of 5 give a delta of 3.
                // That delta picks the plural string and fills the message's second format
                // argument, after the title.
                int delta = voteCount.getPaidDelta();
                String message = BelsatroSettings.getQuantityString(R.string.belsatro_plural_after_shop_vote_message_for_vote, R.string.belsatro_plural_after_shop_vote_message_for_votes, delta);
                // Html.fromHtml with a mode flag exists only from API level N; older versions use
                // the single-argument form.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) toast.setText(Html.fromHtml(String.format(message, participant.getTitle(), delta), Html.FROM_HTML_MODE_COMPACT)).show();
                else toast.setText(Html.fromHtml(String.format(message, participant.getTitle(), delta))).show();
            }
        }
    }
}
