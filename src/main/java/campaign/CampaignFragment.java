/*
 * Shows one campaign, identified by the fragment argument "intent_belsatro_key", and lets the user
 * claim a code and open the campaign link. Layout setup fetches the campaign module, then loads
 * the campaign asynchronously; onCampaignLoaded stores the result in the shared campaign field,
 * and updateContent renders from it. A button click either sends a logged-out user to sign-up,
 * requests a code through claimCode (whose callback onCodeResult replaces campaign and
 * re-renders), or opens the link in a browser. The loading phase starts before any view lookup,
 * and the content phase starts only once campaign is non-null.
 */
package campaign;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.campaign.BelsatroCampaignModule;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;

public class CampaignFragment extends BelsatroContentFragment {

    /**
     * View references are bound in onLayoutCreated and are used by updateContent and the code
     * callbacks, so those callbacks expect layout creation to have run first.
     */
    public BelsatroArticleView articleView;
    public View myCodesLayout;
    public TextView myCodeText;
    public TextView myCodeErrorText;
    public Button button;
    public ProgressBar spinner;
    public BelsatroCampaignModule campaignModule;
    /**
     * Holds the last campaign from the module; it stays null until the first load succeeds, and a
     * null here makes updateContent do nothing.
     */
    public BelsatroCampaignData campaign;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_campaign_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        startLoadingPhase();

        articleView = findViewById(R.id.belsatro_campaign_article_view);
        myCodesLayout = findViewById(R.id.belsatro_campaign_my_codes_layout);
        myCodeText = findViewById(R.id.belsatro_campaign_my_code_text);
        myCodeErrorText = findViewById(R.id.belsatro_campaign_my_code_error_text);
        button = findViewById(R.id.belsatro_campaign_button);
        spinner = findViewById(R.id.belsatro_campaign_button_loading_spinner);

        BelsatroUtil.color().setupSpinnerColor(spinner, Color.WHITE);

        assert button != null;
        button.setOnClickListener(this::onButtonClick);

        campaignModule = BelsatroSettings.config().getCampaignModule();
        // Without a campaign module the screen cannot load anything, so it closes before
        // loadCampaign or the analytics observer are set up.
        if (campaignModule == null) {
            finish();
            return;
        }

        loadCampaign();

