/*
 * Shows the row for when free votes run out. When the contest's renew rule has a positive
 * cooldown, the row shows an HH:MM:SS countdown to the end time read from the database. The
 * countdown is refreshed once a second by a runnable posted on timeView, and the row turns
 * clickable with the vote title once it runs out. With no cooldown, the row instead shows how
 * often free votes renew and at what time. update must run first, since it sets cooldownMode and
 * cooldownEndTime, which the runnable and the attach listener read.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ShopPackageAdapter$OutOfFreeVotesVH extends RecyclerView.ViewHolder {
    private final TextView titleTextView;
    final TextView timeView;
    /**
     * Set by update and read by the runnable, the attach listener and updateTime, so the ticking
     * stops once it turns false.
     */
    boolean cooldownMode;
    /**
     * End of the cooldown in epoch milliseconds, or -1 when the database has none, which makes the
     * row clickable at once.
     */
    private long cooldownEndTime;

    private static final long TIME_UPDATE_INTERVAL = 1000;

    /**
     * Reschedules itself only while in cooldown mode and while timeView is attached, so a detached
     * row stops ticking; the attach listener below restarts it.
     */
    private final Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            ShopPackageAdapter$OutOfFreeVotesVH.this.updateTime();
            if (cooldownMode && ShopPackageAdapter$OutOfFreeVotesVH.this.timeView.isAttachedToWindow()) {
                ShopPackageAdapter$OutOfFreeVotesVH.this.timeView.postDelayed(this, TIME_UPDATE_INTERVAL);
            }
        }
    };

    public ShopPackageAdapter$OutOfFreeVotesVH(View itemView) {
        super(itemView);
        titleTextView = itemView.findViewById(R.id.belsatro_shop_out_of_free_votes_title_text);
        timeView = itemView.findViewById(R.id.belsatro_shop_out_of_free_votes_cooldown_time_view);
        timeView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if(cooldownMode) {
                    timeView.postDelayed(timeUpdateRunnable, TIME_UPDATE_INTERVAL);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
    }

    private void updateTime() {
        if (cooldownMode) {
            // Clamped at zero so a past end time shows 00:00:00 rather than a negative breakdown.
            long timeLeft = Math.max(cooldownEndTime - System.currentTimeMillis(), 0);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The remaining duration is read as a UTC time of day, so 90500 ms left breaks into
            // hour 0, minute 1, second 30 and shows "00:01:30".
            cal.setTimeInMillis(timeLeft); // Gives UTC sanitized value

            String timeFormatted = String.format("%02d:%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            timeView.setText(timeFormatted);
            // The final partial second of the cooldown already counts as finished
            if (timeLeft > 0 && (timeLeft > 1000 || cal.get(Calendar.SECOND) != 0)) {
                itemView.setClickable(false);
                titleTextView.setText(BelsatroSettings.getString(R.string.belsatro_out_of_free_votes));
            } else {
                itemView.setClickable(true);
                titleTextView.setText(BelsatroSettings.getString(R.string.belsatro_vote));
            }
        }
    }

    public void update(BelsatroContestData contestData,
                       BelsatroParticipantData participantData) {
        // Cooldown mode needs both a renew rule and a cooldown above zero; otherwise the renew
        // text branch runs.
        cooldownMode = contestData.getContestConfig().getRenewFreeVote() != null
                && contestData.getContestConfig().getRenewFreeVote().getCooldown() > 0;

        if (cooldownMode) {
            // Query the cooldown end time directly from the database
            String contestKey = contestData.getKey();
            String participantKey = participantData != null ? participantData.getKey() : null;
            // A null end time from the query becomes -1 below.
            Long time = BelsatroRealmHelper.read(realm -> BelsatroVoteService.getCooldownEndTime(realm, contestKey, participantKey)).getData();
            cooldownEndTime = (time != null) ? time : -1;
            updateTime();
            // Starts the one-second refresh loop; the runnable keeps it going.
            timeView.postDelayed(timeUpdateRunnable, 1000);
        } else {
            timeView.getResources();
            BelsatroRenewFreeVote data = contestData.getContestConfig().getRenewFreeVote();
            if (data != null) {
                int days = data.getDaysBetween();
                Date date = data.getTime();
                if (date != null) {
                    String time = BelsatroUtil.time().timeFormatShort(date);
                    // A single day uses the form without a day count argument; other counts pass
                    // the count as text before the time.
                    if (days == 1) {
                        timeView.setText(BelsatroSettings.getQuantityString(R.string.belsatro_daily_renew, R.string.belsatro_daily_renews, days, time));
                    } else {
                        timeView.setText(BelsatroSettings.getQuantityString(R.string.belsatro_daily_renew, R.string.belsatro_daily_renews, days, String.valueOf(days), time));
                    }
                }
            }
        }
    }
}
