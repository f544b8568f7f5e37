/*
 * Watches one contest's Firebase node and refreshes the contest and its participant list from the
 * server when the node's timestamp is newer than the stored internal update time. fetchContest
 * clears two flags and starts both loads side by side. Each load's callback sets its own flag and
 * calls onUpdate, and the override lets the call through to the base class only once both flags
 * are set. handleContestData separately applies vote counts and a data timestamp from a Firebase
 * snapshot to Realm records, and can itself start fetchContest.
 */
package com.belsatro.sdk.service.firebase;

import android.text.TextUtils;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.contest.FetchSingleContest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of Firebase paths and fetches
 * Contest & Participant & VoterCount changes from server, by listening Firebase "contests/..." path
 */

public class ContestFirebaseConnection extends FirebaseConnection {

    private static final String CONTEST_PATH = "contests/";

    /**
     * Cleared at the start of every fetchContest and each set by its own request, so onUpdate
     * reaches listeners once per completed pair.
     */
    private boolean isContestDataFetched = false;
    private boolean isParticipantDataFetched = false;

    private final String contestKey;

    private ContestFirebaseConnection(String contestKey) {
        this.contestKey = contestKey;
    }

    private void fetchContest(Date firebaseUpdate) {
        if (TextUtils.isEmpty(contestKey)) return;

        isContestDataFetched = false;
        isParticipantDataFetched = false;

        new FetchSingleContest(contestKey, firebaseUpdate)
                .setOnSuccessListener(() -> {
                    isContestDataFetched = true;
                    onUpdate();
                })
                .runRequest();

        // The participant load runs at the same time as the contest request, and either may finish
        // first.
        BelsatroSDK.getContestParticipants(contestKey, null)
                .setUpdateInterval(0L)
                .onData(participants -> {
                    isParticipantDataFetched = true;
                    onUpdate();
                }).load();
    }

    /**
     * Any value that is not a Long, such as a Double or a String, becomes -1 rather than 0.
     */
    private long getFirebaseLong(Object firebaseObject) {
        if (firebaseObject instanceof Long) {
            return (long) firebaseObject;                                                           // return long
        }
        return -1;
    }

    // get ContestData "internal_update" from database
    private Date getInternalUpdate() {
        return BelsatroRealmHelper.read(realm -> {
                    BelsatroContestData data = BelsatroContestData.getContest(realm, contestKey);
                    if (data != null) {
                        return data.getInternalUpdateTime();
                    }
                    return null;
                }
        ).getData();
    }

