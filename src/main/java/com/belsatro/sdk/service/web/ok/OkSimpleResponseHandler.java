/*
 * Keeps the response it passes through so that closeOpenResources can close it once the command is
 * done. Closing it earlier would cut off reads of the body.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Response;

/**
 * Hands the response itself on; it is closed once the command has read it.
 */
public class OkSimpleResponseHandler extends OkResponseHandler<Response> {
    /**
     * Holds the last response handled and only that one is closed, so one handler instance serves
     * one response at a time.
     */
    private Response response;

    @Override
    public Response handleResponse(Response response) {
        this.response = response;
        return response;
    }

    @Override
    public void closeOpenResources() {
        BelsatroUtil.file().close(response);
    }
}
