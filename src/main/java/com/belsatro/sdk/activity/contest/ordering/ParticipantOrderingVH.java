/*
 * Holds the views of one participant row in the ordering list. The constructor looks up the views
 * and applies bold and regular fonts. updateOrderData colors the row for its position. Rows whose
 * position is both below rankCount and within the configured positions count as ranked. Ranked
 * rows get a result badge whose icon, colors and text come from that position's settings first and
 * then from the shared ordering style. The method also sets the ripple, the selected background,
 * the divider color and visibility, and the drag handle visibility.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

public class ParticipantOrderingVH extends RecyclerView.ViewHolder {

    ImageView image;
    ImageView playIcon;
    TextView title;
    TextView description;
    CardView resultCard;
    TextView resultText;
    ImageView resultIcon;
    ImageView dragHandle;
    View touchView;
    View bottomDivider;

    public ParticipantOrderingVH(View rowView) {
        super(rowView);

        image = rowView.findViewById(R.id.belsatro_ordering_participant_row_image);
        playIcon = rowView.findViewById(R.id.belsatro_ordering_participant_row_play_icon);
        title = rowView.findViewById(R.id.belsatro_ordering_participant_row_title);
        description = rowView.findViewById(R.id.belsatro_ordering_participant_row_description);
        resultCard = rowView.findViewById(R.id.belsatro_ordering_participant_row_result_layout);
        resultText = rowView.findViewById(R.id.belsatro_ordering_participant_row_result_number);
        resultIcon = rowView.findViewById(R.id.belsatro_ordering_participant_row_result_image);
        dragHandle = rowView.findViewById(R.id.belsatro_ordering_participant_row_drag_handle);
        touchView = rowView.findViewById(R.id.belsatro_ordering_participant_row_touch_view);
        bottomDivider = rowView.findViewById(R.id.belsatro_ordering_participant_row_bottom_divider);

        String boldFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        String regularFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

        BelsatroUtil.text(title).setFont(boldFont);
        BelsatroUtil.text(description).setFont(regularFont);
        BelsatroUtil.text(resultText).setFont(boldFont);
    }

    /**
     * position is the row index, partSize the participant count and rankCount the number of ranked
     * slots. A null showDivider means divider visibility is derived from these numbers. A null
     * dragIconVisibility leaves the handle unchanged unless the row is ranked.
     */
    public void updateOrderData(int position, int partSize, int rankCount,
                                BelsatroContestOrderingData orderData, boolean selected, Boolean showDivider, Integer dragIconVisibility) {
        // Holds the current background color only when the background is a plain ColorDrawable,
        // and null otherwise. It is passed to changeViewBackgroundColor with resultBg.
        Integer bgColor = null;
        // Zero means not set yet. A position's primary color sets it first, and the shared style
        // fills it in later if it is still 0.
        int resultBg = 0;
        Drawable drawable = itemView.getBackground();
        if (drawable instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) drawable).getColor();
        }

        BelsatroStyle style = null;
        ImageIdentifierInterface posImage = null;
        boolean isRank = false;

        if (orderData != null) {
            style = orderData.getPositionStyle();
            posImage = orderData.getPositionIcon();

            RealmList<BelsatroContestOrderingPositionData> positions = orderData.getPositions();
            // Both limits must hold. With rankCount 3 and 5 positions, rows 0 to 2 are ranked.
            // With rankCount 5 and 2 positions, only rows 0 and 1 are.
            isRank = (position < rankCount) && (position < positions.size());
            if (isRank) {
                final BelsatroContestOrderingPositionData positionData = positions.get(position);
                if (positionData != null) {
                    // A position's own icon replaces the shared positionIcon. Without one, the
                    // shared icon is kept.
                    if (positionData.getIcon() != null) {
                        posImage = positionData.getIcon();
                    }
                    BelsatroStyle posStyle = positionData.getStyle();
                    Integer posBgColor = null;
                    Integer posIconTint = null;
                    if (posStyle != null) {
                        String posBgColorStr = posStyle.getBgColor();
                        if (!CTextUtils.isEmpty(posBgColorStr)) {
                            posBgColor = ContestColors.parseColor(posBgColorStr);
                        }
                        String posPrimaryColorStr = posStyle.getPrimaryColor();
                        if (!CTextUtils.isEmpty(posPrimaryColorStr)) {
                            resultBg = BelsatroUtil.color().hexToColor(posPrimaryColorStr);
                        }
                        String posTint = posStyle.getIconTint();
                        if (!CTextUtils.isEmpty(posTint)) {
                            posIconTint = ContestColors.parseColor(posTint);
                        }
                    }
                    // With an icon, the badge card is flat and transparent so only the icon shows.
                    // Without one, the card uses the position bg color, if any, with half-margin
                    // elevation.
                    if (posImage != null) {
                        resultIcon.setVisibility(View.VISIBLE);
                        posImage.getImageChooser().to(resultIcon);
                        if (posIconTint != null) {
                            BelsatroUtil.image(resultIcon).changeIconTint(posIconTint);
                        }
                        resultCard.setCardElevation(0);
                        resultCard.setCardBackgroundColor(0);
                    } else {
                        resultIcon.setVisibility(View.GONE);
                        if (posBgColor != null) {
                            resultCard.setCardBackgroundColor(posBgColor);
                        }
                        resultCard.setCardElevation(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
                    }
                    String posTitleStr = positionData.getTitle();
                    // An empty position title falls back to the position's vote count.
                    if (CTextUtils.isEmpty(posTitleStr)) posTitleStr = String.valueOf(positionData.getVotes());
                    resultText.setText(posTitleStr);
                }
            }
        }

        Integer textColor = null;
        int primaryColor = 0;
        int secondaryColor = 0;
        // With no orderData, style stays null. All three colors then keep their defaults and
        // resultBg stays 0 unless set above.
        if (style != null) {
            String textColorStr = style.getTextColor();
            if (!CTextUtils.isEmpty(textColorStr)) {
                textColor = ContestColors.parseColor(textColorStr);
            }

            String primary = style.getPrimaryColor();
            if (!CTextUtils.isEmpty(primary)) {
                primaryColor = BelsatroUtil.color().hexToColor(primary);
            }

            String secondary = style.getSecondaryColor();
            if (!CTextUtils.isEmpty(secondary)) {
                secondaryColor = BelsatroUtil.color().hexToColor(secondary);
            }
        }

        // Used only when no position primary color was set. Ranked rows take the primary color,
        // and other rows take the secondary color.
        if (resultBg == 0 && style != null) {
            resultBg = isRank ? primaryColor : secondaryColor;
        }

        // Unranked rows use the primary color and ranked rows the secondary. This is applied at
        // the end and replaces the contrast color set on the divider a few lines below.
        int divider = primaryColor;
        if (isRank) {
            divider = secondaryColor;
        }

        // Contrasts with the row's result background. It is used for the ripple and as the text
        // color when the style gives no text color.
        int selectColor = BelsatroUtil.color().getContrastColor(resultBg);
        int fgColor = textColor != null ? textColor : selectColor;

        title.setTextColor(fgColor);
        description.setTextColor(fgColor);
        BelsatroUtil.image(dragHandle).changeIconTint(fgColor);
        resultCard.setVisibility(isRank ? View.VISIBLE : View.GONE);
        resultText.setTextColor(fgColor);

        BelsatroUtil.view(touchView).setupRippleBackground(0, selectColor);
        BelsatroUtil.view(itemView).changeViewBackgroundColor(selected, resultBg, bgColor);
        bottomDivider.setBackgroundColor(BelsatroUtil.color().getContrastColor(resultBg));

        if (showDivider != null) {
            bottomDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        } else {
            // Hides the divider after the last ranked row and after the last row. With rankCount 3
            // and partSize 10, row 2 (next 3) and row 9 (next 10) hide it, and the other rows show
            // it.
            int nextPos = position + 1;
            if (nextPos == rankCount || nextPos >= partSize) {
                bottomDivider.setVisibility(View.GONE);
            } else {
                bottomDivider.setVisibility(View.VISIBLE);
            }
        }

        // Ranked rows always hide the drag handle, whatever was passed in. INVISIBLE keeps the
        // handle's space in the layout.
        if (isRank) {
            dragIconVisibility = View.INVISIBLE;
        }
        if (dragIconVisibility != null) {
            dragHandle.setVisibility(dragIconVisibility);
        }
        bottomDivider.setBackgroundColor(divider);
    }

}
