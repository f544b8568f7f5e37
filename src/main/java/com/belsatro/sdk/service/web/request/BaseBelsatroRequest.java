/*
 * Base for SDK requests. makeRequest adds the headers every request shares, then lets the subclass
 * fill in URL, method and body through setupRequest, and runRequest hands the command to the OkWeb
 * singleton. The bearer and device-token headers are added only when enabled through the setters,
 * which must be called before the request is built on a pool thread. A 401 error logs out a
 * non-anonymous user before normal error handling runs.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.CTextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseBelsatroRequest<Success,Failure> extends OkCommand<Success,Failure> {

    protected static final String TIMESTAMP_QUERY_PARAM = "timestamp";
    protected final BelsatroEventService es = BelsatroEventService.getInstance();
    private boolean isDeviceTokenUsed;
    private boolean isAuthEnabled;

    public BaseBelsatroRequest(OkResponseHandler<Success> onSuccess, OkResponseHandler<Failure> onError) {
        super(onSuccess, onError);
        isDeviceTokenUsed = false;
        isAuthEnabled = false;
    }

    public BaseBelsatroRequest(String requestId, OkResponseHandler<Success> onSuccess, OkResponseHandler<Failure> onError) {
        super(requestId,onSuccess, onError);
        isDeviceTokenUsed = false;
        isAuthEnabled = false;
    }

    @Override
    public void internalOnError(int statusCode, Response response) {

        // This also fires for commands skipped behind a request that got a 401, because OkWeb
        // passes them the same status code.
        if(statusCode == OkWeb.UNAUTHORIZED){
            if(!BelsatroSettings.user().isAnonymous()){
                // Perform a logout
                BelsatroSettings.user().logout();
            }
        }

        super.internalOnError(statusCode, response);
    }

    @Override
    public final void internalOnSuccess(int statusCode, Response response) {
        super.internalOnSuccess(statusCode, response);
    }

    @Override
    public Request makeRequest() {
        final Request.Builder b = new Request.Builder();

        // Because this header is set explicitly, OkHttp adds no Accept-Encoding of its own and
        // does not transparently decompress the body.
        b.header("Accept-Encoding", "gzip");
        b.header("User-Agent", BelsatroSettings.config().getUserAgent());

        if(isAuthEnabled) {
            // The token is read when the request is built on the pool thread, not when runRequest
            // is called.
            b.header("Authorization", "Bearer " + BelsatroSettings.user().getAccessToken());
        }
        if(isDeviceTokenUsed) {
            String deviceToken = BelsatroSettings.user().getDeviceToken();
            // An empty or missing device token leaves the header out.
            if(!CTextUtils.isEmpty(deviceToken)) {
                b.header("Belsatro-Device-Token", deviceToken);
            }
        }
        // Called last, so the subclass can replace any header set above, since header() overwrites
        // earlier values.
        setupRequest(b);
        return b.build();
    }

    public abstract void setupRequest(Request.Builder builder);

    @Override
    public void onAfterRequest(boolean isSuccess) {
        super.onAfterRequest(isSuccess);
    }

    @Override
    public void onBeforeRequest() {
        // no action
    }

    @Override
    public void onError(int httpCode, Response response) {
        // no action
    }

    @Override
    public void onSuccess(int httpCode, Response response) {
        // no action
    }

    @Override
    public void runRequest() {
        OkWeb.getInstance().runCommand(this);
    }

    public void setAuthEnabled(boolean enabled) {
        isAuthEnabled = enabled;
    }

    public void setDeviceTokenUsed(boolean deviceTokenUsed) {
        isDeviceTokenUsed = deviceTokenUsed;
    }

    /**
     * Example: "a b+c" becomes "a+b%2Bc" from URLEncoder, then "a%20b%2Bc". A literal plus is
     * already %2B, so the replace only affects spaces. If the utf-8 encoding is refused, the raw
     * value is used instead.
     */
    public String urlEncode(final String val) {
        String encoded = val;
        try {
            encoded = URLEncoder.encode(val, "utf-8");
        } catch (UnsupportedEncodingException e) {
            w(e,"Problem performing url encoding");
        }
        // URLEncoder encodes spaces as "+"; use percent-encoding for them instead
        encoded = encoded.replace("+", "%20");
        return encoded;
    }

}
