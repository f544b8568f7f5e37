/*
 * Hosts one contest screen. It reads the contest key from its arguments, builds a single
 * ContestDataLoader and, on each data update, sets the end-time card and puts a child fragment
 * into the base layout. Contests in setup or announced state get an announcement fragment, and its
 * "running" result triggers a new content update. Running and finished contests get a skin chosen
 * by an optional factory, then by contest type, then by skin type, and the skin is handed the same
 * loader. Back and up presses go to the skin when it handles them. Votes with a positive count
 * show a thanks popup only while this fragment is on top.
 */
package com.belsatro.sdk.activity.contest;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.content.popup.BelsatroAnnouncedFragment;
import com.belsatro.sdk.activity.contest.ordering.ContestOrderingFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroPollContestFragment;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.time.StartAndEndTimeView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroContestFragment extends BelsatroContentFragment implements OnBackListener {

    //Widescreen images used for contest
    public static final double CONTEST_IMAGE_RATIO = 16d/9d;

    /**
     * Created in the first updateContent and reused, so later updates only call load again on the
     * same loader and its listeners.
     */
    private ContestDataLoader contestDataLoader;

    private CardView endTimeCard;
    private StartAndEndTimeView timeView;

    /**
     * Stays null while the announcement fragment is shown; once it is set, later data updates
     * never replace the skin.
     */
    private Fragment skinnedContestFragment;

    /**
     * Activity from the latest updateContent, used by the vote listener to show the thanks popup.
     */
    private BelsatroScreenActivity act;

    private final VoteListener voteListener = (contest, participant, count) -> {
        if (count > 0 && participant != null && this.isFragmentOnTop) {
            BelsatroVoteService.showThanksPopup(contest, participant, this.act, null);
        }
    };

    private void analyticsContestOpen() {
        String contestKey = getContestKey();
        // The event is tied to this fragment's lifecycle through startObservingLifecycle, with
        // "open" and "close" as its action pair.
        BelsatroAnalytic.event("contest").setAction("open", "close").addData("key", contestKey)
                .startObservingLifecycle(this);
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_contest_base_fragment;
    }

    @Override
    public boolean onBackPressed() {
        // When the skin does not handle back presses, the press is reported as not consumed.
        if (skinnedContestFragment instanceof OnBackListener) return ((OnBackListener) skinnedContestFragment).onBackPressed();
        return false;
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedState) {
        endTimeCard = (CardView) findViewById(R.id.contest_bottom_control_card);
        timeView = (StartAndEndTimeView) findViewById(R.id.contest_time_center_time_view);
        timeView.setTextColor(Color.WHITE);

        String contestKey = getContestKey();
        // A key restored from saved state replaces the argument key for this validity check only;
        // updateContent still reads the arguments.
        if (savedState != null) contestKey = savedState.getString("intent_contest_key");

        // A missing or empty key closes the screen before any loading, and analytics are recorded
        // only for a valid key.
        if (contestKey == null || CTextUtils.isEmpty(contestKey)) {
            finish();
        } else {
            analyticsContestOpen();
        }
    }

    @Override
    public boolean onUpClick() {
        d("onUpClick");
        return onBackPressed();
    }

    @Override
    public void updateContent(BelsatroScreenActivity act, Bundle savedState) {
        this.act = act;
        final String contestKey = getContestKey();

        // The loading phase ends either through the delayed content phase in onDataUpdate or
        // through the error listener, which shows content without data.
        startLoadingPhase();

        if (contestDataLoader == null) {
            // The update interval is 24 hours, which is 86,400,000 ms. This fragment registers
            // both the vote listener and its data listener here.
            contestDataLoader = ContestDataLoader.init(act, contestKey)
                    .setDataUpdateInterval(TimeUnit.HOURS.toMillis(24))
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(true)
                    .setNeedsParticipantList(true)
                    .addVoteListener(voteListener)
                    .setNeedsFirebaseConnection(true)
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .addOnDataListener(this::onDataUpdate)
                    .addOnErrorListener((errorCode, errorMessage) -> startContentPhase());
        }


        // Runs on every content update, including the one triggered when the announcement fragment
        // reports "running".
        contestDataLoader.load();
    }

    private String getContestKey() {
        Bundle args = getArguments();
        // Missing arguments give a null key, and onLayoutCreated then finishes the screen.
        if (args == null) return null;
        return args.getString("intent_contest_key");
    }

    private void onDataUpdate(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        if (getContext() != null && contest != null) {
            // When this setting is off, the card stays hidden in every contest state, and the
            // announcement fragment is never shown.
            if (BelsatroSettings.getBoolean(R.bool.belsatro_is_contest_end_time_shown)) {
                switch (BelsatroContestData.ContestState.getContestState(contest)) {
                    case SETUP: case ANNOUNCED:
                        endTimeCard.setVisibility(View.GONE);
                        showAnnouncedPopup(contest, participants);
                        // Returning here skips the styling and skin creation, so no skin exists
                        // while the contest is only announced.
                        return;
                    case RUNNING:
                        endTimeCard.setVisibility(View.VISIBLE);
                        // Clears any "has ended" text left from an earlier finished state, so the
                        // running prefix and countdown show again.
                        timeView.overrideText(null);
                        timeView.setTextPrefix(BelsatroSettings.getString(R.string.belsatro_contest_status_running).toUpperCase());
                        break;
                    case FINISHED:
                        endTimeCard.setVisibility(View.VISIBLE);
                        timeView.overrideText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
                        break;
                }
            } else {
                endTimeCard.setVisibility(View.GONE);
            }

            StyleUtilEngine styleUtil = BelsatroUtil.style(contest.getStyle());
            timeView.setCountDownUntilDate(contest.getContestConfig().getEnd());
            timeView.setFont(styleUtil.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
            setEndTimeCardColor();

            // Content appears 400 ms after the data, whatever the contest state.
            startContentPhaseWithDelay(400);

            if (skinnedContestFragment == null) {
                skinnedContestFragment = getContestSkin(contest);

                if (skinnedContestFragment instanceof ContestSkinFragment) {
                    ((ContestSkinFragment) skinnedContestFragment).setContestDataLoader(contestDataLoader);
                }

                Bundle args = getArguments();
                // Reuses this fragment's own argument bundle when there is one, so the skin gets
                // the same extras plus the contest key.
                if (args == null) args = new Bundle();
                args.putString("intent_contest_key", getContestKey());
                skinnedContestFragment.setArguments(args);
                // Replaces whatever is in the base layout, including an announcement fragment
                // shown earlier.
                replaceFragment(R.id.belsatro_contest_base_layout, skinnedContestFragment, false, false);
            } else if (contestDataLoader != null) {
                contestDataLoader.removeOnDataListener(this::onDataUpdate);
            }
        }
    }

    private void setEndTimeCardColor() {
        BelsatroScreenData screen = BelsatroSettings.getCurrentScreen();
        // Without a current screen, the card keeps its existing background color.
        if (screen == null) return;

        int defaultColor = BelsatroSettings.getColor(R.color.belsatro_primary);
        BelsatroStyle style = screen.getToolbar().getStyle();

        // Falls back to the primary color when the toolbar has no style or background. The same
        // color is passed to hexToColor as its fallback.
        if (style == null || style.getBgColor() == null) {
            endTimeCard.setCardBackgroundColor(defaultColor);
            return;
        }
        endTimeCard.setCardBackgroundColor(BelsatroUtil.color().hexToColor(style.getBgColor(), defaultColor));
    }

    private void showAnnouncedPopup(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        BelsatroAnnouncedFragment announcedFragment = new BelsatroAnnouncedFragment();
        announcedFragment.contest = contest;
        announcedFragment.participants = participants;
        // Only a "running" result reloads the screen; any other result leaves the announcement
        // fragment in place.
        announcedFragment.resultListener = (state) -> {
            if ("running".equals(state)) {
                updateContent();
            }
        };
        replaceFragment(R.id.belsatro_contest_base_layout, announcedFragment, false, false);
    }

    private Fragment getContestSkin(BelsatroContestData contest) {
        if (contest == null) return new BelsatroDefaultContestFragment();
        BelsatroContestFactory contestFactory = BelsatroSettings.factory().getContestFactory();

        // A factory-made fragment takes precedence; a null factory or a null fragment falls
        // through to the built-in choices.
        if (contestFactory != null) {
            Fragment fragment = contestFactory.makeContestFragment(contest);
            if (fragment != null) {
                return fragment;
            }
        }

        // Ordering contests also hide the countdown view, which stays hidden for this fragment
        // afterwards.
        if ("ordering".equals(contest.getContestType())) {
            timeView.setVisibility(View.GONE);
            return new ContestOrderingFragment();
        }

        String skinType = contest.getSkinType();
        d("checkSkinType: %s", skinType);
        if (CTextUtils.isEmpty(skinType)) return new BelsatroDefaultContestFragment();

        // "default", "comments", "inline" and any unrecognised skin type all get the default skin.
        switch (skinType) {
            case "one_vs_one":
                return new BattleContestFragment();

            case "poll":
                return new BelsatroPollContestFragment();

            //Fallthrough
            case "default":
            case "comments":
            case "inline":
            default:
                return new BelsatroDefaultContestFragment();
        }
    }

}
