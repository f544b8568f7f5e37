/*
 * Shows contest participants in a vertical RecyclerView whose adapter supports drag-and-drop
 * reordering. Contest data comes from the inherited loader. It is bound once in updateContent and
 * again on every later data callback through bindContest, which styles the screen and feeds the
 * adapter. The order is saved on pause, on submit and before sharing. The share panel sits below
 * the screen and slides up once a save completes; back press slides it down again. Pending votes
 * for the bound contest are submitted on destroy.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestSkinFragment;
import com.belsatro.sdk.activity.contest.share.ContestShareFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

import java.util.List;

public class ContestOrderingFragment extends ContestSkinFragment implements OnBackListener {

    /**
     * Uses the larger of window height and width, so moving the share panel down by this amount
     * pushes it off screen in either orientation.
     */
    public final int windowSize = Math.max(BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext()),
            BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext()));
    /**
     * True while the share panel is slid up. onBackPressed reads it to decide whether to consume
     * the back press.
     */
    public boolean shareShown = false;

    public RecyclerView recyclerView;
    public ParticipantOrderingAdapter adapter;

    public BelsatroContestData contest;

    public ContestShareFragment shareFragment;
    public FrameLayout shareLayout;
    public CardView submitButtonCard;
    public TextView submitButtonText;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_ordering_fragment;
    }

    @Override
    public final boolean onBackPressed() {
        // Returning true consumes the back press by hiding the panel. Returning false leaves back
        // handling to the caller.
        if (shareShown) {
            shareLayout.animate()
                    .translationY(windowSize)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(400)
                    .start();
            shareShown = false;
            return true;
        }
        return false;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = getContext();
        if (context == null) return;

        // Centers the list on wide screens, with a 16dp minimum side padding. At width 1200 and
        // max 800, each side gets 200 px. At width 820, each side gets 10 px, so the 16dp minimum
        // wins. The same calculation runs in onLayoutCreated.
        int maxRecyclerWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int screenWidth = BelsatroUtil.view().getWindowWidth(context);
        if (screenWidth <= maxRecyclerWidth) {
            recyclerView.setPadding(0, 0, 0, 0);
            return;
        }

        int minHorizontalPadding = BelsatroUtil.view().dpToPx(16f);
        int horizontalPadding = Math.max((screenWidth - maxRecyclerWidth) / 2, minHorizontalPadding);
        recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
    }

    @Override
    public final void onDestroy() {
        // contest is set only by bindContest, so nothing is submitted if data never arrived. The
        // submit runs before super.onDestroy.
        if (contest != null) {
            BelsatroVoteService.getInstance().submitPendingVotes(contest, null);
            d("Submit pending votes");
        }
        super.onDestroy();
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle saveArgs) {
        shareLayout = findViewById(R.id.belsatro_contest_ordering_share_fragment_layout);
        // The share panel starts off screen and is animated in by onOkClick.
        shareLayout.setTranslationY(windowSize);

        recyclerView = findViewById(R.id.belsatro_contest_ordering_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(layout.getContext(), RecyclerView.VERTICAL, false));

        submitButtonCard = findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_card);
        // Kept hidden until bindContest configures and shows it.
        submitButtonCard.setVisibility(View.GONE);

        submitButtonText = findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_text);

        // A zero change duration makes row updates redraw in place instead of cross-fading.
        if (recyclerView.getItemAnimator() != null) {
            recyclerView.getItemAnimator().setChangeDuration(0);
        }

        Context context = getContext();
        if (context != null) {
            int maxRecyclerWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
            int screenWidth = BelsatroUtil.view().getWindowWidth(context);
            if (screenWidth <= maxRecyclerWidth) {
                recyclerView.setPadding(0, 0, 0, 0);
            } else {
                int minHorizontalPadding = BelsatroUtil.view().dpToPx(16f);
                int horizontalPadding = Math.max((screenWidth - maxRecyclerWidth) / 2, minHorizontalPadding);
                recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            }
        }

        // Paired with startContentPhase at the end of bindContest.
        startLoadingPhase();
    }

    @Override
    public final void onOkClick() {
        QLog.d(getTag(), "on Share Button Click");

        // The panel is shown only from the save callback, so the share screen always follows a
        // completed save. shareFragment is refreshed first so it reflects the new order.
        adapter.saveOrderAsync(result -> {

            if (shareFragment != null) {
                shareFragment.updateContent();
            }

            // Slides translationY from windowSize to 0 over 400 ms. This mirrors the hide
            // animation in onBackPressed.
            ValueAnimator animation = ValueAnimator.ofInt(windowSize, 0);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(400);
            animation.addUpdateListener(valueAnimator -> {
                Integer progress = (Integer) valueAnimator.getAnimatedValue();
                shareLayout.setTranslationY(progress);
            });
            animation.start();

            shareShown = true;
        });
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saves with no listener, so nothing else happens after the write.
        adapter.saveOrderAsync(null);
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    public final void onSubmitClick(@Nullable View view) {
        // Saves the current order and then shows a short success toast.
        adapter.saveOrderAsync((BelsatroResultListener<Boolean>) result -> Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_submit_succeeded), Toast.LENGTH_SHORT).show());
    }

    /**
     * Used both directly and as the loader's data listener. A null contest, or a fragment without
     * a screen activity, leaves the earlier binding unchanged.
     */
    public final void bindContest(@Nullable BelsatroContestData contest, @Nullable List<BelsatroParticipantData> participants) {
        BelsatroScreenActivity screenActivity = getScreenActivity();
        if (contest == null || screenActivity == null) {
            return;
        } else {
            this.contest = contest;
        }

        // The list background is set only when the contest has a style. An empty bg color string
        // then falls back to white.
        BelsatroStyle style = contest.getStyle();
        int bgColor = Color.WHITE;
        if (style != null) {
            String bgColorString = style.getBgColor();
            if (!CTextUtils.isEmpty(bgColorString)) {
                bgColor = BelsatroUtil.color().hexToColor(bgColorString);
            }
            recyclerView.setBackgroundColor(bgColor);
        }

        // topN is the number of configured positions and fills the "share your top N" label.
        BelsatroContestOrderingData data = contest.getContestConfig().getOrdering();

        boolean isSubmit = false;
        int topN = 0;
        // The accent starts white. The position style's primary color replaces it, and the vote
        // button's bg color replaces that in turn. Each hexToColor call falls back to the previous
        // value.
        int accentColor = Color.WHITE;
        if (data != null) {
            isSubmit = data.isSubmitButton();
            topN = data.getPositions().size();
            BelsatroStyle posStyle = data.getPositionStyle();
            if (posStyle != null) {
                accentColor = BelsatroUtil.color().hexToColor(posStyle.getPrimaryColor(), Color.WHITE);
            }
        }

        BelsatroVoteButtonConfigData voteBtnData = contest.getContestConfig().getVoteButton();
        if (voteBtnData != null) {
            BelsatroStyle voteBtnStyle = voteBtnData.getStyle();
            if (voteBtnStyle != null) {
                accentColor = BelsatroUtil.color().hexToColor(voteBtnStyle.getBgColor(), accentColor);
            }
        }

        // The button text uses a color that contrasts with the accent background.
        int textColor = BelsatroUtil.color().getContrastColor(accentColor);

        // Submit mode puts share on the toolbar and makes the bottom button save with a toast.
        // Otherwise the bottom button, labelled with topN, opens the share flow. Here onOkClick is
        // a listener field from the superclass, not the method above.
        if (isSubmit) {
            screenActivity.getToolbar().setRightButton(BelsatroButtonConfig.create("share")
                    .setText(BelsatroSettings.getString(R.string.belsatro_share))
                    .setOnClickListener(onOkClick));

            submitButtonCard.setCardBackgroundColor(accentColor);
            submitButtonText.setTextColor(textColor);
            submitButtonText.setText(BelsatroSettings.getString(R.string.belsatro_submit));
            submitButtonCard.setVisibility(View.VISIBLE);
            submitButtonText.setOnClickListener(this::onSubmitClick);
        } else {
            submitButtonCard.setCardBackgroundColor(accentColor);
            submitButtonText.setTextColor(textColor);
            submitButtonText.setText(BelsatroSettings.getString(R.string.belsatro_share_your_top_n, topN));
            submitButtonCard.setVisibility(View.VISIBLE);
            submitButtonText.setOnClickListener(onOkClick);
        }

        adapter.bindContest(contest, participants);
        // Called after the adapter has the new contest and participants.
        adapter.refreshAfterLayout(recyclerView);

        // The share fragment is created and attached once. Later binds reuse it, and it gets the
        // same loader as this screen.
        if (shareFragment == null) {
            shareFragment = new ContestShareFragment();
            Bundle fragmentArgs = new Bundle();
            shareFragment.setArguments(fragmentArgs);
            shareFragment.setContestDataLoader(loader);
            replaceFragment(shareLayout.getId(), shareFragment, false, false);
        }

        startContentPhase();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity screenActivity, @Nullable Bundle args) {
        // The adapter is created on the first updateContent only. onPause, onOkClick and
        // bindContest use it afterwards.
        if (adapter == null) {
            adapter = new ParticipantOrderingAdapter(screenActivity);
            adapter.setupDragAndDrop(recyclerView);
            recyclerView.setAdapter(adapter);
        }

        if (loader != null) {
            // Binds the data the loader already holds right away, then registers bindContest for
            // later updates.
            bindContest(loader.getContest(), loader.getParticipants());
            loader.setNeedsVoteListener(false)
                    .setNeedsActiveData(false)
                    .addOnDataListener(this::bindContest);
        }
    }

}
