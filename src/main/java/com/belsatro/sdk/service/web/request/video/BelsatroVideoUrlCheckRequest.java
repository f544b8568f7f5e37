/*
 * Checks a video URL by sending it an HTTP HEAD request, so only the status and headers come back.
 * It goes through the shared request base with a label that includes the URL. Both result handlers
 * are empty, so the response is handed to simple handlers and nothing more is done with it here.
 */
package com.belsatro.sdk.service.web.request.video;

import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.StringConcat;

import okhttp3.Request;
import okhttp3.Response;

public class BelsatroVideoUrlCheckRequest extends BaseBelsatroRequest<Response, Response> {

    private final String url;

    public BelsatroVideoUrlCheckRequest(String url) {
        super(StringConcat.concat("CheckVideoUrl[", url, "]"), new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.url = url;
        // Asks the base to skip this check while another request with the same label is still in
        // flight.
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void handleErrorResult(int id, Response reader) {

    }

    @Override
    public void handleSuccessResult(int id, Response reader) {

    }

    @Override
    public Request makeRequest() {
        final Request.Builder builder = new Request.Builder();
        setupRequest(builder);
        return builder.build();
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // head() makes this a HEAD request. OkHttp's builder throws if url is null or not a valid
        // http or https URL.
        builder.url(url).head();
    }
}
