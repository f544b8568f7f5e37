/*
 * Base popup for contest screens that shows either a participant image with HTML title and
 * description text, or a whole article loaded by key, above a positive and a negative button.
 * onLayoutCreated looks up the views and caches whether TalkBack is on. A subclass then fills
 * title, description, participant, articleKey, styleEngine and closeButton before it calls
 * bindPopupContent and setupPositiveButton. A non-empty articleKey takes precedence over the text
 * fields. Button clicks go to onPositiveClick and onNegativeClick, which do nothing here and are
 * overridden by subclasses.
 */
package com.belsatro.sdk.activity.content.popup;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroButtonView;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroContentWildcardFormatter;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class ContestPopupFragment extends BelsatroBasePopupFragment {
    
    public LinearLayout container;
    public StyleUtilEngine styleEngine;
    public LinearLayout contentHolder;
    public LinearLayout textHolder;
    public BelsatroParticipantData participant;
    public BelsatroButtonView positiveButton;
    public BelsatroButtonView negativeButton;
    public ImageView participantImage;
    public ProgressBar progressBar;
    public CardView card;
    public String articleKey;
    public String title;
    public String description;
    /**
     * Read once in onLayoutCreated, so a later change to the TalkBack setting is not reflected in
     * this field.
     */
    public boolean talkBackEnabled = false;
    public BelsatroResultListener resultListener;
    public BelsatroResultListener dismissListener;
    /**
     * Data for the positive button; setupPositiveButton fills in a default when this is still
     * null.
     */
    public BelsatroButtonData closeButton;
    public BelsatroButtonData extraButtonData;
    
    /**
     * Moves TalkBack focus to the first article row that should be read, once the list has laid
     * out its rows. Rows are checked in child order and the first match wins. A row whose style
     * carries accessibility data is chosen only if that data is focusable, and a row without such
     * data is chosen only if it is a BelsatroTextView. For example, with rows [image, no data],
     * [text, data not focusable], [text, no data], the third row gets focus.
     */
    public static void focusFirstAccessibleItem(final BelsatroArticleView view) {
        if(view == null) {
            return;
        }
        
        // This waits for a layout pass because before it the recycler view has no child rows to
        // focus.
        view.onRecycleGlobalLayoutListener(() -> {
            final ViewGroup recyclerView = view.getRecyclerView();
            if(recyclerView == null) {
                return;
            }
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                final View child = recyclerView.getChildAt(i);
                
                ArticleFieldData item = view.getAdapterItem(i);
                BelsatroAccessibilityData accessibility = item.getStyle().getAccessibility();
                
                boolean shouldFocus = child instanceof BelsatroTextView && accessibility == null;
                if(accessibility != null) {
                    if(accessibility.isFocusable()) {
                        shouldFocus = true;
                    }
                }
                
                if (shouldFocus) {
                    // Focus is requested and a focused event is sent so TalkBack announces the
                    // row; the break stops at the first match.
                    child.requestFocus();
                    child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        });
    }
    
    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_popup_fragment;
    }
    
    @Override
    public final void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Recomputes the card width for the new screen size or orientation.
        setPopupWidth(card);
    }
    
    /**
     * Caches the view references that the bind methods use. It must run before bindPopupContent or
     * setupPositiveButton, which dereference these fields.
     */
    @Override
    public final void onLayoutCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        this.participantImage = findViewById(R.id.belsatro_contest_popup_participant_image);
        this.container = findViewById(R.id.belsatro_contest_popup_container);
        this.contentHolder = findViewById(R.id.belsatro_contest_popup_content_holder);
        this.textHolder = findViewById(R.id.belsatro_contest_popup_text_holder);
        this.positiveButton = findViewById(R.id.belsatro_contest_popup_positive_button_container);
        this.negativeButton = findViewById(R.id.belsatro_contest_popup_negative_button_container);
        
        this.positiveButton.setOnClickListener(this::onPositiveClick);
        this.negativeButton.setOnClickListener(this::onNegativeClick);
        this.progressBar = findViewById(R.id.belsatro_contest_popup_article_progress_bar);
        this.card = findViewById(R.id.belsatro_contest_popup_card);
        
        // TalkBack state is read from the content holder once here and reused by the later focus
        // decisions.
        talkBackEnabled = BelsatroUtil.accessibility(contentHolder).isTalkBackEnabled();
        setPopupWidth(card);
    }
    
    /**
     * Builds a wrap-content, centered text view from HTML, styled through styleEngine. Black, 20
     * sp and the normal app font key are passed as the defaults. styleEngine must be assigned
     * before this is called.
     */
    public final AppCompatTextView createHtmlTextView(View parent, String html) {
        AppCompatTextView text = new AppCompatTextView(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);
        
        BelsatroUtil.text(text)
                .html(html)
                .setTextColor(styleEngine.getTextColor(Color.BLACK))
                .setTextSizePx(BelsatroUtil.text().spToPx(styleEngine.getTextSize(20)))
                .setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)))
                .setGravity(Gravity.CENTER)
                .setPadding(16);
        return text;
    }
    
    /**
     * Fills the popup body. With an empty articleKey it shows the participant image and rebuilds
     * the text views from title and description. Otherwise it replaces the content holder's
     * children with an article view for that key. Views are removed first, so calling this again
     * does not stack duplicates.
     */
    public final void bindPopupContent() {
        if (CTextUtils.isEmpty(articleKey)) {
            if (participant != null && participantImage != null) participant.getImage().getImageChooser().to(participantImage);
            textHolder.removeAllViews();
            if (!CTextUtils.isEmpty(title)) {
                // Fills the participant_title template in the title with the participant's title.
                // Without a participant the text becomes empty instead of the raw template.
                String parsedTitle = participant == null ? "" :new BelsatroContentWildcardFormatter().addTemplate("participant_title", participant.getTitle()).format(title);
                // Index 0 keeps the title above the description.
                textHolder.addView(createHtmlTextView(textHolder, parsedTitle), 0);
            }
            if (!CTextUtils.isEmpty(description)) {
                String parsedDescription = participant == null ? "" :new BelsatroContentWildcardFormatter().addTemplate("participant_title", participant.getTitle()).format(description);
                // Appended after the title, if there is one
                textHolder.addView(createHtmlTextView(textHolder, parsedDescription));
            }
            
            // Moves TalkBack to the new text so it is read at once.
            if(talkBackEnabled) {
                textHolder.requestFocus();
            }
            return;
        }
        
        // The spinner stays visible until the article view reports its data.
        progressBar.setVisibility(View.VISIBLE);
        final BelsatroArticleView view = new BelsatroArticleView(progressBar.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setThumbnails(false);
        view.setPadding(10,10,10,10);
        // Starts loading the article for the key; the data listener set below hides the spinner.
        view.update(articleKey);
        
        // Clears any earlier article view so only one is shown.
        contentHolder.removeAllViews();
        contentHolder.addView(view, 0);
        
        // Optimize to users that actually need talkback
        view.setOnDataListener(data -> {
            progressBar.setVisibility(View.GONE);
            // Focus waits for loaded data because the rows to focus exist only after it arrives.
            if(talkBackEnabled) {
                focusFirstAccessibleItem(view);
            }
        });
    }
    
    /**
     * Only moves TalkBack focus to the content. Subclasses override this to copy their data into
     * the fields and bind the views.
     */
    @Override
    public void updateContent(@NonNull final BelsatroScreenActivity activity, @NonNull final Bundle arguments) {
    
        if(talkBackEnabled) {
            contentHolder.requestFocus();
        }
    }
    
    /**
     * Binds the positive button, falling back to a button titled with the localized OK string when
     * no close button was supplied. The inner card padding and the corner radius are set to zero.
     */
    public final void setupPositiveButton() {
        if(closeButton == null) {
            closeButton = new BelsatroButtonData();
            closeButton.setTitle(BelsatroSettings.getString(R.string.belsatro_ok));
        }
        
        positiveButton.bind(closeButton, "button_positive");
        positiveButton.card.setPadding(0,0,0,0);
        positiveButton.setRadius(0);
    }
    
    /**
     * Click hooks wired in onLayoutCreated; both are empty here and subclasses override them.
     */
    public void onPositiveClick(View view) {
    
    }
    
    public void onNegativeClick(View view) {
    
    }
}
