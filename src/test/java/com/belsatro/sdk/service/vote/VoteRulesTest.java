/*
 * Checks the vote service's rules on contests and participants built from JSON with the app's Gson
 * parser: free and paid limits, renewal of free votes by cooldown or daily reset, list order and
 * rating, and the error codes a refused vote gets. The helpers build unmanaged objects that the
 * pure checks take directly. The renewal and error tests first copy them into Realm in synchronous
 * transactions, because the service looks contests, participants and given votes up there. Every
 * write reuses the keys "c" and "p", so a later write replaces the contest config of an earlier
 * one.
 */
package com.belsatro.sdk.service.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.GivenVote;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;

import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The voting rules of the vote service, as the code states them. */
@RunWith(RobolectricTestRunner.class)
public class VoteRulesTest {

    /**
     * Every contest gets key "c", a shop key and three participants, and the config is spliced in
     * raw, so it must be a valid JSON object. A contest parsed without the shop key refuses paid
     * votes even with a paid contest limit.
     */
    static BelsatroContestData contest(String config) {
        return BelsatroRealm.getGsonParser().fromJson("{\"key\":\"c\",\"shop_key\":\"shop\",\"participant_count\":3,\"contest_config\":" + config + "}", BelsatroContestData.class);
    }

    /** A participant with my free and paid votes, and the server's total and voters. */
    static BelsatroParticipantData participant(String key, int myFree, int myPaid, long total, long voters, int runningNumber, String created) {
        // Only key, running number and created come from JSON; the contest key and counts are set
        // after parsing, so each participant belongs to contest "c".
        BelsatroParticipantData p = BelsatroRealm.getGsonParser().fromJson("{\"key\":\"" + key + "\",\"running_number\":" + runningNumber + ",\"created\":\"" + created + "\"}", BelsatroParticipantData.class);
        p.setContestKey("c");
        // These counts carry both my votes for this participant, which the per-participant limits
        // read, and the server's total and voters, which order and rating read.
        p.setVoteCountData(counts(key, myFree, myPaid, total, voters));
        return p;
    }

    /**
     * My total is stored as the sum of free and paid; rating divides total by unique voters, for
     * example 30 votes from 3 voters for b.
     */
    static VoteCountData counts(String key, int myFree, int myPaid, long total, long voters) {
        VoteCountData counts = VoteCountData.create(key, "c");
        BelsatroMyVotes mine = new BelsatroMyVotes();
        mine.setFreeCount(myFree);
        mine.setPaidCount(myPaid);
        mine.setTotalCount(myFree + myPaid);
        counts.setMyVotes(mine);
        counts.setTotalVoteCount(total);
        counts.setUniqueVoterCount(voters);
        return counts;
    }

    /**
     * The contest's own counts hold my votes over the whole contest, which the contest-wide limits
     * read. It changes and returns the same object, so every later use of c sees these counts.
     */
    static BelsatroContestData withMyVotes(BelsatroContestData c, int free, int paid) {
        c.setVoteCountData(counts("c", free, paid, 0, 0));
        return c;
    }

    @Test
    public void freeVoteLimitsWithMinusOneUnlimited() {
        // Both participants share key "p" and differ only in my free votes, 0 or 1, against a
        // per-participant limit of 1.
        BelsatroParticipantData fresh = participant("p", 0, 0, 0, 0, 1, "2026-01-01T00:00:00Z"), votedOnce = participant("p", 1, 0, 0, 0, 1, "2026-01-01T00:00:00Z");
        // With 2 of 3 contest votes given, a participant with none passes and one with 1 of 1 is
        // refused.
        BelsatroContestData c = withMyVotes(contest("{\"free\":{\"max_contest\":3,\"max_participant\":1}}"), 2, 0);
        assertTrue(BelsatroVoteService.canGiveFreeVote(c, fresh, null));
        assertFalse(BelsatroVoteService.canGiveFreeVote(c, votedOnce, null));
        // A null participant is checked against the contest limit alone here, and 2 of 3 passes.
        assertTrue(BelsatroVoteService.canGiveFreeVote(c, null, null));
        // the contest-wide limit reached
        assertFalse(BelsatroVoteService.canGiveFreeVote(withMyVotes(c, 3, 0), fresh, null));
        // -1: no limit
        BelsatroContestData unlimited = withMyVotes(contest("{\"free\":{\"max_contest\":-1,\"max_participant\":-1}}"), 99, 0);
        // A limit of -1 lifts both checks, so 99 votes in the contest and 99 for the participant
        // still allow another.
        assertTrue(BelsatroVoteService.canGiveFreeVote(unlimited, participant("p", 99, 0, 0, 0, 1, "2026-01-01T00:00:00Z"), null));
        // no free config: limits 0
        assertFalse(BelsatroVoteService.canGiveFreeVote(contest("{}"), fresh, null));
        // an ended contest gives none
        assertFalse(BelsatroVoteService.canGiveFreeVote(contest("{\"end\":\"2026-01-01T00:00:00Z\",\"free\":{\"max_contest\":-1,\"max_participant\":-1}}"), fresh, null));
    }

