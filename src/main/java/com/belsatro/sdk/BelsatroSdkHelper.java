/*
 * Loads one value from local Realm data first, and from the server when the cached value is
 * missing or stale. load() runs the Realm lookup asynchronously and stores the result in data.
 * When that value is fresh it goes to the data listener; otherwise the request runs, following any
 * next-page keys, and a second lookup with no network step delivers whatever Realm then holds.
 * getData() does the lookup synchronously and returns at once. BelsatroSDK must fill
 * dataTransaction before either method is called.
 */
package com.belsatro.sdk;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.NextPageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Loads one value of type T from local Realm data first, then from the server when the cache is
 * missing or stale. BelsatroSDK fills the package-private fields.
 */
public final class BelsatroSdkHelper<T> extends BelsatroLogService {

    /**
     * Dereferenced by load() and getData() with no null check; every BelsatroSDK getter sets it.
     */
    BelsatroRealmHelper<T> dataTransaction;

    /**
     * May be null; then a miss or stale data ends in onError with code -1.
     */
    BaseBelsatroRequest<?, ?> request;

    String key;

    /**
     * Last value read from Realm, written by both the async result callback and getData().
     */
    private T data;

    private OnErrorListener onErrorListener;
    private OnDataListener<T> onDataListener;
    private OnLoadingStarted onLoadingStarted;

    /**
     * Default of 15 minutes, 900,000 ms, used by getters that set no interval of their own.
     */
    private long updateInterval = TimeUnit.MINUTES.toMillis(15);

    private void internalLoad(boolean makeNetworkRequest) {
        dataTransaction
                .onResult(data -> this.data = data)
                .onAfterTransaction(b -> {
                    // Data is fresh only when it is non-null, not stale by its own update time
                    // where it has one, and, for a collection, holds no stale element; for example
                    // a two-day-old feed with a one-day interval fails the middle test.
                    if (data != null && (!(data instanceof DataUpdateInterface) || !BelsatroUtil.time().shouldUpdate(TAG, ((DataUpdateInterface) data).getInternalUpdateTime(), updateInterval)) &&
                            (!(data instanceof Collection) || !shouldUpdateCollection((Collection<?>) data))) {
                        internalOnDataReady(data);
                    } else {
                        // After a server round trip this runs with false, so Realm's current value
                        // is delivered even when null or still stale, and no second request is
                        // made.
                        if (makeNetworkRequest) {
                            if (onLoadingStarted != null) {
                                BelsatroWorkService.runOnUiThread(() -> onLoadingStarted.onLoadingStarted());
                            }
                            makeRequest();
                        } else {
                            internalOnDataReady(data);
                        }
                    }
                }).onError(e -> {
                    w(e, "Error");
                    internalOnError(-1, "Error loading local data");
                });
        dataTransaction.runTransactionAsync();
    }

    /**
     * Does nothing without a data listener; when there is one, it always runs on the UI thread.
     */
    private void internalOnDataReady(T result) {
        if (onDataListener == null) return;
        if (result != null) {
            d("internalOnDataReady(%s)", result.getClass().getSimpleName());
        } else {
            d("internalOnDataReady(null)");
        }
        BelsatroWorkService.runOnUiThread(() -> onDataListener.onData(result));
    }

    private void internalOnError(int code, String message) {
        // Unlike internalOnDataReady, both listeners run on the current thread, and onData gets
        // null before onError is called.
        if (onDataListener != null) onDataListener.onData(null);
        if (onErrorListener != null) onErrorListener.onError(code, message);
    }

    private void makeRequest() {
        if (request != null) {
            performRecursiveRequest(request);
        } else {
            internalOnError(-1, StringConcat.concat("Error getting for key[", key, "] from server"));
        }
    }

    private void performRecursiveRequest(BaseBelsatroRequest<?, ?> request) {
        if (request == null) return;
        request
                .setOnSuccessListener(() -> {
                    d("onSuccess: %s", request.getRequestID());
                    // A paged request is followed page by page while the next-page key is not
                    // empty; only the last page triggers the Realm reload, and an error on any
                    // page stops the chain.
                    if (request instanceof NextPageRequest) {
                        String next = ((NextPageRequest<?, ?>) request).getNextPageKey();
                        if (!CTextUtils.isEmpty(next)) {
                            d("performRecursiveRequest() next[%s]", next);
                            performRecursiveRequest(((NextPageRequest<?, ?>) request).createNextPageRequest(next));
                            return;
                        }
                    }
                    internalLoad(false);
                })
                .setOnErrorListener((code) -> {
                    w("onError: %s", request.getRequestID());
                    internalOnError(code, StringConcat.concat("Error getting for key[", key, "] from server"));
                }).runRequest();
    }

    /**
     * Returns true at the first element whose update time is stale. Elements without
     * DataUpdateInterface are skipped, and an empty collection returns false.
     */
    private boolean shouldUpdateCollection(Collection<?> data) {
        for (Object i : data) {
            if (i instanceof DataUpdateInterface) {
                if (BelsatroUtil.time().shouldUpdate(TAG, ((DataUpdateInterface) i).getInternalUpdateTime(), updateInterval)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieve data synchronously from the local database. A set data listener is also
     * notified on the UI thread. If data is null a request will be made.
     *
     * @return data or null.
     */
    public T getData() {
        // Synchronous read. The listener also gets a null result, and a null result starts a
        // request whose data arrives later only through onData, not as the return value.
        data = dataTransaction
                .onError(e -> internalOnError(-1, "Error reading data from local database"))
                .getData();

        if(onDataListener != null) {
            BelsatroWorkService.runOnUiThread(() -> onDataListener.onData(data));
        }

        if (data == null) {
            makeRequest();
        }

        return data;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void load() {
        internalLoad(true);
    }

    public BelsatroSdkHelper<T> onData(OnDataListener<T> onDataListener) {
        this.onDataListener = onDataListener;
        return this;
    }

    public BelsatroSdkHelper<T> onError(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        return this;
    }

    public BelsatroSdkHelper<T> onLoadingStarted(OnLoadingStarted onLoadingStarted) {
        this.onLoadingStarted = onLoadingStarted;
        return this;
    }

    public BelsatroSdkHelper<T> setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        return this;
    }

    public interface OnErrorListener {
        void onError(int error, String message);
    }

    public interface OnLoadingStarted {
        void onLoadingStarted();
    }

    public interface OnDataListener<Data> {
        void onData(Data data);
    }
}
