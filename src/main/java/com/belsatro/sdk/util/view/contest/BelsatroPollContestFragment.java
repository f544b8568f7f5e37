/*
 * Shows a poll-style contest as a RecyclerView whose adapter carries an inflated header, with the
 * contest image, title, description and voter count, followed by one row per participant.
 * onLayoutCreated builds the views and calls updateContent; when the arguments hold a contest key,
 * it also starts a Firebase connection whose updates call updateContent again. updateContent reads
 * the inherited loader and registers data and error listeners once per loader instance.
 * onDataUpdate styles the header through setContest and refills the adapter, while
 * setLoadingParticipants turns the adapter's loading row on before each load and off after data or
 * an error.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestSkinFragment;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import java.util.List;

public class BelsatroPollContestFragment extends ContestSkinFragment {
    private BelsatroPollContestParticipantAdapter adapter;
    // Loader that already holds this fragment's data and error listeners.
    private ContestDataLoader listenedLoader;

    // Header views
    private View backgroundLayout;
    private CardView headerTitleCard;
    private BelsatroParallaxImageView headerImage;
    private TextView headerTitle;
    private TextView headerDescription;
    private View headerVoterCountLayout;
    private AppCompatImageView headerVoterImage;
    private TextView headerVoterCount;

    /**
     * Returns null when the fragment has no arguments or the key is absent.
     */
    private String getContestKey() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        return args.getString("intent_contest_key");
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_poll_contest_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The header is inflated with no parent; the adapter receives it through addHeader and not
        // through any layout in this fragment.
        View headerView = LayoutInflater.from(view.getContext()).inflate(R.layout.belsatro_poll_contest_fragment_header, null, false);

        backgroundLayout = findViewById(R.id.survey_contest_background_layout);
        headerTitleCard = headerView.findViewById(R.id.survey_contest_header_title_card);
        headerImage = headerView.findViewById(R.id.survey_contest_header_contest_image);
        headerTitle = headerView.findViewById(R.id.survey_contest_header_contest_title_text);
        headerDescription = headerView.findViewById(R.id.survey_contest_header_description_text);
        headerVoterCountLayout = headerView.findViewById(R.id.survey_contest_header_voter_count_layout);
        headerVoterImage = headerView.findViewById(R.id.survey_contest_header_voter_count_image);
        headerVoterCount = headerView.findViewById(R.id.survey_contest_header_voter_count_text);

        // 16 / 9d is floating-point division, about 1.78; written as 16 / 9 it would be the
        // integer 1.
        int imageHeight = BelsatroUtil.image(headerImage).setupViewHeight(16 / 9d);
        // The parallax amount is half the returned height using integer division, so a height of
        // 607 gives 303.
        headerImage.setParallax(imageHeight / 2);
        headerImage.setParallaxTopOffset(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));

        RecyclerView recyclerView = findViewById(R.id.survey_contest_recycler_view);
        adapter = new BelsatroPollContestParticipantAdapter();
        adapter.addHeader(headerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Fills the screen once from whatever the loader already holds, before any live update
        // arrives.
        updateContent();

        String contestKey = getContestKey();
        // A null or empty key skips the live connection, so the screen then changes only through
        // the loader's own listeners.
        if (!CTextUtils.isEmpty(contestKey)) {
            ContestFirebaseConnection.init(contestKey).setOnUpdate(() -> {
                updateContent();
            }).startConnection(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // DATA
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        // Shows the loading row first; if there is no loader or it has no contest yet, nothing
        // turns it off until a listener delivers data or an error.
        setLoadingParticipants(true);

        if (loader != null) {
            // Renders cached data immediately; a null contest makes onDataUpdate return early and
            // leaves the loading state in place.
            onDataUpdate(loader.getContest(), loader.getParticipants());
            if (listenedLoader != loader) {
                listenedLoader = loader;
                loader.addOnDataListener((contest, participants) -> {
                            onDataUpdate(contest, participants);
                        }).
                        addOnErrorListener((errorCode, errorMsg) -> {
                            onDataError(errorCode, errorMsg);
                        });
            }
        }
    }

    /**
     * Ignores the call entirely when contest is null, leaving both the current rows and the
     * loading state unchanged.
     */
    private void onDataUpdate(@Nullable BelsatroContestData contest, @Nullable List<BelsatroParticipantData> participants) {
        if (contest == null) {
            return;
        }

        setContest(contest);
        // The list is cleared and rebuilt from the full participant list on every update; null
        // entries are skipped and each row is added under its participant key.
        adapter.clear();
        adapter.updateContestStatus(contest);

        if (participants != null) {
            for (int i = 0; i < participants.size(); i++) {
                BelsatroParticipantData item = participants.get(i);
                if (item != null) {
                    adapter.add(item.getKey(), item);
                }
            }
        }

        // Loading is turned off only after every row has been added, so the loading row is not
        // shown together with a half-filled list.
        setLoadingParticipants(false);
        d("Contest state %s", BelsatroContestData.ContestState.getContestState(contest));
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the loading row off and redraws, keeping any rows already shown.
     */
    private void onDataError(int errorCode, String message) {
        setLoadingParticipants(false);
        adapter.notifyDataSetChanged();
    }

    private void setContest(@Nullable BelsatroContestData contest) {

        final Context ctx = getContext();

        // getContext is null once the fragment is detached, so a late update returns here without
        // touching the views.
        if (ctx == null || contest == null) {
            return;
        }

        // Each style getter falls back to the passed colour, so a contest with no style shows a
        // white background, black text and the default header card colour.
        final StyleUtilEngine styleEngine = BelsatroUtil.style().setStyle(contest.getStyle());

        @ColorInt final int contestBackgroundColor = styleEngine.getBackgroundColor(Color.WHITE);
        @ColorInt final int headerTitleTextBackgroundColor = styleEngine.getPrimaryColor(ContextCompat.getColor(ctx, R.color.belsatro_poll_header_text_background_color));

        backgroundLayout.setBackgroundColor(contestBackgroundColor);
        headerTitleCard.setCardBackgroundColor(headerTitleTextBackgroundColor);

        @ColorInt final int textColor = styleEngine.getTextColor(Color.BLACK);

        // Without an image, the image service tag is cleared and the bitmap removed before hiding,
        // so the previous contest's picture does not stay on this reused header.
        if (contest.getImage() != null) {
            headerImage.setVisibility(View.VISIBLE);
            contest.getImageChooser().to(headerImage);
        } else {
            BelsatroImageService.clearTag(headerImage);
            headerImage.setImageBitmap(null);
            headerImage.setVisibility(View.GONE);
        }

        final String text = contest.getText();
        final boolean hasDesc = !TextUtils.isEmpty(text);
        BelsatroUtil.text(headerDescription).html(text).textColor(textColor).setVisibility(hasDesc ? View.VISIBLE : View.GONE);

        BelsatroUtil.text(headerVoterCount).textColor(textColor);
        BelsatroUtil.image(headerVoterImage).changeIconTint(textColor);

        BelsatroUtil.text(headerTitle).html(contest.getTitle()).textColor(textColor);

        // The visibility set here is overridden when the count is not positive, so the voter line
        // shows only when votes are not hidden and at least one voter exists.
        headerVoterCountLayout.setVisibility(contest.isVotesHidden() ? View.GONE : View.VISIBLE);
        final long uniqueVoterCount = contest.getVoteCountData().getUniqueVoterCount();
        if (uniqueVoterCount > 0) {
            // Example: 3 voters gives "3 " followed by the quantity string chosen for 3. The count
            // is cast to int for that choice.
            headerVoterCount.setText(uniqueVoterCount + " " + BelsatroSettings.getQuantityString(R.string.belsatro_answer, R.string.belsatro_answers, (int) uniqueVoterCount));
        } else {
            headerVoterCountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loading places the adapter's loading row at the position returned by getRealItemCount;
     * clearing it uses the adapter's one-argument setLoading. Both paths redraw the whole list.
     */
    private void setLoadingParticipants(boolean isLoading) {
        d("setLoadingParticipants: %s", isLoading);
        if (isLoading) {
            int lastItem = adapter.getRealItemCount();
            adapter.setLoading(lastItem, true);
        } else {
            adapter.setLoading(false);
        }
        adapter.notifyDataSetChanged();
    }
}
