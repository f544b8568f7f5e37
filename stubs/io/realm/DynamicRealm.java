// Stand-in for Realm Java's io.realm.DynamicRealm (schema access for migrations; in-memory io.realm, see Realm.java).
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
