/*
 * Shows a horizontal row of contest participant views for one contest key, with a spinner while
 * data loads. setContent stores the key and style, sizes the layout, may start a Firebase
 * connection whose updates call updateContent, and replaces the ContestDataLoader. The loader's
 * data callback, onContestDataLoaded, fills participantLayout and reuses ParticipantVH holders by
 * position from holderList. ViewLifecycle callbacks reconnect the loader's listeners and vote
 * listener when the view gains context and detach them when it loses context. Loader errors go to
 * reset, which empties both the holders and the row.
 */
package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.ViewLifecycle;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contest reactions (BelsatroParticipantView) displayed in a row.
 */
public class BelsatroInlineVotingView extends BelsatroLifecycleFrameLayout {

    /**
     * Width divided by height for each participant view. For example, a 200 px height gives a
     * width of (int)(200 * 0.64) = 128 px.
     */
    private static final double PARTICIPANT_ASPECT_RATIO = 0.64;

    private LinearLayout participantLayout;
    private ProgressBar loadingSpinner;
    private ContestDataLoader contestDataLoader;
    private BelsatroStyle parentStyle;

    private String contestKey;

    /**
     * Holders are reused by position across loads and grow when a load has more participants than
     * before. Only reset clears them.
     */
    private final List<ParticipantVH> holderList = new ArrayList<>();

    public static class ParticipantVH extends RecyclerView.ViewHolder {

        private final BelsatroParticipantView participantView;
        /**
         * Key this holder was last assigned. bindHolder hides the view when it no longer matches
         * the participant being bound.
         */
        private String currentParticipantKey;

        public ParticipantVH(BelsatroParticipantView itemView) {
            super(itemView);
            participantView = itemView;
            // The margin_half dimension doubles as the corner radius of each participant card.
            int dimenMarginHalf = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
            itemView.setRadius(dimenMarginHalf);
        }
    }

    public BelsatroInlineVotingView(Context context) {
        super(context);
        init();
    }

    public BelsatroInlineVotingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroInlineVotingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ViewLifecycle.attach(this).setOnGainContext(() -> {
            // Acts only after inflation and once a key has been set. It re-registers the same
            // callbacks that the lose-context branch cleared, reconnects votes, then reloads.
            if (participantLayout != null && !TextUtils.isEmpty(contestKey)) {
                if (contestDataLoader != null) {
                    contestDataLoader.addOnDataListener(this::onContestDataLoaded)
                            .addOnErrorListener((errorCode, errorMessage) -> reset());
                    contestDataLoader.connectVoteListener();
                }
                updateContent();
            }
        }).setOnLoseContext(() -> {
            if (contestDataLoader != null) {
                // Disconnecting and nulling both callbacks stops the loader from calling into this
                // view while it has no context.
                contestDataLoader.disconnectVoteListener();
                contestDataLoader.addOnDataListener(null).addOnErrorListener(null);
            }
        });

        setLogTag("CInlineVotingView");

