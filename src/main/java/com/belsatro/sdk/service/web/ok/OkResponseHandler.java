/*
 * Base of the handlers that convert an OkHttp response for a web command. Subclasses may keep
 * resources open until closeOpenResources, and they inherit logging from BelsatroLogService.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.service.log.BelsatroLogService;

import okhttp3.Response;

/**
 * Turns a response into the result a command handles; closeOpenResources runs after the command
 * has used that result.
 */
public abstract class OkResponseHandler<T> extends BelsatroLogService {
    public abstract T handleResponse(Response response);

    public abstract void closeOpenResources();
}
