/*
 * Compound button widget: initViews inflates the layout and fills the icon, text, container and
 * card references, then bind paints it from a BelsatroButtonData and a button type. The type picks
 * a default card color, green for positive and general and red for negative, which is handed to
 * the button's style engine. The title comes from the data, or failing that from a fallback stored
 * earlier through setText. setPadding and setRadius act on the inner card rather than on this
 * outer layout.
 */
package com.belsatro.sdk.activity.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsatroButtonView extends LinearLayout {

	public BelsatroImageView icon;
	public BelsatroTextView text;
	public LinearLayout container;
	public CardView card;
	public BelsatroButtonData buttonData;
	/**
	 * Read only by bind when the button data has no title, so setText has to run before bind for
	 * it to show.
	 */
	public String fallbackTitle = null;

	@BelsatroButtonType
	public String buttonType = "button_positive";


	@Retention(RetentionPolicy.SOURCE)
	@StringDef({"button_positive", "button_negative", "button_general"})
	public @interface BelsatroButtonType {
	}

	public BelsatroButtonView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public final void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.belsatro_button_view, this, true);

		icon = findViewById(R.id.belsatro_button_icon);
		text = findViewById(R.id.belsatro_button_text);
		container = findViewById(R.id.belsatro_button_container);
		card = findViewById(R.id.belsatro_button_card);

		// Hidden until bind finds an icon in the button data.
		icon.setVisibility(GONE);
	}

	public final void bind(@NonNull BelsatroButtonData button, @BelsatroButtonType String buttonType) {
		if (button != null) {

			buttonData = button;
			this.buttonType = buttonType;

			StyleUtilEngine engine = BelsatroUtil.style(button.getStyle());

			// Stays null for a type outside the three known values, and then the card keeps
			// whatever background it already had.
			Integer cardColor = null;

			if ("button_positive".equals(this.buttonType) || "button_general".equals(this.buttonType)) {
				// The green settings color goes to the style engine as the default for the
				// background.
				cardColor = engine.getBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_green));
			} else if ("button_negative".equals(this.buttonType)) {
				cardColor = engine.getBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_red));
			}

			String buttonText = null;
			if (buttonData.getTitle() != null) {
				buttonText = buttonData.getTitle();
			} else if (fallbackTitle != null) {
				buttonText = fallbackTitle;
			}

			// An empty or missing title leaves the text view untouched, so a view bound again
			// keeps the earlier text.
			if (!CTextUtils.isEmpty(buttonText)) {
				text.setText(buttonText);
				BelsatroUtil.text(text)
						.setTextColor(engine.getTextColor())
						.setFont(engine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)))
						.html(buttonText);
			}

			if (cardColor != null) {
				card.setCardBackgroundColor(cardColor);
			}

			// The else branch matters when the view is bound again: it hides an icon left visible
			// by an earlier bind.
			if(buttonData.getIcon() != null){
				icon.setVisibility(VISIBLE);
				buttonData.getIcon().getImageChooser().to(this.icon);
			} else {
				icon.setVisibility(GONE);
			}

			if (buttonData != null && buttonData.getStyle() != null) {
				BelsatroAccessibilityData accessibility = buttonData.getStyle().getAccessibility();

				if (accessibility != null) {
					BelsatroUtil.accessibility(card).setAccessibilityData(accessibility);
				}
			}
		}
	}

	public void setItemOrientation(int orientation) {
		container.setOrientation(orientation);
	}

	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
		card.setPadding(left, top, right, bottom);
	}

	public void setRadius(float radius) {
		card.setRadius(radius);
	}

	public void setText(String text) {
		// Empty text is ignored, so an earlier fallback title is kept.
		if (CTextUtils.isEmpty(text)) return;
		fallbackTitle = text;
	}
}
