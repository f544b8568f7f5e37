/*
 * Base class for HTTP requests that use OkHttp's asynchronous Callback. When onResponse gets a 2xx
 * response, the success handler parses the body and handleSuccessResult runs on the calling
 * thread. The success listener and onSuccess are then posted to the UI thread. Any other status
 * goes the same way through the error handler, handleErrorResult and the error callbacks.
 * onFailure turns an IOException into a negative code and reports it with a null response. Once
 * the results have been handled, onResponse closes the resources of both handlers.
 */
package com.belsatro.sdk.service.web.ok;

import android.text.TextUtils;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * A web request command that executes the request and processes the response.
 */
public abstract class OkCommand<S, F> extends BelsatroLogService implements WebCommand, Callback {
    //<editor-fold desc="Fields">
    public static final int FAILURE_ERROR = -2, INTERNAL_TIMEOUT = -504;
    /**
     * Shared content types that subclasses can use to build JSON or raw-file request bodies.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json");
    public static final MediaType MEDIA_TYPE_FILE = MediaType.get("application/octet-stream");
    /**
     * Either given explicitly or taken from the class's simple name, so each command type gets a
     * readable identifier for logs.
     */
    protected final String requestID;
    protected final OkResponseHandler<S> successResponseHandler;
    protected final OkResponseHandler<F> errorResponseHandler;
    protected WebCommand chainedCommand;
    protected OnErrorListener onError;
    protected OnAfterRequestListener onAfterRequest;
    protected OnSuccessListener onSuccess;
    //</editor-fold>

    private Response response;
    /**
     * Both flags are only stored here. They are exposed through the WebCommand methods
     * shouldStack() and shouldSkipIfAlreadyOngoing() for whatever queues commands.
     */
    private boolean shouldStack = false, shouldSkipIfAlreadyOngoing = false;

    //<editor-fold desc="Constructors">
    public OkCommand(OkResponseHandler<S> successResponseHandler, OkResponseHandler<F> errorResponseHandler) {
        // Anonymous classes have an empty simple name. In that case the superclass name is used,
        // so an anonymous subclass of a class FooCommand gets the ID "FooCommand". This
        // constructor passes nothing to the parent, unlike the other one, which hands requestID to
        // it.
        String simpleName = getClass().getSimpleName();
        if(TextUtils.isEmpty(simpleName)){
            Class superclass = getClass().getSuperclass();
            if(superclass != null) {
                simpleName = superclass.getSimpleName();
            }
        }
        this.requestID = simpleName;
        this.successResponseHandler = successResponseHandler;
        this.errorResponseHandler = errorResponseHandler;
    }

    public OkCommand(String requestID, OkResponseHandler<S> successResponseHandler, OkResponseHandler<F> errorResponseHandler) {
        super(requestID);
        this.requestID = requestID;
        this.successResponseHandler = successResponseHandler;
        this.errorResponseHandler = errorResponseHandler;
    }
    //</editor-fold>

    @Override
    public WebCommand getChainedCommand() {
        return chainedCommand;
    }

    @Override
    public String getRequestID() {
        return requestID;
    }

    public Response getResponse() {
        return response;
    }

    public F handleErrorResponse(Response response) {
        return errorResponseHandler.handleResponse(response);
    }

    public S handleSuccessResponse(Response response) {
        return successResponseHandler.handleResponse(response);
    }

    /**
     * Posts to the UI thread. The field is copied to a local first, so a setter call between the
     * null check and the call can't cause a NullPointerException. The listener always fires before
     * the abstract onError.
     */
    public void internalOnError(int code, Response response) {
        BelsatroWorkService.runOnUiThread(() -> {
            OnErrorListener onError = this.onError;
            if (onError != null) {
                onError.onError(code);
            }
            onError(code, response);
        });
    }

    /**
     * Same pattern as internalOnError: the local copy of the listener runs first, then the
     * abstract onSuccess, both on the UI thread.
     */
    public void internalOnSuccess(int code, Response response) {
        BelsatroWorkService.runOnUiThread(() -> {
            OnSuccessListener onSuccess = this.onSuccess;
            if (onSuccess != null) {
                onSuccess.onSuccess();
            }
            onSuccess(code, response);
        });
    }