    @Test
    public void paidVotesNeedAShopAndStayUnderBothLimits() {
        // Paid limits of 5 in the contest and 2 per participant, with 4 paid votes given in the
        // contest.
        BelsatroContestData c = withMyVotes(contest("{\"paid\":{\"max_contest\":5,\"max_participant\":2}}"), 0, 4);
        assertTrue(c.isPaidVoteAllowed());
        // One paid vote for p of 2 passes; two of 2 fail on the participant limit.
        assertTrue(BelsatroVoteService.canGiveStarVote(c, participant("p", 0, 1, 0, 0, 1, "2026-01-01T00:00:00Z")));
        assertFalse(BelsatroVoteService.canGiveStarVote(c, participant("p", 0, 2, 0, 0, 1, "2026-01-01T00:00:00Z")));
        // Five of 5 in the contest refuse even a participant with no paid votes.
        assertFalse(BelsatroVoteService.canGiveStarVote(withMyVotes(c, 0, 5), participant("p", 0, 0, 0, 0, 1, "2026-01-01T00:00:00Z")));
        // A null participant gets no paid vote, unlike a null participant in the free check.
        assertFalse(BelsatroVoteService.canGiveStarVote(c, null));
        // With -1 on both limits, 50 paid votes in the contest and 50 for p still allow more.
        assertTrue(BelsatroVoteService.canGiveStarVote(withMyVotes(contest("{\"paid\":{\"max_contest\":-1,\"max_participant\":-1}}"), 0, 50), participant("p", 0, 50, 0, 0, 1, "2026-01-01T00:00:00Z")));
        // no paid votes without a paid contest limit or a shop
        assertFalse(contest("{\"paid\":{\"max_contest\":0,\"max_participant\":2}}").isPaidVoteAllowed());
        // Parsed without the helper, this contest has no shop key, so a paid contest limit of 5
        // alone does not allow paid votes.
        assertFalse(BelsatroRealm.getGsonParser().fromJson("{\"key\":\"c\",\"contest_config\":{\"paid\":{\"max_contest\":5}}}", BelsatroContestData.class).isPaidVoteAllowed());
    }

