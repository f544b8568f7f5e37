/*
 * Looks up server data for a link with an unauthenticated GET request and keeps the deep link the
 * server returns. setupRequest builds the URL from the link and a platform marker.
 * handleSuccessResult records a non-empty "deep_link" value, which getDeepLinkUrl then returns;
 * until that happens the getter returns null.
 */
package com.belsatro.sdk.service.web.request.link;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FetchLinkData extends BaseBelsatroRequest<JSONObject, okhttp3.Response> {

    private final String PRAMS_PLATFORM = "p";
    private final String PRAMS_LINK = "l";

    private final String link;
    private String deepLinkUrl;

    public FetchLinkData(String link) {
        super(StringConcat.concat("FetchLinkData[", link, "]"), new OkJsonObjectHandler(), new OkSimpleResponseHandler());
        deepLinkUrl = null;
        this.link = link;
        // The request goes out without authentication, so this lookup does not need a signed-in
        // session.
        setAuthEnabled(false);
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    @Override
    public void handleErrorResult(int i, Response response) {

    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> prams = new HashMap<>();
        prams.put(PRAMS_PLATFORM, "a");
        prams.put(PRAMS_LINK, link);

        // The link is used twice: it is formatted into the endpoint path from the string resource
        // and also sent as the "l" query parameter, next to "p"="a".
        final String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_link_platform_data, link), prams);
        requestBuilder.url(url).get();
    }

    @Override
    public void handleSuccessResult(int i, JSONObject jsonObject) {
        String deepLink = jsonObject.optString("deep_link");

        // optString gives an empty string when the key is missing, so a response without
        // "deep_link" leaves deepLinkUrl as it was (null on a fresh request).
        if (!CTextUtils.isEmpty(deepLink)) {
            deepLinkUrl = deepLink;
        }
    }
}
