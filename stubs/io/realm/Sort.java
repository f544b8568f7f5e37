// Stand-in for Realm Java's io.realm.Sort (in-memory io.realm, see Realm.java).
package io.realm;

/**
 * Ascending or descending order.
 */
public enum Sort {
    ASCENDING, DESCENDING
}
