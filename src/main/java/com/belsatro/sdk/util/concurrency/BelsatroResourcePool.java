/*
 * Pools reusable objects in an idle queue and a map of objects in use, and guards both with the
 * pool's own lock. acquire takes an idle object or builds a new one with the creator, then records
 * it as in use. release moves an object back to the idle queue. The optional size constructor
 * fills the pool on a background worker.
 */
package com.belsatro.sdk.util.concurrency;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultCreator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Class that straightforwardly implements the BelsatroPool interface.
 * The pool is indexed using the resource object's hashcode() method.
 * This pool will create resources during pool acquire calls if the pool is empty.
 */
public class BelsatroResourcePool<Type> implements BelsatroPool<Type> {

    private static final String TAG = "C-ResourcePool";

    private final Queue<Type> pool = new LinkedList<>();
    /**
     * In-use objects are keyed by hashCode, so two objects with equal hash codes share one entry
     * and the later one replaces the earlier.
     */
    private final Map<Integer, Type> usedMap = new HashMap<>();
    private final BelsatroResultCreator<Type> creator;

    public BelsatroResourcePool(BelsatroResultCreator<Type> creator) {
        this.creator = creator;
    }

    public BelsatroResourcePool(BelsatroResultCreator<Type> creator, int numberOfItems) {
        this.creator = creator;

        // Filling runs asynchronously, so the constructor returns before the pool is full and
        // early acquire calls may create extra objects. Null results from the creator are skipped.
        BelsatroWorkService.execute(()-> {
            for (int i=0; i<numberOfItems; ++i) {
                Type obj = creator.onResult();
                if (obj != null) {
                    release(obj);
                }
            }
            QLog.i(TAG, "initialPool(%s) poolSize[%s]", numberOfItems, pool.size());
        });
    }


    @Override
    public Type acquire() {
        Type acquired;
        synchronized (this) {
            acquired = pool.poll();
        }

        // The creator runs outside the lock, so a slow creation does not block other threads. A
        // null result is returned without being recorded as in use.
        if (acquired == null) {
            acquired = creator.onResult();
            QLog.i(TAG, "new resource created used[%s]", usedMap.size());
        }

        if (acquired != null) {
            synchronized (this) {
                usedMap.put(acquired.hashCode(), acquired);
            }
        }

        QLog.d(TAG, "acquire()=%s poolSize[%s] used[%s]", acquired != null, pool.size(), usedMap.size());
        return acquired;
    }

    @Override
    public boolean release(Type obj) {
        boolean inPool;
        synchronized (this) {
            // Returns true only for an object that was recorded as in use, but the object joins
            // the idle queue either way unless an equal object is already queued.
            inPool = usedMap.remove(obj.hashCode()) != null;
            if (!pool.contains(obj)) {
                pool.add(obj);
            }
        }
        QLog.d(TAG, "release()=%s poolSize[%s]", inPool, pool.size());
        return inPool;
    }

    public void releaseAll() {
        synchronized (this) {
            pool.addAll(usedMap.values());
            usedMap.clear();
        }
        QLog.d(TAG, "releaseAll() poolSize[%s]", pool.size());
    }
}
