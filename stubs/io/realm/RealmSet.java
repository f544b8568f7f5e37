// Stand-in for Realm Java's io.realm.RealmSet: a plain insertion-ordered set (Gson builds it through the
// no-arg constructor); sets held by managed objects of the in-memory store (Realm.java) report isManaged().
package io.realm;

import java.util.LinkedHashSet;

/**
 * isValid stays true even after its Realm closes.
 */
public class RealmSet<E> extends LinkedHashSet<E> {
    transient boolean managed;

    public RealmSet() {
    }

    public boolean isManaged() {
        return managed;
    }

    public boolean isValid() {
        return true;
    }
}
