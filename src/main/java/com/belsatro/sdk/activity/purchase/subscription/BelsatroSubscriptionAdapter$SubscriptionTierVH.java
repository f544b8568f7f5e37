/*
 * Holds the button and bottom text view of one subscription tier row, and colors the button from
 * the shop's ok-button style. SubscriptionTierAdapter fills the row through the two getters and
 * calls applyOkButtonStyle at the end of each bind.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroSubscriptionAdapter$SubscriptionTierVH extends RecyclerView.ViewHolder {

    private final AppCompatButton button;
    private final TextView bottomTextView;

    public BelsatroSubscriptionAdapter$SubscriptionTierVH(View itemView) {
        super(itemView);
        button = itemView.findViewById(R.id.belsatro_tier_subscription_item_button);
        bottomTextView = itemView.findViewById(R.id.belsatro_tier_subscription_item_bottom_text_view);
    }

    TextView getBottomTextView() {
        return bottomTextView;
    }

    AppCompatButton getButton() {
        return button;
    }

    void applyOkButtonStyle(BelsatroShopData shopData) {
        setupOkButtonStyle(shopData);
    }

    /**
     * Starts from the SDK's subscription button color and no text color. A non-empty primary or
     * text color hex in the ok button's style overrides each one on its own. When no text color is
     * given, the text takes getContrastColor of the final primary color.
     */
    private void setupOkButtonStyle(BelsatroShopData shopData) {
        // Null shop data leaves the button's current colors untouched.
        if (shopData == null) {
            return;
        }

        BelsatroSimpleButtonData okButton = shopData.getOkButton();

        Integer textColor = null;
        int primaryColor = BelsatroSettings.getColor(R.color.subscription_button_color);

        if (okButton != null) {
            BelsatroStyle okBtnStyle = okButton.getStyle();
            if (okBtnStyle != null) {
                String okPrimaryColorHex = okBtnStyle.getPrimaryColor();
                String okTextColorHex = okBtnStyle.getTextColor();
                if (!CTextUtils.isEmpty(okTextColorHex)) {
                    textColor = ContestColors.parseColor(okTextColorHex);
                }
                if (!CTextUtils.isEmpty(okPrimaryColorHex)) {
                    primaryColor = BelsatroUtil.color().hexToColor(okPrimaryColorHex);
                }
            }
        }

        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(primaryColor);
        }

        // The contrast color is always computed from the primary color, even when a custom text
        // color was given. So the ripple's contrast color and the text color can differ.
        int contrastColor = BelsatroUtil.color().getContrastColor(primaryColor);

        BelsatroUtil.view(button).setupRippleBackground(primaryColor, contrastColor, Color.WHITE, 0, BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large));
        button.setTextColor(textColor);
    }
}
