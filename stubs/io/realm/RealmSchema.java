// Stand-in for Realm Java's io.realm.RealmSchema: class names of a DynamicRealm's schema (in-memory io.realm).
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each class name to a schema holding only field names, and starts empty.
 */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    public void remove(String className) {
        if (classes.remove(className) == null) throw new IllegalArgumentException("Class does not exist: " + className);
    }
}
