/*
 * Loads a contest and its participants through the SDK's cached requests and hands them to
 * registered listeners on the UI thread. load() first fills the fields from the local Realm cache.
 * It then starts a round of stages: contest, optionally vote counts, then either one participant
 * or the full list. Each stage is tracked as a FutureTask in the tasks map under a stage key, and
 * a stage queues its successor before marking its own task done. When every task in the map is
 * done or cancelled, the map is cleared and data listeners are notified. Vote events and an
 * optional Firebase connection feed back into the same state, and the observed lifecycle's
 * onDestroy unregisters the listeners.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnection;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.contest.FetchContestVoteCounts;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements DefaultLifecycleObserver so the constructor can register it against the context's
 * lifecycle; only onDestroy does any work. The d, i and w logging calls come from
 * BelsatroLogService.
 */
public final class ContestDataLoader extends BelsatroLogService implements DefaultLifecycleObserver {

    /**
     * Receives the current contest and a private copy of the participant list, always on the UI
     * thread through notifyDataUpdate. The contest can be null, for example when the first contest
     * request fails and its cancelled task ends the round.
     */
    public interface OnDataListener {
        void onData(BelsatroContestData contestData, List<BelsatroParticipantData> participantList);
    }

    /**
     * Keys for the tasks map; the private constructor keeps the class from being instantiated. The
     * vote-count stage registers under the literal key "ContestVoteData" instead.
     */
    public static class LoadTask {
        static final String CONTEST_DATA = "contest_data";
        static final String PARTICIPANTS_LIST_DATA = "participants_list_data";
        static final String SINGLE_PARTICIPANT_DATA = "single_participant_data";
        static final String VOTE_COUNTS = "vote_counts";

        private LoadTask() {}
    }

    /**
     * Held weakly so the loader does not keep the Context alive; it is read again only in
     * onDestroy to stop lifecycle observing.
     */
    private final WeakReference<Context> weakContext;

    private final String contestKey;
    private FirebaseConnection firebaseConnection;
    private BelsatroContestData contestData;
    /**
     * Listeners added by callers; voteListener forwards each accepted vote event to them on the
     * thread that delivered it.
     */
    private final List<VoteListener> voteListenerList = new ArrayList<>();

    /**
     * Set by forceUpdate and cleared when the participant stage is queued; while it is true, every
     * request built passes an update interval of 0 instead of dataUpdateInterval.
     */
    private boolean isForceUpdate = false;
    private boolean needsParticipantList = true;
    private boolean needsVoteListener = false;
    private boolean needsActiveData = true;
    private boolean needsFirebaseConnection = false;
    /**
     * Time in ms of the last load() that started a network round; starts at 0.
     */
    private long previousLoadTime = 0;
    /**
     * Defaults are 5 s = 5,000 ms between rounds started by load(), 24 h = 86,400,000 ms for
     * contest and participant requests, and 5 min = 300,000 ms before cached vote counts are
     * fetched again.
     */
    private long minUpdateInterval = TimeUnit.SECONDS.toMillis(5);
    private long dataUpdateInterval = TimeUnit.HOURS.toMillis(24);
    private long activeDataUpdateInterval = TimeUnit.MINUTES.toMillis(5);

    private final List<BelsatroParticipantData> participantList = new ArrayList<>();
    /**
     * When non-empty, the participant stage fetches only this participant and the list holds just
     * that one entry. When null or empty, the full list is fetched if needsParticipantList is set.
     */
    private String singleParticipantKey;
    private FetchContestParticipants.ParticipantOrder participantOrder = FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER;

    private final List<OnDataListener> onDataListeners = new ArrayList<>();
    private final List<BelsatroSdkHelper.OnErrorListener> errorListeners = new ArrayList<>();

    /**
     * In-flight stages keyed by name and guarded by synchronizing on the map itself. A non-empty
     * map makes load() return at once, and the map is cleared only when all its entries are done
     * or cancelled.
     */
    private final Map<String, Future<Boolean>> tasks = new HashMap<>();

