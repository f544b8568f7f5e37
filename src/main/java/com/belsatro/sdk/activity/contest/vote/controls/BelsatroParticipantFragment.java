/*
 * Shows one contest's participants in a swipeable pager, with a top overlay, a bottom overlay and
 * a bottom sheet that holds the participant's info article and extra controls. updateContent loads
 * the contest through a ContestDataLoader. Its data listener picks vote or rating controls once,
 * fills the adapter and selects the starting page. Page-change callbacks and selectParticipant
 * keep the controls, article, story text and accessibility announcement in step with the visible
 * page. updateSheetLayout and applySlideOffset size the sheet from the measured pager and overlay
 * heights and move both overlays as the sheet slides. The overlayVisible flag is shared by the
 * toggle animation, slide handling and page-scroll handling.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.vote.participant.SingleParticipantAdapter;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.scroll.BelsatroNestedScrollView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.concurrent.TimeUnit;

public class BelsatroParticipantFragment extends BelsatroContentFragment implements OnBackListener {

    public BelsatroScreenActivity activity;
    public ContestDataLoader contestDataLoader;
    public BelsatroParticipantControls controls;

    public ViewGroup bottomOverlay;
    public ViewPager2 viewPager;
    public BelsatroNestedScrollView bottomScrollView;
    public ViewGroup topOverlay;
    public TextView storyText;

    public View bottomScrollContent;

    public BottomSheetBehavior bottomSheetBehavior;

    public BelsatroArticleView infoArticle;

    public View bottomTouchLayout;

    public ViewGroup topControlsContainer;
    public ViewGroup bottomControlsContainer;
    public ViewGroup scrollControlsContainer;

    public SingleParticipantAdapter adapter;
    public boolean overlayVisible = true;

    public int sheetOffset;
    public boolean peekPending = true;

    public String currentParticipantKey;
    public BelsatroContestData contestData;

    /**
     * Shows a thank-you popup when votes are added while this fragment is on top.
     */
    public final VoteListener voteListener = (contestData, participantData, voteCount) -> {
        if (voteCount > 0 && participantData != null && isFragmentOnTop) {
            BelsatroVoteService.showThanksPopup(contestData, participantData, activity, null);
        }
    };

    /**
     * Flips overlayVisible and animates both overlays to the new state, returning the new value,
     * which the adapter's toggleListener receives. The top overlay moves up by its own height and
     * fades from alpha 1 to 0, and the bottom overlay moves down by its height. For example, a 120
     * px top overlay goes from translationY 0 to -120. When showing, both animators play in
     * reverse over 200 ms and the sheet slides back up over 400 ms. When hiding, the sheet is
     * collapsed first, then everything slides out.
     */
    public final boolean toggleOverlays() {
        boolean visible = overlayVisible;
        overlayVisible = !overlayVisible;

        PropertyValuesHolder animVariation1 = PropertyValuesHolder.ofFloat("translationY", 0, -topOverlay.getHeight());
        PropertyValuesHolder animVariation2 = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(topOverlay, animVariation1, animVariation2);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        PropertyValuesHolder animVariationB = PropertyValuesHolder.ofFloat("translationY", 0, bottomOverlay.getHeight());
        ObjectAnimator bottomAnim = ObjectAnimator.ofPropertyValuesHolder(bottomOverlay, animVariationB);
        bottomAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // visible holds the state before the flip, so false here means the overlays are being
        // shown again.
        if (!visible) {
            anim.setDuration(200);
            anim.reverse();

            bottomAnim.setDuration(200);
            bottomAnim.reverse();

            PropertyValuesHolder animVariationC = PropertyValuesHolder.ofFloat("translationY", bottomOverlay.getHeight(), 0);
            ObjectAnimator bottomScrollAnim = ObjectAnimator.ofPropertyValuesHolder(bottomScrollView, animVariationC);
            bottomScrollAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomScrollAnim.setDuration(400);
            bottomScrollAnim.start();

        } else {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            anim.setDuration(400);
            anim.start();

            bottomAnim.setDuration(400);
            bottomAnim.start();

            PropertyValuesHolder animVariationC = PropertyValuesHolder.ofFloat("translationY", 0, bottomOverlay.getHeight());
            ObjectAnimator bottomScrollAnim = ObjectAnimator.ofPropertyValuesHolder(bottomScrollView, animVariationC);
            bottomScrollAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomScrollAnim.setDuration(200);
            bottomScrollAnim.start();

        }

        return overlayVisible;
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_participant_fragment;
    }

    @Override
    public final boolean onBackPressed() {

        // Consumes the back press only to collapse an open sheet; returning false lets normal back
        // handling proceed.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }

        return false;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {

        bottomOverlay = findViewById(R.id.belsatro_participant_fragment_bottom_overlay);
        bottomScrollView = findViewById(R.id.belsatro_participant_fragment_bottom_scroll_view);


        viewPager = findViewById(R.id.belsatro_participant_fragment_view_pager);

        topOverlay = findViewById(R.id.belsatro_participant_fragment_top_overlay);
        storyText = findViewById(R.id.belsatro_participant_fragment_story_text);
        // Stays hidden until a selected participant has a description.
        storyText.setVisibility(View.GONE);

        bottomScrollContent = findViewById(R.id.belsatro_participant_fragment_bottom_scroll_content_layout);


        topControlsContainer = findViewById(R.id.belsatro_participant_fragment_top_controls_container);
        bottomControlsContainer = findViewById(R.id.belsatro_participant_fragment_bottom_controls_container);
        scrollControlsContainer = findViewById(R.id.belsatro_participant_fragment_scroll_controls_container);

        infoArticle = findViewById(R.id.belsatro_participant_fragment_info_article);
        infoArticle.setThumbnails(false);
        // The sheet background follows the loaded article's style colour.
        infoArticle.setOnDataChangeListener(this::updateSheetBackground);

        adapter = new SingleParticipantAdapter();
        // The adapter starts with the same overlay visibility as this fragment.
        adapter.controlsVisible = overlayVisible;
        adapter.toggleListener = this::toggleOverlays;

        viewPager.setAdapter(adapter);
        ViewPagerOrientationPageChangeCallback.attach(viewPager);
        viewPager.setOffscreenPageLimit(3);
        // Unregistering first keeps the shared callback field from being registered twice if the
        // layout is created again.
        viewPager.unregisterOnPageChangeCallback(pageChangeListener);
        viewPager.registerOnPageChangeCallback(pageChangeListener);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomScrollView);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                switch (newState) {
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                    case BottomSheetBehavior.STATE_EXPANDED:
                        break;

                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_HIDDEN:
                        // When the sheet closes, the rating scroll fragment recomputes its own
                        // layout.
                        if (controls != null && controls instanceof RatingControls) {
                            ((RatingControls) controls).scrollFragment.updateSheetLayout();
                        }
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                applySlideOffset(slideOffset);
            }
        });

        bottomTouchLayout = findViewById(R.id.belsatro_participant_fragment_bottom_touch_layout);
        bottomTouchLayout.setOnClickListener((v) -> {


            // Tapping the touch layout toggles the sheet between collapsed and fully expanded; a
            // half-expanded sheet counts as open and is collapsed.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

        });

        // Any layout change of the bottom overlay changes the peek height, so the sheet sizes are
        // recomputed.
        bottomOverlay.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

            updateSheetLayout();
        });


        // Views report a height of 0 until measured, so the first sizing pass is delayed until
        // after layout.
        BelsatroWorkService.runOnUiThreadDelayed(this::updateSheetLayout, 200);

        topControlsContainer.requestFocus();

        BelsatroUtil.accessibility(viewPager).disableAccessibility();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Recomputes sizes after returning, since view heights may have changed while paused.
        BelsatroWorkService.runOnUiThreadDelayed(this::updateSheetLayout, 300);
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    /**
     * Derives the sheet geometry from measured heights. For example, with a 1600 px pager and a
     * 200 px bottom overlay, sheetOffset is 1400, the peek height is 200 and the scroll content's
     * minimum height is 1400 - 200 = 1200. The sheet's own height is the pager height minus the
     * vote_bottom_sheet_peek_height dimension.
     */
    public final void updateSheetLayout() {

        sheetOffset = viewPager.getHeight() - bottomOverlay.getHeight();

        int peekHeight = bottomOverlay.getHeight();
        bottomSheetBehavior.setPeekHeight(peekHeight);

        int scrollHeight = viewPager.getHeight() - BelsatroSettings.getDimensionPixelSize(R.dimen.vote_bottom_sheet_peek_height);

        BelsatroUtil.view(bottomScrollView).setViewHeight(scrollHeight);
        BelsatroUtil.view(infoArticle).setViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        int scrollContentMinimumHeight = sheetOffset - bottomOverlay.getHeight();

        bottomScrollContent.setMinimumHeight(scrollContentMinimumHeight);

        // peekPending is cleared only when the delayed task runs, so calls made before then each
        // schedule a task. Once it is false, later calls only resize and leave the sheet state
        // alone.
        if (peekPending) {
            // Initial sheet state: expanded for contests with sub ratings, otherwise collapsed
            BelsatroWorkService.runOnUiThreadDelayed(() -> {

                peekPending = false;

                boolean hasRatings = false;
                boolean isRating = controls instanceof RatingControls;

                // Without contest data, hasRatings stays false and the sheet starts collapsed.
                if (contestData != null) {

                    BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
                    hasRatings = ratingConfig != null && ratingConfig.hasSubRatings();
                }

                if (hasRatings && isRating) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Overlays are placed directly because setting the state may not report a
                    // slide.
                    applySlideOffset(1f);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    applySlideOffset(0);
                }

            }, 300);


        }

    }

    /**
     * Moves both overlays in step with the sheet's slide fraction s (0 collapsed, 1 expanded). The
     * formula simplifies to s × (height − 2 × sheetOffset), cut to an int. For example, with a
     * layout height of 1600, a sheetOffset of 1400 and s = 0.5: 700 + (−200 × 0.5) = 600, negated
     * to −600. At s = 0 the overlays rest at 0, and at s = 1 they sit at −1200.
     */
    public final void applySlideOffset(float slideOffset) {

        // While the overlays are hidden, their translation belongs to the toggle animation and is
        // left untouched.
        if (!overlayVisible) {
            return;
        }


        float offsetY;

        if (layout != null) {

            int height = layout.getHeight();
            int shorter = sheetOffset;
            int offset = (height - shorter) * -1;
            offsetY = shorter * slideOffset + (offset * slideOffset);
            offsetY = (int) (offsetY * -1);

            bottomOverlay.setTranslationY(offsetY);
            topOverlay.setTranslationY(offsetY);
        }
    }

    public final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Once a swipe settles, the page it landed on becomes the selected participant.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                selectParticipant(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            if (overlayVisible) {

                // Any swipe in progress collapses an open sheet.
                if (viewPager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

                if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {

                    // The overlays dip out of the way mid-swipe along a curve. divider is 0 at
                    // positionOffset 0 or 1 and peaks at 1 halfway, and squaring it softens the
                    // edges. For example, with a 200 px overlay and positionOffset 0.25, divider
                    // is 0.5, multiplier is 0.25 and the offset is 100. Halfway it is 400.
                    float divider = 1.f - Math.abs(positionOffset - .5f) * 2.f;
                    float multiplier = (float) Math.pow(divider, 2);

                    int offset = (int) (bottomOverlay.getHeight() * 2 * multiplier);
                    // Only the bottom overlay's offset is zeroed on this match; the top offset is
                    // recomputed below without it.
                    if (Math.abs(offset) == sheetOffset) {
                        offset = 0;
                    }
                    bottomOverlay.setTranslationY(offset);

                    offset = (int) (bottomOverlay.getHeight() * 2 * multiplier);
                    topOverlay.setTranslationY(-offset);
                }

                // The page covering more of the screen counts as current. For example, position 3
                // at offset 0.6 picks item 4, so the controls switch mid-swipe instead of waiting
                // for the swipe to settle.
                position = positionOffset < .5f ? position : position + 1;
                BelsatroParticipantData participantData = (BelsatroParticipantData) adapter.getItem(position);

                if (participantData != null && !CTextUtils.isSame(currentParticipantKey, participantData.getKey())) {
                    selectParticipant(position);
                }

            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selections during a drag or settle are left to onPageScrolled and the idle callback.
            if (viewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
                selectParticipant(position);
            }
        }
    };

    /**
     * Updates all per-participant UI for the item at position. It returns early when there is no
     * contest key argument, the position is past the real item count, or the context, participant
     * or contest data is missing.
     */
    public final void selectParticipant(int position) {


        Bundle args = getArguments();
        String contestKey = args == null ? null : args.getString("intent_contest_key");

        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        if (adapter.getRealItemCount() <= position) {
            return;
        }

        BelsatroContestData contestData = this.contestData;
        BelsatroParticipantData participantData = (BelsatroParticipantData) adapter.getItem(position);

        if (getContext() == null || participantData == null || contestData == null) {
            return;
        }

        // The controls are refreshed even for the already-current participant so that vote data
        // stays current. Everything below runs only when the participant actually changes.
        controls.updateControls(contestData, participantData, position);

        if (CTextUtils.isSame(currentParticipantKey, participantData.getKey())) {
            return;
        }

        d("setCurrentPosition: %s participant: %s", position, participantData.getKey());

        currentParticipantKey = participantData.getKey();

        String articleKey = participantData.getArticleKey();

        if (CTextUtils.isEmpty(articleKey)) {
            infoArticle.update((BelsatroArticleData) null);
            // INVISIBLE rather than GONE keeps the article's space in the sheet layout.
            infoArticle.setVisibility(View.INVISIBLE);

            // With no article, the touch layout offers nothing to open, so it is taken out of
            // accessibility.
            BelsatroUtil.accessibility(bottomTouchLayout).disableAccessibility();

        } else {
            infoArticle.setThumbnails(false);
            infoArticle.setVisibility(View.VISIBLE);
            infoArticle.update(articleKey);
            infoArticle.setRecyclerNestedScrollingEnabled(true);

            BelsatroUtil.accessibility(bottomTouchLayout)
                    .setFocusable(true)
                    .setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_participant_button_sheet_instruction_content));
        }

        if (!CTextUtils.isEmpty(participantData.getDescription())) {
            storyText.setVisibility(View.VISIBLE);
            storyText.setText(participantData.getDescription());
        } else {
            storyText.setText(null);
            storyText.setVisibility(View.GONE);
        }

        if (layout != null) {
            String numberString = participantData.getNumberString();
            // Falls back to the 1-based page number when there is no number string. For example,
            // position 4 with the title "Anna" is announced as "5 . Anna".
            String announce = CTextUtils.isEmpty(numberString) ? (position+1 + " . " + participantData.getTitle()) : (numberString + " . " + participantData.getTitle());
            BelsatroUtil.accessibility(layout).announceForAccessibility(announce);
        }
    }

    /**
     * Binds the activity and starts or reruns contest loading. The loader is built only once per
     * fragment, and later calls just call load() again. Each data delivery rebuilds the adapter
     * and restores the selected page.
     */
    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        Bundle args = getArguments();
        String contestKey = args == null ? null : args.getString("intent_contest_key");

        // A participant link names no contest: the participant's own data names it.
        if (CTextUtils.isEmpty(contestKey) && args != null) {
            BelsatroSDK.getSingleParticipant(args.getString("intent_participant_key")).onData(participant -> {
                if (participant != null && !CTextUtils.isEmpty(participant.getContestKey())) {
                    args.putString("intent_contest_key", participant.getContestKey());
                    updateContent(activity, savedInstanceState);
                }
            }).load();
            return;
        }

        if (contestDataLoader == null) {

            // Refreshes contest data at most every 8 hours and orders participants by running
            // number. It also registers voteListener for the thank-you popup.
            contestDataLoader = ContestDataLoader.init(activity, contestKey)
                    .setDataUpdateInterval(TimeUnit.HOURS.toMillis(8))
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .addVoteListener(voteListener)
                    .addOnDataListener((contestData, participantDatas) -> {

                        // The contest is stored before the checks so that selectParticipant and
                        // updateSheetLayout can read it.
                        this.contestData = contestData;

                        if (getContext() == null || contestData == null) {
                            return;
                        }

                        if (controls == null) {

                            // The control type is chosen once from the first delivered contest:
                            // plain voting when it has no rating config, rating controls
                            // otherwise.
                            if (contestData.getContestConfig().getRating() == null) {
                                controls = new VoteParticipantControls();
                            } else {
                                controls = new RatingControls();
                            }

                            Fragment fragment;

                            fragment = controls.attachTop();
                            // Each container is cleared and filled with the fragment for its slot,
                            // which gets this fragment's arguments. A null fragment leaves that
                            // slot empty.
                            topControlsContainer.removeAllViews();
                            if (fragment != null) {
                                fragment.setArguments(getArguments());
                                replaceFragment(topControlsContainer.getId(), fragment, false);
                            }

                            fragment = controls.attachBottom();
                            bottomControlsContainer.removeAllViews();
                            if (fragment != null) {
                                fragment.setArguments(getArguments());
                                replaceFragment(bottomControlsContainer.getId(), fragment, false);
                            }

                            fragment = controls.attachScroll();
                            scrollControlsContainer.removeAllViews();
                            if (fragment != null) {
                                fragment.setArguments(getArguments());
                                replaceFragment(scrollControlsContainer.getId(), fragment, false);
                            }
                        }

                        adapter.clear();

                        BelsatroVoteService.checkParticipantOrder(contestData, participantDatas, 0);

                        // The current participant takes priority so that a data refresh keeps the
                        // user on the same page. Otherwise the key from the saved state is used.
                        String participantKey = currentParticipantKey != null ? currentParticipantKey : savedInstanceState.getString("intent_participant_key");
                        Integer position = null;

                        for (int i = 0; i < participantDatas.size(); i++) {
                            BelsatroParticipantData participantData = participantDatas.get(i);
                            d("P[%s]: %d", participantData.getTitle(), i);

                            adapter.add(participantData.getKey(), participantData);

                            // If keys repeat, the last matching index wins.
                            if (CTextUtils.isSame(participantKey, participantData.getKey())) {
                                position = i;
                            }
                        }

                        adapter.notifyDataSetChanged();

                        if (position != null) {
                            d("setCurrentPosition: %s", position);
                            // Jumps without animation straight to the restored page.
                            viewPager.setCurrentItem(position, false);
                        }

                        // Called directly because the pager reports no selection when the current
                        // item is unchanged, and the controls must still be filled.
                        selectParticipant(viewPager.getCurrentItem());

                    });
        }

        contestDataLoader.load();

    }

    /**
     * Sets the sheet content background from the article's style. With no article, or no style or
     * bgColor, it falls back to the semi-transparent black colour. A bgColor hex string replaces
     * that default when set.
     */
    public final void updateSheetBackground(BelsatroArticleData articleData) {

        if (articleData == null) {
            bottomScrollContent.setBackgroundResource(R.color.belsatro_black_50);
            return;
        }

        int backgroundColor = BelsatroSettings.getColor(R.color.belsatro_black_50);

        BelsatroStyle style = articleData.getStyle();

        if (style != null) {

            String bgColor = style.getBgColor();

            if (!CTextUtils.isEmpty(bgColor)) {
                backgroundColor = BelsatroUtil.color().hexToColor(bgColor);
            }

        }


        bottomScrollContent.setBackgroundColor(backgroundColor);
    }
}
