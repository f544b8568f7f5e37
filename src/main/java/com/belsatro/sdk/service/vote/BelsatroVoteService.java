/*
 * Decides whether free or paid (star) votes and ratings may be given, records them in Realm and
 * sends them to the backend, then reports changes to registered listeners on the UI thread. A vote
 * click runs through internalOnVoteClick, which checks the request in a Realm transaction. It then
 * calls internalPerformVoteTransaction to update the counts, store GivenVote rows and merge the
 * change into a per-participant PendingVote. scheduleVoteSending then delays the send, and each
 * new click on the same participant restarts that delay. Ratings from setMultiVote share the
 * pendingVoteMap but are sent at once or held until submitPendingVotes. init must run once before
 * getInstance, and the instance maps are guarded by synchronizing on each map itself.
 */
package com.belsatro.sdk.service.vote;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroVotingConfirmPopupFragment;
import com.belsatro.sdk.activity.content.popup.VotingThanksPopupFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingConfirmData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingThanksData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.db.realm.model.contest.GivenVote;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.vote.PerformBackendRating;
import com.belsatro.sdk.service.web.request.vote.PerformBackendVote;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service used to perform Free and Paid votes
 */
public class BelsatroVoteService extends BelsatroLogService {
    /**
     * Plays at most one animation at a time on the icon. A hidden icon gets a 400 ms pop-in: scale
     * 0.2 to 1.3 to 1 and alpha 0.2 to 1. A visible icon with selected null or false gets a 264 ms
     * bounce, 1 to 1.3 to 1, with no alpha change. A visible icon with selected true gets nothing.
     * The method never changes the view's visibility itself.
     */
    public static void animateVotes(View iconToAnimate, Boolean selected) {
        // A running animation is left to finish rather than restarted, so rapid taps do not stack
        // scale animations on top of each other.
        if (BelsatroUtil.view().isAnimating(iconToAnimate)) {
            return;
        }

        if (iconToAnimate.getVisibility() != View.VISIBLE) {
            ObjectAnimator votedIconShowAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    iconToAnimate,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2f, 1.3f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2f, 1.3f, 1f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0.2f, 1f)
            );
            votedIconShowAnimator.setDuration(400);
            votedIconShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            votedIconShowAnimator.start();
        } else if (selected == null || !selected) {
            ObjectAnimator votedIconShowAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    iconToAnimate,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.3f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.3f, 1f)
            );
            votedIconShowAnimator.setDuration(264);
            votedIconShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            votedIconShowAnimator.start();
        }
    }

    /**
     * Uses -1 as the unselected tint, which as a color int is opaque white. The selected tint is
     * the SDK's primary dark color.
     */
    public static void setupVoteIcon(ImageView imageView, BelsatroParticipantData participant) {
        setupVoteIcon(imageView, participant, -1, ContextCompat.getColor(imageView.getContext(), R.color.belsatro_primary_dark));
    }

    /**
     * Change the appearance of a ImageView based on if the participant has been voted yet or not.
     */
    public static void setupVoteIcon(ImageView imageView, BelsatroParticipantData participant, @ColorInt int unSelectedColorRes, @ColorInt int selectedColorRes) {
        // Both arguments must be present; otherwise the icon is left untouched.
        if (imageView == null || participant == null) {
            return;
        }

        // Both values are read on the calling thread so that the UI lambda captures only
        // primitives. A managed Realm object may not be read from a thread other than the one that
        // loaded it.
        final boolean hasVoted = participant.getVoteCountData().hasVoted();
        final int paidCount = participant.getVoteCountData().getMyVotes().getPaidCount();

        BelsatroWorkService.runOnUiThread(() -> {
            if (hasVoted) {
                // Any paid vote wins over the selected color. A participant with one free and one
                // paid vote is tinted gold.
                if (paidCount > 0) {
                    BelsatroUtil.image(imageView).changeIconTint(ContextCompat.getColor(imageView.getContext(), R.color.belsatro_gold));
                } else {
                    BelsatroUtil.image(imageView).changeIconTint(selectedColorRes);
                }
            } else {
                BelsatroUtil.image(imageView).changeIconTint(unSelectedColorRes);
            }
            // The activated state mirrors hasVoted, so state-list drawables on the view can react
            // to it as well.
            imageView.setActivated(hasVoted);
        });
    }

    /**
     * Opens a Realm read to run the three-argument check. A null result from the read is treated
     * as not allowed.
     */
    public static boolean canGiveFreeVote(BelsatroContestData contestData, BelsatroParticipantData participant) {
        Boolean canGive = BelsatroRealmHelper.read(r -> canGiveFreeVote(contestData, participant, r)).getData();
        if (canGive == null) {
            return false;
        }
        return canGive;
    }

    /**
     * Rules, in order: no contest or a contest that is not running gives false. With renewing free
     * votes enabled, the answer comes only from the renew rules. Otherwise -1 means unlimited for
     * both caps. Example: a contest cap of 3 with 3 free votes used gives false. A per-participant
     * cap of 1 with 0 votes on that participant gives true. A null participant passes whenever the
     * contest cap is not reached.
     */
    public static boolean canGiveFreeVote(BelsatroContestData contestData, BelsatroParticipantData participant, Realm realm) {
        if (contestData == null || !contestData.isRunning()) {
            return false;
        }
        final int contestVotes = contestData.getVoteCountData().getMyVotes().getFreeCount();
        final int participantVotes = participant != null ? participant.getVoteCountData().getMyVotes().getFreeCount() : 0;
        if (contestData.isRenewEnabled()) {
            return canGiveRenewedFreeVote(realm, contestData, participant);
        } else if (contestData.getMaxFreeVotesInContest() != -1 && contestVotes >= contestData.getMaxFreeVotesInContest()) {
            return false;
        } else {
            return participant == null || contestData.getMaxFreeVotesPerParticipant() == -1 || participantVotes < contestData.getMaxFreeVotesPerParticipant();
        }
    }

    /**
     * Picks the renew rule. A positive cooldown uses the rolling-cooldown check; any other
     * cooldown value uses the day-interval check. A contest without renew settings cannot renew
     * and so gives false.
     */
    private static boolean canGiveRenewedFreeVote(Realm realm, BelsatroContestData contestData, BelsatroParticipantData participant) {
        if (contestData == null || !contestData.isRunning()) {
            return false;
        } else {
            BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
            if (renewFreeVote == null) {
                return false;
            }

            int cooldown = renewFreeVote.getCooldown();

            if (cooldown > 0) {
                return canGiveVoteCooldown(realm, contestData.getKey(), participant != null ? participant.getKey() : null);
            } else {
                return canGiveVoteDayInterval(realm, contestData.getKey(), participant != null ? participant.getKey() : null);
            }
        }
    }

    @CheckResult
    private static boolean canGiveVoteCooldown(final Realm realm, final String contestKey, final String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);

        if (contestData == null || contestData.getContestConfig().getRenewFreeVote() == null) {
            return false;
        } else {
            BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);

            RealmResults<GivenVote> relevantVotesParticipant;
            if (participant != null) {
                relevantVotesParticipant = GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participant);
            } else {
                relevantVotesParticipant = null;
            }

            int participantRelevantVotes = relevantVotesParticipant != null ? relevantVotesParticipant.size() : 0;

            // A positive contest-wide cap means one relevant vote anywhere in the contest blocks
            // further free votes. The participant's relevant votes must also stay under the
            // per-participant cap.
            if (contestData.getMaxFreeVotesInContest() > 0) {
                RealmResults<GivenVote> relevantVotesContest = GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData);

                // Example: contest cap 1 and per-participant cap 2. No relevant contest votes with
                // 1 relevant participant vote gives true. A single relevant contest vote gives
                // false regardless.
                return relevantVotesContest.isEmpty() && (contestData.getMaxFreeVotesPerParticipant() == -1 || participantRelevantVotes < contestData.getMaxFreeVotesPerParticipant());
            } else if (participant != null) {
                BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
                // Without a contest-wide cap, the participant may vote when its cap is unlimited,
                // when its total free count is below the cap, or when none of its votes are still
                // inside the cooldown. Example: cap 1 and free count 1 gives false while a vote is
                // relevant and true once it no longer is.
                return contestData.getMaxFreeVotesPerParticipant() == -1 || myVotes.getFreeCount() < contestData.getMaxFreeVotesPerParticipant() || participantRelevantVotes < 1;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the time in epoch milliseconds at which a free vote becomes available again, or -1
     * when nothing is pending or no renew rule applies. In cooldown mode the votes come from the
     * whole contest when it has a positive contest cap, and otherwise from the given participant.
     * Day-interval mode is used only when daysBetween is positive and a first reset time is
     * configured.
     */
    public static long getCooldownEndTime(final Realm realm, final String contestKey, final String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
        if (contestData == null || contestData.getContestConfig().getRenewFreeVote() == null) {
            return -1L;
        } else {
            int cooldown = contestData.getContestConfig().getRenewFreeVote().getCooldown();
            int daysBetween = contestData.getContestConfig().getRenewFreeVote().getDaysBetween();
            Date firstResetDate = contestData.getContestConfig().getRenewFreeVote().getTime();

            if (cooldown > 0) {
                final boolean contestWide = contestData.getMaxFreeVotesInContest() > 0;
                RealmResults<GivenVote> cooldownGivenVotes = null;
                if (contestWide) {
                    cooldownGivenVotes = GivenVote.getRenewRelevantVotesContestByCooldown(realm, contestData);
                    // An empty result is folded into null so that one null check below covers
                    // every no-vote case.
                    if (cooldownGivenVotes.isEmpty()) {
                        cooldownGivenVotes = null;
                    }
                } else if (!TextUtils.isEmpty(participantKey)) {
                    BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
                    if (participant != null) {
                        RealmResults<GivenVote> cooldownGivenVotes2 = GivenVote.getRenewRelevantVotesParticipantCooldown(realm, contestData, participant);
                        if (!cooldownGivenVotes2.isEmpty()) {
                            cooldownGivenVotes = cooldownGivenVotes2;
                        }
                    }
                }

                if (cooldownGivenVotes != null) {
                    // Takes the last element of the query results; which vote that is depends on
                    // the ordering of the GivenVote query. The cooldown is added to its timestamp
                    // as milliseconds. Example: a timestamp of 1,000,000 with a cooldown of 60,000
                    // gives 1,060,000.
                    GivenVote oldestVote = cooldownGivenVotes.last();
                    Date vT = oldestVote.getTimestamp();
                    Date dateEnd = new Date(vT.getTime() + (long) cooldown);
                    return dateEnd.getTime();
                }

            } else if (daysBetween > 0 && firstResetDate != null) {
                // The end of the current interval is the last reset plus the interval length.
                // Example: daysBetween 1 with the last reset at T gives T + 86,400,000.
                Date lastResetDate = BelsatroRenewFreeVote.getLastRenewResetTime(daysBetween, firstResetDate);
                long lastResetTime = lastResetDate.getTime();
                long resetIntervalTime = TimeUnit.DAYS.toMillis(daysBetween);
                return lastResetTime + resetIntervalTime;
            }
            return -1;
        }
    }

    @CheckResult
    private static boolean canGiveVoteDayInterval(final Realm realm, final String contestKey, final String participantKey) {
        BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);

        if (contestData == null || contestData.getContestConfig().getRenewFreeVote() == null) {
            return false;
        } else {
            BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
            int daysBetween = renewFreeVote.getDaysBetween();
            Date firstResetDate = renewFreeVote.getTime();

            if (daysBetween > 0 && firstResetDate != null) {
                RealmResults<GivenVote> relevantVotesContest = GivenVote.getRenewRelevantVotesContestByDayInterval(realm, contestData);

                BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);

                RealmResults<GivenVote> relevantVotesParticipant;
                if (participant != null) {
                    relevantVotesParticipant = GivenVote.getRenewRelevantVotesParticipantDayInterval(realm, contestData, participant);
                } else {
                    relevantVotesParticipant = null;
                }

                // A missing participant counts as zero relevant votes. In the branches below that
                // still ends in false unless the contest-wide cap path applies.
                int participantRelevantVotes = relevantVotesParticipant != null ? relevantVotesParticipant.size() : 0;

                if (contestData.getMaxFreeVotesInContest() > 0) {
                    return relevantVotesContest.isEmpty() && (contestData.getMaxFreeVotesPerParticipant() == -1 || participantRelevantVotes < contestData.getMaxFreeVotesPerParticipant());
                } else if (participant != null) {
                    BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
                    return contestData.getMaxFreeVotesPerParticipant() == -1 || myVotes.getFreeCount() < contestData.getMaxFreeVotesPerParticipant() || participantRelevantVotes < 1;
                } else {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Get the average rating for a contest participant
     */
    public static float getAverageRating(final BelsatroRatingConfig ratingConfig, final BelsatroParticipantData participant) {
        // Average given points per unique voter, normalised by the most points one voter can give
        // and scaled to the display maximum. Example: total 120, 10 voters, maxPerParticipant 15
        // and maxRating 5 gives 12 / 15 * 5 = 4.0. With no unique voters the result is 0. Because
        // the division is done in float, a zero maxPerParticipant yields Infinity or NaN instead
        // of throwing.
        VoteCountData voteCountData = participant.getVoteCountData();
        if (voteCountData.getUniqueVoterCount() > 0) {
            return ((float) voteCountData.getTotalVoteCount() / (float) voteCountData.getUniqueVoterCount()) / (float) ratingConfig.getMaxPerParticipant() * (float) ratingConfig.getMaxRating();
        } else {
            return 0f;
        }
    }

    /**
     * Code 455 is the one internalOnVoteClick produces when a confirm popup is configured and the
     * vote was not confirmed. optInt returns 0 for a missing code, so such errors give false.
     */
    public static boolean isVoteConfirmError(JSONObject error) {
        final int errorCode = error.optInt("error_code");

        return 455 == errorCode;
    }

    /**
     * check parent contest if check needed, this preserves original voting order
     */
    public static void checkParticipantOrder(BelsatroContestData contestData, List<BelsatroParticipantData> participantData) {
        // -1 keeps whatever order the contest configuration asks for.
        checkParticipantOrder(contestData, participantData, -1);
    }

    /**
     * check parent contest if check needed, 'sort' sets how to order, -1 default, 1 rating, voting/signup sorting uncontrollable
     *
     * @param contestData     contest to sort for
     * @param participantData list to sort
     * @param sort            sort mode you want to enforce on sorting <P>
     *                        -1 uses the order configured for the contest<BR>
     *                        1 sorts by average rating (or total votes) even when the contest is ordered by running number
     * @see FetchContestParticipants.ParticipantOrder if you know how contest is set to sort
     */
    public static void checkParticipantOrder(BelsatroContestData contestData, List<BelsatroParticipantData> participantData, int sort) {
        // Sorts in place. Null or empty input is left as it is.
        if (contestData == null || participantData == null || participantData.isEmpty()) {
            return;
        }

        final String sortMode = contestData.getContestConfig().getParticipantOrder();
        // if vote count is hidden, order by running numbers
        if (contestData.isVotesHidden()) {
            // Hidden vote counts take priority over any other mode. The list is ordered by running
            // number, highest first, because p2 is compared to p1.
            Collections.sort(participantData, (p1, p2) -> Long.compare(p2.getRunningNumber(), p1.getRunningNumber()));
            return;
        }

        if (FetchContestParticipants.ParticipantOrder.PARTICIPATED.apiString.equals(sortMode)) {
            // Participation order is ascending by creation date, oldest first. The sort argument
            // cannot override this mode.
            Collections.sort(participantData, (p1, p2) -> p1.getCreated().compareTo(p2.getCreated()));
            return;
        }

        // A contest ordered by running number keeps the list exactly as given unless the caller
        // forces rating order with sort 1.
        if (FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER.apiString.equals(sortMode) && 1 != sort) {
            return;
        }

        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        if (ratingConfig != null) {
            // Sorts by descending average rating. getAverageRating is recomputed on every
            // comparison. Without a rating config, the list is sorted by descending total vote
            // count instead.
            Collections.sort(participantData, (p1, p2) -> Float.compare(BelsatroVoteService.getAverageRating(ratingConfig, p2), BelsatroVoteService.getAverageRating(ratingConfig, p1)));
        } else {
            Collections.sort(participantData, (p1, p2) -> Long.compare(p2.getVoteCountData().getTotalVoteCount(), p1.getVoteCountData().getTotalVoteCount()));
        }
    }

    /**
     * Fails fast if init has not been called yet, rather than handing out null.
     */
    public static BelsatroVoteService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VoteService not initialized");
        }
        return instance;
    }

    /**
     * May be called only once; a second call throws instead of replacing the instance and its
     * listener maps.
     */
    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("VoteService already initialized");
        }
        instance = new BelsatroVoteService();
    }

    /**
     * Shows nothing when the contest has no confirm popup data. keepPopupOpen is set only when a
     * thanks popup is also configured. yesListener becomes the fragment's result listener and
     * noListener its dismiss listener.
     */
    public static void showConfirmPopup(BelsatroContestData contestData, BelsatroParticipantData participantData,
                                        BelsatroScreenActivity activity,
                                        BelsatroResultListener<Boolean> yesListener,
                                        BelsatroResultListener<Boolean> noListener) {
        BelsatroPopUpVotingConfirmData votingConfirmData = null;
        BelsatroPopUpVotingThanksData votingThanks = null;
        votingConfirmData = contestData.getContestConfig().getVotingConfirmPopupData();
        votingThanks = contestData.getContestConfig().getVotingThanksPopupData();

        if (votingConfirmData == null) {
            return;
        }

        BelsatroVotingConfirmPopupFragment fragment = new BelsatroVotingConfirmPopupFragment();
        fragment.votingConfirmData = votingConfirmData;
        fragment.keepPopupOpen = votingThanks != null;
        fragment.participant = participantData;
        fragment.resultListener = yesListener;
        fragment.dismissListener = noListener;
        fragment.showPopup(activity);
    }

    public static void showThanksPopup(BelsatroContestData contestData, BelsatroParticipantData participantData,
                                       BelsatroScreenActivity activity,
                                       BelsatroResultListener<Boolean> noListener) {
        // Thanks data set on the participant takes precedence over the contest's data. With
        // neither set, no popup is shown.
        BelsatroPopUpVotingThanksData votingThanks = participantData.getVotingThanksPopupData();
        if (votingThanks == null) {
            votingThanks = contestData.getContestConfig().getVotingThanksPopupData();
        }
        if (votingThanks == null) {
            return;
        }

        VotingThanksPopupFragment fragment = new VotingThanksPopupFragment();
        fragment.votingThanks = votingThanks;
        fragment.participant = participantData;
        fragment.resultListener = noListener;

        fragment.showPopup(activity);
    }

    /**
     * Cache of whether each contest key is in the submitted state. isAllSubmitted and
     * submitPendingVotes write it; this class never removes entries, so a cached answer stands
     * until it is overwritten.
     */
    private static final Map<String, Boolean> submittedContestsMap = new HashMap<>();
    /**
     * Delay passed to runDelayedAsync before a participant's merged vote is sent; every new vote
     * on that participant restarts it.
     */
    private static final int VOTE_DELAY = 500;
    private static BelsatroVoteService instance;


    /**
     * Listeners stored under a participant key or a contest key; the keys come from
     * addVoteListener.
     */
    private final Map<String, Set<VoteListener>> voteListenerMap = new HashMap<>();
    /**
     * At most one PendingVote per participant key, holding the unsent free and paid deltas or the
     * latest rating.
     */
    private final Map<String, PendingVote> pendingVoteMap = new HashMap<>();
    /**
     * Participants whose delayed send has been scheduled but has not started running yet.
     */
    private final Map<String, ScheduledVote> scheduledVoteRequests = new HashMap<>();

    /**
     * Participants whose vote request has been sent and whose response has not arrived yet.
     */
    private final Set<String> pendingResultSet = new HashSet<>();

    /**
     * Set by submitPendingVotes. It fires once with TRUE when a rating response leaves
     * pendingVoteMap empty, and is then cleared.
     */
    private BelsatroResultListener<Boolean> pendingRatingsListener;
    /**
     * When set, it receives the contest key of votes rejected because the user is not logged in,
     * or is anonymous in a contest without anonymous voting. When unset, such votes are dropped
     * without any callback.
     */
    private UnAuthorizedVoteListener unAuthorizedVoteListener;

    /**
     * Private so that init is the only way to create the singleton.
     */
    private BelsatroVoteService() {
    }

    /**
     * Runs the Realm-backed checks on a worker thread and reports on the UI thread. The star vote
     * check runs only when no free vote is available.
     */
    public static void canGiveAnyVote(BelsatroContestData contestData, BelsatroParticipantData participant, BelsatroResultListener<Boolean> resultListener) {
        BelsatroWorkService.execute(() -> {
            final boolean canVote = canGiveFreeVote(contestData, participant) || canGiveStarVote(contestData, participant);
            BelsatroWorkService.runOnUiThread(() -> resultListener.onResult(canVote));
        });
    }

    /**
     * A contest with confirm popup data requires the isConfirmed flag before a vote is accepted.
     */
    private boolean checkConfirmPopUp(BelsatroContestData contestData) {
        if (contestData == null) {
            return false;
        }

        return contestData.getContestConfig().getVotingConfirmPopupData() != null;
    }

    /**
     * Mirrors the free vote caps using paid counts, and requires a participant. Example:
     * per-participant paid cap 2 with 2 paid votes on the participant gives false. A contest paid
     * cap of -1 with a per-participant cap of -1 gives true.
     */
    public static boolean canGiveStarVote(BelsatroContestData contestData, BelsatroParticipantData participant) {
        if (contestData == null || participant == null) {
            return false;
        } else if (!contestData.isRunning()) {
            return false;
        } else {
            final int contestVotes = contestData.getVoteCountData().getMyVotes().getPaidCount();
            final int participantVotes = participant.getVoteCountData().getMyVotes().getPaidCount();
            if (contestData.getMaxPaidVotesInContest() != -1 && contestVotes >= contestData.getMaxPaidVotesInContest()) {
                return false;
            } else {
                return contestData.getMaxPaidVotesPerParticipant() == -1 || participantVotes < contestData.getMaxPaidVotesPerParticipant();
            }
        }
    }

    public void addContestListener(final String contestKey, VoteListener voteListener) {
        // Registering without a participant key files the listener under the contest key.
        addVoteListener(contestKey, null, voteListener);
    }

    public void addVoteListener(final String contestKey, final String participantKey, VoteListener voteListener) {
        // The participant key takes priority, so a listener registered with both keys is found
        // only under the participant.
        final String key = CTextUtils.isEmpty(participantKey) ? contestKey : participantKey;

        synchronized (voteListenerMap) {
            Set<VoteListener> listeners = voteListenerMap.get(key);
            if (listeners == null) {
                // Listeners are kept in a HashSet, so adding the same listener twice keeps a
                // single entry.
                listeners = new HashSet<>();
            }
            listeners.add(voteListener);
            voteListenerMap.put(key, listeners);
        }
    }

    /**
     * On a worker thread, drops every unsent rating or vote of the contest and resets each
     * participant's local counts. The reset also reports a vote failure to that pending vote's
     * error listener. Any delayed send already scheduled will then find no pending vote and do
     * nothing.
     */
    public void clearUnsentPendingVotes(String contestKey) {
        BelsatroWorkService.execute(() -> {
            final Map<String, PendingVote> votesToRemove = new HashMap<>();
            synchronized (pendingVoteMap) {
                // Matches are collected first and removed afterwards, so the values view is not
                // modified while it is being iterated.
                for (PendingVote pendingVote : pendingVoteMap.values()) {
                    if (contestKey.equals(pendingVote.getContestKey())) {
                        votesToRemove.put(pendingVote.getParticipantKey(), pendingVote);
                    }
                }

                for (PendingVote votePending : votesToRemove.values()) {
                    resetParticipantRating(votePending);
                    pendingVoteMap.remove(votePending.getParticipantKey());
                }
            }
        });
    }

    /**
     * Applies a paid-vote change with no free change in one transaction. resetRefreshTime is true,
     * so no delayed send is scheduled, and no status listener is passed. The delta is still merged
     * into the participant's pending vote. Positive deltas also store GivenVote rows.
     */
    public void deviceStarVoteChange(final String contestKey, final String participantKey, final int starVoteChange) {
        BelsatroRealmHelper.transaction(r -> {
            BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);
            BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);

            if (participantData != null && contestData != null) {
                d("onStarVoteChange[%s]: %s", participantData.getTitle(), false);
                internalPerformVoteTransaction(r, contestData, participantData, 0, starVoteChange, null, true);
            } else {
                if (contestData == null) {
                    w("Contest[%s] data is null", contestKey);
                }
                if (participantData == null) {
                    w("Contest[%s] participant is null", contestKey);
                }
                // Uses the same 452 contest-ended error as a vote click on missing data.
                detachNotifyOnVoteError(r, contestData, participantData, null, makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
            }

        }).runTransactionAsync();
    }

    /**
     * Informs the UI what conditions can be shown on UI
     *
     * @param realm           for loading in managed data
     * @param contestData     contest for given vote
     * @param participantData participant for given vote
     * @param popupListener   vote listener to inform of success
     * @param freeVotesDelta  change of free vote count from this call
     * @param paidVotesDelta  change of paid vote count from this call
     */
    private void detachNotifyOnVoteChange(Realm realm, BelsatroContestData contestData,
                                          BelsatroParticipantData participantData, VoteListener popupListener,
                                          final int freeVotesDelta, final int paidVotesDelta) {

        // create unmanaged objects for UI
        contestData = realm.copyFromRealm(contestData);
        // Detached copies can be read on the UI thread after the transaction closes. The
        // participant may be null when only the contest changed.
        if (participantData != null) {
            participantData = realm.copyFromRealm(participantData);
        }

        BelsatroContestData finalContestData = contestData;
        BelsatroParticipantData finalParticipant = participantData;
        // Zero when called from internalNotifyOnVoteChange. Example: one free vote plus two paid
        // votes gives 3.
        final int totalVotesChange = freeVotesDelta + paidVotesDelta;

        HashSet<VoteListener> notifyNormalListeners = new HashSet<>();
        HashSet<VoteListener> notifyContentListeners = new HashSet<>();
        synchronized (voteListenerMap) {
            // Participant listeners and contest listeners are collected into separate sets under
            // the lock, so the callbacks later run without holding it.
            if (participantData != null) {
                Set<VoteListener> listeners = voteListenerMap.get(participantData.getKey());
                if (listeners != null && !listeners.isEmpty()) {
                    notifyContentListeners.addAll(listeners);
                }
            }
            Set<VoteListener> listeners = voteListenerMap.get(contestData.getKey());
            if (listeners != null && !listeners.isEmpty()) {
                notifyNormalListeners.addAll(listeners);
            }
            // Repeats the contest-key lookup. Being a set, the collection adds no duplicates. A
            // listener registered under both a participant and its contest is in both sets and is
            // therefore called twice.
            listeners = voteListenerMap.get(finalContestData.getKey());
            if (listeners != null && !listeners.isEmpty()) {
                notifyNormalListeners.addAll(listeners);
            }

        }

        // Participant listeners are posted first, then contest listeners, then the caller's own
        // listener, each as a separate UI-thread task.
        for (VoteListener voteListener : notifyContentListeners) {
            BelsatroWorkService.runOnUiThread(() -> voteListener.onVoteChange(finalContestData, finalParticipant, totalVotesChange));
        }

        for (VoteListener voteListener : notifyNormalListeners) {
            BelsatroWorkService.runOnUiThread(() -> voteListener.onVoteChange(finalContestData, finalParticipant, totalVotesChange));
        }

        if (popupListener != null) {
            BelsatroWorkService.runOnUiThread(() -> popupListener.onVoteChange(finalContestData, finalParticipant, totalVotesChange));
        }
    }

    private void detachNotifyOnVoteError(Realm realm, BelsatroContestData contestData, BelsatroParticipantData participantData, VoteErrorListener errorListener, JSONObject error) {
        // Reports nothing when either object is missing. The missing-data path in
        // internalOnVoteClick builds its error callback itself for this reason.
        if (contestData == null || participantData == null) {
            return;
        }

        // Copies are made only when a Realm is supplied and the object is managed. With a null
        // Realm, as from notifyVoteFail, the objects are passed on unchanged. The error may be
        // null, as on the unauthorised path.
        if (realm != null) {
            if (contestData.isManaged()) {
                contestData = realm.copyFromRealm(contestData);
            }
            if (participantData.isManaged()) {
                participantData = realm.copyFromRealm(participantData);
            }
        }

        BelsatroContestData finalContestData = contestData;
        BelsatroParticipantData finalParticipantData = participantData;
        if (errorListener != null) {
            BelsatroWorkService.runOnUiThread(() -> errorListener.onVoteError(finalContestData, finalParticipantData, error));
        }
    }

    /**
     * Return all participant keys with pending votes.
     * In other words all participant have had some kind of voting action.
     */
    public Set<String> getPendingVoteParticipantKeys() {
        // Returns the map's key-set view rather than a copy, so later changes to pendingVoteMap
        // show through it.
        synchronized (pendingVoteMap) {
            return pendingVoteMap.keySet();
        }
    }

    /**
     * Check if there is vote pending (vote actions or waiting to be sent) for given participant
     *
     * @param participantKey participant to check for
     * @param resultsOnly    true to check only scheduled votes, ignoring votes already sent and waiting for a result
     * @return true if participant has any pending thing around it
     */
    public boolean hasPendingVotes(String participantKey, boolean resultsOnly) {
        // Scheduled sends are checked first. If one exists, or resultsOnly is set, that answer is
        // final. Otherwise requests awaiting a response are checked. Ratings held in
        // pendingVoteMap for submission are not counted here.
        boolean hasPendingVote = false;

        synchronized (scheduledVoteRequests) {
            hasPendingVote = scheduledVoteRequests.containsKey(participantKey);
        }

        if (resultsOnly || hasPendingVote) {
            return hasPendingVote;
        }

        synchronized (pendingResultSet) {
            hasPendingVote = pendingResultSet.contains(participantKey);
        }

        return hasPendingVote;
    }

    /**
     * Check if votes are submitted for given contest, but don't sync info
     */
    public void isAllSubmitted(BelsatroContestData contestData, BelsatroResultListener<Boolean> isSubmittedListener) {
        // A cached answer is delivered synchronously on the calling thread. Otherwise the answer
        // is computed in a Realm read and delivered through onResult.
        final String contestKey = contestData.getKey();
        Boolean submission = submittedContestsMap.get(contestKey);
        if (submission != null) {
            isSubmittedListener.onResult(submission);
        } else {
            Set<String> pendingVotesParticipants = getPendingVoteParticipantKeys();

            BelsatroRealmHelper.read(r -> {
                List<BelsatroParticipantData> participantDataList = BelsatroParticipantData.getContestParticipants(r, contestKey, null);
                BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
                final boolean requiresAllInputs = ratingConfig != null ? ratingConfig.isAllRatingsRequired() : false;
                int votedParticipants = 0;
                boolean waitingSubmit = false;
                for (BelsatroParticipantData participantData : participantDataList) {
                    if (pendingVotesParticipants.contains(participantData.getKey())) {
                        waitingSubmit = true;
                    }
                    VoteCountData voteCountData = participantData.getVoteCountData();
                    BelsatroMyVotes myVotes = voteCountData.getMyVotes();
                    if (myVotes.isVoted()) {
                        votedParticipants++;
                    }
                }

                // Any participant with an unsent vote or rating makes the answer false. That false
                // is not cached, so the next call recomputes.
                if (waitingSubmit) {
                    return false;
                } else {
                    // Example: 5 participants with all ratings required and 4 voted gives false.
                    // Without that requirement, 1 voted participant gives true. The result is
                    // cached for the contest.
                    boolean isVotesSubmitted = requiresAllInputs ? votedParticipants >= contestData.getParticipantCount() : votedParticipants > 0;
                    d("isVotesSubmitted analysis c[%s]: %s", contestKey, isVotesSubmitted);
                    submittedContestsMap.put(contestKey, isVotesSubmitted);

                    return isVotesSubmitted;
                }
            }).onResult(isSubmittedListener::onResult).runTransactionAsync();
        }
    }

    public void notifyVoteFail(String participantKey, JSONObject votingError) {
        notifyVoteFail(participantKey, votingError, null);
    }

    /**
     * Loads the participant and its contest in a read and passes a null Realm. Nothing happens
     * when the participant is missing; when the contest is missing, detachNotifyOnVoteError
     * ignores the call.
     */
    public void notifyVoteFail(String participantKey, JSONObject votingError, VoteErrorListener errorListener) {
        BelsatroRealmHelper.read(r -> {
            BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);
            if (participantData != null) {
                BelsatroContestData contestData = BelsatroContestData.getContest(r, participantData.getContestKey());
                detachNotifyOnVoteError(null, contestData, participantData, errorListener, votingError);
            }
        }).runTransactionAsync();
    }

    public void removeContestListener(final String contestKey, VoteListener voteListener) {
        removeListener(contestKey, null, voteListener);
    }

    public void removeListener(String contestKey, final String participantKey, VoteListener voteListener) {
        // Uses the same key rule as addVoteListener. An emptied set stays in the map under its
        // key.
        String key = !CTextUtils.isEmpty(participantKey) ? participantKey : contestKey;
        synchronized (voteListenerMap) {
            Set<VoteListener> listeners = voteListenerMap.get(key);
            if (listeners != null && listeners.remove(voteListener)) {
                voteListenerMap.put(key, listeners);
            }
        }
    }

    /**
     * Set multiple votes (ratings) for given contest - PARTICIPANT_KEY
     *
     * @param type              (types: sub_rating, rating, voteonly)
     * @param contestKey        for vote
     * @param participantKey    for which to give vote
     * @param rating            if given as "total" rating, cannot be null, except when saving sub-ratings
     * @param subRatings        given underlying sub ratings, null if none, both given as final vote result,
     *                          normally if null, user wants to reset sub ratings or sub ratings are not used
     * @param voteListener      to inform on vote action success (for UI)
     * @param errorListener     to inform on vote action error (for UI)
     * @param updateContestList when true, the rating is kept pending instead of being sent right away
     */
    public void setMultiVote(final String type, final String contestKey, final String participantKey, final Integer rating, final Map<String, Integer> subRatings, VoteListener voteListener, VoteErrorListener errorListener, final boolean updateContestList, final Integer participantPosition) {
        // Neither a total rating nor any sub-rating means there is nothing to store, so no
        // transaction is opened.
        final String ratingType = type;
        if (rating == null && (subRatings == null || subRatings.isEmpty())) {
            d("No rating or subRating given");
            return;
        }
        BelsatroRealmHelper.transaction(r -> {
            final BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);

            if (contestData == null) {
                return;
            }

            final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);

            BelsatroContestConfig contestConfig = contestData.getContestConfig();
            // && binds tighter than ||, so a vote is rejected if the user is not logged in, or if
            // the contest disallows anonymous voting and the user is anonymous.
            if (!BelsatroSettings.user().isLoggedIn() || !contestConfig.isAnonymousVoting() && BelsatroSettings.user().isAnonymous()) {
                if (unAuthorizedVoteListener != null) {
                    detachNotifyOnVoteError(r, contestData, participantData, errorListener, null);
                    unAuthorizedVoteListener.onUnAuthorizedVote(contestData.getKey());
                }
                return;
            }


            if (participantData == null) {
                e("Unable to set Rating for participant[%s]", participantKey);
                return;
            }

            // update Realm
            VoteCountData voteCountData = participantData.getVoteCountData();
            BelsatroMyVotes myVotes = voteCountData.getMyVotes();

            r.copyToRealmOrUpdate(contestData);

            // set sub ratings
            // and calculate how many votes overall this will add
            int myRatingValue = rating != null ? rating : 0;
            // When sub-ratings are given, their sum replaces the total rating, and null values
            // count as 0. Example: {a: 3, b: 4} stores 7 even if rating is 5. Each sub-rating
            // becomes its own Realm object in the list stored on my votes.
            if (subRatings != null) {
                myRatingValue = 0;
                RealmList<BelsatroSubRating> subRatingRealmList = new RealmList<>();
                Iterator<String> it = subRatings.keySet().iterator();
                String subKey;
                BelsatroSubRating subRating;
                Integer subVal;
                while (it.hasNext()) {
                    subKey = it.next();
                    subRating = r.createObject(BelsatroSubRating.class);
                    subRating.setSubratingId(subKey);
                    subVal = subRatings.get(subKey);
                    myRatingValue = myRatingValue + (subVal != null ? subVal : 0);
                    subRating.setValue(subVal != null ? subVal : 0);
                    subRatingRealmList.add(r.copyToRealm(subRating));
                    d("subRating[%s]: %d", subRating.getSubratingId(), subRating.getValue());
                }

                myVotes.setSubRatings(subRatingRealmList);
            }

            final int myRealVotesFromServer = myVotes.getTotalCount();

            // The raw unique voter count is recorded as the previous count only when the
            // participant has no earlier vote of mine.
            if (myRealVotesFromServer <= 0) {
                myVotes.setPreviousUniqueVoterCount(voteCountData.getRawUniqueVoterCount());
            }

            // A rating replaces the earlier value instead of adding to it. Example: changing 2 to
            // 4 stores 4 as both the free and the total count; paid counts are untouched.
            myVotes.setFreeCount(myRatingValue);
            myVotes.setTotalCount(myRatingValue);

            voteCountData.setMyVotes(r.copyToRealm(myVotes));
            if (participantPosition != null) {
                voteCountData.setPosition(participantPosition);
            }

            participantData.setVoteCountData(r.copyToRealmOrUpdate(voteCountData));
            r.copyToRealmOrUpdate(participantData);


            PendingVote pendingVote;
            // store the pending rating, one per participant
            synchronized (pendingVoteMap) {
                // An existing pending vote is reused and keeps the type it was created with.
                // ratingType only applies when a new entry is created here.
                pendingVote = pendingVoteMap.get(participantKey);
                if (pendingVote == null) {
                    pendingVote = new PendingVote(UUID.randomUUID().toString(), contestKey, participantKey, ratingType, contestData.getVeri());
                }

                BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
                if (ratingConfig != null) {
                    // Ratings are held back when every participant must be rated or the contest
                    // has a submit button; submitPendingVotes then sends them.
                    pendingVote.setWaitingSubmit(ratingConfig.isAllRatingsRequired() || ratingConfig.isSubmitButton());
                }

                // Overwrites rather than accumulates, unlike vote deltas. Only the latest rating
                // and sub-ratings are sent.
                pendingVote.setFreeVotes(myRatingValue);
                pendingVote.setPaidVotes(0);
                pendingVote.setSubRatings(subRatings);
                pendingVote.setVoteListener(voteListener);
                pendingVote.setErrorListener(errorListener);

                pendingVoteMap.put(participantKey, pendingVote);
            }

            // Ratings that are not held are posted at once, without the delayed send used for
            // votes.
            if (updateContestList || pendingVote.isWaitingSubmit()) {
                d("Rating waiting to be submitted p[%s]", participantKey);
            } else {
                postPendingVoteToServer(pendingVote, null);
            }

        }).onSuccess(() -> {
            // Listeners are told from a fresh transaction after the commit, so they read the
            // stored values.
            i("rating set!");
            internalNotifyOnVoteChange(contestKey, participantKey);
        }).onError((e) -> {
            w(e, "Error setting Rating");
            notifyVoteFail(participantKey, null);
        }).runTransactionAsync();
    }

    /**
     * Add a vote to given contest - PARTICIPANT_KEY
     *
     * @param contestKey           for vote
     * @param participantKey       for which to give vote
     * @param rating               given, null if not available
     * @param subRatings           given underlying sub ratings, null if none
     * @param statusChangeListener callback for status
     */
    public void setRating(String contestKey, String participantKey, Integer rating, Map<String, Integer> subRatings, VoteListener statusChangeListener, VoteErrorListener errorListener) {
        // A non-empty sub-rating map selects the sub_rating type; otherwise the type is rating.
        // The rating is never held for the contest list, and no list position is set.
        String ratingType = subRatings != null && !subRatings.isEmpty() ? "sub_rating" : "rating";
        setMultiVote(ratingType, contestKey, participantKey, rating, subRatings, statusChangeListener, errorListener, false, null);
    }

    public void setUnAuthorizedVoteListener(UnAuthorizedVoteListener unAuthorizedVoteListener) {
        this.unAuthorizedVoteListener = unAuthorizedVoteListener;
    }

    public void setUnVote(String contestKey, String participantKey, VoteListener statusChangeListener, VoteErrorListener errorListener) {
        // Always passes confirmed, so removing a vote never waits for the confirm popup.
        internalOnVoteClick(contestKey, participantKey, statusChangeListener, errorListener, true, true);
    }

    public void setVote(String contestKey, String participantKey, VoteListener statusChangeListener, VoteErrorListener errorListener, boolean confirmed) {
        internalOnVoteClick(contestKey, participantKey, statusChangeListener, errorListener, false, confirmed);
    }

    /**
     * Submit current contest ratings/votes that are pending and set contest to "submitted" state
     *
     * @param contestData data for which to submit votes/ratings for, uses participant count to determine submission state
     * @param resultWhen  when anything happens result will be called here
     */
    public void submitPendingVotes(BelsatroContestData contestData, BelsatroResultListener<Boolean> resultWhen) {
        // Runs on a worker thread and copies the contest's pending votes under the lock, so the
        // network posts happen outside it.
        BelsatroWorkService.execute(() -> {
            final List<PendingVote> pendingRatingVoteCopy;

            synchronized (pendingVoteMap) {
                pendingRatingVoteCopy = new ArrayList<>();
                for (PendingVote pendingVote : pendingVoteMap.values()) {
                    if (contestData.getKey().equals(pendingVote.getContestKey())) {
                        pendingRatingVoteCopy.add(pendingVote);
                    }
                }
            }
            final BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
            final int pendingRatings = pendingRatingVoteCopy.size();

            // When every participant must be rated, the count of pending entries must reach the
            // participant count; otherwise one pending entry is enough. Example: 4 participants,
            // all required, 3 pending gives false. Nothing is sent and resultWhen receives FALSE
            // on the UI thread.
            boolean isVotesSubmitted = (ratingConfig != null && ratingConfig.isAllRatingsRequired() && pendingRatings >= contestData.getParticipantCount()) || ((ratingConfig == null || !ratingConfig.isAllRatingsRequired()) && pendingRatings > 0);
            // A single field, so a later submit replaces the listener of an earlier one that is
            // still waiting.
            pendingRatingsListener = resultWhen;
            submittedContestsMap.put(contestData.getKey(), isVotesSubmitted);

            if (isVotesSubmitted) {
                // Each vote is posted immediately. The entries are then removed from the map so
                // that no delayed send picks them up again. TRUE reaches resultWhen only through
                // the rating response handler, once pendingVoteMap is empty.
                for (PendingVote pendingVote : pendingRatingVoteCopy) {
                    postPendingVoteToServer(pendingVote, null);
                }

                synchronized (pendingVoteMap) {
                    for (PendingVote pendingVote : pendingRatingVoteCopy) {
                        pendingVoteMap.remove(pendingVote.getParticipantKey());
                    }
                }
            } else {
                pendingRatingsListener = null;
                BelsatroWorkService.runOnUiThread(() -> {
                    if (resultWhen != null) {
                        resultWhen.onResult(Boolean.FALSE);
                    }
                });
            }

            d("submitContestRatings() c[%s]: %d isSubmitted: %s", contestData.getKey(), pendingRatings, isVotesSubmitted);
        });
    }

    /**
     * Returns null when the vote may proceed. Code 449 is returned when paid votes are allowed, so
     * the caller may open the shop, and 450 otherwise. Removing a vote from a participant with no
     * free votes returns an object without an error_code, which the caller treats as a no-op.
     */
    private JSONObject isFreeVoteOk(Realm r, BelsatroContestData contestData, BelsatroParticipantData participantData, boolean isUnVote) {
        if (!isUnVote) {
            if (!canGiveFreeVote(contestData, participantData, r)) {
                d("Not enough free votes to vote[%d]", 1);
                if (contestData.isPaidVoteAllowed()) {
                    return makeErrorJson(449, BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_buy_more));
                } else if (contestData.isRemoveVoteAllowed()) {
                    return makeErrorJson(450, BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_unvote));
                } else {
                    return makeErrorJson(450, BelsatroSettings.getString(R.string.belsatro_free_votes), BelsatroSettings.getString(R.string.belsatro_unvote));
                }
            }
        } else if (participantData.getVoteCountData().getMyVotes().getFreeCount() < 1) {
            d("Not enough free votes on participant to remove");
            return new JSONObject();
        }

        return null;
    }

    /**
     * Builds the error shape read elsewhere: error_code, title and description. A JSONException is
     * only logged, and whatever was put so far is returned.
     */
    private JSONObject makeErrorJson(final int errorCode, final String title, final String description) {
        final JSONObject error = new JSONObject();

        try {
            error.put("error_code", errorCode);
            error.put("title", title);
            error.put("description", description);
        } catch (JSONException e) {
            w("Error creating Error JSON");
        }

        return error;
    }

    private void openShop(final BelsatroContestData contestData, final BelsatroParticipantData participant) {
        // Opens the contest's shop with the contest and participant keys; participant must not be
        // null.
        new OnBelsatroContentClick().setTarget("shop")
                .setKey(contestData.getShopKey())
                .setContestKey(contestData.getKey())
                .setParticipantKey(participant.getKey())
                .openContent();
    }

    /**
     * Ratings and sub-ratings go through the rating request with the free count as the value. On
     * error, the participant's local values are reset. Any other type goes through the vote
     * request with the free count only; the paid count is not sent. afterVote receives the request
     * result in both cases.
     */
    private void postPendingVoteToServer(final PendingVote pendingVote, final BelsatroResultListener<Boolean> afterVote) {
        final String forContest = pendingVote.getContestKey();
        final String forParticipant = pendingVote.getParticipantKey();

        switch (pendingVote.getType()) {
            case "sub_rating":
            case "rating":
                new PerformBackendRating(forContest, forParticipant, pendingVote.getFreeVotes(), pendingVote.getSubRatings(), pendingVote.getVeri())
                        .setOnErrorListener(errorCode -> resetParticipantRating(pendingVote))
                        .setOnAfterRequestListener(result -> {
                            boolean isPending = false;
                            synchronized (pendingVoteMap) {
                                // The entry is removed, then it is checked whether any pending
                                // vote of any contest remains. The flag is true when none remain.
                                pendingVoteMap.remove(pendingVote.getParticipantKey());
                                isPending = pendingVoteMap.isEmpty();
                            }

                            // notify once no pending votes are left
                            if (isPending) {
                                // Listeners are notified, and the submit listener fired, only by
                                // the response that empties the map. Earlier responses in a batch
                                // stay silent.
                                internalNotifyOnVoteChange(forContest, forParticipant, pendingVote.getVoteListener());

                                if (pendingRatingsListener != null) {
                                    pendingRatingsListener.onResult(Boolean.TRUE);
                                    pendingRatingsListener = null;
                                }
                            }

                            if (afterVote != null) {
                                afterVote.onResult(result);
                            }
                        }).runRequest();
                break;
            default:
                d("sendPendingVoteToBackend");
                new PerformBackendVote(pendingVote.getContestKey(), pendingVote.getParticipantKey(), pendingVote.getFreeVotes(), pendingVote.getVeri())
                        .setOnAfterRequestListener(result -> {
                            if (afterVote != null) {
                                afterVote.onResult(result);
                            }
                        })
                        .runRequest();
                break;
        }
    }

    /**
     * Clears every local vote value of the participant: free, paid and total counts, sub-ratings
     * and the voted flag. notifyVoteFail runs after the transaction whether it succeeded or not,
     * and uses the pending vote's error listener.
     */
    private void resetParticipantRating(PendingVote pendingVote) {
        String forParticipant = pendingVote.getParticipantKey();
        BelsatroRealmHelper.transaction(r -> {
            final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, forParticipant);

            if (participantData == null) {
                e("Unable to set Rating for participant[%s]", forParticipant);
                return;
            }

            VoteCountData voteCountData = participantData.getVoteCountData();
            BelsatroMyVotes myVotes = voteCountData.getMyVotes();

            myVotes.setTotalCount(0);
            myVotes.setFreeCount(0);
            myVotes.setPaidCount(0);
            myVotes.setSubRatings(null);
            myVotes.setVoted(false);

            voteCountData.setMyVotes(r.copyToRealm(myVotes));
            participantData.setVoteCountData(r.copyToRealmOrUpdate(voteCountData));
            r.copyToRealmOrUpdate(participantData);
            d("resetParticipantRating() p[%s]", forParticipant);
        }).onAfterTransaction((isSuccess) -> {
            notifyVoteFail(forParticipant, null, pendingVote.getErrorListener());
        }).runTransactionAsync();
    }

    private List<String> saveGivenVote(Realm r, BelsatroParticipantData participantData, final int freeVotesDelta, final int paidVotesDelta) {
        final int totalVotesChange = freeVotesDelta + paidVotesDelta;
        List<String> givenVoteIds = new ArrayList<>();
        // Creates one row per unit of the combined delta. The first freeVotesDelta rows are type 0
        // and the rest type 1. Example: free 1, paid 2 gives types 0, 1, 1. Free -1, paid 2 gives
        // one type 1 row. A zero or negative sum creates nothing. The ids let a failed send remove
        // these rows.
        for (int i = 0; i < totalVotesChange; i++) {
            int type = i < freeVotesDelta ? 0 : 1;

            GivenVote givenVote = new GivenVote();
            String voteId = UUID.randomUUID().toString();
            givenVoteIds.add(voteId);

            givenVote.setVoteId(voteId);
            givenVote.setType(type);
            givenVote.setParticipantKey(participantData.getKey());
            givenVote.setContestKey(participantData.getContestKey());
            givenVote.setTimestamp(new Date());

            r.copyToRealmOrUpdate(givenVote);
        }


        return givenVoteIds;
    }

    /**
     * Notifies without a caller-specific listener.
     */
    private void internalNotifyOnVoteChange(String contestKey, String participantKey) {
        internalNotifyOnVoteChange(contestKey, participantKey, null);
    }

    /**
     * Notify all vote change listeners
     *
     * @param participantKey to notify for, null/empty if not
     * @param listener       to inform of data
     */
    private void internalNotifyOnVoteChange(String contestKey, String participantKey, VoteListener listener) {
        // Reloads the data by key in a new transaction and reports zero deltas. A null or empty
        // participant key notifies only for the contest.
        BelsatroRealmHelper.transaction(r -> {
            BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);
            BelsatroParticipantData participantData = !TextUtils.isEmpty(participantKey) ? BelsatroParticipantData.getContestParticipant(r, participantKey) : null;
            if (contestData != null) {
                detachNotifyOnVoteChange(r, contestData, participantData, listener, 0, 0);
            }
        }).runTransactionAsync();
    }

    /**
     * <b>Vote UI clicked, procedure:</b> <br>
     * [OK for free vote] => save vote locally and schedule it to be sent <br>
     * [OK for unvote] => remove free vote and schedule it to be sent <p>
     * <p>
     * [FAIL/OutOfFreeVotes] => error reported, shop opened when star votes can be bought <br>
     *
     * @param statusChangeListener (optional) notified of the vote change when a vote is performed
     */
    private void internalOnVoteClick(final String contestKey, final String participantKey, VoteListener statusChangeListener, VoteErrorListener errorListener, final boolean isUnVote, final boolean isConfirmed) {
        // Checks run in this order: missing data (452), confirm popup not confirmed (455),
        // unauthorised user, contest not running (452), then free vote availability. Only a
        // request that passes every check changes data.
        BelsatroRealmHelper.transaction(r -> {
            final BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(r, participantKey);
            final BelsatroContestData contestData = BelsatroContestData.getContest(r, contestKey);

            // This path cannot use detachNotifyOnVoteError, which ignores calls when either object
            // is null. It copies whatever exists and posts the 452 error itself.
            if (participantData == null || contestData == null) {
                if (contestData == null) {
                    w("Contest[%s] data is null", contestKey);
                }
                if (participantData == null) {
                    w("Contest[%s] participant is null", contestKey);
                }
                final JSONObject endedError = makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), "");
                final BelsatroContestData contestCopy = contestData != null && contestData.isManaged() ? r.copyFromRealm(contestData) : contestData;
                final BelsatroParticipantData participantCopy = participantData != null && participantData.isManaged() ? r.copyFromRealm(participantData) : participantData;
                if (errorListener != null) {
                    BelsatroWorkService.runOnUiThread(() -> errorListener.onVoteError(contestCopy, participantCopy, endedError));
                }

                return;
            }

            // Runs before the login check, so an unconfirmed vote reports 455 even when the user
            // is not logged in.
            if (checkConfirmPopUp(contestData) && !isConfirmed) {
                detachNotifyOnVoteError(r, contestData, participantData, errorListener, makeErrorJson(455, BelsatroSettings.getString(R.string.belsatro_contest_vote_not_confirmed), ""));

                return;
            }


            JSONObject failReason;
            int freeChange = 0;
            int paidChange = 0;

            BelsatroContestConfig contestConfig = contestData.getContestConfig();
            // && binds tighter than ||: the vote is rejected when not logged in, or when the user
            // is anonymous and the contest disallows anonymous voting.
            if (!BelsatroSettings.user().isLoggedIn() || !contestConfig.isAnonymousVoting() && BelsatroSettings.user().isAnonymous()) {
                if (unAuthorizedVoteListener != null) {
                    detachNotifyOnVoteError(r, contestData, participantData, errorListener, null);
                    unAuthorizedVoteListener.onUnAuthorizedVote(contestData.getKey());
                }
                return;
            }


            d("onVote[%s]: %s", participantData.getTitle(), isUnVote);

            if (!contestData.isRunning()) {
                detachNotifyOnVoteError(r, contestData, participantData, errorListener, makeErrorJson(452, BelsatroSettings.getString(R.string.belsatro_contest_has_ended), ""));
                return;
            }

            // check if has enough free votes to give
            failReason = isFreeVoteOk(r, contestData, participantData, isUnVote);
            if (failReason != null) {
                // Only objects with an error_code are errors. The empty object from isFreeVoteOk,
                // an unvote with nothing to remove, falls through and does nothing.
                if (failReason.has("error_code")) {
                    w("Voting FREE not ok: %s", failReason.toString());
                    detachNotifyOnVoteError(r, contestData, participantData, errorListener, failReason);
                    // When free votes are exhausted and star votes can be bought, the shop opens
                    // unless the contest has no shop key or uses the one_vs_one skin.
                    if (449 == failReason.optInt("error_code") && !TextUtils.isEmpty(contestData.getShopKey()) && !"one_vs_one".equals(contestData.getSkinType())) {
                        openShop(contestData, participantData);
                    }
                    return;
                }
            } else {
                freeChange = isUnVote ? -1 : 1;
                internalPerformVoteTransaction(r, contestData, participantData, freeChange, paidChange, statusChangeListener, false);

                // canGiveFreeVote sees the counts just written in this transaction. Example: a
                // per-participant free cap of 1 with the free count now 1 gives false, so the shop
                // opens if a star vote is still possible.
                if (!isUnVote && failReason == null && !TextUtils.isEmpty(contestData.getShopKey()) && !canGiveFreeVote(contestData, participantData, r) && canGiveStarVote(contestData, participantData)) {
                    if (!"one_vs_one".equals(contestData.getSkinType())) {
                        openShop(contestData, participantData);
                    }
                }
            }

        }).runTransactionAsync();
    }

    /**
     * Transaction method for vote actions, MUST BE run inside transaction!
     */
    private void internalPerformVoteTransaction(Realm r, BelsatroContestData contestData, BelsatroParticipantData participantData, final int freeVotesDelta, final int paidVotesDelta, VoteListener statusListener, final boolean resetRefreshTime) {
        // Must be called inside a Realm transaction, since it writes the participant, the contest
        // and GivenVote rows.
        final int totalVotesChange = freeVotesDelta + paidVotesDelta;
        List<String> givenVoteIds = saveGivenVote(r, participantData, freeVotesDelta, paidVotesDelta);

        final String contestKey = contestData.getKey();
        final String participantKey = participantData.getKey();

        // update Realm
        VoteCountData voteCountData = participantData.getVoteCountData();
        BelsatroMyVotes myVotes = voteCountData.getMyVotes();
        final int participantFreeUpdate = myVotes.getFreeCount();
        final int participantPaidUpdate = myVotes.getPaidCount();

        // if difference is less than 0, we are unvoting some votes
        final int changedFreeVotes = Math.max(participantFreeUpdate + freeVotesDelta, 0);
        final int changedPaidVotes = Math.max(participantPaidUpdate + paidVotesDelta, 0);

        myVotes.setFreeCount(changedFreeVotes);
        myVotes.setPaidCount(changedPaidVotes);
        myVotes.setTotalCount(changedPaidVotes + changedFreeVotes);
        // The previous unique voter count is refreshed on every vote, unlike ratings, which set it
        // only before the first one.
        myVotes.setPreviousUniqueVoterCount(voteCountData.getRawUniqueVoterCount());

        voteCountData.setMyVotes(r.copyToRealm(myVotes));

        participantData.setVoteCountData(r.copyToRealmOrUpdate(voteCountData));
        r.copyToRealmOrUpdate(participantData);

        // contest
        VoteCountData voteCountDataContest = contestData.getVoteCountData();
        BelsatroMyVotes myVotesContest = voteCountDataContest.getMyVotes();

        // if difference is less than 0, we are unvoting some votes
        myVotesContest.setFreeCount(Math.max(0, myVotesContest.getFreeCount() + freeVotesDelta));
        myVotesContest.setPaidCount(Math.max(0, myVotesContest.getPaidCount() + paidVotesDelta));
        myVotesContest.setTotalCount(myVotesContest.getFreeCount() + myVotesContest.getPaidCount());

        voteCountDataContest.setTotalVoteCount(voteCountDataContest.getTotalVoteCount() + totalVotesChange);
        // The internal update time marks when this device last changed the contest's counts.
        voteCountDataContest.setInternalUpdateTime(new Date());
        voteCountDataContest.setMyVotes(r.copyToRealm(myVotesContest));

        contestData.setVoteCountData(r.copyToRealmOrUpdate(voteCountDataContest));
        r.copyToRealmOrUpdate(contestData);


        PendingVote pendingVote;
        // schedule vote send to backend, only one vote/participant on demand
        synchronized (pendingVoteMap) {
            pendingVote = pendingVoteMap.get(participantKey);
            if (pendingVote == null) {
                pendingVote = new PendingVote(UUID.randomUUID().toString(), contestKey, participantKey, "voteonly", contestData.getVeri());
            }

            BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
            if (ratingConfig != null) {
                pendingVote.setWaitingSubmit(ratingConfig.isAllRatingsRequired() || ratingConfig.isSubmitButton());
            }

            // Votes accumulate until the delayed send takes the entry. Example: vote, unvote, vote
            // within the delay leaves free +1 to send.
            pendingVote.setFreeVotes(pendingVote.getFreeVotes() + freeVotesDelta);
            pendingVote.setPaidVotes(pendingVote.getPaidVotes() + paidVotesDelta);

            pendingVoteMap.put(participantKey, pendingVote);
        }

        d("onVote[%s] free[%d] star[%d]", participantKey, freeVotesDelta, paidVotesDelta);

        detachNotifyOnVoteChange(r, contestData, participantData, statusListener, freeVotesDelta, paidVotesDelta);

        // send the vote after a short delay; if sending fails, the locally saved given votes are removed
        if (!resetRefreshTime) {
            scheduleVoteSending(participantKey, () -> {
                BelsatroRealmHelper.transaction(r1 -> {
                    GivenVote.removeGivenVotes(r1, givenVoteIds);
                }).runTransactionAsync();
            });
        }
    }

    /**
     * Schedule vote to be posted once to server
     */
    private void scheduleVoteSending(final String key, final Runnable afterFail) {
        // Debounces sends per participant. An existing entry is reused with the afterFail it was
        // created with, and only its timer is restarted. Example: taps at 0 and at 300 of the
        // delay unit give a single send 500 after the second tap.
        synchronized (scheduledVoteRequests) {
            ScheduledVote scheduledVote = scheduledVoteRequests.get(key);
            if (scheduledVote == null) {
                scheduledVote = new ScheduledVote(key, afterFail);
            }

            // cancel(false) stops a send that has not started yet but does not interrupt one
            // already running.
            scheduledVote.cancel();
            scheduledVote.setFuture(BelsatroWorkService.runDelayedAsync(scheduledVote, VOTE_DELAY));

            scheduledVoteRequests.put(key, scheduledVote);
        }
    }

    /**
     * The delayed task for one participant. It takes that participant's merged pending vote, posts
     * it, and on failure runs the afterVoteFail cleanup.
     */
    public class ScheduledVote implements Runnable {
        private final String participantKey;
        private final Runnable afterVoteFail;
        /**
         * Handle of the latest scheduling, used by cancel when the delay is restarted.
         */
        private ScheduledFuture<?> future;

        private ScheduledVote(String participantKey, Runnable afterVoteFail) {
            this.participantKey = participantKey;
            this.afterVoteFail = afterVoteFail;
        }

        public void cancel() {
            if (future != null) {
                // false means a run that has already started is allowed to complete.
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            // notify that there is no need to schedule request
            synchronized (scheduledVoteRequests) {
                // Removed first, so a vote arriving during the send schedules a fresh task instead
                // of reusing this one.
                scheduledVoteRequests.remove(participantKey);
            }

            // get pending votes and remove from pending map
            PendingVote pendingVote = null;
            synchronized (pendingVoteMap) {
                // Taking and removing the entry under the lock means deltas added afterwards go
                // into a new PendingVote for a later send.
                pendingVote = pendingVoteMap.remove(participantKey);
            }

            // The entry can be gone, for example after clearUnsentPendingVotes or a submit already
            // sent it.
            if (pendingVote == null) {
                return;
            }

            i("Performing vote contest[%s] participant[%s] freeChange[%d] starChange[%d]",
                    pendingVote.getContestKey(), pendingVote.getParticipantKey(), pendingVote.getFreeVotes(), pendingVote.getPaidVotes());

            final ScheduledVote scheduledVote = this;
            synchronized (pendingResultSet) {
                // Marks the request as in flight, so hasPendingVotes reports true until the
                // response arrives.
                pendingResultSet.add(participantKey);
            }
            postPendingVoteToServer(pendingVote, result -> scheduledVote.onAfterVoteRequest(result));
        }

        public void setFuture(ScheduledFuture<?> future) {
            this.future = future;
        }

        private void onAfterVoteRequest(Boolean result) {
            // A missing result is treated as a failure.
            if (result == null) {
                result = Boolean.FALSE;
            }

            synchronized (pendingResultSet) {
                pendingResultSet.remove(participantKey);
            }

            // Only failures run the cleanup; a successful send leaves the saved GivenVote rows in
            // place.
            if (!result && afterVoteFail != null) {
                afterVoteFail.run();
            }
        }
    }
}