    private boolean isVoteListening = true;
    /**
     * Receives events while registered through connectVoteListener. Turning off isVoteListening
     * drops events without unregistering.
     */
    private final VoteListener voteListener = new VoteListener() {
        @Override
        public void onVoteChange(BelsatroContestData contestData, BelsatroParticipantData participantData, int layerIndex) {
            if(!isVoteListening) return;
            if(null != participantData) d("onVoteChange() c[%s] p[%s]", contestData.getKey(), participantData.getKey());

            // The event's contest replaces the stored one. Its participant replaces the entry with
            // the same key or is appended.
            ContestDataLoader.this.contestData = contestData;
            updateSingleParticipant(participantData);

            // Data listeners are notified only if no load stage is pending, so a vote event during
            // a round does not deliver half-loaded data. Vote listeners get the event either way.
            checkAndNotifyDataUpdate();
            notifyVoteChange(contestData, participantData, layerIndex);
        }
    };

    /**
     * Private so instances come from init. Lifecycle registration is attempted immediately, and a
     * failure is only logged.
     */
    private ContestDataLoader(@NonNull Context context, @NonNull String contestKey){
        this.contestKey = contestKey;
        if(BelsatroUtil.lifecycle().startContextLifecycleObserving(context,this)){
            d("Started observing lifecycle");
        }else{
            w("Unable to observe to Lifecycle");
        }
        this.weakContext = new WeakReference<>(context);
        setDebug(false);
    }

    @NonNull
    public static ContestDataLoader init(@NonNull Context context, @NonNull String contestKey){
        return new ContestDataLoader(context, contestKey);
    }

    private void addContestLoadingTask(boolean includeVoteCounts){
        // The callable only returns true, so the task carries no work; it serves as a done or
        // cancelled flag that completeTask sets.
        FutureTask<Boolean> futureTask = new FutureTask<>(() -> true);
        BelsatroSdkHelper request = BelsatroSDK.getContest(contestKey);

        // Example: after forceUpdate the request gets 0 instead of 86,400,000 ms, which is how a
        // forced round ignores the data update interval.
        long updateInterval = isForceUpdate ? 0 : this.dataUpdateInterval;
        request.setUpdateInterval(updateInterval).onError((code,msg) -> {
                    onError(futureTask, code, msg);
                })
                .onData(response -> {
                    // Queuing the next stage first puts its task in the map before this one is
                    // marked done, so the completion check does not treat the round as finished
                    // between stages. With includeVoteCounts false, which is the reload after vote
                    // counts, it goes straight to participants.
                    contestData = (BelsatroContestData) response;
                    if(includeVoteCounts) addVoteCountLoadingTask();
                    else addParticipantLoadingTask();
                    completeTask(futureTask, true, "Contest data load ready");
                })
                .load();
        addTask(futureTask, LoadTask.CONTEST_DATA);
    }

    /**
     * Queues the last stage: one participant when singleParticipantKey is set, otherwise the full
     * list if needsParticipantList is set. With neither, nothing is added and the round ends once
     * the earlier tasks complete.
     */
    private void addParticipantLoadingTask(){
        if(!CTextUtils.isEmpty(singleParticipantKey)) {
            addTask(createRequestForSingleParticipant(), LoadTask.SINGLE_PARTICIPANT_DATA);
         } else if(needsParticipantList) {
            addTask(createRequestForAllParticipants(), LoadTask.PARTICIPANTS_LIST_DATA);
        }
        // The participant stage ends a round, so a forced round stays forced until it is queued.
        isForceUpdate = false;
    }

    /**
     * A later task under the same key replaces the earlier one, so only the latest of repeated
     * stages is checked.
     */
    private void addTask(Future<Boolean> task, String key){
        if(null == task) return;
        synchronized (tasks){
            tasks.put(key, task);
        }
    }

