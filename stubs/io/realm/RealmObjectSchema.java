// Stand-in for Realm Java's io.realm.RealmObjectSchema: the field names of one class (in-memory io.realm).
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps only field names, failing on duplicates or missing names; the types, attributes and linked
 * schemas given are ignored, so nothing checks them as Realm does.
 */
public class RealmObjectSchema {
    private final String className;
    private final Set<String> fields = new LinkedHashSet<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String name, Class<?> type, FieldAttribute... attributes) {
        return add(name);
    }

    public RealmObjectSchema addRealmObjectField(String name, RealmObjectSchema schema) {
        return add(name);
    }

    public RealmObjectSchema addRealmListField(String name, RealmObjectSchema schema) {
        return add(name);
    }

    public RealmObjectSchema addRealmListField(String name, Class<?> type) {
        return add(name);
    }

    public RealmObjectSchema removeField(String name) {
        if (!fields.remove(name)) throw new IllegalStateException("Field does not exist: " + className + "." + name);
        return this;
    }

    public RealmObjectSchema renameField(String from, String to) {
        removeField(from);
        return add(to);
    }

    public boolean hasField(String name) {
        return fields.contains(name);
    }

    private RealmObjectSchema add(String name) {
        if (!fields.add(name)) throw new IllegalArgumentException("Field already exists: " + className + "." + name);
        return this;
    }
}
