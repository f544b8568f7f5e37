// Stand-in for Realm Java's io.realm.Case (in-memory io.realm, see Realm.java).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
