/*
 * Fetches one page of a feed and stores it in Realm, optionally continuing from a next-page token.
 * The timestamp is fixed at construction. setupRequest builds an unauthenticated GET carrying
 * thumb_only, the optional token and the timestamp. handleSuccessResult parses the page and
 * upserts it in one synchronous transaction, after retainArticleContent has seen the stored
 * version. Failures are ignored and leave stored pages unchanged.
 */
package com.belsatro.sdk.service.web.request.feed;

import com.google.gson.stream.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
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

public class FetchSingleFeedPage extends BaseBelsatroRequest<JsonReader, Response> {

    private final String feedKey;
    private final String nextPage;
    private final Date timestamp;

    public FetchSingleFeedPage(@NonNull String feedKey, @Nullable Date timestamp) {
        // A null nextPage requests the page without a continuation token.
        this(feedKey, null, timestamp);
    }

    public FetchSingleFeedPage(@NonNull String feedKey, @Nullable String nextPage, @Nullable Date timestamp) {
        super("FetchSingleFeedPage["+feedKey+"]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.feedKey = feedKey;
        if (timestamp == null) {
            // The default is computed once here, so every setupRequest call on this object sends
            // the same timestamp.
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        this.nextPage = nextPage;
        // These are the same flags as the single-feed fetch: skip-if-ongoing is on and auth is
        // off.
        this.setShouldSkipIfAlreadyOngoing(true);
        this.setAuthEnabled(false);
    }

    @Override
    public void setupRequest(@NonNull Request.Builder request) {
        HashMap<String,String> query = new HashMap<>();
        query.put("thumb_only", "true");
        // The next parameter is sent only for a non-null token. For example, nextPage "abc" adds
        // next=abc, while null sends only thumb_only and timestamp.
        if (this.nextPage != null) {
            query.put("next", this.nextPage);
        }
        query.put("timestamp", BelsatroUtil.time().timeServerFormat(this.timestamp));
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_feed_page, feedKey), query);

        request.url(url).get();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response errorResult) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader successResult) {
        if (successResult == null) {
            return;
        }
        BelsatroRealmHelper.transaction(realm -> {
            // A null result leaves the database untouched.
            final BelsatroFeedPageData dbFeed = BelsatroFeedPageData.parseSinglePage(realm, successResult);
            if (dbFeed != null) {
                // This must run before insertOrUpdate so it still sees the previously stored page.
                BelsatroFeedPageData.retainArticleContent(realm, dbFeed);
                realm.insertOrUpdate(dbFeed);
            }

        }).runTransactionSync();
    }
}