    // handle Firebase vote data
    private boolean handleContestData(Map<String, Object> data, Realm realm) {

        // Works on the Realm handed in by the caller. A missing contest is only logged:
        // participant counts are still read, but the final save below needs the contest.
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (contestData == null) {
            QLog.d(getTag(), "ContestData[%s] is null", contestKey);
        }

        List<BelsatroParticipantData> newParticipants = new ArrayList<>();

        boolean changedFirebase = false;
        for (String key : data.keySet()) {
            switch (key) {
                case "counts":
                    HashMap countsDataMap = (HashMap) data.get(key);
                    if (null == countsDataMap) continue;

                    // Each entry under "counts" is keyed either "contest" or a participant key,
                    // and its value is a map of counters.
                    for (String countDataKey : (Set<String>) countsDataMap.keySet()) {           // Tricky way to get all data by scanning keys
                        Object firebaseObject = countsDataMap.get(countDataKey);
                        // The first entry whose value is not a map ends the scan of all remaining
                        // entries, not just this one.
                        if (!(firebaseObject instanceof Map))
                            break;                                                              // data does not match

                        if ("contest".equals(countDataKey)) {                                   // contest vote data
                            if (null != contestData) {

                                HashMap firebaseMap = (HashMap) firebaseObject;

                                // An absent counter becomes 0, while a present counter that is not
                                // a Long becomes -1 through getFirebaseLong.
                                long uniqueVoterCount = firebaseMap.containsKey("unique_voter_count")
                                        ? getFirebaseLong(firebaseMap.get("unique_voter_count"))
                                        : 0;
                                long totalVoteCount = firebaseMap.containsKey("total_vote_count")
                                        ? getFirebaseLong(firebaseMap.get("total_vote_count"))
                                        : 0;
                                long participantCount = firebaseMap.containsKey("participant_count")
                                        ? getFirebaseLong(firebaseMap.get("participant_count"))
                                        : 0;

                                QLog.d(getTag(), "Contest[%s] Firebase updated", contestData.getTitle());

                                VoteCountData voteCountData = contestData.getVoteCountData();
                                // Only the total vote count decides changedFirebase. A change in
                                // just the unique voter count or the participant count leaves it
                                // false.
                                if (totalVoteCount != voteCountData.getTotalVoteCount()) {      // only mark changed if vote count changes
                                    changedFirebase = true;
                                }
                                voteCountData.setUniqueVoterCount(uniqueVoterCount);
                                voteCountData.setTotalVoteCount(totalVoteCount);
                                contestData.setParticipantCount(participantCount);
                            }

                        } else {                                                                // participant vote data

                            BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, countDataKey);
                            // Counts for participants that are not stored locally are ignored.
                            if (participantData == null) continue;

                            VoteCountData voteCountData = participantData.getVoteCountData();
                            HashMap firebaseMap = (HashMap) firebaseObject;

                            long oldVoteCount = voteCountData.getTotalVoteCount();
                            // An absent vote_count falls back to the old value, so no change is
                            // seen. For example, old 12 and Firebase 15 stores 15, queues the
                            // participant and marks a change.
                            long firebaseTotalVoteCount = firebaseMap.containsKey("vote_count")
                                    ? getFirebaseLong(firebaseMap.get("vote_count"))
                                    : oldVoteCount;

                            if (oldVoteCount != firebaseTotalVoteCount) {                        // participant vote count changed

                                voteCountData.setTotalVoteCount(firebaseTotalVoteCount);

                                // The updated vote count object is written to Realm and the
                                // returned copy is attached to the participant.
                                participantData.setVoteCountData(realm.copyToRealmOrUpdate(voteCountData));
                                newParticipants.add(participantData);
                                QLog.d(getTag(), "%s: %d",
                                        participantData.getTitle() != null ? participantData.getTitle() : countDataKey,
                                        firebaseTotalVoteCount);

                                changedFirebase = true;
                            }
                        }
                    }
                    break;
                case "data":
                    // Inside the switch, continue moves the outer loop on to the next key, so
                    // "data" is ignored when the contest is missing.
                    if (contestData == null) continue;
                    HashMap updateDataMap = (HashMap) data.get(key);

                    // The "updated_firebase" string of the "data" node is parsed as server time.
                    // If parsing yields null, nothing below runs.
                    String serverDate = updateDataMap != null
                            ? (String) updateDataMap.get("updated_firebase")
                            : null;

                    QLog.d(getTag(), "[%s]data updated: %s",
                            contestData.getTitle(),
                            serverDate);

                    Date firebaseDate = BelsatroUtil.time().parseServerTime(serverDate);
                    if (firebaseDate != null) {
                        Date oldFirebaseUpdateDate = contestData.getFirebaseDataUpdate();
                        // A fetch starts only when the incoming date is later than the stored one.
                        // The stored date is then set to the incoming date in every case: stored
                        // 09:00 with incoming 10:00 fetches and stores 10:00, while incoming 08:00
                        // does not fetch but stores 08:00.
                        if (oldFirebaseUpdateDate == null || oldFirebaseUpdateDate.before(firebaseDate)) {
                            QLog.d(getTag(), "[%s]updating contest data \nlast[%s]\nfire[%s]",
                                    contestData.getTitle(),
                                    oldFirebaseUpdateDate != null ? BelsatroUtil.time().formatServerTime(oldFirebaseUpdateDate) : "null",
                                    BelsatroUtil.time().formatServerTime(firebaseDate));
                            fetchContest(firebaseDate);
                        }
                        contestData.setFirebaseDataUpdate(firebaseDate);
                    }
                    break;
                default:
                    if (contestData != null)
                        QLog.d(getTag(), "[%s]skipping: %s", contestData.getTitle(), key);
            }
        }

        // The contest and the changed participants are saved only when a change was detected and
        // the contest exists.
        if (changedFirebase && contestData != null) {
            realm.copyToRealmOrUpdate(contestData);
            realm.copyToRealmOrUpdate(newParticipants);
        }

        return changedFirebase;
    }

    public static ContestFirebaseConnection init(String contestKey) {
        return new ContestFirebaseConnection(contestKey);
    }

    @Override
    public String getPath() {
        return CONTEST_PATH + contestKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> map) {
        QLog.d(getTag(), "onContestVoteChange: %s", contestKey);
        Date firebaseDate = FirebaseUtil.getFirebaseUpdateTimestamp(map);
        Date internalUpdate = getInternalUpdate();

        // Uses the same skip rule as the other connections: skip only when both dates exist and
        // Firebase is not after the internal time.
        if (firebaseDate != null && internalUpdate != null &&
                !firebaseDate.after(internalUpdate)) {
            return;
        }

        fetchContest(firebaseDate);
    }

    @Override
    public void onUpdate() {
        // The first of the two loads to finish is held back here, and only the second one notifies
        // listeners.
        if (isContestDataFetched && isParticipantDataFetched) {
            super.onUpdate();
        }
    }
}
