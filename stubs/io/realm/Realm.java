// Stand-in for Realm Java's io.realm.Realm (Realm's native core can't run on a desktop JVM): an in-memory store.
// Per class a table of the managed model instances themselves; fields by Java field name (all non-static,
// non-transient fields of the class chain below RealmObject); upsert by @PrimaryKey; deep copyFromRealm;
// executeTransaction rolls the store back when the transaction throws.
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm {
    private static final Map<String, Realm> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static File filesDir;

    private final RealmConfiguration configuration;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized void init(Context context) {
        if (context != null && context.getApplicationContext() != null) filesDir = context.getApplicationContext().getFilesDir();
        else if (context != null) filesDir = context.getFilesDir();
    }

    static File filesDir() {
        return filesDir;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        // There is one instance per realm file name, shared by every thread and kept for the life
        // of the process. Realm Java instead gives each thread its own reference-counted instance
        // and throws when one is used from another thread.
        return INSTANCES.computeIfAbsent(configuration.getRealmFileName(), name -> new Realm(configuration));
    }

    public String getPath() {
        return configuration.getPath();
    }

    /**
     * This does nothing here, so the instance stays in INSTANCES and keeps working, whereas Realm
     * Java releases the instance on the last close and throws on later use.
     */
    public void close() {
    }

    // ---- schema by reflection

    static synchronized List<Field> fields(Class<?> type) {
        List<Field> list = FIELDS.get(type);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, transient and synthetic fields are skipped. Realm Java also
                    // leaves out fields marked with @Ignore, which this stub stores, copies and
                    // restores like any other field.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(type, list);
        }
        return list;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            if (value == null && f.getType().isPrimitive()) return;
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + type.getName(), e);
        }
    }

    synchronized List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    // ---- queries

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    // ---- transactions

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        synchronized (this) {
            if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
            Map<RealmObject, Object[]> snapshot = snapshot();
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                restore(snapshot);
                throw e;
            } finally {
                inTransaction = false;
            }
        }
    }

    private Map<RealmObject, Object[]> snapshot() {
        Map<RealmObject, Object[]> snapshot = new IdentityHashMap<>();
        Map<Class<?>, List<RealmObject>> order = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            order.put(table.getKey(), new ArrayList<>(table.getValue()));
            List<Field> fs = fields(table.getKey());
            for (RealmObject o : table.getValue()) {
                Object[] values = new Object[fs.size() * 2];
                for (int i = 0; i < fs.size(); i++) {
                    Object v = get(fs.get(i), o);
                    values[2 * i] = v;
                    if (v instanceof Collection) values[2 * i + 1] = new ArrayList<>((Collection<?>) v);
                }
                snapshot.put(o, values);
            }
        }
        snapshot.put(null, new Object[]{order});
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    private void restore(Map<RealmObject, Object[]> snapshot) {
        Map<Class<?>, List<RealmObject>> order = (Map<Class<?>, List<RealmObject>>) snapshot.remove(null)[0];
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject o : table) {
                if (!snapshot.containsKey(o)) {
                    o.realm$realm = null;
                    o.realm$deleted = true;
                }
            }
        }
        tables.clear();
        tables.putAll(order);
        for (Map.Entry<RealmObject, Object[]> e : snapshot.entrySet()) {
            RealmObject o = e.getKey();
            o.realm$realm = this;
            o.realm$deleted = false;
            List<Field> fs = fields(o.getClass());
            Object[] values = e.getValue();
            for (int i = 0; i < fs.size(); i++) {
                Object v = values[2 * i];
                if (v instanceof Collection) {
                    Collection<Object> c = (Collection<Object>) v;
                    c.clear();
                    c.addAll((Collection<Object>) values[2 * i + 1]);
                }
                set(fs.get(i), o, v);
            }
        }
    }

    // ---- writes

    public <E extends RealmObject> E copyToRealm(E object) {
        checkNotNull(object);
        return copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        IdentityHashMap<Object, Object> cache = new IdentityHashMap<>();
        for (E o : objects) result.add(copyIn(checkNotNull(o), false, cache));
        return result;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkHasPrimaryKey(checkNotNull(object).getClass());
        return copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        IdentityHashMap<Object, Object> cache = new IdentityHashMap<>();
        for (E o : objects) {
            checkHasPrimaryKey(checkNotNull(o).getClass());
            result.add(copyIn(o, true, cache));
        }
        return result;
    }

    public void insertOrUpdate(RealmObject object) {
        copyIn(checkNotNull(object), true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        IdentityHashMap<Object, Object> cache = new IdentityHashMap<>();
        for (RealmObject o : objects) copyIn(checkNotNull(o), true, cache);
    }

    public void insert(RealmObject object) {
        copyIn(checkNotNull(object), false, new IdentityHashMap<>());
    }

    public synchronized <E extends RealmObject> E createObject(Class<E> type) {
        checkInTransaction();
        if (primaryKey(type) != null) throw new IllegalArgumentException("'" + type.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        E object = newInstance(type);
        for (Field f : fields(type)) {
            Object v = get(f, object);
            if (v instanceof RealmList) ((RealmList<?>) v).managed = true;
            if (v instanceof RealmSet) ((RealmSet<?>) v).managed = true;
        }
        manage(object);
        return object;
    }

    public synchronized void delete(Class<? extends RealmObject> type) {
        checkInTransaction();
        for (RealmObject o : new ArrayList<>(table(type))) deleteObject(o);
    }

    synchronized void deleteObject(RealmObject object) {
        checkInTransaction();
        if (object.realm$realm != this || !table(object.getClass()).remove(object)) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        object.realm$realm = null;
        object.realm$deleted = true;
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            for (Field f : fields(table.getKey())) {
                for (RealmObject o : table.getValue()) {
                    Object v = get(f, o);
                    if (v == object) set(f, o, null);
                    else if (v instanceof Collection) ((Collection<?>) v).removeIf(e -> e == object);
                }
            }
        }
    }

    private void manage(RealmObject object) {
        object.realm$realm = this;
        object.realm$deleted = false;
        table(object.getClass()).add(object);
    }

    @SuppressWarnings("unchecked")
    private synchronized <E extends RealmObject> E copyIn(E object, boolean update, IdentityHashMap<Object, Object> cache) {
        checkInTransaction();
        if (object.realm$realm == this) return object;
        if (object.realm$deleted) throw new IllegalArgumentException("Only valid managed objects can be copied to Realm.");
        Object done = cache.get(object);
        if (done != null) return (E) done;
        Class<E> type = (Class<E>) object.getClass();
        Field pk = primaryKey(type);
        E target = null;
        if (pk != null) {
            Object key = get(pk, object);
            for (RealmObject row : table(type)) {
                if (java.util.Objects.equals(get(pk, row), key)) {
                    if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key + " .");
                    target = (E) row;
                    break;
                }
            }
        }
        if (target == null) {
            // The managed object is a plain instance of the model class rather than a generated
            // proxy. Setting its fields outside a transaction therefore goes through unchecked,
            // where Realm Java throws IllegalStateException.
            target = newInstance(type);
            manage(target);
        }
        cache.put(object, target);
        for (Field f : fields(type)) {
            Object v = get(f, object);
            Object old = get(f, target);
            // a managed list is never null: a null one is stored as an empty list
            if (v == null && (f.getType() == RealmList.class || f.getType() == RealmSet.class)) v = f.getType() == RealmList.class ? new RealmList<>() : new RealmSet<>();
            if (v instanceof RealmList || v instanceof RealmSet) {
                Collection<Object> c = old instanceof Collection && old != v && old.getClass() == v.getClass() ? (Collection<Object>) old
                        : v instanceof RealmList ? new RealmList<>() : new RealmSet<>();
                List<Object> items = new ArrayList<>();
                for (Object e : (Collection<Object>) v) items.add(valueIn(e, update, cache));
                c.clear();
                c.addAll(items);
                if (c instanceof RealmList) ((RealmList<?>) c).managed = true;
                else ((RealmSet<?>) c).managed = true;
                set(f, target, c);
            } else {
                set(f, target, valueIn(v, update, cache));
            }
        }
        return target;
    }

    private Object valueIn(Object v, boolean update, IdentityHashMap<Object, Object> cache) {
        if (v instanceof RealmObject) return copyIn((RealmObject) v, update, cache);
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    // ---- detached copies

    public <E extends RealmObject> E copyFromRealm(E object) {
        checkManaged(object);
        return copyOut(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        if (objects == null) return result;
        IdentityHashMap<Object, Object> cache = new IdentityHashMap<>();
        for (E o : objects) {
            checkManaged(o);
            result.add(copyOut(o, cache));
        }
        return result;
    }

    private static void checkManaged(RealmObject object) {
        if (object == null || !object.isManaged() || !object.isValid())
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOut(E object, IdentityHashMap<Object, Object> cache) {
        Object done = cache.get(object);
        if (done != null) return (E) done;
        E copy = newInstance((Class<E>) object.getClass());
        cache.put(object, copy);
        for (Field f : fields(object.getClass())) set(f, copy, valueOut(get(f, object), cache));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object valueOut(Object v, IdentityHashMap<Object, Object> cache) {
        if (v instanceof RealmObject) return copyOut(v, cache);
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof RealmList || v instanceof RealmSet) {
            Collection<Object> c = v instanceof RealmList ? new RealmList<>() : new RealmSet<>();
            for (Object e : (Collection<Object>) v) c.add(valueOut(e, cache));
            return c;
        }
        return v;
    }

    // ---- checks

    private static <E> E checkNotNull(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return object;
    }

    private static void checkHasPrimaryKey(Class<?> type) {
        if (primaryKey(type) == null) throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type);
    }

    private void checkInTransaction() {
        if (!inTransaction) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }
}
