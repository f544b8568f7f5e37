// Stand-in for Realm Java's io.realm.RealmResults: a snapshot of a query of the in-memory store (Realm.java).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A copy made when the query runs, never updated as Realm's live results are; isValid and
 * isManaged are fixed at true.
 */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> rows) {
        super(rows);
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    public boolean deleteAllFromRealm() {
        if (isEmpty()) return false;
        for (E row : this) {
            RealmObject object = (RealmObject) row;
            if (object.isManaged()) object.deleteFromRealm();
        }
        clear();
        return true;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isManaged() {
        return true;
    }
}
