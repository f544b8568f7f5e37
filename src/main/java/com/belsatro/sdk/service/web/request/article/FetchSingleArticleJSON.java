/*
 * Fetches one article by key as raw JSON with an unauthenticated GET and keeps the parsed
 * JsonObject in memory for the caller, without writing to Realm. Unlike FetchSingleArticle, it
 * sends no timestamp parameter and uses the api_get_article path.
 */
package com.belsatro.sdk.service.web.request.article;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;
import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleArticleJSON extends BaseBelsatroRequest<JsonReader, Response> {

    private final String articleKey;
    /**
     * Null until a success response has been read. Error responses leave it unchanged.
     */
    private JsonObject jsonResponse;

    public FetchSingleArticleJSON(String articleKey) {
        super(StringConcat.concat("FetchSingleArticle[", articleKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.articleKey = articleKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    /**
     * Returns null until the request has succeeded.
     */
    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_article, articleKey))).get();
    }

    @Override
    public void handleSuccessResult(int code, JsonReader jsonObjectSource) {
        // Overwritten on each success with whatever readJsonObject returns for the reader.
        jsonResponse = BelsatroUtil.api().readJsonObject(jsonObjectSource);
    }

    @Override
    public void handleErrorResult(int code, Response errorSource) {
        // do nothing
    }
}
