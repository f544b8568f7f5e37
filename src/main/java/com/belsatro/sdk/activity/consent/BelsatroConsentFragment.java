/*
 * Shows one consent record, loaded from Realm by the key in the fragment arguments, as a screen
 * with a title, description, article, image, styled buttons and a pager of one or two sub-consent
 * tabs. onLayoutCreated must run first, because it finds the views and creates the pager adapter
 * that bindConsent later refreshes once the asynchronous query started in updateContent delivers
 * its copy. Tab pages are ConsentTabFragment instances cached by position in subConsentFragments,
 * and their adapters hold the user's toggles. Yes and No write one answer to the parent and every
 * sub consent. Confirm, close, up and back merge the toggles with saved or default values before
 * saving, and after a save the user consents are refreshed and the screen finishes.
 */
package com.belsatro.sdk.activity.consent;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentButton;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Set;

/**
 * Consent view
 *
 * arguments required:
 * - intent_belsatro_key: String consent key
 */
public class BelsatroConsentFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Button and tab labels start from the settings strings. bindConsent replaces them with
     * non-empty texts from the consent data, and updateButtonLabels writes them into the views.
     */
    @NonNull
    public String noText = BelsatroSettings.getString(R.string.belsatro_consent_no);

    @NonNull
    public String yesText = BelsatroSettings.getString(R.string.belsatro_consent_yes);

    @NonNull
    public String confirmText = BelsatroSettings.getString(R.string.belsatro_consent_confirm);

    @NonNull
    public String moreText = BelsatroSettings.getString(R.string.belsatro_consent_more);

    @NonNull
    public String consentTabTitle = BelsatroSettings.getString(R.string.belsatro_consent_consent_tab);

    @NonNull
    public String interestsTabTitle = BelsatroSettings.getString(R.string.belsatro_consent_interests_tab);

    /**
     * Detached copy of the bound consent. While it is null, the No, Yes, Confirm, close, up and
     * back actions just finish without saving anything.
     */
    @Nullable
    public BelsatroConsentData consent;

    public ImageView topImage;
    public TextView titleText;
    public TextView descriptionText;

    @Nullable
    public BelsatroArticleView articleView;

    public Button confirmButton;
    public Button yesButton;
    public Button noButton;

    public ViewGroup tabLayoutCard;
    public CardView tabSelectedCard;
    public TextView consentTabText;
    public TextView interestsTabText;

    public ViewGroup viewPagerLayout;
    public ViewPager2 viewPager;
    public FragmentStateAdapter pagerAdapter;
    public Button moreButton;

    /**
     * Set by bindConsent from the sub consents' types. They drive the pager's item count, which
     * type each page gets, and whether the tab bar is shown.
     */
    public boolean hasPrimaryConsent = false;
    public boolean hasInterestConsent = false;

    /**
     * Raw map from pager position (Integer) to ConsentTabFragment. createFragment fills it and
     * saveEdits reads it to collect the toggled values.
     */
    @NonNull
    public final HashMap subConsentFragments = new HashMap();

    /**
     * Needs the views and pagerAdapter created in onLayoutCreated. A null consent is stored, and
     * nothing else on the screen changes.
     */
    public final void bindConsent(@Nullable final BelsatroConsentData consentData) {
        this.consent = consentData;
        if (consentData == null) {
            return;
        }

        // Update the sub consents
        hasPrimaryConsent = false;
        // Both flags are reset before the scan so that a rebind reflects only the new sub
        // consents. Types other than these two are ignored.
        hasInterestConsent = false;
        for (BelsatroSubConsentData sub : consentData.getSubConsents()) {
            if ("primary".equals(sub.getConsentType())) {
                hasPrimaryConsent = true;
            }
            if ("interest".equals(sub.getConsentType())) {
                hasInterestConsent = true;
            }
        }

        // show or hide the tab menu if there are
        // content for both primary and interests or not.
        if (hasPrimaryConsent && hasInterestConsent) {
            tabLayoutCard.setVisibility(View.VISIBLE);
        } else {
            // With only one type there is nothing more to reveal, so More is hidden too. That also
            // makes Confirm show its confirm label and save the edits instead of accepting
            // everything.
            tabLayoutCard.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
        // The item count is computed from the flags, so the adapter must be notified after they
        // change.
        pagerAdapter.notifyDataSetChanged();

        // Read the data into the view
        final String articleKey = consentData.getArticleKey();
        articleView.update(articleKey);
        articleView.setVisibility(CTextUtils.isEmpty(articleKey) ? View.GONE : View.VISIBLE);

        // Set the content
        BelsatroUtil.text(titleText).html(consentData.getTitle()).makeLinksClickable();
        final String description = consentData.getDescription();
        BelsatroUtil.text(descriptionText).html(description).makeLinksClickable().setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        final BelsatroStyle style = consentData.getStyle();
        if (style != null) {
            final BelsatroFontUtil fontUtil = BelsatroFontUtil.getInstance();
            final String fontKey = style.getFontKey();
            fontUtil.setFont(titleText, fontKey);
            fontUtil.setFont(descriptionText, fontKey);
            // A size of zero or less keeps the layout's size. Otherwise the sp value is converted
            // to pixels, because setTextSize is told the unit is px.
            if (style.getTextSize() > 0) {
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
                descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
            }
            // Alignment
            if (!CTextUtils.isEmpty(style.getGravity())) {
                Integer gravity = BelsatroUtil.view().getGravityFromStyle(style, null);
                // When the helper returns null, centered text is used.
                if (gravity == null) {
                    gravity = Gravity.CENTER;
                }
                BelsatroUtil.text(titleText).setGravity(gravity);
                BelsatroUtil.text(descriptionText).setGravity(gravity);
            }
        }

        if (consentData.getImage() != null) {
            consentData.getImage().getImageChooser().to(topImage);
        }

        // Read button data
        ConsentButton noButtonData = consentData.getNoButton();
        if (noButtonData != null) {
            final String noButtonText = noButtonData.getText();
            // An empty button text keeps the current label. A rebind with empty text therefore
            // keeps the previously bound text, not the settings default.
            noText = CTextUtils.isEmpty(noButtonText) ? noText : noButtonText;
            styleButton(noButton, noButtonData);
        }

        ConsentButton moreButtonData = consentData.getMoreButton();
        if (moreButtonData != null) {
            final String myMoreButtonText = moreButtonData.getText();
            moreText = CTextUtils.isEmpty(myMoreButtonText) ? moreText : myMoreButtonText;
            styleButton(moreButton, moreButtonData);
        }

        ConsentButton confirmButtonData = consentData.getConfirmButton();
        if (confirmButtonData != null) {
            final String confirmButtonText = confirmButtonData.getText();
            confirmText = CTextUtils.isEmpty(confirmButtonText) ? confirmText : confirmButtonText;
            styleButton(confirmButton, confirmButtonData);
        }

        ConsentButton yesButtonData = consentData.getYesButton();
        if (yesButtonData != null) {
            final String yesButtonText = yesButtonData.getText();
            yesText = CTextUtils.isEmpty(yesButtonText) ? yesText : yesButtonText;
            styleButton(yesButton, yesButtonData);
        }

        // Tab titles follow the same rule: only a non-empty title replaces the current one.
        String myConsentTabText = consentData.getPrimaryConsentTitle();
        if (!CTextUtils.isEmpty(myConsentTabText)) {
            consentTabTitle = CTextUtils.isEmpty(myConsentTabText) ? consentTabTitle : myConsentTabText;
        }

        String myInterestsTabText = consentData.getLegitimateInterestTitle();
        if (!CTextUtils.isEmpty(myInterestsTabText)) {
            interestsTabTitle = CTextUtils.isEmpty(myInterestsTabText) ? interestsTabTitle : myInterestsTabText;
        }

        // Pushes the possibly replaced labels into the buttons and tab texts.
        updateButtonLabels();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_consent_fragment;
    }

    /**
     * Reads in a background transaction and binds the result through onResult. The activity and
     * extras are not used; the key comes from the fragment arguments inside query.
     */
    @Override
    public final void updateContent(@NotNull BelsatroScreenActivity activity, @Nullable Bundle intentExtras) {
        // First read, then apply result.
        // Collect consent from realm in a background thread.
        BelsatroRealmHelper.read(realm -> query(realm))
                .onResult(consentData -> bindConsent(consentData))
                .runTransactionAsync();
    }

    /**
     * Finds the first consent whose key equals the intent_belsatro_key argument, or null when
     * there are no arguments. It returns an unmanaged copyFromRealm copy, so bindConsent can read
     * it outside the Realm instance it came from. Returns null when nothing matches.
     */
    @Nullable
    public final BelsatroConsentData query(@NotNull Realm realm) {
        Bundle extras = getArguments();
        BelsatroConsentData consentData = realm.where(BelsatroConsentData.class)
                .equalTo("key", extras != null ? extras.getString("intent_belsatro_key") : null)
                .findFirst();
        if (consentData != null) {
            return realm.copyFromRealm(consentData);
        }
        return consentData;
    }

    /**
     * Called when the layout is created
     */
    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.articleView = findViewById(R.id.consent_fragment_article_view);
        // Thumbnails are turned off before bindConsent loads any article into the view.
        this.articleView.setThumbnails(false);

        this.topImage = findViewById(R.id.consent_fragment_top_image);

        ImageButton closeButton = findViewById(R.id.consent_fragment_close_button);

        this.titleText = findViewById(R.id.consent_fragment_title_text);
        this.descriptionText = findViewById(R.id.consent_fragment_description_text);

        this.confirmButton = findViewById(R.id.consent_fragment_bottom_confirm_button);
        this.yesButton = findViewById(R.id.consent_fragment_yes_button);

        this.moreButton = findViewById(R.id.consent_fragment_more_button);
        this.moreButton.setOnClickListener(this::onMoreClick);

        this.noButton = findViewById(R.id.consent_fragment_no_button);
        this.noButton.setOnClickListener(this::onNoClick);

        this.tabLayoutCard = findViewById(R.id.consent_fragment_tab_layout_card);
        this.tabSelectedCard = findViewById(R.id.consent_fragment_tab_selected_card);
        this.consentTabText = findViewById(R.id.consent_fragment_consent_tab_text);

        this.interestsTabText = findViewById(R.id.consent_fragment_interests_tab_text);

        // The highlight card marks the tab by gravity: left for page 0, right for page 1.
        findViewById(R.id.consent_fragment_consent_tab_text).setOnClickListener(v -> {
            // show selected tab
            BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.LEFT);
            // wait for views to settle
            viewPager.postDelayed(() -> {
                // show page
                viewPager.setCurrentItem(0);
            }, 10);
        });
        findViewById(R.id.consent_fragment_interests_tab_text).setOnClickListener(v -> {
            // show selected tab
            BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.RIGHT);
            // wait for views to settle
            viewPager.postDelayed(() -> {
                // show page
                viewPager.setCurrentItem(1);
            }, 10);
        });

        this.viewPagerLayout = findViewById(R.id.consent_fragment_view_pager_layout);
        this.viewPager = findViewById(R.id.consent_fragment_view_pager);
        // A limit of 2 creates both possible tab pages up front, so their toggle values exist even
        // if the user never swipes.
        this.viewPager.setOffscreenPageLimit(2);
        this.pagerAdapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Gives 0, 1 or 2 pages, one per sub consent type present. Example: only interest
                // sub consents gives 1 page.
                return (!hasPrimaryConsent ? 0 : 1) + (!hasInterestConsent ? 0 : 1);
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Fragments are cached by position, and a cached one is returned unchanged even
                // after the flags change.
                ConsentTabFragment subConsentFragment = (ConsentTabFragment) subConsentFragments.get(position);
                if (subConsentFragment == null) {
                    final String tabKey;
                    // Example: with both types, position 0 is primary and position 1 is interest.
                    // With interest only, position 0 is interest. With primary only, the single
                    // page at position 0 is primary.
                    if (!hasPrimaryConsent) {
                        // no primary
                        tabKey = "interest";
                    } else {
                        // primary, if position is not 0 we have interests
                        tabKey = position == 0 ? "primary" : "interest";
                    }

                    d("createFragment() type[%s]", tabKey);

                    // Create new fragment
                    subConsentFragment = new ConsentTabFragment();

                    Bundle args = new Bundle();
                    args.putString(ConsentTabFragment.CONSENT_KEY_TYPE, tabKey);
                    // The child gets its type plus the same consent key this fragment was opened
                    // with.
                    args.putString("intent_belsatro_key", getArguments() != null ? getArguments().getString("intent_belsatro_key") : null);
                    subConsentFragment.setArguments(args);
                    subConsentFragments.put(position, subConsentFragment);
                }
                return subConsentFragment;
            }
        };

        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Page 1 is the interest tab when both types exist: the highlight card follows a swipe.
                BelsatroUtil.view(tabSelectedCard).setGravity(position == 1 ? Gravity.RIGHT : Gravity.LEFT);
                updateButtonLabels();
            }
        });
        this.viewPager.setAdapter(pagerAdapter);

        // Closing saves the toggled values rather than discarding them.
        closeButton.setOnClickListener(_v -> saveEdits());

        this.confirmButton.setOnClickListener(this::onConfirmClick);
        this.yesButton.setOnClickListener(this::onYesClick);

        // Sets the default labels before any consent is bound.
        updateButtonLabels();
    }

    /**
     * Up and back both save the edits, which finishes the screen once saved, and return true.
     */
    @Override
    public final boolean onUpClick() {
        saveEdits();
        return true;
    }

    @Override
    public final boolean onBackPressed() {
        saveEdits();
        return true;
    }

    /**
     * All four buttons are disabled first so that a second tap cannot start another save. They are
     * not re-enabled here.
     */
    public final void onNoClick(@NotNull View v) {
        // disable until action has been processed
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (consent == null) {
            // No consent defined
            finish();
            return;
        }

        // Rejects the parent consent and every sub consent, ignoring the tab toggles.
        saveConsent(false, false);
    }

    public final void onYesClick(@NotNull View v) {
        // disable until action has been processed
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (consent == null) {
            // No consent defined
            finish();
            return;
        }

        // Accepts the parent and every sub consent with the all-accepted flag set, also ignoring
        // the tab toggles.
        saveConsent(true, true);
    }


    public final void onConfirmClick(@NotNull final View view) {
        // disable until action has been processed
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        // While More is still visible, Confirm carries the yes text and accepts everything. Once
        // More has been hidden, Confirm saves the individual choices.
        if (moreButton.getVisibility() == View.VISIBLE) {
            // User has not seen more options, act as yes
            onYesClick(view);
            return;
        }

        // Update the user consents
        saveEdits();
    }

    /**
     * Expanding only goes one way: the tabs, Yes and No appear, More disappears, and the Confirm
     * label changes from the yes text to the confirm text.
     */
    public final void onMoreClick(@NotNull View v) {
        if (moreButton.getVisibility() == View.VISIBLE) {
            // Show the consent tabs and the yes and no buttons
            moreButton.setVisibility(View.GONE);
            viewPagerLayout.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
        }
        updateButtonLabels();
    }

    public final void updateButtonLabels() {
        // Example: while More is visible, Confirm reads yesText because it then acts as Yes. After
        // More is hidden, by tapping it or because only one sub consent type exists, it reads
        // confirmText.
        final boolean confirmButtonNeedsEdit = moreButton.getVisibility() != View.VISIBLE;

        noButton.setText(noText);
        yesButton.setText(yesText);
        moreButton.setText(moreText);
        if (confirmButtonNeedsEdit) {
            confirmButton.setText(confirmText);
        } else {
            confirmButton.setText(yesText);
        }

        this.consentTabText.setText(consentTabTitle);
        this.interestsTabText.setText(interestsTabTitle);
    }

    /**
     * A disabled button is hidden. Otherwise the background is the style's bg color, or the
     * primary color with belsatro_primary as fallback. Text falls back to a color contrasting that
     * background.
     */
    public static void styleButton(@NotNull final Button button, @NonNull final ConsentButton consentButton) {
        // styleButton never makes a hidden button visible again, and a null style leaves the
        // layout's look unchanged.
        if (!consentButton.isEnabled()) {
            button.setVisibility(View.GONE);
            return;
        }
        // style
        final BelsatroStyle style = consentButton.getStyle();
        if (style != null) {
            StyleUtilEngine styleUtilEngine = BelsatroUtil.style().setStyle(style);
            int bgColor;
            if (!CTextUtils.isEmpty(style.getBgColor())) {
                bgColor = styleUtilEngine.getBackgroundColor();
            } else {
                bgColor = styleUtilEngine.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_primary));
            }
            button.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            button.setTextColor(styleUtilEngine.getTextColor(BelsatroUtil.color().getContrastColor(bgColor)));

            BelsatroFontUtil.getInstance().setFont(button, style.getFontKey());
            if (style.getTextSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
            }
        }
    }

    /**
     * Runs after the edit transaction. The success flag is not checked, so user consents are
     * refreshed and the screen finishes either way.
     */
    public final void onEditsSaved(boolean success) {
        // When saved - refresh user consents
        BelsatroSettings.consent().updateUserConsents();
        finish();
    }

    public final void saveEdits() {
        if (consent == null) {
            // No consent defined
            finish();
            return;
        }

        // Read all the consent that has changed,
        // and update them to the user data.

        final HashMap<String, Boolean> editedConsent = new HashMap<>();

        // Toggles come from the cached tab fragments. A later tab overwrites an earlier one that
        // has the same key.
        for (Integer index : (Set<Integer>) subConsentFragments.keySet()) {
            ConsentTabFragment subConsentFragment = (ConsentTabFragment) subConsentFragments.get(index);
            d("subConsentFragment: %s: %s", index, subConsentFragment != null);
            if (subConsentFragment == null) {
                continue;
            }
            editedConsent.putAll(subConsentFragment.adapter.consentValues);
        }
        // Tabs restored by the pager after recreation are not in the cache map.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            // containsValue skips fragments already read from the cache above.
            if (child instanceof ConsentTabFragment && !subConsentFragments.containsValue(child)) {
                editedConsent.putAll(((ConsentTabFragment) child).adapter.consentValues);
            }
        }

        BelsatroRealmHelper.transaction(realm -> {
                    // The parent consent is saved as accepted, with the all-accepted flag false,
                    // whatever the toggles are.
                    BelsatroSettings.consent().saveConsentInTransaction(consent, true, false, realm);
                    for (BelsatroSubConsentData sub : consent.getSubConsents()) {
                        // Each sub consent uses the edited toggle first, then the previously saved
                        // user consent, then its default selection. Example: a key toggled off
                        // gives false even if it was saved as true, while an untouched key saved
                        // as true stays true.
                        boolean isAccepted = sub.isDefaultSelected();
                        final String key = sub.getKey();
                        if (editedConsent.containsKey(key)) {
                            // Use edited consent
                            Boolean accept = editedConsent.get(key);
                            // A null stored value counts as not accepted.
                            isAccepted = Boolean.TRUE.equals(accept);
                            d("editedConsent[%s]: %s", key, isAccepted);
                        } else {
                            // No changes, get as a back up, the saved consent
                            BelsatroUserConsentData old = RealmQueryHelper.findFirstByField(realm,
                                    BelsatroUserConsentData.class, "consentKey", key);
                            if (old != null) {
                                isAccepted = old.isConsent();
                                d("oldConsent[%s]: %s", key, isAccepted);
                            }
                        }
                        BelsatroSettings.consent().saveConsentInTransaction(sub, isAccepted, false, realm);
                    }
                })
                .onAfterTransaction(this::onEditsSaved)
                .runTransactionAsync();
    }

    public final void onYesSaved(boolean success) {
        // When saved - refresh user consents
        BelsatroSettings.consent().updateUserConsents();
        finish();
    }

    /**
     * Writes one answer to the parent and every sub consent in a single async transaction, and
     * onYesSaved then refreshes and finishes. With no consent, nothing is saved.
     */
    public final void saveConsent(final boolean consentAccepted, final boolean allAccepted) {
        if (consent == null) {
            // No consent defined
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
                    BelsatroSettings.consent().saveConsentInTransaction(consent, consentAccepted, allAccepted, realm);
                    for (BelsatroSubConsentData sub : consent.getSubConsents()) {
                        BelsatroSettings.consent().saveConsentInTransaction(sub, consentAccepted, allAccepted, realm);
                    }
                })
                .onAfterTransaction(this::onYesSaved)
                .runTransactionAsync();
    }
}
