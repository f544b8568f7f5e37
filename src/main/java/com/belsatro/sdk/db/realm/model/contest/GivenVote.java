/*
 * Keeps a local record of each vote given on the device and answers which of those votes still
 * count toward free vote renewal. Each of the four public queries works out a cutoff time from the
 * contest's renew settings, either a fixed cooldown back from now or the last reset time of a day
 * interval. It then passes that cutoff to relevant, which filters by contest key, type 0 and a
 * newer timestamp, and by participant when one is given. removeGivenVotes deletes records by id
 * and must run inside a write transaction.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import java.util.Date;
import java.util.List;

/**
 * One vote given on this device, kept for free vote renewal.
 */
public class GivenVote extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("vote_id")
    private String voteId;

    @Expose
    @SerializedName("contest_key")
    private String contestKey;

    @Expose
    @SerializedName("participant_key")
    private String participantKey;

    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("timestamp")
    private Date timestamp;

    public void setVoteId(String voteId) {
        this.voteId = voteId;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Free votes of the contest given within its renew cooldown, newest first.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesContestByCooldown(Realm realm, BelsatroContestData contest) {
        // The cooldown is subtracted from the current epoch milliseconds, so it is treated as
        // milliseconds. For example, a cooldown of 3600000 at a current time of 10000000 gives a
        // cutoff of 6400000, and only votes stamped after it match.
        return relevant(realm, contest, null, new Date(System.currentTimeMillis() - contest.getContestConfig().getRenewFreeVote().getCooldown()));
    }

    /**
     * Uses the same cutoff as the contest-wide cooldown query but counts only the votes given to
     * the one participant.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesParticipantCooldown(Realm realm, BelsatroContestData contest, BelsatroParticipantData participant) {
        return relevant(realm, contest, participant, new Date(System.currentTimeMillis() - contest.getContestConfig().getRenewFreeVote().getCooldown()));
    }

    /**
     * Free votes of the contest given since its last renew reset, newest first.
     */
    public static RealmResults<GivenVote> getRenewRelevantVotesContestByDayInterval(Realm realm, BelsatroContestData contest) {
        BelsatroRenewFreeVote renew = contest.getContestConfig().getRenewFreeVote();
        // The cutoff is the last reset moment that BelsatroRenewFreeVote works out from the
        // contest's days between resets and its time setting, not a span measured back from now.
        return relevant(realm, contest, null, BelsatroRenewFreeVote.getLastRenewResetTime(renew.getDaysBetween(), renew.getTime()));
    }

    public static RealmResults<GivenVote> getRenewRelevantVotesParticipantDayInterval(Realm realm, BelsatroContestData contest, BelsatroParticipantData participant) {
        BelsatroRenewFreeVote renew = contest.getContestConfig().getRenewFreeVote();
        // Uses the same day-interval cutoff as above, narrowed to the one participant.
        return relevant(realm, contest, participant, BelsatroRenewFreeVote.getLastRenewResetTime(renew.getDaysBetween(), renew.getTime()));
    }

    /**
     * The since bound is exclusive, so a vote stamped exactly at the cutoff is not returned. A
     * null participant leaves the participant filter off, which is how the contest-wide queries
     * reuse this method. Results come back sorted newest first.
     */
    private static RealmResults<GivenVote> relevant(Realm realm, BelsatroContestData contest, BelsatroParticipantData participant, Date since) {
        RealmQuery<GivenVote> query = realm.where(GivenVote.class)
                .equalTo("contestKey", contest.getKey())
                .equalTo("type", 0)
                .greaterThan("timestamp", since);
        if (participant != null) query.equalTo("participantKey", participant.getKey());
        return query.sort("timestamp", Sort.DESCENDING).findAll();
    }

    /**
     * Returns at once on a null or empty list, so no query runs. Otherwise it matches every listed
     * id in one query and deletes the matches, which needs an open write transaction. Ids that
     * have no stored vote are simply ignored.
     */
    public static void removeGivenVotes(Realm realm, List<String> voteIds) {
        if (voteIds == null || voteIds.isEmpty()) return;
        realm.where(GivenVote.class).in("voteId", voteIds.toArray(new String[0])).findAll().deleteAllFromRealm();
    }
}
