/*
 * Shows a contest's participants inside an article as a single column of full-width participant
 * cards, drawn with the poll text skin. setContent stores the key and optional style, shows the
 * spinner, builds or reuses a ContestDataLoader that also requests active data, and starts a load.
 * The data callback, onContestDataLoaded, rebuilds the column, and the error callback, reset,
 * empties it. When Firebase is enabled and a lifecycle owner exists, Firebase updates call
 * updateContent to reload. onPause detaches the loader's listeners and onResume reattaches them
 * and reloads, so setContent with a non-empty key must come first.
 */
package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleLinearLayout;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroInlineVotingPollView extends BelsatroLifecycleLinearLayout {

    /**
     * Used only for the participant-count log; other logs use getLogTag, set in init.
     */
    private static final String TAG = "C-InlinePollView";

    /**
     * Cards kept across loads and reused by position: card i of a load takes holderList[i]. The
     * list only grows and only reset empties it.
     */
    private final List<ParticipantPollVH> holderList = new ArrayList<>();

    /**
     * Applied to cards only when non-null.
     */
    private BelsatroStyle parentStyle;
    /**
     * startLoading re-adds it as the only child, and the next data or error callback removes it
     * through removeAllViews.
     */
    private ProgressBar loadingSpinner;
    /**
     * Last key given to setContent. onResume reloads only when it is non-empty, and setContent
     * compares against it to decide whether to replace the loader.
     */
    private String contestKey;
    /**
     * Null until setContent receives a non-empty key; set to null and rebuilt when a different key
     * arrives.
     */
    private ContestDataLoader contestDataLoader;

    //==============================================================================================
    //  Constructors and Initializers -region
    //==============================================================================================
    public BelsatroInlineVotingPollView(Context context) {
        super(context);
        // Every constructor ends in init, so the spinner field is set before setContent can call
        // startLoading.
        init();
    }

    public BelsatroInlineVotingPollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroInlineVotingPollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    //==============================================================================================
    //  Initializers
    //==============================================================================================

    private void init() {
        setLogTag("C-InlineVotePoll");

        // Attaching to this view adds the layout's children, the spinner among them, directly to
        // this LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_simple_layout, this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Kept in a field so startLoading can re-add it after removeAllViews has taken it out.
        loadingSpinner = findViewById(R.id.belsatro_inline_voting_grid_layout_loading_spinner);

        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, BelsatroSettings.getColor(R.color.belsatro_green));
    }

    //==============================================================================================
    //  Contest Data Loading
    //==============================================================================================

    /**
     * Called when contest data is loaded. Updates views content.
     *
     * @param contestData  contest data.
     * @param participants list of current participants.
     */
    private void onContestDataLoaded(BelsatroContestData contestData, List<BelsatroParticipantData> participants) {
        // Clears the spinner and the cards of the last load. With null participants the view stays
        // empty.
        removeAllViews();
        if (participants == null) {
            return;
        }

        float participantCount = participants.size();
        int rows = (int) Math.ceil(participantCount / 2.0f);
        QLog.d(TAG, "participants[%s] rows[%s]", participantCount, rows);

        float colCount = 2.0f;
        // The count is rounded up to pairs, but cards are stacked one per line: 5 participants
        // give 3 pairs and 6 passes, and the sixth finds no participant and adds nothing.
        int rowCount = rows * (int) colCount;

        ParticipantPollVH holder;
        LinearLayout.LayoutParams columnParams;

        for (int i = 0; i < rowCount; i++) {

            BelsatroParticipantData participantData = null;
            if (participants.size() > i) {
                participantData = participants.get(i);
            }

            holder = null;
            if (i < holderList.size()) {
                // Takes the card built for this position in an earlier load, if there was one.
                holder = holderList.get(i);
            }

            // Full width with weight 0, so each card fills the line and keeps its own height.
            columnParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);

            if (participantData != null) {
                // Created only when this load has more participants than cards kept so far; it
                // lands at index i, since every earlier position had a participant.
                if (holder == null) {
                    holder = createHolder();
                    holderList.add(holder);
                }

                // addView throws IllegalStateException for a view that still has a parent, so any
                // parent is removed before the card is added.
                ViewParent parentView = holder.itemView.getParent();
                if (parentView instanceof ViewGroup) {
                    ((ViewGroup) parentView).removeView(holder.itemView);
                }

                final String key = participantData.getKey();
                // Set before binding; bindHolder shows the card only when this key equals the
                // participant's key.
                holder.currentParticipantKey = key;

                // Appended after the previous card, so the column follows the loader's
                // running-number order.
                addView(holder.itemView, columnParams);
                // The loop position doubles as the card's displayed index.
                bindHolder(holder, contestData, participantData, i);
            }
        }
    }

    /**
     * Resets view contents.
     */
    private void reset() {
        // Dropping the cards makes the next load create new ones; the spinner is removed too, so
        // after a failed load the view is empty.
        holderList.clear();
        removeAllViews();
    }

    private void startLoading() {
        // Replaces the current cards, if any, with the spinner alone.
        removeAllViews();
        addView(loadingSpinner);
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    //==============================================================================================
    //  BelsatroLifecycleObserver -region
    //==============================================================================================
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        if (contestDataLoader != null) {
            // Disconnecting and clearing both listeners stops callbacks into this view while
            // paused; onResume reattaches the same loader.
            contestDataLoader.disconnectVoteListener();
            contestDataLoader
                    .addOnDataListener(null)
                    .addOnErrorListener(null);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);
        // Only a view that received a non-empty key reloads. The loader then exists, because
        // setContent builds it in the same call that stores such a key.
        if (!TextUtils.isEmpty(contestKey)) {
            if (contestDataLoader != null) {
                contestDataLoader
                        .addOnDataListener(this::onContestDataLoaded)
                        .addOnErrorListener((code, message) -> reset());
                contestDataLoader.connectVoteListener();
            }
            // Reloads right away so changes made while paused are shown.
            updateContent();
        }
    }
    //endregion

    //==============================================================================================
    //  Public methods -region
    //==============================================================================================

    /**
     * Call this to setup this view with necessary information for content creation.
     *
     * @param contestKey   contest key of the contest that should be loaded.
     * @param parentStyle Optional article style for content view.
     */
    public void setContent(String contestKey, BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
        // Read before it is overwritten so the loader check below can tell whether the contest
        // changed.
        String previousKey = this.contestKey;
        this.contestKey = contestKey;
        QLog.d(getLogTag(), "setContent() ContestKey[%s]", contestKey);
        // An empty key is stored and nothing else happens: the current views and loader stay as
        // they are, and onResume stops reloading.
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        LifecycleOwner lifecycleOwner = getLifecycleOwner();
        // Each Firebase update calls updateContent; without a lifecycle owner no connection is
        // made.
        if (BelsatroSettings.config().isContestFirebaseConnectionEnabled() && lifecycleOwner != null) {
            QLog.d(getLogTag(), "Connect to firebase");
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(lifecycleOwner);
        }
        // The spinner stays until the loader answers through onContestDataLoaded or reset.
        startLoading();

        // Built on the first call with a non-empty key and rebuilt when the key changes. Unlike the
        // grid, it also requests active data on a 15-minute interval. Running-number order sets
        // each card's index.
        if (contestDataLoader != null && !TextUtils.equals(previousKey, contestKey)) {
            // Clearing the old loader's listeners keeps a late answer for the previous contest
            // from redrawing this view, and the null makes the next check build a new loader.
            contestDataLoader.disconnectVoteListener();
            contestDataLoader
                    .addOnDataListener(null)
                    .addOnErrorListener(null);
            contestDataLoader = null;
        }
        if (contestDataLoader == null) {
            contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3)) // 3 days
                    .setActiveDataUpdateInterval(TimeUnit.MINUTES.toMillis(15)) // 15 minutes
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(true)
                    .addOnDataListener(this::onContestDataLoaded)
                    .addOnErrorListener((i, s) -> reset());
        }

        // Loads whether the loader is new or reused.
        contestDataLoader.load();
    }

    /**
     * Call to update view contents.
     */
    public void updateContent() {
        // Without a context the view is emptied instead of loaded.
        if (getContext() == null) {
            reset();
            return;
        }
        // The loader must already exist here, which holds only after setContent with a non-empty
        // key.
        contestDataLoader.load();
    }

    //endregion

    //==============================================================================================
    //  View Holder -region
    //==============================================================================================
    public static class ParticipantPollVH extends RecyclerView.ViewHolder {
        /**
         * The card this holder wraps; the view stacks itemView directly, with no RecyclerView.
         */
        private final BelsatroParticipantView participantView;
        /**
         * Participant assigned to this card, set in onContestDataLoaded and cleared by bindHolder
         * when there is nothing to show.
         */
        private String currentParticipantKey;

        public ParticipantPollVH(BelsatroParticipantView view) {
            super(view);
            participantView = view;
            // Only the corner radius is set here: unlike the grid cards, poll cards get no aspect
            // ratio, background or voted padding.
            participantView.setRadius(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        }
    }
    //endregion

    private ParticipantPollVH createHolder() {
        // A new card whose radius the holder's constructor sets; the caller stores it in
        // holderList and places it.
        BelsatroParticipantView view = new BelsatroParticipantView(getContext());
        return new ParticipantPollVH(view);
    }

    /**
     * Draws one participant into a card with the "poll_text" skin and shows the card only when its
     * assigned key matches that participant. index is the card's zero-based position in the
     * column.
     */
    private void bindHolder(final ParticipantPollVH holder, @NonNull final BelsatroContestData contestData, final BelsatroParticipantData participantData, int index) {
        Context context = getContext();

        if (context != null && participantData != null) {

            // A null style is skipped, so the card keeps whatever parent style it had before.
            if (this.parentStyle != null) {
                holder.participantView.addParentStyle(2, this.parentStyle);
            }
            holder.participantView.update(contestData, participantData, "poll_text");
            final String key = participantData.getKey();
            // The card stays hidden if its assigned key differs from the participant just drawn;
            // onContestDataLoaded sets the two equal right before this call.
            if (!TextUtils.equals(holder.currentParticipantKey, key)) {
                holder.itemView.setVisibility(GONE);
                return;
            }

            holder.itemView.setVisibility(VISIBLE);
            // Set only on shown cards: with 5 participants the cards get indices 0 to 4, in
            // running-number order.
            holder.participantView.setParticipantIndex(index);
        } else {
            holder.currentParticipantKey = null;
            holder.itemView.setVisibility(GONE);
        }
    }


}
