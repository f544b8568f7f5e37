// Stand-in for Realm Java's io.realm.FieldAttribute (schema migration only; in-memory io.realm, see Realm.java).
package io.realm;

/**
 * Only PRIMARY_KEY is defined; Realm Java also defines INDEXED and REQUIRED.
 */
public enum FieldAttribute {
    PRIMARY_KEY
}
