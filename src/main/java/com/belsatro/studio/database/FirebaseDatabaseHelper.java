/*
 * Wraps one Firebase Realtime Database behind the SDK's connection interface, and the database is
 * opened on a background worker. init creates the single instance. Its worker fetches the
 * database, hands it to every callback queued in dbWaitSet, then registers the instance with the
 * settings and starts the app and user connections on the UI thread. Deletes, writes and path
 * listening all go through getDatabase, so calls made before the database exists are queued rather
 * than dropped. Listening uses three maps: one ValueEventListener per connection, one open
 * DatabaseReference per path, and the list of listeners on each path. A path's reference is
 * forgotten once its listener list is empty.
 */
package com.belsatro.studio.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.AppFirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnectionHelper;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseDatabaseHelper extends BelsatroLogService implements FirebaseConnectionInterface {

    /**
     * Set only by init; getInstance returns null until init has been called.
     */
    private static FirebaseDatabaseHelper instance;

    private final String baseUrl;
    private FirebaseDatabase db;
    /**
     * Keyed by the path string from getConnectionPath. It is shared by startListening and
     * removeListening and guarded by its own lock.
     */
    private final Map<String, DatabaseReference> referenceMap = new HashMap<>();
    /**
     * Keeping one listener per connection means repeated startListening calls reuse the same
     * object, so the remove-then-add step below never registers it twice.
     */
    private final Map<FirebaseConnection, ValueEventListener> connectionValueEventListenerMap = new HashMap<>();
    /**
     * Lists the listeners attached to each path; when a list empties, the path's reference is
     * dropped as well.
     */
    private final Map<String, List<ValueEventListener>> valueListenerMap = new HashMap<>();

    /**
     * Holds callbacks that asked for the database before it existed; the constructor's worker
     * serves them and then clears the set.
     */
    private final Set<BelsatroResultListener<FirebaseDatabase>> dbWaitSet = new HashSet<>();

    private FirebaseDatabaseHelper(String baseUrl, Runnable firebaseDbInitialized) {
        super("FirebaseHelper");
        this.baseUrl = baseUrl;
        // firebaseDbInitialized runs only after the waiting callbacks have been served, so the
        // init callback always sees db assigned.
        BelsatroWorkService.execute(() -> {
            db = FirebaseDatabase.getInstance(baseUrl);
            // since the db gets initiated in async task we have to use db waiting set
            synchronized (dbWaitSet) {
                for(BelsatroResultListener<FirebaseDatabase> listener: dbWaitSet){
                    listener.onResult(db);
                }
                dbWaitSet.clear();
            }
            firebaseDbInitialized.run();
        });
    }
    /**
     * Runs the callback at once on the caller's thread when db is set; otherwise it is queued and
     * later runs on the worker thread.
     */
    private void getDatabase(BelsatroResultListener<FirebaseDatabase> onDatabaseReceived){
        if(db!=null) {
            onDatabaseReceived.onResult(db);
        }else{
            // if db is not initialized yet then add waiting task to db set
            synchronized (dbWaitSet) {
                dbWaitSet.add(onDatabaseReceived);
            }
        }
    }

    public static FirebaseDatabaseHelper getInstance(){
        return instance;
    }

    /**
     * Initializes the databasehelper
     * @param baseUrl the base url of the database
     */
    public static void init(String baseUrl){
        // A second init call is ignored, even if it passes a different baseUrl.
        if(instance==null){
            instance = new FirebaseDatabaseHelper(baseUrl, ()->{
                // Runs on the worker thread after db is set. SDK connection calls reach this
                // helper only once it is registered here.
                BelsatroSettings.config().setFirebaseConnectionInterface(instance);
                // Also listen to application lifecycle changes
                BelsatroWorkService.runOnUiThread(()->instance.startApplicationLifecycleListening());
            });
        }
    }

    /**
     * Closes firebase connection by database path
     * @param path the path of the data
     * @param valueEventListener the listener that was added to the connection
     */
    private void removeListening(@NonNull String path, @Nullable ValueEventListener valueEventListener){
        // The listener is removed from the path's list and from its reference, but the reference
        // entry is dropped only when no listeners remain. For example, with two connections on one
        // path, stopping the first leaves one listener and keeps the reference open; stopping the
        // second empties the list, and both map entries are removed.
        List<ValueEventListener> list;
        synchronized (valueListenerMap){
            list = valueListenerMap.get(path);
            if(list!=null) list.remove(valueEventListener);
            if(list==null||list.isEmpty()) valueListenerMap.remove(path);
        }
        synchronized (referenceMap){
            DatabaseReference pathReference = referenceMap.get(path);
            if(pathReference!=null&&valueEventListener!=null) pathReference.removeEventListener(valueEventListener);
            if(list==null||list.isEmpty()){
                referenceMap.remove(path);
                d("Reference [%s] closed", path);
            }
        }
    }
    /**
     * The app-level connection, bound to the process lifecycle, opens only when an app key is set;
     * the user connection always opens. init posts this to the UI thread because lifecycle
     * observers are added on the main thread.
     */
    private void startApplicationLifecycleListening() {

        String key = BelsatroSDK.getAppKey();
        if(!CTextUtils.isEmpty(key)){
            AppFirebaseConnection.init(key)
                    .startConnection(ProcessLifecycleOwner.get());
        }
        BelsatroSettings.user().openUserFirebaseConnection();
    }

    /* ---- Public methods ---- */

    @Override
    public void delete(String path, BelsatroResultListener<Boolean> listener) {
        // Removes the whole node at path. The listener gets the task's success flag, so a failure
        // reaches it as false and is also logged.
        getDatabase(db->{
            if(db!=null){
                DatabaseReference reference = db.getReference(path);
                reference.removeValue()
                        .addOnCompleteListener(task -> {
                            d("saveData path[%s] isSuccessful[%s] isComplete[%s]", path, task.isSuccessful(), task.isComplete());
                            if(listener!=null){
                                listener.onResult(task.isSuccessful());
                            }
                        })
                        .addOnFailureListener(e -> {
                            w(e,"Error saving data to path[%s]", path);
                        });
            }
        });
    }

    @Override
    public void getCloudMessagingToken(BelsatroResultListener<String> deviceTokenFetchedListener) {
        // The token arrives asynchronously. On failure the listener is never called, and only a
        // warning is logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        QLog.w(task.getException(), TAG, "Fetching FCM registration token failed");
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    QLog.d(TAG, "Firebase Cloud Messaging Token: %s", token);

                    if (deviceTokenFetchedListener != null) {
                        deviceTokenFetchedListener.onResult(token);
                    }
                });
    }

    @Override
    public String getFirebaseUserID() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Returns null when no user is signed in.
        return user != null ? user.getUid() : null;
    }

    @Override
    public void saveData(FirebaseConnection connection, Map<String, Object> data) {
        getDatabase(db->{
            if(db!=null){
                String path = FirebaseConnectionHelper.getConnectionPath(connection);
                DatabaseReference reference = db.getReference(path);
                // setValue replaces the entire node at path with data, unlike updateData, which
                // keeps sibling keys.
                reference
                        .setValue(data)
                        .addOnCompleteListener(task -> {
                            d("saveData path[%s] isSuccessful[%s] isComplete[%s]", path, task.isSuccessful(), task.isComplete());
                        })
                        .addOnFailureListener(e -> {
                            w(e, "Error saving data to path[%s]", path);
                        });
            }
        });
    }
    @Override
    public void startListening(final FirebaseConnection connection) {
        // Reuses the connection's existing listener if there is one, so restarting a connection
        // does not add a second listener.
        ValueEventListener valueEventListener;
        synchronized (connectionValueEventListenerMap){
            valueEventListener = connectionValueEventListenerMap.get(connection);
        }
        if(valueEventListener == null){
            valueEventListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    w("[%s] onCancelled code[%d] \nmsg: %s \ndetails: %s", connection.getClass().getSimpleName(), databaseError.getCode(), databaseError.getMessage(), databaseError.getDetails());
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    d("onDataChange: %s", dataSnapshot);
                    Object object = dataSnapshot.getValue();
                    // Any value that is not a map is dispatched as null: a missing node, a
                    // primitive or a list.
                    if (!(object instanceof Map)) {
                        FirebaseConnectionHelper.dispatchDataChange(connection, null);
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> value = (Map<String, Object>) object;
                    FirebaseConnectionHelper.dispatchDataChange(connection, value);
                }
            };
            synchronized (connectionValueEventListenerMap){
                connectionValueEventListenerMap.put(connection, valueEventListener);
            }
        }
        startListening(FirebaseConnectionHelper.getConnectionPath(connection), valueEventListener);
    }
    @Override
    public void stopListening(final FirebaseConnection connection){
        ValueEventListener valueEventListener;
        synchronized (connectionValueEventListenerMap){
            // The mapping is removed first, so a second stop call for the same connection finds
            // nothing and does nothing.
            valueEventListener = connectionValueEventListenerMap.remove(connection);
        }
        if(valueEventListener!=null){
            removeListening(FirebaseConnectionHelper.getConnectionPath(connection), valueEventListener);
        }
    }
    @Override
    public void updateData(FirebaseConnection connection, Map<String, Object> data) {
        getDatabase(db->{
            if(db!=null){
                String path = FirebaseConnectionHelper.getConnectionPath(connection);
                DatabaseReference reference = db.getReference(path);
                // updateChildren writes only the given keys and leaves the node's other children
                // untouched.
                reference
                        .updateChildren(data)
                        .addOnCompleteListener(task -> {
                            d("updateData path[%s] isSuccessful[%s] isComplete[%s]", path, task.isSuccessful(), task.isComplete());
                        })
                        .addOnFailureListener(e -> {
                            w(e,"Error update data to path[%s]", path);
                        });
            }
        });

    }

    /**
     * Starts listening to path with event listener
     * @param path the path of the data
     * @param valueEventListener the listener to listen the data changes
     */
    private void startListening(@NonNull String path, ValueEventListener valueEventListener){
        // Both maps are filled only inside the database callback, so a listener started before
        // init takes effect once the database is ready.
        getDatabase(db->{
            // if db is returned as null then don't break the application forcefully
            if(db != null) {
                // get or create a reference that listens the path
                DatabaseReference pathReference;
                synchronized (referenceMap){
                    pathReference = referenceMap.get(path);
                    if (pathReference == null) {
                        try {
                            // The reference is built from the full URL baseUrl+path. If that is
                            // invalid, DatabaseException is caught and listening is abandoned with
                            // a warning, and neither map gets an entry for the path.
                            pathReference = db.getReferenceFromUrl(baseUrl+path);
                            QLog.d(TAG, baseUrl+path);
                        }catch (DatabaseException e){
                            w("Database [%s] does not contain path %s", db.getReference(), path);
                            return;
                        }
                        d("DB[%s] open: %s", db.getApp().getName(), pathReference.toString());
                        referenceMap.put(path, pathReference);
                    }else {
                        d("Reference[%s] already open", path);
                    }
                }

                // synchronize list opening and callback adding
                synchronized (valueListenerMap){
                    // get or create a list that includes all value event listeners of the path

                    List<ValueEventListener> pathValueEventListeners = valueListenerMap.get(path);
                    if(pathValueEventListeners == null){
                        pathValueEventListeners = new ArrayList<>();
                        valueListenerMap.put(path, pathValueEventListeners);
                    }
                    // Add value event listener to the list and the reference
                    pathValueEventListeners.remove(valueEventListener);
                    pathReference.removeEventListener(valueEventListener);
                    pathValueEventListeners.add(valueEventListener);
                    pathReference.addValueEventListener(valueEventListener);
                }
                d("startListening: %s", path);
            }
        });
    }
}
