package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;

import io.realm.Realm;

/**
 *  Helper class to perform arbitrary realm transactions
 *
 *  Transactions are performed on the realm thread
 *
 * @param <T> class that is returned by the results of the transaction
 */
public final class BelsatroRealmHelper<T> {

    private static final String TAG = "C-RealmHelper";

    /**
     * Outcome of executeTransactions. error stays null unless a step threw.
     */
    private boolean isSuccessful;
    private Throwable error = null;

    private T result;

    /**
     * BelsatroRealmRead function to perform arbitrary read transactions
     */
    public interface BelsatroRealmRead {
        void readRealm(Realm realm);
    }

    /**
     * BelsatroTransaction function to perform arbitrary transaction operation
     *
     * Available for usage in {@link BelsatroRealmHelper#transaction(BelsatroTransaction)} and {@link BelsatroRealmHelper#read(BelsatroTransaction)}
     *
     * @param <Data> transaction return value
     *
     * It also serves as the two void kinds, so that a one-expression lambda given to read or
     * transaction takes this returning kind instead of being ambiguous between the overloads.
     */
    public interface BelsatroTransaction<Data> extends BelsatroRealmRead, Realm.Transaction {
        Data runTransaction(Realm realm);

        @Override
        default void readRealm(Realm realm) {
            runTransaction(realm);
        }

        @Override
        default void execute(Realm realm) {
            runTransaction(realm);
        }
    }

    /**
     * Listener for getting the transaction result
     *
     * Result is run on UI-Thread
     *
     * @param <Data> transaction result data
     */
    public interface TransactionResultListener<Data> {
        void onTransactionResult(Data result);
    }

    /**
     * Listener for getting notified when the transactions succeed
     * To be added using the {@link #onSuccess(TransactionSuccessListener)}
     *
     * Success listener is run on UI-Thread
     */
    public interface TransactionSuccessListener {
        void onSuccess();
    }

    /**
     * Listener for getting the transaction error
     * To be added using the {@link #onError(TransactionErrorListener)}
     *
     * Result is run on UI-Thread
     */
    public interface TransactionErrorListener {
        void onTransactionError(Throwable e);
    }

    /**
     * Listener for getting transaction completion status completed (boolean status)
     *
     * Result is run on UI-Thread
     */
    public interface OnAfterTransactionListener {
        void onAfterTransaction(boolean successful);
    }

    // Available transactions
    private BelsatroRealmRead readRealm;
    private BelsatroTransaction<T> returningRealmRead;
    private Realm.Transaction simpleTransaction;
    private BelsatroTransaction<T> returningTransaction;

    private OnAfterTransactionListener completedListener;
    private TransactionErrorListener errorListener;
    private TransactionSuccessListener successListener;
    private TransactionResultListener<T> resultListener;

    /**
     * Private so that helpers come only from the factories, each of which sets one transaction.
     */
    private BelsatroRealmHelper(){}

    /**
     * Read realm is used to perform read operations with BelsatroRealm
     *
     * @param transaction to perform
     * @return Belsatro transaction
     */
    public static BelsatroRealmHelper<Void> read(BelsatroRealmRead transaction){
        if (transaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }

        // Nothing assigns result for this kind, so getData and result listeners always receive
        // null.
        BelsatroRealmHelper<Void> transactionBuilder = new BelsatroRealmHelper<>();
        transactionBuilder.readRealm = transaction;
        return transactionBuilder;
    }

    /**
     * Read realm is used to perform read operations with BelsatroRealm
     *
     * @param transaction to perform
     * @param <Data> transaction result Data
     * @return Belsatro transaction
     */
    public static <Data> BelsatroRealmHelper<Data> read(BelsatroTransaction<Data> transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }

