/*
 * Fetches one article by key with a timestamp query parameter and stores it in Realm by
 * insert-or-update. Unlike the other fetch requests, it leaves the authentication setting at the
 * base request's default. The body is parsed before the transaction opens, so only the save runs
 * inside the transaction. Error responses are ignored, and any stored article stays as it was.
 */
package com.belsatro.sdk.service.web.request.article;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleArticle extends BaseBelsatroRequest<JsonReader, Response> {

    private final String articleKey;
    /**
     * Fixed at construction, where null becomes getDateNowLastMinute. Each setupRequest call on
     * this instance sends the same value.
     */
    private final Date timestamp;

    public FetchSingleArticle(String articleKey) {
        this(articleKey, null);
    }

    public FetchSingleArticle(String articleKey, Date timestamp) {
        super(StringConcat.concat("FetchSingleArticle[", articleKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.articleKey = articleKey;
        if(timestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> r = new HashMap<>();
        r.put("timestamp", BelsatroUtil.time().timeServerFormat(this.timestamp));
        // Uses the api_x_get_article resource with the key formatted in, unlike the JSON-only
        // variant, which uses api_get_article.
        String articlePath = BelsatroSettings.getString(R.string.api_x_get_article, articleKey);
        // The request path always ends with a slash. The check keeps an existing one from being
        // doubled.
        if(!articlePath.endsWith("/")) articlePath += "/";
        String apiUrl = BelsatroUtil.api().makeServerXUrl(articlePath,r);
        builder.url(apiUrl).get();
    }

    @Override
    public void handleSuccessResult(int code, JsonReader jsonObjectSource) {
        if(jsonObjectSource == null) {
            return;
        }

        // Parsed outside the transaction, so the transaction only writes the result.
        BelsatroArticleData data = BelsatroArticleData.read(jsonObjectSource);
        BelsatroRealmHelper.transaction(r -> {
            r.copyToRealmOrUpdate(data);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int code, Response errorSource) {
        // do nothing
    }
}
