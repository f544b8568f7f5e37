/*
 * Shows a contest's top results as a shareable card and lets the user send a snapshot of it.
 * updateContent registers onDataChanged with the loader once and calls it with the current data.
 * onDataChanged sizes the list from the share limit, refreshes the adapter in the background and
 * restyles the header, footer and button through updateViews. Pressing the bottom button renders
 * the background card to a JPEG file and opens a share intent. onDestroy marks that file for
 * deletion.
 */
package com.belsatro.sdk.activity.contest.share;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestSkinFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ContestShareFragment extends ContestSkinFragment {
    public final ContestMultiShareAdapter adapter;
    public RecyclerView recyclerView;

    public View innerLayout;
    public TextView shareTitle;
    public ImageView shareImage;
    public ImageView bottomImage;
    public TextView bottomText;
    public View bottomTextLayout;
    public ImageView bottomButtonIcon;
    public TextView bottomButtonText;
    public CardView bottomButtonCard;
    public CardView backgroundCard;

    /**
     * Same dimension as the adapter's row height, used to give the list an exact height for the
     * expected number of rows.
     */
    public final int rowHeight;
    @Nullable
    public File shareImageFile;
    /**
     * Keeps repeated updateContent calls from adding the data listener more than once.
     */
    private boolean dataListenerAdded = false;

    public ContestShareFragment() {
        this.rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_multi_share_row_height);
        this.adapter = new ContestMultiShareAdapter();
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_contest_share_fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = this.innerLayout.getContext();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        int windowHeight = BelsatroUtil.view().getWindowHeight(context);
        int optimalMaxWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        // The inner card is no wider than the shorter window side or the configured content
        // maximum. For example, 1080x2340 with a maximum of 900 gives 900, and with a maximum of
        // 1200 it gives 1080.
        int targetWidth = Math.min(windowWidth, Math.min(windowHeight, optimalMaxWidth));
        BelsatroUtil.view(this.innerLayout).setViewWidth(targetWidth);
        // Rebinds the rows so images are laid out again after the width change.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.shareImageFile != null) {
            this.shareImageFile.deleteOnExit();
        }
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        // Applies the same width rule as onConfigurationChanged before the other views are looked
        // up.
        this.innerLayout = findViewById(R.id.contest_share_inner_layout);

        Context context = this.innerLayout.getContext();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        int windowHeight = BelsatroUtil.view().getWindowHeight(context);
        int optimalMaxWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int targetWidth = Math.min(windowWidth, Math.min(windowHeight, optimalMaxWidth));
        BelsatroUtil.view(this.innerLayout).setViewWidth(targetWidth);

        this.shareImage = findViewById(R.id.contest_share_image);
        this.shareTitle = findViewById(R.id.contest_share_title);
        this.bottomText = findViewById(R.id.contest_share_bottom_text);
        this.bottomTextLayout = findViewById(R.id.contest_share_bottom_text_layout);
        this.bottomImage = findViewById(R.id.contest_share_bottom_image);
        this.bottomButtonIcon = findViewById(R.id.contest_share_bottom_button_icon);
        this.bottomButtonText = findViewById(R.id.contest_share_bottom_button_text);
        this.bottomButtonText.setOnClickListener(this::onBottomButtonClick);
        this.bottomButtonCard = findViewById(R.id.contest_share_bottom_button_card);
        this.backgroundCard = findViewById(R.id.contest_share_background_card);

        this.recyclerView = findViewById(R.id.contest_share_recycler_view);
        this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The grid manager is replaced right away by a vertical linear one
        RecyclerView.LayoutManager manager = this.adapter.getGridLayoutManager(layout.getContext(), 2);
        this.recyclerView.setLayoutManager(manager);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(layout.getContext(), RecyclerView.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
        // With no item animator, the full list refresh from the adapter replaces rows without
        // animation.
        this.recyclerView.setItemAnimator(null);
    }

    public void onBottomButtonClick(View view) {
        // The activity is captured before the background work starts, and the method returns early
        // when the fragment is no longer attached.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        BelsatroWorkService.execute(() -> {
            // Renders the background card, which holds the whole visible share content, to a
            // bitmap and writes it as JPEG at quality 90 into a share file. The intent is started
            // only if the share helper delivers one.
            Bitmap bitmap = BelsatroUtil.view(this.backgroundCard).loadBitmap();
            this.shareImageFile = BelsatroUtil.share().getShareImageFile();
            is.saveImageToFile(bitmap, this.shareImageFile, Bitmap.CompressFormat.JPEG, 90);
            BelsatroUtil.share().getShareIntent(activity, null, this.shareImageFile, intent -> {
                if (intent != null) {
                    activity.startActivity(intent);
                }
            });
        });
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, Bundle bundle) {
        // Nothing happens until a loader exists. After the first call, later data changes reach
        // onDataChanged through the listener, and each call still refreshes immediately from the
        // loader's current data.
        if (this.loader != null) {
            if (!dataListenerAdded) {
                this.loader.addOnDataListener(this::onDataChanged);
                dataListenerAdded = true;
            }
            onDataChanged(this.loader.getContest(), this.loader.getParticipants());
        }
    }

    public void updateViews(@Nullable BelsatroContestData contest) {
        if (contest == null) {
            return;
        }

        final BelsatroImageData imageData = contest.getImage();
        if (imageData != null) {
            BelsatroUtil.image(this.shareImage).setupViewHeight(imageData.getRatio());
        }
        contest.getImageChooser().to(this.shareImage);

        final BelsatroContestOrderingData orderingData = contest.getContestConfig().getOrdering();
        final BelsatroStyle articleStyle = contest.getStyle();
        final int subtleTextColorFallback = Color.BLACK;
        final int bgColorFallback = Color.WHITE;

        final String boldFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        final String normalFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

        // Page background comes from the contest style's background colour, or white when the
        // contest has no style.
        final int bgColor = articleStyle != null ? BelsatroUtil.color().hexToColor(articleStyle.getBgColor(), bgColorFallback) : bgColorFallback;
        int primaryColor = bgColorFallback;
        int secondaryColor = bgColorFallback;
        int subtleTextColor = subtleTextColorFallback;
        // When an ordering exists its position style alone is used, even if null. Otherwise the
        // contest style is used.
        final BelsatroStyle winnerStyle = orderingData != null ? orderingData.getPositionStyle() : articleStyle;
        if (winnerStyle != null) {
            subtleTextColor = BelsatroUtil.color().hexToColor(winnerStyle.getTextColor(), BelsatroUtil.color().getContrastColor(bgColorFallback));
            // Primary falls back to the still-white secondary, and secondary then falls back to
            // the primary just computed. For example, a style with only a primary colour gives the
            // card that same colour.
            primaryColor = BelsatroUtil.color().hexToColor(winnerStyle.getPrimaryColor(), secondaryColor);
            secondaryColor = BelsatroUtil.color().hexToColor(winnerStyle.getBgColor(), primaryColor);
        }

        BelsatroVoteButtonConfigData voteButtonData = contest.getContestConfig().getVoteButton();
        if (voteButtonData != null) {
            BelsatroStyle voteButtonStyle = voteButtonData.getStyle();
            if (voteButtonStyle != null) {
                // A vote button style's background, when present, overrides primary, so the share
                // button matches the vote button.
                primaryColor = BelsatroUtil.color().hexToColor(voteButtonStyle.getBgColor(), primaryColor);
            }
        }

        // Button text and icon use the contrast colour of the final primary so they stay legible
        // on it.
        final int textColorOnPrimary = BelsatroUtil.color().getContrastColor(primaryColor);

        if (this.layout != null) {
            this.layout.setBackgroundColor(bgColor);
        }
        this.backgroundCard.setCardBackgroundColor(secondaryColor);
        this.bottomButtonCard.setCardBackgroundColor(primaryColor);
        this.bottomButtonText.setTextColor(textColorOnPrimary);
        BelsatroUtil.image(this.bottomButtonIcon).changeIconTint(textColorOnPrimary);
        final JSONObject customData = contest.getCustomData();
        final String bottomImageKey = customData != null ? customData.optString("share_footer_image_key") : null;
        // A footer image key in the contest's custom data replaces the footer text with that
        // image. Its height follows the loaded bitmap's ratio, for example 1200x300 gives 4.0.
        if (!CTextUtils.isEmpty(bottomImageKey)) {
            bottomImage.setVisibility(View.VISIBLE);
            bottomTextLayout.setVisibility(View.GONE);
            BelsatroUtil.image()
                    .getImageChooserForKey(bottomImageKey)
                    .setImageServiceListener((key, bitmap, imageView) -> {
                        if (bitmap != null) {
                            double bitmapRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                            BelsatroUtil.image(this.bottomImage).setupViewHeight(bitmapRatio);
                        }
                    })
                    .to(bottomImage);
        } else {
            bottomImage.setVisibility(View.GONE);
            bottomTextLayout.setVisibility(View.VISIBLE);
        }
        BelsatroUtil.text(this.bottomText).setFont(normalFontKey).setTextColor(subtleTextColor).html(contest.getText());
        BelsatroUtil.text(this.shareTitle).setFont(boldFontKey).setTextColor(subtleTextColor).html(contest.getTitle());
    }

    public void onDataChanged(@Nullable BelsatroContestData contest, @NonNull List<BelsatroParticipantData> participantData) {
        final BelsatroContestConfig voteConfig = contest != null ? contest.getContestConfig() : null;
        // Without a contest or config the limit is 0, so the list gets zero height.
        final int maxVisibleResults = voteConfig != null ? voteConfig.getShareTopX() : 0;
        int actualVisibleResults = maxVisibleResults;
        // A negative limit uses the number of ordering positions. The config cannot be null here
        // because a null config yields 0, not a negative value.
        if (maxVisibleResults < 0) {
            final BelsatroContestOrderingData ordering = voteConfig.getOrdering();
            final RealmList<BelsatroContestOrderingPositionData> positions = ordering != null ? ordering.getPositions() : null;
            if (positions != null) {
                actualVisibleResults = positions.size();
            }
        }
        // For example, a limit of 5 with a row height of 120 pixels gives a 600-pixel list.
        BelsatroUtil.view(this.recyclerView).setViewHeight(actualVisibleResults * this.rowHeight);
        // Participants are sorted and filtered off the UI thread, while the header and colours
        // below are updated at once.
        this.adapter.updateParticipantsAsync(contest, participantData);
        updateViews(contest);
    }
}