        // attachToRoot is true, so the inflated children sit directly under this frame and
        // findViewById can find them right after.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_layout, this, true);
        participantLayout = findViewById(R.id.belsatro_inline_voting_layout);
        loadingSpinner = findViewById(R.id.belsatro_inline_voting_layout_loading_spinner);
    }

    /**
     * Call to change content of the InlineVotingView
     */
    public void setContent(String contestKey, BelsatroStyle style) {
        // Style is stored before applySizeToLayout because sizing reads parentStyle.
        this.parentStyle = style;
        this.contestKey = contestKey;

        QLog.d(getLogTag(), "setContent() ContestKey[%s]", contestKey);

        applySizeToLayout();

        // With an empty key only the sizing is applied. Any earlier loader and its content stay as
        // they are.
        if(CTextUtils.isEmpty(contestKey)){
            return;
        }

        LifecycleOwner lifecycleOwner = getLifecycleOwner();
        // Firebase updates are used only when the config enables them and a lifecycle owner
        // exists. Each update reloads through updateContent.
        if (BelsatroSettings.config().isContestFirebaseConnectionEnabled() && lifecycleOwner != null) {
            QLog.d(getLogTag(), "Connect to firebase");
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(lifecycleOwner);
        }

        // The spinner stays in the row until onContestDataLoaded clears the layout.
        startLoading();

        if (contestDataLoader != null) {
            // Detaches the previous loader so callbacks for an older key cannot overwrite content
            // for the new one.
            contestDataLoader.disconnectVoteListener().addOnDataListener(null).addOnErrorListener(null);
        }

        // Cached data is treated as fresh for three days. Participants come ordered by running
        // number, and live vote updates are requested.
        contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3))
                .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                .setNeedsVoteListener(true)
                .addOnDataListener(this::onContestDataLoaded)
                .addOnErrorListener((errorCode, errorMessage) -> reset());
        contestDataLoader.load();
    }

    public void updateContent() {
        if (getContext() == null) {
            reset();
            return;
        }
        // Reloads through the loader created in setContent, so setContent must have run with a
        // non-empty key first.
        contestDataLoader.load();
    }

    private void onContestDataLoaded(BelsatroContestData contestData, List<BelsatroParticipantData> participants) {
        // This also removes the spinner. With null participants the row stays empty, but the
        // holders are kept for reuse.
        participantLayout.removeAllViews();

        if (participants == null) {
            return;
        }

        int index = 0;
        for (BelsatroParticipantData participantData : participants) {
            // Reuse by index. For example, if a first load of 3 participants creates holders 0 to
            // 2, a later load of 5 reuses those three and creates holders 3 and 4.
            ParticipantVH holder = index < holderList.size() ? holderList.get(index) : null;
            if (holder == null) {
                holder = createHolder();
                holderList.add(holder);
                // Size is applied only when a holder is created, so reused holders keep the size
                // from the style in effect back then.
                applySizeToHolder(holder);
            }

            // addView fails on a view that already has a parent, so any leftover attachment is
            // removed first.
            if (holder.itemView.getParent() != null) {
                participantLayout.removeView(holder.itemView);
            }

            int dimenMarginHalf = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);

            // Width and height come from the params applySizeToHolder set. Fresh LinearLayout
            // params add half-margin spacing on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    holder.itemView.getLayoutParams().width,
                    holder.itemView.getLayoutParams().height);
            params.rightMargin = dimenMarginHalf;
            params.leftMargin = dimenMarginHalf;

            participantLayout.addView(holder.itemView, params);

            // The key is set right before binding so the match check in bindHolder passes for this
            // participant.
            holder.currentParticipantKey = participantData.getKey();
            bindHolder(holder, contestData, participantData);
            index++;
        }
    }

    private void startLoading() {
        participantLayout.removeAllViews();
        participantLayout.addView(loadingSpinner);
        loadingSpinner.setVisibility(VISIBLE);
    }

    private void reset() {
        holderList.clear();
        participantLayout.removeAllViews();
    }

    private ParticipantVH createHolder() {
        BelsatroParticipantView participantView = new BelsatroParticipantView(getContext());
        ParticipantVH holder = new ParticipantVH(participantView);
        return holder;
    }

    private void bindHolder(ParticipantVH holder, BelsatroContestData contestData, BelsatroParticipantData participantData) {
        Context context = getContext();
        if (context == null || participantData == null) {
            holder.currentParticipantKey = null;
            holder.itemView.setVisibility(GONE);
            return;
        }

        // Set parent style
        if (parentStyle != null) {
            // The parent style is registered before update so it is in place when the participant
            // view applies its style.
            holder.participantView.addParentStyle(2, parentStyle);
        }

        // Bind data
        holder.participantView.update(contestData, participantData, "reaction_style");

        String participantKey = participantData.getKey();
        // The view is shown only when the holder's recorded key matches this participant.
        // Otherwise it stays hidden.
        if (!TextUtils.equals(holder.currentParticipantKey, participantKey)) {
            holder.itemView.setVisibility(GONE);
            return;
        }

        holder.itemView.setVisibility(VISIBLE);
    }

    private void applySizeToHolder(ParticipantVH holder) {
        // The style height in dp is converted to px when it is positive. Otherwise the default
        // dimension is used. Width then follows PARTICIPANT_ASPECT_RATIO.
        int parentHeight = parentStyle != null ? BelsatroUtil.view().dpToPx(parentStyle.getHeight()) : 0;
        int height = parentHeight > 0 ? parentHeight : getResources().getDimensionPixelSize(R.dimen.belsatro_inline_voting_view_default_height);
        int width = (int) (height * PARTICIPANT_ASPECT_RATIO);

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // A newly created view has no params yet, so LinearLayout params are created. Existing
        // params are changed in place.
        if (params == null) {
            params = new LinearLayout.LayoutParams(width, height);
            holder.itemView.setLayoutParams(params);
        } else {
            params.width = width;
            params.height = height;
        }
    }

    private void applySizeToLayout() {
        int parentWidth = parentStyle != null ? BelsatroUtil.view().dpToPx(parentStyle.getWidth()) : 0;
        int parentHeight = parentStyle != null ? BelsatroUtil.view().dpToPx(parentStyle.getHeight()) : 0;

        ViewGroup.LayoutParams params = getLayoutParams();
        // Before this view has layout params its own size is left untouched. Otherwise the width
        // is the style width or MATCH_PARENT, and the height wraps content.
        if (params != null) {
            if (parentWidth > 0) {
                params.width = parentWidth;
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams loadingSpinnerParams = loadingSpinner.getLayoutParams();
        // Spinner height follows the same rule as the participant height: the style height if
        // positive, else the default dimension.
        if (loadingSpinnerParams != null) {
            if (parentHeight > 0) {
                loadingSpinnerParams.height = parentHeight;
            } else {
                int defaultHeight = getResources().getDimensionPixelSize(R.dimen.belsatro_inline_voting_view_default_height);
                loadingSpinnerParams.height = defaultHeight;
            }
        }
    }
}