    /**
     * Vote-count stage. With no contest it returns without queuing anything, so the participant
     * stage is not reached from here. Otherwise its task is added before the asynchronous Realm
     * read, which keeps the round open while the read runs.
     */
    private void addVoteCountLoadingTask(){
        if(null == contestData) return;
        String voteVisibility = contestData.getContestConfig().getVoteVisibility();
        if("never".equalsIgnoreCase(voteVisibility) || !needsActiveData){
            d("vote loading not needed, vote visibility: %s", voteVisibility);
            addParticipantLoadingTask();
            return;
        }
        FutureTask<Boolean> futureTask = new FutureTask<>(() -> true);
        addTask(futureTask, "ContestVoteData");

        // Decides from the cached VoteCountData row for this contest. With no row, shouldUpdate
        // gets a null time; with a row, its internal update time is checked against
        // activeDataUpdateInterval.
        BelsatroRealmHelper.read(realm -> {
            VoteCountData vcData = realm.where(VoteCountData.class).equalTo("key", contestKey).findFirst();
            Date lastUpdateTime = null;
            if(null != vcData) lastUpdateTime = vcData.getInternalUpdateTime();
            return BelsatroUtil.time().shouldUpdate(lastUpdateTime, activeDataUpdateInterval);
        }).onResult(shouldUpdate -> {
            // Boolean.TRUE.equals treats a null result as false, which takes the no-fetch path.
            if(Boolean.TRUE.equals(shouldUpdate)) loadVoteData(futureTask);
            else {
                addParticipantLoadingTask();
                completeTask(futureTask, true, "Vote Counts: no fetch needed");
            }
        }).runTransactionAsync();
    }

    /**
     * A null entry or a cancelled task counts as finished, so a failed stage does not block
     * notification, and an empty map returns true. Clearing the map on success lets the next
     * load() start a new round.
     */
    private boolean checkAllTasksCompletedAndClear(){
        boolean allCompleted = true;
        synchronized (tasks) {
            Set<String> keys = tasks.keySet();
            for (String key : keys) {
                Future<Boolean> task = tasks.get(key);
                if (null == task) w("task[%s] is null", key);
                else if (!task.isDone()) {
                    d("task[%s] not done", key);
                    allCompleted = false;
                } else if (task.isCancelled()) w("task[%s] is canceled", key);
                else i("task[%s] is done", key);
            }
            if (allCompleted) {
                tasks.clear();
            }
        }
        return allCompleted;
    }

    private void checkAndNotifyDataUpdate(){
        if(checkAllTasksCompletedAndClear()){
            notifyDataUpdate();
        }
    }

    /**
     * For a task already done it only rechecks. Otherwise run() marks success, because the
     * callable returns true, and cancel(true) marks failure. Both make isDone true, so either
     * outcome can end the round.
     */
    private void completeTask(@NonNull FutureTask<Boolean> task, boolean completed, String debugStatus){
        d("completeTask(%s): %s", completed, debugStatus);
        if(task.isDone()) {
            checkAndNotifyDataUpdate();
            return;
        }
        if(completed) task.run();
        else task.cancel(true);
        checkAndNotifyDataUpdate();
    }

    /**
     * Builds and starts the full-list request in participantOrder, then returns the pending task
     * for the caller to add under PARTICIPANTS_LIST_DATA.
     */
    private Future<Boolean> createRequestForAllParticipants(){
        FutureTask<Boolean> futureTask = new FutureTask<>(() -> true);
        BelsatroSdkHelper request = BelsatroSDK.getContestParticipants(contestKey, participantOrder);
        long updateInterval = isForceUpdate ? 0 : this.dataUpdateInterval;
        request.setUpdateInterval(updateInterval)
                .onError((code,msg) -> {
                    onError(futureTask, code, msg);
                }).onData(data -> {
            // Data handling moves to the work service. A null response leaves the list unchanged
            // but still completes the task as a success.
            BelsatroWorkService.execute(() -> {
                if(null != data) {
                    List<BelsatroParticipantData> dataList = (List<BelsatroParticipantData>) data;
                    updateParticipantsList(dataList);
                }

                // This check runs while this stage's own task is still pending; completeTask below
                // checks again after marking it done.
                checkAndNotifyDataUpdate();
                completeTask(futureTask, true, "Participants load ready");
            });
        }).load();
        return futureTask;
    }

