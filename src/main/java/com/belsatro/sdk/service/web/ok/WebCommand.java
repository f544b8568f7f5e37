/*
 * Declares what OkWeb needs to run a command: its id, an optional chained command, flags for
 * skipping and stacking, hooks around the request and the request itself. Results arrive through
 * OkHttp's onResponse and onFailure.
 */
package com.belsatro.sdk.service.web.ok;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * A command run by OkWeb: it builds its request and receives the outcome as an OkHttp callback.
 */
public interface WebCommand extends Callback {
    String getRequestID();

    WebCommand getChainedCommand();

    boolean shouldSkipIfAlreadyOngoing();

    boolean shouldStack();

    void onBeforeRequest();

    void onAfterRequest(boolean success);

    Request makeRequest();
}
