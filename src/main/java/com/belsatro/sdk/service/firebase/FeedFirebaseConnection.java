/*
 * Refreshes one feed from the server when its Firebase node reports changes, and bundles bursts of
 * changes into a single fetch. Each change updates the newest Firebase date seen and, if that date
 * is later than the stored internal update time, replaces any pending task with one that runs
 * fetchFeed after five seconds. fetchFeed saves that date on the feed record in an async
 * transaction and requests the feed. On success the request calls the inherited onUpdate.
 */
package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.feed.FetchSingleFeed;
import com.belsatro.sdk.util.CTextUtils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FeedFirebaseConnection extends FirebaseConnection {

    /**
     * Firebase path
     */
    private static final String FEED_PATH = "feeds/";

    private final String feedKey;

    /**
     * Both fields persist across changes: the newest Firebase date seen so far, and the pending
     * delayed fetch, if any.
     */
    private Date latestFirebaseUpdateDate = null;
    private ScheduledFuture<?> future = null;

    private FeedFirebaseConnection(String feedKey) {
        this.feedKey = feedKey;
    }

    private void fetchFeed() {
        // With no date known, the delayed run does nothing.
        if (latestFirebaseUpdateDate != null) {
            QLog.d(getTag(), "fetchFeed: %s", latestFirebaseUpdateDate);

            // Store the latest Firebase update date on the feed
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroFeedData feed = BelsatroFeedData.getFeedData(realm, feedKey);
                if (feed != null) {
                    feed.setFirebaseDataUpdate(latestFirebaseUpdateDate);
                    realm.copyToRealmOrUpdate(feed);
                }
            }).runTransactionAsync();

            // Fetch single updated feed
            if (!CTextUtils.isEmpty(feedKey)) {
                new FetchSingleFeed(feedKey, latestFirebaseUpdateDate)
                        .setOnSuccessListener(this::onUpdate)
                        .runRequest();
            }
        }
    }

    private Date getInternalUpdate() {
        return BelsatroRealmHelper.read(realm -> {
                    BelsatroFeedData feed = BelsatroFeedData.getFeedData(realm, feedKey);
                    if (feed != null) {
                        return feed.getInternalUpdateTime();
                    }
                    return null;
                }
        ).getData();
    }

    public static FeedFirebaseConnection init(String feedKey) {
        return new FeedFirebaseConnection(feedKey);
    }

    @Override
    public String getPath() {
        return FEED_PATH + feedKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> data) {

        Date firebaseDate = FirebaseUtil.getFirebaseUpdateTimestamp(data);
        QLog.d(getTag(), "firebase feed[%s] update: %s", feedKey, firebaseDate);
        Date internalUpdate = getInternalUpdate();
        // Keep the newest Firebase update date seen so far
        if (latestFirebaseUpdateDate == null ||
                (firebaseDate != null && firebaseDate.after(latestFirebaseUpdateDate))) {
            latestFirebaseUpdateDate = firebaseDate;
        }

        // Schedules a fetch when no date is known, when the feed has no internal time, or when the
        // newest date is later than that time.
        if (latestFirebaseUpdateDate == null ||
                internalUpdate == null ||
                latestFirebaseUpdateDate.after(internalUpdate)) {

            if (future != null) {
                QLog.d(getTag(), "cancelFuture");
                // Cancelling with interruption restarts the five-second wait, so three changes two
                // seconds apart lead to one fetchFeed, five seconds after the last.
                future.cancel(true);
            }

            // We use a delay so if there is an array of firebase updates,
            // we will only call the API for the latest update instead of all of them
            future = BelsatroWorkService.runDelayedAsync(this::fetchFeed, TimeUnit.SECONDS.toMillis(5));
        }
    }
}
