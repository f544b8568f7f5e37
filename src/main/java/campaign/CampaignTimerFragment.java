/*
 * Runs a timed local claim for a campaign: the claim time is stored in preferences under
 * "c-local-campaign-" plus the argument key, and a countdown then shows how long remains out of
 * timeoutMillis. Layout setup restores any stored claim time, updateContent applies the screen
 * data's timeout and article, and onClaimClick records a new claim. updateCountdown reschedules
 * itself every 333 ms while time remains; onPause cancels the pending run, and onResume starts it
 * again. Shared state is claimDate, timeoutMillis and the single pending countdownTask.
 */
package campaign;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CampaignTimerFragment extends BelsatroContentFragment {

    public BelsatroArticleView articleView;
    public View myCodesLayout;
    public TextView myCodeText;
    public TextView myCodeErrorText;
    public Button claimButton;
    /**
     * Default validity is 30 minutes; updateContent may replace it with a millisecond value from
     * the "timeout" entry.
     */
    public long timeoutMillis = TimeUnit.MINUTES.toMillis(30);
    public Date claimDate;
    /**
     * At most one pending countdown refresh is kept, so old chains can be cancelled before a new
     * one starts.
     */
    public ScheduledFuture countdownTask;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_campaign_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        startLoadingPhase();

        articleView = findViewById(R.id.belsatro_campaign_article_view);
        myCodesLayout = findViewById(R.id.belsatro_campaign_my_codes_layout);

        TextView myCodeDesc = findViewById(R.id.belsatro_campaign_my_code_description_text);
        myCodeDesc.setText(BelsatroSettings.getString(R.string.belsatro_valid_until));
        myCodeText = findViewById(R.id.belsatro_campaign_my_code_text);
        myCodeErrorText = findViewById(R.id.belsatro_campaign_my_code_error_text);
        claimButton = findViewById(R.id.belsatro_campaign_button);
        ProgressBar spinner = findViewById(R.id.belsatro_campaign_button_loading_spinner);

        BelsatroUtil.color().setupSpinnerColor(spinner, Color.WHITE);

        assert claimButton != null;
        claimButton.setOnClickListener(this::onClaimClick);
        claimButton.setText(BelsatroSettings.getString(R.string.belsatro_claim));

        // Restore the time of an earlier claim of this campaign
        Bundle arguments = getArguments();
        // With no arguments, string concatenation gives the key "c-local-campaign-null", so claims
        // made without arguments share one stored slot.
        String dateString = BelsatroSettings.preferences().loadString("c-local-campaign-" + (arguments == null ? null : arguments.getString("intent_belsatro_key")), null);
        // The rest of the fragment treats a null claimDate as "never claimed".
        claimDate = BelsatroUtil.time().parseServerTime(dateString);

        Bundle analyticsArguments = getArguments();
        BelsatroAnalytic.event("campaign")
                .setAction("open", "close")
                .addData("key", analyticsArguments != null ? analyticsArguments.getString("intent_belsatro_key") : null)
                .startObservingLifecycle(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (countdownTask != null) {
            // Cancelling stops the self-rescheduling chain while the fragment is not visible.
            countdownTask.cancel(true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateCountdown();
    }

    public final void updateCountdown() {
        // Despite its name, this holds remaining milliseconds; it stays -1 when nothing was
        // claimed, which takes the hide-and-stop path.
        long secondsToWait = -1;
        if (claimDate != null) {
            long resetDate = claimDate.getTime() + timeoutMillis;
            long now = System.currentTimeMillis();
            secondsToWait = resetDate - now;
        }

        if (secondsToWait <= 0) {
            // Returning here schedules no further run, so the chain ends once the time runs out.
            // View changes are posted to the UI thread because later runs come from
            // runDelayedAsync.
            BelsatroWorkService.runOnUiThread(() -> myCodesLayout.setVisibility(View.GONE));
            return;
        }
        BelsatroWorkService.runOnUiThread(() -> myCodesLayout.setVisibility(View.VISIBLE));

        String format = "mm:ss";
        // Claimed 10 min 5 s ago with a 30 min timeout leaves 1,195,000 ms: 19 minutes and 55
        // seconds, shown as "19:55". Minutes are taken modulo 60, so 90 minutes remaining shows as
        // "30:00".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(secondsToWait) % 60;
        format = format.replace("mm", BelsatroUtil.time().addZeroToLessThanTen((int) minutes));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(secondsToWait) % 60;
        format = format.replace("ss", BelsatroUtil.time().addZeroToLessThanTen((int) seconds));

        final String formatted = format;
        BelsatroWorkService.runOnUiThread(() -> myCodeText.setText(formatted));

        // Refresh the countdown a few times per second
        if (countdownTask != null) {
            countdownTask.cancel(true);
        }
        // The 333 ms delay refreshes the display about three times per second, so the seconds
        // digit updates without a visible lag.
        countdownTask = BelsatroWorkService.runDelayedAsync(this::updateCountdown, 333);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity screen, Bundle data) {
        startContentPhase();

        // The bundle must be non-null here. A timeout that fails to parse is logged and the
        // previous value is kept.
        if (data.containsKey("timeout")) {
            String timeString = data.getString("timeout");
            try {
                if (!CTextUtils.isEmpty(timeString)) {
                    timeoutMillis = Long.parseLong(timeString);
                }
            } catch (Exception e) {
                w(e, "Error getting timeout");
            }
        }

        articleView.setThumbnails(false);
        articleView.update(data.getString("article_key"));

        // An earlier claim shows its countdown and the time it was made; otherwise the claim
        // button is offered.
        if (claimDate != null) {
            updateCountdown();
            myCodeErrorText.setVisibility(View.VISIBLE);
            myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_claimed_at) + " " + BelsatroUtil.time().formatDateAndTime(claimDate));
            updateCountdown();
        } else {
            claimButton.setVisibility(View.VISIBLE);
            claimButton.setText(BelsatroSettings.getString(R.string.belsatro_claim));
        }
    }

    public final void onClaimClick(View view) {
        Bundle arguments = getArguments();
        d("onCampaignButtonClick: %s", arguments == null ? null : arguments.getString("intent_belsatro_key"));
        // Only the first click claims; later clicks only log the key, so the stored time is never
        // moved forward.
        if (claimDate == null) {
            Bundle eventArguments = getArguments();
            BelsatroAnalytic.event("campaign")
                    .addData("key", eventArguments == null ? null : eventArguments.getString("intent_belsatro_key"))
                    .setAction("buy")
                    .log();

            claimDate = new Date();
            String claimDateString = BelsatroUtil.time().formatServerTime(claimDate);
            Bundle storeArguments = getArguments();
            // The claim time is persisted in server-time format, so onLayoutCreated can restore it
            // and the countdown survives a new fragment instance.
            BelsatroSettings.preferences().storeString("c-local-campaign-" + (storeArguments != null ? storeArguments.getString("intent_belsatro_key") : null), claimDateString);
            claimButton.setVisibility(View.GONE);
            updateCountdown();
            myCodeErrorText.setVisibility(View.VISIBLE);
            myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_claimed_at) + " " + BelsatroUtil.time().formatDateAndTime(claimDate));
            updateCountdown();
        }
    }
}