        BelsatroRealmHelper<Data> transactionBuilder = new BelsatroRealmHelper<>();
        // Runs outside a write transaction, so it must not modify the Realm; Realm throws on
        // writes made outside a transaction.
        transactionBuilder.returningRealmRead = transaction;
        return transactionBuilder;
    }

    /**
     * Belsatro transaction used to perform Realm transaction with BelsatroRealm, returning nothing
     *
     * @param transaction Realm transaction to perform op
     * @return Belsatro transaction
     */
    public static BelsatroRealmHelper<Void> transaction(Realm.Transaction transaction){
        if (transaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }

        BelsatroRealmHelper<Void> transactionBuilder = new BelsatroRealmHelper<>();
        transactionBuilder.simpleTransaction = transaction;
        return transactionBuilder;
    }

    /**
     * Belsatro transaction used to perform Realm transaction with BelsatroRealm
     *
     * @param transaction Realm transaction to perform op
     * @param <Data> to be returned as the op result
     * @return Belsatro transaction
     */
    public static <Data> BelsatroRealmHelper<Data> transaction(BelsatroTransaction<Data> transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }

        BelsatroRealmHelper<Data> transactionBuilder = new BelsatroRealmHelper<>();
        transactionBuilder.returningTransaction = transaction;
        return transactionBuilder;
    }

    /**
     * Perform all transactions
     *
     * @param realm to perform op
     * @return Transaction result T
     */
    public T executeTransactions(Realm realm){
        try{
            if(readRealm != null){
                readRealm.readRealm(realm);
            }

            if(returningRealmRead != null){
                result = returningRealmRead.runTransaction(realm);
            }

            if(simpleTransaction != null){
                // executeTransaction commits when the block returns, and cancels and rethrows if
                // the block throws.
                realm.executeTransaction(simpleTransaction);
            }

            if(returningTransaction != null){
                // result is assigned inside the write block; if the block throws, the write is
                // cancelled and the catch below records the error.
                realm.executeTransaction(realm1 -> {
                    result = returningTransaction.runTransaction(realm1);
                });
            }

            if (resultListener != null) {
                // Posted only if every step succeeded, and before the success listener is posted.
                BelsatroWorkService.runOnUiThread(() -> resultListener.onTransactionResult(result));
            }

            isSuccessful = true;
        } catch (Throwable e){
            isSuccessful = false;
            error = e;

            QLog.w(e, TAG, "Error executing Realm transactions");
        }

        // The error and success listeners are mutually exclusive for a run; the completion
        // listener below is posted in both cases.
        if(error != null){
            if(errorListener != null){
                BelsatroWorkService.runOnUiThread(() -> errorListener.onTransactionError(error));
            }
        } else {
            if(successListener != null){
                BelsatroWorkService.runOnUiThread(() -> successListener.onSuccess());
            }
        }

        if(completedListener != null){
            BelsatroWorkService.runOnUiThread(() -> completedListener.onAfterTransaction(isSuccessful));
        }

        // On failure this returns whatever result held before the exception, usually null.
        return result;
    }

    /**
     * Run transaction synchronously on BelsatroRealmThread
     *
     * Make sure this is run on BackgroundThread to not block UI
     *
     * @return data result of the transaction
     */
    public T getData(){
        // Blocks until the realm thread finishes. Throws IllegalStateException if called from
        // inside a transaction on the realm thread.
        return BelsatroRealm.getData(this);
    }

    /**
     * Add a listener for transaction completion, to inform when all transactions in the transaction
     * set have been completed
     *
     * @param completedListener to add
     * @return BelsatroRealmHelper
     */
    public BelsatroRealmHelper<T> onAfterTransaction(OnAfterTransactionListener completedListener){
        this.completedListener = completedListener;
        return this;
    }

    /**
     * Add a listener for transaction error, to inform when the any transactions in the transaction
     * set fail to complete.
     *
     * @param errorListener to add
     * @return BelsatroRealmHelper
     */
    public BelsatroRealmHelper<T> onError(TransactionErrorListener errorListener){
        this.errorListener = errorListener;
        return this;
    }

    /**
     * Add a listener for transaction success, to inform when all transactions in the transaction
     * set are complete without errors
     *
     * @param successListener to add
     * @return BelsatroRealmHelper
     */
    public BelsatroRealmHelper<T> onSuccess(TransactionSuccessListener successListener){
        this.successListener = successListener;
        return this;
    }

    /**
     * Add a listener for getting the transaction result
     *
     * @param resultListener to add
     * @return BelsatroRealmHelper
     */
    public BelsatroRealmHelper<T> onResult(TransactionResultListener<T> resultListener){
        this.resultListener = resultListener;
        return this;
    }

    /**
     * Getter for BelsatroTransaction result listener
     *
     * @return result listener
     */
    public TransactionResultListener<T> getResultListener() {
        return resultListener;
    }

    /**
     * Run the transaction from the current thread
     * Transactions are synchronized into a single BelsatroRealm thread
     *
     * Make sure this is run on BackgroundThread to not block UI
     */
    public void runTransactionSync(){
        // Same blocking path as getData with the result discarded; the listeners still fire.
        BelsatroRealm.getData(this);
    }

    /**
     * Run the transaction from BelsatroWorkService thread
     * Transactions are synchronized into a single BelsatroRealm thread
     */
    public void runTransactionAsync(){
        // Returns immediately. Failures are visible only through the error and completion
        // listeners.
        BelsatroRealm.postTransaction(this);
    }
}