    /**
     * The response replaces the whole list with a one-element list, so any participants loaded
     * before are dropped.
     */
    private Future<Boolean> createRequestForSingleParticipant(){
        FutureTask<Boolean> futureTask = new FutureTask<>(() -> true);
        BelsatroSdkHelper request = BelsatroSDK.getSingleParticipant(singleParticipantKey);
        long updateInterval = isForceUpdate ? 0 : this.dataUpdateInterval;
        request.setUpdateInterval(updateInterval).onError((code,msg) -> {
                    onError(futureTask, code, msg);
                }).onData(data -> {
            BelsatroWorkService.execute(() -> {
                BelsatroParticipantData participantData = (BelsatroParticipantData) data;
                List<BelsatroParticipantData> dataList = new ArrayList<>();
                dataList.add(participantData);
                updateParticipantsList(dataList);
                completeTask(futureTask, true, "Single participant load ready");
            });
        }).load();
        return futureTask;
    }

    /**
     * A null futureTask makes it create and register its own "ContestVoteData" task;
     * addVoteCountLoadingTask passes its existing one.
     */
    private void loadVoteData(FutureTask<Boolean> futureTask){
        if(null == futureTask){
            futureTask = new FutureTask<>(() -> true);
            addTask(futureTask, "ContestVoteData");
        }
        FutureTask<Boolean> finalFutureTask = futureTask;
        new FetchContestVoteCounts(contestKey)
                .setOnAfterRequestListener(completed -> {
                    addContestLoadingTask(false);
                    addParticipantLoadingTask();
                    completeTask(finalFutureTask, completed, "Fetch Vote Counts ready");
                }).runRequest();
    }

    /**
     * Each listener gets its own participant copy, taken now. contestData is read from the field
     * when the posted block runs on the UI thread.
     */
    private void notifyDataUpdate(){
        ArrayList<OnDataListener> listCopy;
        synchronized (onDataListeners){
            d("notifyIfAllTasksCompleted()");
            listCopy = new ArrayList<>(onDataListeners);
        }
        for(OnDataListener dataListener : listCopy){
            if(null == dataListener) continue;
            List<BelsatroParticipantData> copy = getParticipants();
            BelsatroWorkService.runOnUiThread(() -> dataListener.onData(contestData, copy));
        }
    }

    /**
     * Delivers synchronously on the calling thread, iterating a copy so listeners can add or
     * remove themselves during delivery.
     */
    private void notifyVoteChange(BelsatroContestData contestData, BelsatroParticipantData participantData, int layerIndex){
        ArrayList<VoteListener> listenerCopy;
        synchronized (voteListenerList){
            listenerCopy = new ArrayList<>(voteListenerList);
        }
        for(VoteListener listener : listenerCopy){
            if (null != listener) listener.onVoteChange(contestData, participantData, layerIndex);
        }
    }

    /**
     * Marks the task cancelled first, which can end the round and notify data listeners with
     * whatever was loaded. It then posts error delivery to the UI thread, where errorListeners is
     * iterated when the block runs, not while this lock is held.
     */
    private void onError(FutureTask<Boolean> task, int code, String msg){
        w("Error[%d] msg: %s", code, msg);
        completeTask(task, false, msg);
        synchronized (errorListeners){
            BelsatroWorkService.runOnUiThread(() -> {
                for(BelsatroSdkHelper.OnErrorListener listener : errorListeners){
                    if(null != listener) listener.onError(code, msg);
                }
            });
        }
    }

    /**
     * Fills contestData and the participants from the local Realm cache without any request, then
     * notifies data listeners whatever tasks are pending. load() calls it only while contestData
     * is null.
     */
    private void performFastLoad(){
        BelsatroRealmHelper.read(realm -> {
            contestData = BelsatroContestData.getContest(realm, contestKey);
            if(CTextUtils.isEmpty(singleParticipantKey)) updateParticipantsList(BelsatroParticipantData.getContestParticipants(realm, contestKey, this.participantOrder));
            else updateSingleParticipant(BelsatroParticipantData.getContestParticipant(realm, singleParticipantKey));
        }).onAfterTransaction(completed -> {
            d("Fast load ready");
            notifyDataUpdate();
        }).runTransactionAsync();
    }