        BelsatroAnalytic.event("campaign")
                .setAction("open", "close")
                .addData("key", getCampaignKey())
                .startObservingLifecycle(this);
    }

    public final void loadCampaign() {
        // The module calls back into onCampaignLoaded with the result; a null key is passed
        // through unchanged when there are no arguments.
        campaignModule.getCampaign(getCampaignKey(), this::onCampaignLoaded);
    }

    public final void onCampaignLoaded(BelsatroCampaignData result) {
        campaign = result;
        // A failed load shows a generic error toast only if the fragment still has a context, then
        // closes the screen.
        if (campaign == null) {
            w("Campaign is null");
            w("Error loading Campaign: %s", getCampaignKey());
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            d("Campaign[%s] data loaded", campaign.getCampaignKey());
        }
        // Runs on both paths; on the failure path campaign is null, so updateContent(screen, data)
        // returns at its first check.
        updateContent();
    }

    public final String getCampaignKey() {
        Bundle args = getArguments();
        if (args == null) {
            // A null key flows into loading, claiming and analytics as-is.
            return null;
        }
        return args.getString("intent_belsatro_key");
    }

    @Override
    public final void updateContent(BelsatroScreenActivity screen, Bundle data) {
        if (campaign == null) {
            d("updateContent: Campaign is null");
            return;
        }
        startContentPhase();
        d("updateContent: Campaign %s", campaign.getCampaignKey());

        articleView.setThumbnails(false);
        articleView.update(campaign.getArticleKey());

        String myCode = campaign.getMyCode();
        // With no claimed code, the button offers to get one and the code area stays hidden.
        if (TextUtils.isEmpty(myCode)) {
            button.setVisibility(View.VISIBLE);
            button.setText(BelsatroSettings.getString(R.string.belsatro_campaign_get_code));
            myCodesLayout.setVisibility(View.GONE);
        } else {
            myCodesLayout.setVisibility(View.VISIBLE);
            myCodeText.setText(myCode);

            // Insert the claimed code into the campaign link
            String link = campaign.getLink();
            String code = campaign.getMyCode();
            if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(code)) {
                // Each "<code>" placeholder in the link is replaced with the claimed code, so
                // "redeem/<code>" with code "AB12" becomes "redeem/AB12".
                link = link.replace("<code>", code);
            }
            d("campaign link: %s", link);
            // A claimed code with no link leaves nothing for the button to do, so it is hidden.
            if (TextUtils.isEmpty(link)) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setText(BelsatroSettings.getString(R.string.belsatro_campaign_use_link_button));
            }
        }

        Date currentTime = new Date();
        // This runs last, so outside the start–end window it overrides every earlier button
        // choice, including a claimed code with a usable link.
        if (currentTime.before(campaign.getStart()) || currentTime.after(campaign.getEnd())) {
            button.setVisibility(View.GONE);
            myCodeErrorText.setVisibility(View.VISIBLE);
            myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_campaign_error_campaign_not_running));
        }
    }

    public final void requestCode() {
        spinner.setVisibility(View.VISIBLE);
        // The label is made transparent rather than removed, so the spinner shows over a button
        // that keeps its size; onCodeResult restores white.
        button.setTextColor(android.graphics.Color.TRANSPARENT);
        campaignModule.claimCode(getCampaignKey(), this::onCodeResult);
    }

    public final void onCodeResult(BelsatroCampaignData resultCampaign) {
        // A null result is treated as a failed or unauthenticated claim: campaign is kept and only
        // the spinner state is reset.
        if (resultCampaign == null) {
            w("Campaign code result: null, check login");
        } else {
            campaign = resultCampaign;
            String myCode = campaign.getMyCode();
            // A returned campaign without a code means the pool is empty, so the button is hidden
            // and the no-codes error is shown.
            if (TextUtils.isEmpty(myCode)) {
                button.setVisibility(View.GONE);
                myCodeErrorText.setVisibility(View.VISIBLE);
                myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_campaign_error_no_codes_available));
            }

            boolean success = !TextUtils.isEmpty(myCode);
            CABuilder canalytic = BelsatroAnalytic.event("campaign_code")
                    .addData("key", getCampaignKey());
            if (success) {
                canalytic.setAction("success");
            } else {
                canalytic.setAction("fail");
            }
            canalytic.log();

            updateContent();
        }
        // Runs on both the null and non-null paths, so the spinner never stays visible after a
        // callback.
        spinner.setVisibility(View.GONE);
        button.setTextColor(android.graphics.Color.WHITE);
    }

    public final void onButtonClick(View view) {
        d("onCampaignButtonClick: %s", getCampaignKey());
        // Campaigns that require auth send a logged-out user to the profile screen, with a flag
        // asking sign-up to close after it succeeds.
        if (campaign != null && campaign.isAuthRequired() && !BelsatroSettings.user().isLoggedIn()) {
            Bundle args = new Bundle();
            args.putBoolean("intent_sign_up_close_after_success", true);
            new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").putData(args).openContent();
            return;
        }
        boolean code = campaign == null ? false : !TextUtils.isEmpty(campaign.getMyCode());
        // A missing campaign also counts as having no code, so a click before loading finishes
        // starts a claim request.
        if (!code) {
            requestCode();
            return;
        }

        if (campaign == null) {
            return;
        }
        String link = campaign.getLink();
        String myCode = campaign.getMyCode();
        if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(myCode)) {
            link = link.replace("<code>", myCode);
        }
        d("campaign link: %s", link);
        new OnBelsatroContentClick()
                .setTarget("web")
                .setOpenInBrowser(true)
                .setWebUrl(link).openContent();

        BelsatroAnalytic.event("campaign_link")
                .addData("key", getCampaignKey())
                .setAction("open")
                .log();
    }
}
