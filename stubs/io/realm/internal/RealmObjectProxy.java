// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (the in-memory store never makes proxies).
package io.realm.internal;

/**
 * A one-method interface.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
