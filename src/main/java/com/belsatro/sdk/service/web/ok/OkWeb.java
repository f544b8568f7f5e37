/*
 * Runs web commands over one shared OkHttp client and controls how requests with the same ID, and
 * stacked requests, overlap. runCommand hands each command to a single init thread. That thread
 * either records the command as skipped behind an ongoing request with the same ID, pushes it on a
 * stack while any request is ongoing, or executes it on a five-thread pool. Per-ID and total
 * ongoing counts, guarded by the ongoingRequests lock, drive these choices. When a request ends,
 * its skipped commands get its result, one stacked command may be popped, and a chained command
 * runs only on success. init must be called once before getInstance.
 */
package com.belsatro.sdk.service.web.ok;

import android.net.TrafficStats;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class OkWeb extends BelsatroLogService {

    /**
     * Negative codes mark failures with no HTTP status; executeCommand reports them through the
     * same statusCode path as real HTTP codes.
     */
    public static final int ERROR_CONNECT = -6;
    public static final int ERROR_HOST_LOOKUP = -2;
    public static final int ERROR_TIMEOUT = -8;
    public static final int SOCKET_TIMEOUT = -4;
    public static final int UNKNOWN_ERROR = -1;
    // HTTP codes
    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int REQUEST_TIMEOUT = 408;
    public static final int GONE = 410;
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int GATEWAY_TIMEOUT = 504;
    private static final String TAG = OkWeb.class.getSimpleName();
    /**
     * Tag set with TrafficStats on each pool thread, so socket traffic from these requests is
     * counted under one tag.
     */
    private static final int OK_WEB_SOCKET_TAG_ID = 200;
    private static OkWeb instance;
    /**
     * Single thread that makes every skip, stack or execute decision in runCommand, so those
     * decisions happen one at a time in submission order.
     */
    private final ExecutorService initThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("OkWebInit",true));
    /**
     * Commands waiting for all ongoing requests to end; because it is a stack, the most recently
     * stacked command runs first.
     */
    private final Stack<WebCommand> commandStack;
    /**
     * Maps a request ID to the number of in-flight executions with that ID; its monitor also
     * guards ongoingRequestCount.
     */
    private final Map<String, Integer> ongoingRequests;
    /**
     * Maps a request ID to the commands skipped while that ID was ongoing; the list is drained
     * when the ongoing request finishes.
     */
    private final Map<String, List<WebCommand>> skippedRequestMap;
    private final ExecutorService threadPool;
    /**
     * Total in-flight executions over all IDs, never allowed below zero.
     */
    private int ongoingRequestCount;
    /**
     * Replaced by setBasicAuth; calls created after that use the new client.
     */
    private OkHttpClient client;

    private OkWeb() {
        commandStack = new Stack<>();
        ongoingRequests = new HashMap<>();
        skippedRequestMap = new HashMap<>();
        ongoingRequestCount = 0;
        threadPool = Executors.newFixedThreadPool(5, new NamedThreadFactory(TAG));
        client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Counts an execution both in the total and under its ID. For example, a second command with
     * ID x started while one is running moves x from 1 to 2 and raises the total by one.
     */
    private void addOngoingRequest(final WebCommand cmd) {
        final String request_id = cmd.getRequestID();
        synchronized (ongoingRequests) {
            ongoingRequestCount++;
            int newValue = 1;
            if (ongoingRequests.containsKey(request_id)) {
                final Integer integerValue = ongoingRequests.get(request_id);
                if (integerValue != null) {
                    newValue = integerValue + 1;
                }
            }
            d("[%s]ongoingRequests: %s", request_id, newValue);
            ongoingRequests.put(request_id, newValue);
        }
    }

    /**
     * The ongoing check and the add both happen under the skippedRequestMap lock, so
     * internalOnAfterRequest cannot remove the ID's list between them.
     */
    private boolean addSkippedRequestIfOngoing(final WebCommand cmd) {
        synchronized (skippedRequestMap) {
            if (!isRequestOngoing(cmd.getRequestID())) {
                return false;
            }
            addSkippedRequest(cmd);
            return true;
        }
    }

    /**
     * Creates the list for an ID on its first skipped command and appends later ones in arrival
     * order.
     */
    private void addSkippedRequest(final WebCommand cmd) {
        synchronized (skippedRequestMap) {
            List<WebCommand> commands = skippedRequestMap.get(cmd.getRequestID());
            if (commands == null) {
                commands = new ArrayList<>();
            }
            commands.add(cmd);
            skippedRequestMap.put(cmd.getRequestID(), commands);
        }
    }

    /**
     * Reverses addOngoingRequest. The total is clamped at zero, and the ID entry is removed once
     * its count reaches zero, so isRequestOngoing turns false. An ID with no entry only logs NONE.
     */
    private void endOngoingRequest(final String requestId) {
        synchronized (ongoingRequests) {
            ongoingRequestCount--;
            if (ongoingRequestCount < 0) {
                ongoingRequestCount = 0;
            }
            if (ongoingRequests.containsKey(requestId)) {
                final Integer integerValue = ongoingRequests.get(requestId);
                int value = 0;
                if (integerValue != null) {
                    value = integerValue;
                }
                value--;
                if (value <= 0) {
                    ongoingRequests.remove(requestId);
                } else {
                    ongoingRequests.put(requestId, value);
                }
                d("[%s]ongoingRequests: %s", requestId, value);
            } else {
                d("[%s]ongoingRequests: NONE", requestId);
            }
        }
    }

    /**
     * Marks the command ongoing and runs it on the pool, then finishes it. The ongoing count is
     * released, skipped commands and the command itself are notified, one stacked command may be
     * popped, and the chained command either runs or has its whole chain failed.
     */
    private void executeCommand(final WebCommand cmd) {
        log(0, "Command[%s] execution started, ID[%s]", cmd.getClass().getSimpleName(), cmd.getRequestID());
        BelsatroWorkService.runOnUiThread(cmd::onBeforeRequest);

        // Counted here on the init thread before the pool picks the command up, so the next
        // runCommand decision on that thread already sees this request as ongoing.
        addOngoingRequest(cmd);

        threadPool.execute(() -> {
            String requestId = cmd.getRequestID();
            TrafficStats.setThreadStatsTag(OK_WEB_SOCKET_TAG_ID);
            // The pool thread keeps this request-ID name until its next task renames it.
            Thread.currentThread().setName(requestId);
            long startTime = System.currentTimeMillis();
            Call call = null;
            Response response = null;
            boolean isResponseOK = false;
            // Stays UNKNOWN_ERROR unless a response arrives or a catch sets another code.
            int statusCode = UNKNOWN_ERROR;
            try {
                Request request = cmd.makeRequest();
                call = client.newCall(request);
                d("runCommand[%s]: %s",cmd.getRequestID(),request.url());
                response = FirebasePerfOkHttpClient.execute(call);
                isResponseOK = response.isSuccessful();
                statusCode = response.code();
                // If onResponse itself throws, the generic catch below also calls onFailure and
                // replaces the HTTP code with UNKNOWN_ERROR.
                cmd.onResponse(call, response);
            } catch (SocketTimeoutException e) {
                w(e,"SockedTimeoutException error making request[%s]", cmd.getRequestID());
                cmd.onFailure(call, e);
                statusCode = SOCKET_TIMEOUT;
                isResponseOK = false;
            } catch (final IOException e) {
                cmd.onFailure(call, e);
                statusCode = ERROR_HOST_LOOKUP;
                isResponseOK = false;
            } catch (final Exception e) {
                w(e,"Unexpected error making request[%s]", cmd.getRequestID());
                cmd.onFailure(call, new IOException("Unexpected error making Request[" + cmd.getRequestID() + "]"));
                statusCode = UNKNOWN_ERROR;
                isResponseOK = false;
            }
            // Ending the count before popCommand lets a stacked command pop when this was the last
            // ongoing request.
            endOngoingRequest(requestId);
            String timeAsString = BelsatroUtil.time().logTimeFrom(startTime);
            log(3, "Command[%s] execution ended, ID[%s] total time[%s]", cmd.getClass().getSimpleName(), cmd.getRequestID(), timeAsString);
            internalOnAfterRequest(cmd, isResponseOK, statusCode);
            popCommand();
            // A failed request does not run its chain; instead every command in the chain gets
            // onAfterRequest(false) with this statusCode.
            final WebCommand chainedCommand = cmd.getChainedCommand();
            if (chainedCommand != null) {
                if (isResponseOK) {
                    runCommand(chainedCommand);
                } else {
                    notifyFailuresRecursively(chainedCommand, statusCode);
                }
            }
        });
    }

    /**
     * Throws until init has been called.
     */
    public static OkWeb getInstance() {
        if (instance == null) {
            throw new IllegalStateException("OkWeb has not been initialized");
        }
        return instance;
    }

    /**
     * Creates the singleton; a second call throws.
     */
    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("OkWeb is already initialized");
        }
        instance = new OkWeb();
    }

    /**
     * Takes the ID's skipped list out of the map before notifying, so later commands with the same
     * ID start a new list. On the UI thread, skipped commands are told first, then cmd itself.
     */
    private void internalOnAfterRequest(WebCommand cmd, boolean isResponseOK, int statusCode) {
        List<WebCommand> skippedRequests;
        synchronized (skippedRequestMap) {
            skippedRequests = skippedRequestMap.remove(cmd.getRequestID());
        }
        BelsatroWorkService.runOnUiThread(() -> {
            notifySkippedSuccess(skippedRequests, isResponseOK, statusCode);
            cmd.onAfterRequest(isResponseOK);
        });
    }

    /**
     * Pushes cmd only while some request of any ID is ongoing. It returns false when nothing is
     * running, so the caller executes the command at once. A null cmd is refused.
     */
    private boolean internalStackCommand(final WebCommand cmd) {
        if (cmd == null) {
            w("Can't stack! Command is null!");
            return false;
        }

        boolean ongoingRequestsExist;
        synchronized (ongoingRequests) {
            ongoingRequestsExist = ongoingRequestCount > 0;
        }

        if (ongoingRequestsExist) {
            log(0, "Stacking command[%s] with ID[%s]", cmd.getClass().getSimpleName(), cmd.getRequestID());
            commandStack.add(cmd);
            return true;
        }

        return false;
    }

    private void log(int priority, String message, Object... params) {
        QLog.log(null, TAG, message, priority, getDebug(), params);
    }

    /**
     * Walks the chain to its end, one recursion level per command. Each command gets
     * internalOnAfterRequest with failure, which also notifies any commands skipped under its ID.
     */
    private void notifyFailuresRecursively(WebCommand chainedCommand, int statusCode) {
        if (chainedCommand == null) {
            return;
        }
        internalOnAfterRequest(chainedCommand, false, statusCode);
        notifyFailuresRecursively(chainedCommand.getChainedCommand(), statusCode);
    }

    /**
     * Skipped commands share the ongoing request's outcome with a null Response. OkCommand
     * instances get internalOnSuccess or internalOnError with the same status code, and every
     * skipped command gets onAfterRequest.
     */
    private void notifySkippedSuccess(List<WebCommand> skippedRequests, boolean isResponseOK, int statusCode) {
        if (skippedRequests != null) {
            for (WebCommand request : skippedRequests) {
                if (request instanceof OkCommand) {
                    if (isResponseOK) {
                        ((OkCommand) request).internalOnSuccess(statusCode, null);
                    } else {
                        ((OkCommand) request).internalOnError(statusCode, null);
                    }
                }
                request.onAfterRequest(isResponseOK);
            }
        }
    }

    /**
     * Starts at most one stacked command, and only when no request is ongoing. The popped command
     * goes back through runCommand, so its skip and stack rules apply again. While requests are
     * still running, the stack is left untouched and a later completion retries.
     */
    private void popCommand() {
        int ongoingRequestCount;
        synchronized (ongoingRequests) {
            ongoingRequestCount = this.ongoingRequestCount;
        }

        WebCommand next = null;
        if (ongoingRequestCount <= 0) {
            synchronized (commandStack) {
                if (!commandStack.isEmpty()) {
                    next = commandStack.pop();
                    if (next != null) {
                        d("Popping command[%s]", next.getRequestID());
                    }
                }
            }
        } else {
            d("Won't pop, %d request still ongoing", ongoingRequestCount);
        }

        if (next != null) {
            runCommand(next);
        }
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns 0 for an ID with no entry, which is also how endOngoingRequest leaves a finished ID.
     */
    public int getOngoingRequestCount(String requestId) {
        int count;
        synchronized (ongoingRequests) {
            final Integer ongoingRequestCount = ongoingRequests.get(requestId);
            count = ongoingRequestCount != null ? ongoingRequestCount : 0;
        }
        return count;
    }

    public boolean isRequestOngoing(WebCommand cmd) {
        return isRequestOngoing(cmd.getRequestID());
    }

    /**
     * Runs the given request.
     * A request that should be skipped while the same request is ongoing is only notified of
     * the ongoing request's result. A request that is set to be stacked runs as soon as there
     * are no ongoing requests. Other requests run right away.
     *
     * @param cmd handles the request
     */
    public void runCommand(final WebCommand cmd) {
        // A null command is dropped without any callback.
        if(cmd == null){
            return;
        }
        initThread.execute(() -> {
            String requestId = cmd.getRequestID();

            // A skipped command is not executed and gets no onBeforeRequest; it is only notified
            // when the ongoing request with its ID ends.
            if (cmd.shouldSkipIfAlreadyOngoing() && addSkippedRequestIfOngoing(cmd)) {
                d("Command[%s] already ongoing and shouldSkipIfAlreadyOngoing[%s]", requestId, cmd.shouldSkipIfAlreadyOngoing());
                // While the skipped ID is still ongoing the total is above zero, so this pops only
                // if that request ended in between.
                popCommand();
                return;
            }

            // Executes when the command does not ask to be stacked or when nothing is ongoing;
            // otherwise the command was pushed and a pop is tried.
            if (!(cmd.shouldStack() && internalStackCommand(cmd))) {
                executeCommand(cmd);
            } else {
                popCommand();
            }
        });
    }

    /**
     * Builds a new client with basic credentials and a 20 second read timeout, instead of the
     * constructor's 30; calls already created keep the old client.
     */
    public void setBasicAuth(String username, String password) {
        client = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .authenticator(new BasicAuthenticator(username, password))
                .build();
    }

    public boolean isRequestOngoing(String requestId) {
        return getOngoingRequestCount(requestId) > 0;
    }

    public static class BasicAuthenticator implements Authenticator {

        private final String name;
        private final String password;

        public BasicAuthenticator(String name, String password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public Request authenticate(Route route, Response response) {
            String credential = Credentials.basic(name, password);
            Request r = response.request();
            if (credential.equals(r.header("Authorization"))) {
                return null;
            }
            return r.newBuilder()
                    .header("Authorization", credential)
                    .build();
        }
    }
}
