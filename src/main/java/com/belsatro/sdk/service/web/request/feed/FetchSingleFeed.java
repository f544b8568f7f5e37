/*
 * Downloads one feed by key without authentication and writes it into Realm. The constructor fixes
 * the timestamp sent to the server, and setupRequest turns it and a thumb_only flag into a GET
 * URL. handleSuccessResult parses the streamed JSON inside a synchronous transaction and calls
 * retainArticleContent on the feed's page before upserting the feed. Errors are ignored, so a
 * failed fetch leaves stored data as it was.
 */
package com.belsatro.sdk.service.web.request.feed;

import com.google.gson.stream.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleFeed extends BaseBelsatroRequest<JsonReader, Response> {

    private final String feedKey;
    private final Date timestamp;

    public FetchSingleFeed(@NonNull String feedKey) {
        // Delegates with a null timestamp, so the default from getDateNowLastMinute applies.
        this(feedKey, null);
    }

    public FetchSingleFeed(@NonNull String feedKey, @Nullable Date timestamp) {
        // Fetches of different feeds get distinct names because the key is part of the tag passed
        // to super.
        super("FetchSingleFeed["+feedKey+"]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.feedKey = feedKey;
        if (timestamp == null) {
            // The default is computed once here, so running setupRequest again on the same object
            // sends the same timestamp.
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        this.setShouldSkipIfAlreadyOngoing(true);
        this.setAuthEnabled(false);
    }

    @Override
    public void setupRequest(@NonNull Request.Builder request) {
        HashMap<String,String> query = new HashMap<>();
        query.put("thumb_only", "true");
        query.put("timestamp", BelsatroUtil.time().timeServerFormat(this.timestamp));
        // Unlike the page request, this URL is built with makeServerXUrl rather than makeApiUrl.
        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_feed, feedKey), query);

        request.url(url).get();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response errorResult) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader successResult) {
        // A null reader means there is no body, and nothing is written.
        if (successResult == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            // Parsing happens inside the transaction because parseSingleFeed is given the realm.
            final BelsatroFeedData dbFeed = BelsatroFeedData.parseSingleFeed(realm, successResult);
            if (dbFeed != null) {
                // This is called before insertOrUpdate, so it sees the stored page as it was
                // before this response overwrites it. A null feed skips both steps.
                BelsatroFeedPageData.retainArticleContent(realm, dbFeed.getPage());
                realm.insertOrUpdate(dbFeed);
            }
        }).runTransactionSync();
    }
}
