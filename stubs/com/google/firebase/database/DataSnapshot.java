// Stand-in for Firebase Realtime Database's com.google.firebase.database.DataSnapshot: a copy of the value
// at a path (Map for an object node, String/Long/Double/Boolean for a leaf, null when nothing is there).
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * An object node is always a Map in this stub, even with keys 0, 1, 2; Firebase's getValue()
     * returns such array-like nodes as a List.
     */
    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