    @Override
    public void onAfterRequest(boolean success) {
        OnAfterRequestListener onAfterRequest = this.onAfterRequest;
        if(onAfterRequest != null) {
            onAfterRequest.onAfterRequest(success);
        }
    }

    @Override
    public void onFailure(Call ignoredCall, IOException e) {
        w(e, "Failure to perform request");
        int errorCode = FAILURE_ERROR;
        if(e instanceof SocketTimeoutException){
            errorCode = OkCommand.INTERNAL_TIMEOUT;
        }
        internalOnError(errorCode, null);
    }

    @Override
    public void onResponse(Call ignoredCall, Response response) {
        // Kept so subclasses can read it later through getResponse().
        this.response = response;
        final int code = response.code();
        // isSuccessful() is true for status codes 200 to 299. Any other code, for example 404,
        // takes the error branch even if the body holds valid data.
        if (response.isSuccessful()) {
            // The parsed value may be null when the handler failed, and it is logged as "null" in
            // that case.
            final S success = handleSuccessResponse(response);
            long time = System.currentTimeMillis();
            handleSuccessResult(code, success);
            d("handleSuccessResult[%sms]", (System.currentTimeMillis() - time));
            i("[%d]success: %s", code, (success != null ? success.toString() : "null"));
            internalOnSuccess(code, response);
        } else {
            final F error = handleErrorResponse(response);
            long time = System.currentTimeMillis();
            handleErrorResult(code, error);
            d("handleErrorResult[%sms]", (System.currentTimeMillis() - time));
            w("internalOnError[%d]url[%s]", code, response.request().url().toString());
            internalOnError(code, response);
        }

        // Both handlers are closed whichever branch ran. Stream-based results such as a JsonReader
        // must therefore be consumed inside handleSuccessResult or handleErrorResult, not in the
        // later UI-thread callbacks.
        successResponseHandler.closeOpenResources();
        errorResponseHandler.closeOpenResources();
    }


    /**
     * Returns the command passed in, not this, so a call chain continues on the new command.
     */
    public WebCommand setChainedCommand(WebCommand command) {
        this.chainedCommand = command;
        return chainedCommand;
    }

    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);
        successResponseHandler.setDebug(debug);
        errorResponseHandler.setDebug(debug);
    }

    /**
     * The three listener setters return this, so they can be chained after construction.
     */
    public OkCommand<S, F> setOnAfterRequestListener(OnAfterRequestListener onAfterRequest) {
        this.onAfterRequest = onAfterRequest;
        return this;
    }

    public OkCommand<S, F> setOnErrorListener(OnErrorListener onError) {
        this.onError = onError;
        return this;
    }

    public OkCommand<S, F> setOnSuccessListener(OnSuccessListener onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public void setShouldSkipIfAlreadyOngoing(boolean shouldSkipIfAlreadyOngoing) {
        this.shouldSkipIfAlreadyOngoing = shouldSkipIfAlreadyOngoing;
    }

    public void setShouldStack(boolean shouldStack) {
        this.shouldStack = shouldStack;
    }

    @Override
    public boolean shouldSkipIfAlreadyOngoing() {
        return shouldSkipIfAlreadyOngoing;
    }

    @Override
    public boolean shouldStack() {
        return shouldStack;
    }

    //<editor-fold desc="Listeners">
    public interface OnAfterRequestListener {
        void onAfterRequest(boolean success);
    }

    public interface OnErrorListener {
        void onError(int code);
    }

    public interface OnSuccessListener {
        void onSuccess();
    }
    //</editor-fold>

    //<editor-fold desc="Abstract">
    public abstract void handleErrorResult(int code, F error);

    public abstract void handleSuccessResult(int code, S success);

    /**
     * Runs on the UI thread; the response is null when the call failed in onFailure.
     */
    public abstract void onError(int code, Response response);

    public abstract void onSuccess(int code, Response response);

    public abstract void runRequest();
    //</editor-fold>
}
