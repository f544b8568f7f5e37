// Stand-in for Realm Java's io.realm.RealmList: a plain list (Gson builds it through the no-arg constructor);
// lists held by managed objects of the in-memory store (Realm.java) report isManaged().
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plain ArrayList; isValid always returns true, while Realm's managed lists turn invalid once
 * their Realm closes.
 */
public class RealmList<E> extends ArrayList<E> {
    transient boolean managed;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    public boolean isManaged() {
        return managed;
    }

    public boolean isValid() {
        return true;
    }
}