    @Test
    public void renewalByCooldownAndByDailyReset() {
        // One hour in milliseconds: the cooldown, and the unit of the daily reset's offsets below.
        long hour = 3_600_000L;
        // The one given vote is ten minutes old, inside the one-hour window, so that window ends
        // at voted plus one hour.
        long voted = System.currentTimeMillis() - 10 * 60_000L;
        // p1 holds one free vote and a matching given-vote record with that timestamp; p2 holds
        // none. The checks below pass the Realm so the service can find this record.
        BelsatroRealmHelper.transaction(r -> {
            r.copyToRealmOrUpdate(contest("{\"free\":{\"max_contest\":1,\"max_participant\":1},\"renew_free_vote\":{\"cooldown\":" + hour + "}}"));
            r.copyToRealmOrUpdate(participant("p1", 1, 0, 0, 0, 1, "2026-01-01T00:00:00Z"));
            r.copyToRealmOrUpdate(participant("p2", 0, 0, 0, 0, 2, "2026-01-01T00:00:00Z"));
            GivenVote v = new GivenVote();
            v.setVoteId(UUID.randomUUID().toString());
            v.setContestKey("c");
            v.setParticipantKey("p1");
            v.setTimestamp(new Date(voted));
            r.copyToRealmOrUpdate(v);
        }).runTransactionSync();

        // contest max > 0: one vote a window in the whole contest
        assertEquals(List.of(true, false, voted + hour), read(r -> {
            // The contest is read back managed from Realm. p2 is refused because the contest-wide
            // vote ten minutes ago used the window's single vote, and p2's cooldown ends with that
            // vote's window even though p2 got no vote.
            BelsatroContestData c = BelsatroContestData.getContest(r, "c");
            return List.of(c.isRenewEnabled(), BelsatroVoteService.canGiveFreeVote(c, BelsatroParticipantData.getContestParticipant(r, "p2"), r),
                    BelsatroVoteService.getCooldownEndTime(r, "c", "p2"));
        }));

        // contest max 0: per participant; p1 had its vote in the window, p2 has none
        BelsatroRealmHelper.transaction(r -> {
            // Same key, so this replaces the contest; only max_contest changes to 0, which moves
            // counting from the whole contest to each participant.
            r.copyToRealmOrUpdate(contest("{\"free\":{\"max_contest\":0,\"max_participant\":1},\"renew_free_vote\":{\"cooldown\":" + hour + "}}"));
        }).runTransactionSync();
        // p1 is refused because of its own vote ten minutes ago and p2 may vote. p1's window still
        // ends one hour after that vote.
        assertEquals(List.of(false, true, voted + hour), read(r -> {
            BelsatroContestData c = BelsatroContestData.getContest(r, "c");
            return List.of(BelsatroVoteService.canGiveFreeVote(c, BelsatroParticipantData.getContestParticipant(r, "p1"), r),
                    BelsatroVoteService.canGiveFreeVote(c, BelsatroParticipantData.getContestParticipant(r, "p2"), r),
                    BelsatroVoteService.getCooldownEndTime(r, "c", "p1"));
        }));

        // a daily reset at a time of day one hour from now: the next reset is then
        Calendar reset = Calendar.getInstance();
        // An hour from now with the milliseconds cleared: asked at 14:20:05.300, the expected
        // reset is 15:20:05.000.
        reset.add(Calendar.HOUR_OF_DAY, 1);
        reset.set(Calendar.MILLISECOND, 0);
        BelsatroRealmHelper.transaction(r -> {
            BelsatroContestData c = contest("{\"free\":{\"max_contest\":1,\"max_participant\":1},\"renew_free_vote\":{\"days_between\":1}}");
            // The stored reset time lies thirty days back, yet the expected end time is an hour
            // from now. Only its time of day counts, which puts the last reset 23 hours ago.
            c.getContestConfig().getRenewFreeVote().setTime(new Date(reset.getTimeInMillis() - 30L * 24 * hour));
            r.copyToRealmOrUpdate(c);
        }).runTransactionSync();
        List<Object> daily = read(r -> {
            BelsatroContestData c = BelsatroContestData.getContest(r, "c");
            return List.of(BelsatroVoteService.canGiveFreeVote(c, BelsatroParticipantData.getContestParticipant(r, "p2"), r),
                    BelsatroVoteService.getCooldownEndTime(r, "c", "p2"));
        });
        // the vote ten minutes ago is after the last reset (23 hours ago)
        assertEquals(false, daily.get(0));
        // the reset's time of day is taken to the second; the milliseconds are those of the moment asked
        assertEquals(reset.getTimeInMillis(), (long) daily.get(1), 999);
    }

    /** The values the read hands back, to assert outside it: its runner only logs what it throws. */
    private static List<Object> read(BelsatroRealmHelper.BelsatroTransaction<List<Object>> values) {
        // getData takes the list out of what read returns. List.of refuses null elements, so every
        // value read into it must be non-null.
        return BelsatroRealm.getData(BelsatroRealmHelper.read(values));
    }

    @Test
    public void listOrderFollowsVisibilitySortModeAndRating() {
        // Totals b 30, d 20, a 10 give "bda" by votes. Running numbers a 1, b 2, d 3 give "abd",
        // or "dba" read in reverse. Voters 5, 3 and 20 feed the rating.
        BelsatroParticipantData a = participant("a", 0, 0, 10, 5, 1, "2026-01-03T00:00:00Z"), b = participant("b", 0, 0, 30, 3, 2, "2026-01-01T00:00:00Z"), d = participant("d", 0, 0, 20, 20, 3, "2026-01-02T00:00:00Z");
        // Sort -1 with an empty config orders by total votes, highest first.
        assertEquals("bda", order(contest("{}"), -1, a, b, d));
        // With votes never shown, sort 1 orders by running number, highest first.
        assertEquals("dba", order(contest("{\"vote_visibility\":\"never\"}"), 1, a, b, d));
        assertEquals("bda", order(contest("{\"participant_order\":\"participated\"}"), -1, a, b, d));
        assertEquals("abd", order(contest("{\"participant_order\":\"running_number\"}"), 0, a, b, d));
        // With running-number order, sort 0 gives running numbers ascending, and sort 1 gives the
        // vote order "bda" instead.
        assertEquals("bda", order(contest("{\"participant_order\":\"running_number\"}"), 1, a, b, d));
        // ratings: (30/3)/10*5 = 5 before (10/5)/10*5 = 1 before (20/20)/10*5 = 0.5
        BelsatroContestData rating = contest("{\"rating\":{\"max_rating\":5,\"max_per_participant\":10}}");
        assertEquals("bad", order(rating, -1, a, b, d));
        // b's 30 votes over 3 voters make 10 per voter, the per-participant maximum of 10, so b
        // gets the full rating of 5.
        assertEquals(5f, BelsatroVoteService.getAverageRating(rating.getContestConfig().getRating(), b), 0.001f);
    }

