// Stand-in for Realm Java's io.realm.RealmMigration (the in-memory store never migrates; see Realm.java).
package io.realm;

/**
 * RealmConfiguration.Builder ignores any migration given to it.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
