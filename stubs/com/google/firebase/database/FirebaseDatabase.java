// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase: one in-memory
// JSON tree per database URL (no network, nothing persisted). Values are stored as Firebase stores them:
// object nodes as maps of children, whole numbers as Long, other numbers as Double; null or an empty map
// removes a node.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final String url;
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(FirebaseApp app, String url) {
        this.app = app;
        this.url = url;
    }

    /** Like the real one, this needs the default FirebaseApp (FirebaseApp.initializeApp). */
    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseApp app = FirebaseApp.getInstance();
        String key = url.endsWith("/") ? url : url + "/";
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseDatabase(app, key);
            INSTANCES.put(key, db);
        }
        return db;
    }

    public FirebaseApp getApp() {
        return app;
    }

    String getUrl() {
        return url;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    public DatabaseReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null || !fullUrl.startsWith(url)) {
            throw new DatabaseException("Invalid URL (" + fullUrl + ") passed to getReference(). URL was expected "
                    + "to match configured Database URL: " + url);
        }
        return getReference(fullUrl.substring(url.length()));
    }

    /**
     * Keys are not checked in this stub; Firebase throws DatabaseException for a path that holds
     * '.', '#', '$', '[' or ']'.
     */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : (path == null ? "" : path).split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) listeners.put(path, list = new ArrayList<>());
        list.add(listener);
        Object value = read(path);
        mainHandler.post(() -> deliver(path, listener, value));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null && list.remove(listener) && list.isEmpty()) listeners.remove(path);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        Map<String, Object> before = new HashMap<>();
        for (String listened : listeners.keySet()) before.put(listened, read(listened));
        Object stored = convert(value);
        if (path.isEmpty()) {
            root.clear();
            // A leaf written at the root is dropped in this stub and the root is left empty;
            // Firebase stores the leaf as the root's value.
            if (stored instanceof Map) root.putAll((Map<String, Object>) stored);
        } else {
            Map<String, Object> node = root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = node.get(parts[i]);
                if (!(child instanceof Map)) {
                    if (stored == null) return;
                    node.put(parts[i], child = new LinkedHashMap<String, Object>());
                }
                node = (Map<String, Object>) child;
            }
            if (stored == null) node.remove(parts[parts.length - 1]);
            else node.put(parts[parts.length - 1], stored);
            prune(root);
        }
        for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
            String listened = entry.getKey();
            Object now = read(listened);
            if (Objects.equals(before.get(listened), now)) continue;
            for (ValueEventListener listener : new ArrayList<>(entry.getValue())) {
                mainHandler.post(() -> deliver(listened, listener, now));
            }
        }
    }

    private void deliver(String path, ValueEventListener listener, Object value) {
        synchronized (this) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null || !list.contains(listener)) return;
        }
        int slash = path.lastIndexOf('/');
        listener.onDataChange(new DataSnapshot(path.isEmpty() ? null : path.substring(slash + 1), value));
    }

    @SuppressWarnings("unchecked")
    private Object read(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String part : path.split("/")) {
                if (!(node instanceof Map)) return null;
                node = ((Map<String, Object>) node).get(part);
            }
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) return null;
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(child -> child instanceof Map && prune((Map<String, Object>) child));
        return node.isEmpty();
    }

    /** Deep copy of a stored value, so that callers never hold the tree's own maps. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            out.put(entry.getKey(), copy(entry.getValue()));
        }
        return out;
    }

    /** A caller's value as the tree stores it (see the class comment); lists become index-keyed maps. */
    private static Object convert(Object value) {
        // A ServerValue placeholder such as ServerValue.TIMESTAMP is stored in this stub as the
        // plain map it is; Firebase replaces it with the server's time.
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue());
                // Any key is turned into a string in this stub; Firebase throws DatabaseException
                // for a map whose keys are not strings.
                if (child != null) out.put(String.valueOf(entry.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            Map<String, Object> out = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = convert(list.get(i));
                if (child != null) out.put(String.valueOf(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)
                && !Double.isInfinite((Double) value) && Math.abs((Double) value) < 9.007199254740992E15) {
            return ((Double) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        // Only maps, lists, strings, booleans and numbers can be stored in this stub; Firebase
        // also maps plain Java objects through their public fields and getters.
        throw new DatabaseException("Can't store a value of " + value.getClass().getName());
    }
}
