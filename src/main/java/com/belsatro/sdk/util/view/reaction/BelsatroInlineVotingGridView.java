/*
 * Shows a contest's participants inside an article as a grid of participant cards, two per row.
 * setContent stores the key and style, shows the spinner, builds or reuses a ContestDataLoader and
 * starts a load. The loader's data callback, onContestDataLoaded, rebuilds the rows, and its error
 * callback, reset, empties the view. When the Firebase connection is enabled and a lifecycle owner
 * exists, each Firebase update calls updateContent, which reloads through the same loader. onPause
 * detaches the loader's listeners and vote listener, and onResume reattaches them and reloads, so
 * setContent with a non-empty key must run before updateContent can do anything.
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

/**
 * A grid view within article for contest grid.
 */
public class BelsatroInlineVotingGridView extends BelsatroLifecycleLinearLayout {

    /**
     * Used only for the row-count log in onContestDataLoaded; the other logs go through getLogTag,
     * which init sets to a different tag.
     */
    private static final String TAG = "C-InlineGridView";
    /**
     * Passed to every card's setAspectRatio in ParticipantGridVH, so all grid cards share one
     * shape.
     */
    private static final float PARTICIPANT_ASPECT_RATIO = 0.75f;

    /**
     * Cards kept across loads and reused by position: cell i of a load takes holderList[i]. The
     * list only grows, up to the largest participant count seen, and only reset empties it.
     */
    private final List<ParticipantGridVH> holderList = new ArrayList<>();
    /**
     * Margin in pixels put on all four sides of each participant card.
     */
    private final int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);

    /**
     * Handed to each card's addParentStyle on bind; null when setContent was given no style.
     */
    private BelsatroStyle style;
    /**
     * Last key given to setContent, possibly empty. onResume reloads only when it is non-empty,
     * and setContent compares against it to decide whether to rebuild the loader.
     */
    private String contestKey;
    /**
     * startLoading re-adds it as the only child, and the next data or error callback removes it
     * again through removeAllViews.
     */
    private ProgressBar loadingSpinner;
    /**
     * Null until setContent receives a non-empty key; replaced when a different key arrives.
     */
    private ContestDataLoader contestDataLoader;

    //==============================================================================================
    //  Constructors and Initializers -region
    //==============================================================================================
    public BelsatroInlineVotingGridView(Context context) {
        super(context);
        // Every constructor ends in init, so the spinner field is set before setContent can call
        // startLoading.
        init();
    }

    public BelsatroInlineVotingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroInlineVotingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //==============================================================================================
    //  Initializers
    //==============================================================================================

    private void init() {
        setLogTag("C-InlineVoteGrid");

        // Attaching to this view adds the layout's children, the spinner among them, directly to
        // this LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_simple_layout, this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Looked up once here and kept in a field, since startLoading must re-add it after
        // removeAllViews has taken it out of the hierarchy.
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
        // Clears the spinner and the rows of the last load. The old rows are dropped but still
        // hold their cards, which is why each reused card is detached below. With null
        // participants the view stays empty.
        removeAllViews();
        if (participants == null) {
            return;
        }

        float participantCount = participants.size();
        // Two cards per row, rounded up: 5 participants give ceil(5 / 2.0) = 3 rows.
        int rows = (int) Math.ceil(participantCount / 2.0f);
        QLog.d(TAG, "participants[%s] rows[%s]", participantCount, rows);

        float colCount = 2.0f;
        // Despite its name this is the number of cells, rows times two, so it is always even: 5
        // participants give 6 cells, and the sixth gets a filler.
        int rowCount = rows * (int) colCount;

        ParticipantGridVH holder;
        LinearLayout row = null;
        for (int i = 0; i < rowCount; i++) {

            BelsatroParticipantData participantData = null;
            if (participants.size() > i) {
                participantData = participants.get(i);
            }
            // Takes the card built for this position in an earlier load, if there was one.
            holder = null;
            if (i < holderList.size()) {
                holder = holderList.get(i);
            }

            // A new row starts at every even cell index (0, 2, 4, ...), so cells 2k and 2k+1 share
            // a row; the null check covers the first cell.
            if (row == null || i % colCount == 0) {
                row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_grid_row, this, false);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Each row goes after the last child, below the previous row.
                addView(row, getChildCount(), rowParams);
            }

            // Weight 1 on both cells of a row splits its width into two equal halves.
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            LinearLayout.LayoutParams verticalMarginParams;

            if (participantData != null) {
                // A card is created only when this load has more participants than cards kept so
                // far. Every earlier cell had a participant, so it is appended at index i.
                if (holder == null) {
                    holder = createHolder();
                    holderList.add(holder);
                }

                // addView throws IllegalStateException for a view that still has a parent, and a
                // reused card still sits in its row from the previous load.
                ViewParent parentView = holder.itemView.getParent();
                if (parentView instanceof ViewGroup) {
                    ((ViewGroup) parentView).removeView(holder.itemView);
                }

                final String key = participantData.getKey();
                // Set before binding; bindHolder shows the card only when this key equals the
                // participant's key.
                holder.currentParticipantKey = key;

                columnParams.setMargins(padding, padding, padding, padding);
                row.addView(holder.itemView, columnParams);
                bindHolder(holder, contestData, participantData);

            } else {
                // A hack to always have same size views even if there's no participant
                verticalMarginParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
                // With an odd count, such as 5, this fills the sixth cell so the lone card in the
                // last row keeps half the width.
                row.addView(new View(getContext()), verticalMarginParams);
            }
        }
    }

    /**
     * Resets view contents.
     */
    private void reset() {
        // Dropping the cards makes the next load create new ones; the spinner is removed as well,
        // so after a failed load the view is empty.
        holderList.clear();
        removeAllViews();
    }

    private void startLoading() {
        // Replaces whatever is shown, cards or nothing, with the spinner alone.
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
            // paused; onResume reattaches the same loader instead of building a new one.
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
     * @param contestKey contest key of the contest that should be loaded.
     * @param style Optional article style for content view.
     */
    public void setContent(String contestKey, BelsatroStyle style) {
        // Read before it is overwritten so the loader check below can tell whether the contest
        // changed.
        String previousKey = this.contestKey;
        this.style = style;
        this.contestKey = contestKey;
        QLog.d(getLogTag(), "setContent() ContestKey[%s]", contestKey);
        // An empty key is stored and nothing else happens: the current views and loader stay as
        // they are, and onResume stops reloading.
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        LifecycleOwner lifecycleOwner = getLifecycleOwner();
        // Each Firebase update calls updateContent. Without a lifecycle owner no connection is
        // made, and the view loads only on setContent and resume.
        if (BelsatroSettings.config().isContestFirebaseConnectionEnabled() && lifecycleOwner != null) {
            QLog.d(getLogTag(), "Connect to firebase");
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(lifecycleOwner);
        }
        startLoading();

        // The loader is built on the first call with a non-empty key and rebuilt when the key
        // changes. Later calls with the same key reuse it and only reload.
        if (contestDataLoader == null || !TextUtils.equals(previousKey, contestKey)) {
            // Clearing the old loader's listeners keeps a late answer for the previous contest
            // from redrawing this view.
            if (contestDataLoader != null) {
                contestDataLoader.disconnectVoteListener();
                contestDataLoader
                        .addOnDataListener(null)
                        .addOnErrorListener(null);
            }
            // Running-number order fixes each participant's cell. The vote listener requested here
            // is the one onPause disconnects and onResume reconnects.
            contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3)) // 3 days
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .addOnDataListener(this::onContestDataLoaded)
                    .addOnErrorListener((i, s) -> reset());
        }

        // Loads whether the loader is new or reused; results arrive through onContestDataLoaded,
        // or reset on error.
        contestDataLoader.load();
    }

    /**
     * Call to update view contents.
     */
    public void updateContent() {
        // Without a context the view is emptied instead of loaded. Otherwise the loader must
        // already exist, which holds only after setContent with a non-empty key.
        if (getContext() == null) {
            reset();
            return;
        }
        contestDataLoader.load();
    }
    //endregion

    //==============================================================================================
    //  View Holder -region
    //==============================================================================================
    public static class ParticipantGridVH extends RecyclerView.ViewHolder {
        /**
         * The card this holder wraps. RecyclerView.ViewHolder is used only for itemView, since
         * cards go into plain LinearLayout rows.
         */
        private final BelsatroParticipantView participantView;
        /**
         * Participant assigned to this card, set in onContestDataLoaded and cleared by bindHolder
         * when there is nothing to show.
         */
        private String currentParticipantKey;

        public ParticipantGridVH(BelsatroParticipantView view) {
            super(view);
            participantView = view;
            // Radius, aspect ratio, green background and voted padding are set once, at creation,
            // so reused cards keep them.
            participantView.setRadius(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
            participantView.setAspectRatio(PARTICIPANT_ASPECT_RATIO);
            participantView.setCardBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_green));
            participantView.setVotedPadding(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        }
    }
    //endregion

    private void bindHolder(final ParticipantGridVH holder, @NonNull final BelsatroContestData contestData, final BelsatroParticipantData participantData) {
        Context context = getContext();

        // Without a context or a participant, the card is hidden and its assigned key cleared.
        if (context != null && participantData != null) {
            holder.participantView.addParentStyle(2, style);
            holder.participantView.update(contestData, participantData, "default");
            final String key = participantData.getKey();
            // The card stays hidden if its assigned key differs from the participant just drawn.
            // onContestDataLoaded sets the two equal right before this call, so the card is then
            // shown.
            if (!TextUtils.equals(holder.currentParticipantKey, key)) {
                holder.itemView.setVisibility(GONE);
                return;
            }

            holder.itemView.setVisibility(VISIBLE);
        } else {
            holder.currentParticipantKey = null;
            holder.itemView.setVisibility(GONE);
        }
    }

    /**
     * Builds a card with its fixed styling applied by the holder's constructor; the caller stores
     * it in holderList and places it.
     */
    private ParticipantGridVH createHolder() {
        BelsatroParticipantView view = new BelsatroParticipantView(getContext());
        return new ParticipantGridVH(view);
    }
}