    @Test
    public void refusedVotesAnswerWithTheirErrorCodes() throws Exception {
        AppRunner.start(null); // signed in, as anonymous
        // With voting_confirm set the vote answers 455; in the next case, an ended contest answers
        // 452.
        assertEquals("[455]", errors("{\"is_anonymous_voting_enabled\":true,\"free\":{\"max_contest\":-1,\"max_participant\":-1},\"voting_confirm\":{\"title\":\"Sure?\"}}", 0, false));
        assertEquals("[452]", errors("{\"is_anonymous_voting_enabled\":true,\"end\":\"2026-01-01T00:00:00Z\",\"free\":{\"max_contest\":-1,\"max_participant\":-1}}", 0, false));
        // past the free limit: 449 when paid votes are on sale, else 450
        assertEquals("[449]", errors("{\"is_anonymous_voting_enabled\":true,\"free\":{\"max_contest\":-1,\"max_participant\":1},\"paid\":{\"max_contest\":5,\"max_participant\":5}}", 1, false));
        assertEquals("[450]", errors("{\"is_anonymous_voting_enabled\":true,\"free\":{\"max_contest\":-1,\"max_participant\":1}}", 1, false));
        // an anonymous voter in a contest without anonymous voting (told with no error code, and sent to sign-in),
        // and an unvote with no free vote to take (dropped): nothing sent
        int sent = ContestRun.votes().size();
        // The listener is called with a null error, which the errors helper lists as "[null]".
        assertEquals("[null]", errors("{\"free\":{\"max_contest\":-1,\"max_participant\":-1}}", 0, false));
        // The unvote never calls the listener, so the list stays empty.
        assertEquals("[]", errors("{\"is_anonymous_voting_enabled\":true,\"free\":{\"max_contest\":-1,\"max_participant\":-1}}", 0, true));
        // Waits past the helper's own 300 ms, so a send that came late would still raise the
        // count.
        AppRunner.idle(700);
        assertEquals(sent, ContestRun.votes().size());
    }

    /** The error codes a vote (or unvote) for p in contest c with this config gets, my free votes for p given. */
    static String errors(String config, int myFree, boolean unvote) {
        // Writes the contest and participant "p" with myFree free votes, replacing those of any
        // earlier call. It then votes or unvotes and gives the service 300 ms to answer through
        // the listener.
        BelsatroRealmHelper.transaction(r -> {
            r.copyToRealmOrUpdate(contest(config));
            r.copyToRealmOrUpdate(participant("p", myFree, 0, 0, 0, 1, "2026-01-01T00:00:00Z"));
        }).runTransactionSync();
        List<Integer> codes = new ArrayList<>();
        // optInt gives 0 when the error has no error_code; a null error is added as a null entry.
        VoteErrorListener listener = (c, p, error) -> codes.add(error == null ? null : error.optInt("error_code"));
        if (unvote) BelsatroVoteService.getInstance().setUnVote("c", "p", null, listener);
        else BelsatroVoteService.getInstance().setVote("c", "p", null, listener, false);
        AppRunner.idle(300);
        return codes.toString();
    }

    static String order(BelsatroContestData c, int sort, BelsatroParticipantData... ps) {
        // A mutable copy, so checkParticipantOrder can reorder it in place without touching the
        // varargs array.
        List<BelsatroParticipantData> list = new ArrayList<>(Arrays.asList(ps));
        BelsatroVoteService.checkParticipantOrder(c, list, sort);
        StringBuilder keys = new StringBuilder();
        // The keys are joined in their new order, for example "bda".
        for (BelsatroParticipantData p : list) keys.append(p.getKey());
        return keys.toString();
    }
}
