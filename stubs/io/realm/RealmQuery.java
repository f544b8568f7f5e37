// Stand-in for Realm Java's io.realm.RealmQuery over the in-memory store (Realm.java). Conditions name Java
// fields, dotted paths follow links (and match any element of a list); an unknown field throws
// IllegalArgumentException. Consecutive conditions are AND-ed, and AND binds tighter than or(); groups nest.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stores each condition as a predicate over every value its path reaches from a row, so one
 * matching list element is enough. findAll scans the store's table while holding the Realm's lock,
 * then sorts the copy and cuts it to the limit.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    // a group is a list of OR-ed terms, each a list of AND-ed conditions
    private final List<List<List<Predicate<Object>>>> groups = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        groups.add(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> g = new ArrayList<>();
        g.add(new ArrayList<>());
        return g;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object row) {
        boolean any = false;
        for (List<Predicate<Object>> term : group) {
            if (term.isEmpty()) continue;
            any = true;
            boolean all = true;
            for (Predicate<Object> p : term) if (!p.test(row)) { all = false; break; }
            if (all) return true;
        }
        return !any;
    }

    private RealmQuery<E> add(String path, Predicate<Object> test) {
        checkPath(path);
        List<List<Predicate<Object>>> group = groups.get(groups.size() - 1);
        group.get(group.size() - 1).add(row -> {
            for (Object v : values(row, path)) if (test.test(v)) return true;
            return false;
        });
        return this;
    }

    private void checkPath(String path) {
        Class<?> c = type;
        for (String name : path.split("\\.")) {
            if (c == null || !RealmObject.class.isAssignableFrom(c)) throw new IllegalArgumentException("Invalid query: '" + path + "' does not follow a link in class '" + type.getSimpleName() + "'.");
            Field f = Realm.field(c, name);
            c = f.getType();
            if (Collection.class.isAssignableFrom(c)) {
                java.lang.reflect.Type t = f.getGenericType();
                c = t instanceof java.lang.reflect.ParameterizedType && ((java.lang.reflect.ParameterizedType) t).getActualTypeArguments()[0] instanceof Class
                        ? (Class<?>) ((java.lang.reflect.ParameterizedType) t).getActualTypeArguments()[0] : Object.class;
            }
        }
    }

    // the values a path reaches from a row: a null link gives null, a list gives each element
    private static List<Object> values(Object row, String path) {
        List<Object> current = Collections.singletonList(row);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) { next.add(null); continue; }
                Object v = Realm.get(Realm.field(o.getClass(), name), o);
                if (v instanceof Collection) next.addAll((Collection<?>) v);
                else next.add(v);
            }
            current = next;
        }
        return current;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(field, v -> casing == Case.INSENSITIVE && v != null && value != null ? ((String) v).equalsIgnoreCase(value) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, v -> v == null || value == null ? v == value : compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, v -> v == null || value == null ? v == value : compare(v, value) == 0);
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = values == null ? Collections.emptyList() : Arrays.asList(values);
        return add(field, list::contains);
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, v -> {
            if (!(v instanceof String) || value == null) return false;
            return casing == Case.INSENSITIVE ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)) : ((String) v).contains(value);
        });
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return add(field, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(field, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return add(field, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> or() {
        groups.get(groups.size() - 1).add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.add(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("endGroup() without a matching beginGroup().");
        List<List<Predicate<Object>>> group = groups.remove(groups.size() - 1);
        List<List<Predicate<Object>>> parent = groups.get(groups.size() - 1);
        parent.get(parent.size() - 1).add(row -> matches(group, row));
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        checkPath(field);
        Comparator<Object> c = (a, b) -> compare(first(a, field), first(b, field));
        sorts.add(order == Sort.DESCENDING ? c.reversed() : c);
        return this;
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        for (int i = fields.length - 1; i >= 0; i--) sort(fields[i], orders[i]);
        return this;
    }

    private static Object first(Object row, String path) {
        List<Object> v = values(row, path);
        return v.isEmpty() ? null : v.get(0);
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    /**
     * Builds the list once at call time, so later writes never change it, unlike Realm's live
     * RealmResults.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Missing endGroup().");
        List<E> rows = new ArrayList<>();
        synchronized (realm) {
            for (RealmObject o : realm.table(type)) if (matches(groups.get(0), o)) rows.add((E) o);
        }
        // each later sort() orders the result of the earlier ones, so the last one leads
        for (Comparator<Object> c : sorts) rows.sort(c);
        if (limit >= 0 && rows.size() > limit) rows = rows.subList(0, (int) limit);
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