    /**
     * Created once per loader. Each update from the connection calls load(), which does nothing
     * while a round is in progress.
     */
    private void setupFirebaseConnection(){
        if(null == firebaseConnection){
            firebaseConnection = ContestFirebaseConnection
                    .init(contestKey)
                    .setOnUpdate(this::load);

            firebaseConnection.startConnection(null);
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Stops vote events and the realtime connection, stops lifecycle observing and drops data
        // and error listeners. Vote listeners added through addVoteListener are kept.
        Context context = weakContext.get();
        disconnectVoteListener();
        if(null != firebaseConnection) firebaseConnection.onDestroy(owner);
        if(!BelsatroUtil.lifecycle().stopContextLifecycleObserving(context, this)){
            QLog.w(TAG, "Was unable to stop lifecycle observing");
        }
        synchronized (errorListeners) {
            errorListeners.clear();
        }
        synchronized (onDataListeners) {
            onDataListeners.clear();
        }
    }

    @NonNull
    public ContestDataLoader addOnDataListener(@NonNull OnDataListener dataListener){
        synchronized (onDataListeners) {
            onDataListeners.add(dataListener);
        }
        return this;
    }

    @NonNull
    public ContestDataLoader addOnErrorListener(@NonNull BelsatroSdkHelper.OnErrorListener errorListener){
        synchronized (errorListeners) {
            errorListeners.add(errorListener);
        }
        return this;
    }

    @NonNull
    public ContestDataLoader addVoteListener(@NonNull VoteListener voteListener){
        synchronized (voteListenerList) {
            voteListenerList.add(voteListener);
        }
        return this;
    }

    /**
     * Registers only when needsVoteListener was set and contestKey is non-empty; load() calls it
     * at the end of each call that gets past the pending-task check.
     */
    @NonNull()
    public ContestDataLoader connectVoteListener(){
        if(needsVoteListener && !CTextUtils.isEmpty(contestKey)) {
            d("connectVoteListener()");
            BelsatroVoteService.getInstance().addContestListener(contestKey, voteListener);
        }
        return this;
    }

    @NonNull()
    public ContestDataLoader disconnectVoteListener(){
        if(!CTextUtils.isEmpty(contestKey)) {
            d("disconnectVoteListener()");
            BelsatroVoteService.getInstance().removeContestListener(contestKey, voteListener);
        }
        return this;
    }

    /**
     * Reloads the contest data ignoring the data update interval
     */
    public void forceUpdate(){
        d("forceUpdate()");
        isForceUpdate = true;
        // Starts a round directly rather than through load(), so it runs even when tasks are
        // pending and leaves previousLoadTime unchanged.
        addContestLoadingTask(true);
    }

    @Nullable
    public BelsatroContestData getContest(){
        return contestData;
    }

    /**
     * Returns a copy taken under the list lock, so callers can iterate it without seeing later
     * updates.
     */
    @NonNull
    public List<BelsatroParticipantData> getParticipants(){
        synchronized (participantList) {
            return new ArrayList<>(participantList);
        }
    }

    public boolean isVoteListeningEnabled() {
        return isVoteListening;
    }

    @NonNull
    public ContestDataLoader load(){
        boolean hasActiveTasks;
        synchronized (tasks){
            hasActiveTasks = !tasks.isEmpty();
        }
        // While a round is in progress, later calls return here without notifying or connecting
        // the vote listener.
        if(hasActiveTasks) return this;

        // The cached read runs asynchronously alongside the round started below, and its
        // notification can reach listeners before the round finishes.
        if(null == contestData) performFastLoad();
        if(needsFirebaseConnection) setupFirebaseConnection();

        // Starts a round when no contest is held yet, or when shouldUpdate reports that
        // minUpdateInterval (5,000 ms by default) has passed since previousLoadTime. Otherwise the
        // map is known to be empty, so checkAndNotifyDataUpdate notifies at once with the data
        // already held.
        if(null == contestData || BelsatroUtil.time().shouldUpdate(previousLoadTime, minUpdateInterval)){
            d("load() medium");
            previousLoadTime = BelsatroUtil.time().getMsNow();
            addContestLoadingTask(true);
        }else{
            d("load() easy");
            checkAndNotifyDataUpdate();
        }

        connectVoteListener();
        return this;
    }


    public void removeOnDataListener(@NonNull OnDataListener dataListener){
        synchronized (onDataListeners) {
            onDataListeners.remove(dataListener);
        }
    }

    public void removeOnErrorListener(@NonNull BelsatroSdkHelper.OnErrorListener errorListener){
        synchronized (errorListeners) {
            errorListeners.remove(errorListener);
        }
    }

    @NonNull
    public ContestDataLoader removeVoteListener(@NonNull VoteListener voteListener){
        synchronized (voteListenerList) {
            voteListenerList.remove(voteListener);
        }
        return this;
    }

    /**
     * Specify the interval how long time has to pass for the vote counts to be updated again
     * @param activeDataUpdateInterval time
     * @return Builder
     */
    @NonNull
    public ContestDataLoader setActiveDataUpdateInterval(long activeDataUpdateInterval) {
        this.activeDataUpdateInterval = activeDataUpdateInterval;
        return this;
    }

    /**
     * Specify the interval how long time has to pass for the data to be updated again
     * @param updateInterval time
     * @return Builder
     */
    @NonNull
    public ContestDataLoader setDataUpdateInterval(long updateInterval) {
        this.dataUpdateInterval = updateInterval;
        return this;
    }

    /**
     * Minimum gap in ms between rounds started by load(). Unlike the other setters it does not
     * return the loader.
     */
    public void setMinUpdateInterval(long minUpdateInterval) {
        this.minUpdateInterval = minUpdateInterval;
    }

    /**
     * False skips the vote-count stage entirely.
     */
    @NonNull
    public ContestDataLoader setNeedsActiveData(boolean needsActiveData){
        this.needsActiveData = needsActiveData;
        return this;
    }

    /**
     * Has to be set before load() for the connection to be created there.
     */
    @NonNull
    public ContestDataLoader setNeedsFirebaseConnection(boolean needsFirebaseConnection){
        this.needsFirebaseConnection = needsFirebaseConnection;
        return this;
    }

    @NonNull
    public ContestDataLoader setNeedsParticipantList(boolean needsParticipantList){
        this.needsParticipantList = needsParticipantList;
        return this;
    }

    /**
     * Takes effect at the next connectVoteListener call, which load() makes.
     */
    @NonNull
    public ContestDataLoader setNeedsVoteListener(boolean needsVoteListener){
        this.needsVoteListener = needsVoteListener;
        return this;
    }

    /**
     * Used by both the full-list request and the Realm fast load.
     */
    @NonNull
    public ContestDataLoader setParticipantOrder(FetchContestParticipants.ParticipantOrder participantOrder){
        this.participantOrder = participantOrder;
        return this;
    }

    /**
     * Read when stages are queued, so set it before load(); a null or empty key selects the full
     * list.
     */
    @NonNull
    public ContestDataLoader setSingleParticipantKey(@Nullable String singleParticipantKey){
        this.singleParticipantKey = singleParticipantKey;
        return this;
    }

    /**
     * Enable or disable vote update listening
     * @param enabled - default is true
     */
    public void setVoteListeningEnabled(boolean enabled) {
        this.isVoteListening = enabled;
    }

    /**
     * Replaces the whole list under its lock, then passes the list and the current contest to
     * BelsatroVoteService.checkParticipantOrder while still holding the lock.
     */
    private void updateParticipantsList(List<BelsatroParticipantData> participants){
        synchronized (participantList) {
            participantList.clear();
            participantList.addAll(participants);
            BelsatroVoteService.checkParticipantOrder(contestData, participantList);
        }
    }

    /**
     * Matches by key with a linear scan: a match is replaced in place, otherwise the participant
     * is appended. A null participant skips the scan and is appended as null.
     */
    private void updateSingleParticipant(BelsatroParticipantData participantData){
        synchronized (participantList) {
            Integer index = null;
            if(null != participantData){
                for (int i = 0; i < participantList.size(); i++) {
                    BelsatroParticipantData data = participantList.get(i);
                    if (data.getKey().equals(participantData.getKey())) {
                        index = i;
                        break;
                    }
                }
            }

            if (null != index) {
                participantList.set(index, participantData);
            } else {
                participantList.add(participantData);
            }
        }
    }
}
