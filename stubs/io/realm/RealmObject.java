// Stand-in for Realm Java's io.realm.RealmObject: base of the models; an instance is managed while the
// in-memory store (Realm.java) holds it. Its fields are transient, so neither Gson nor the store maps them.
package io.realm;

/**
 * An object is managed while realm$realm is set, and turns invalid only when deleted; static
 * deleteFromRealm casts, so a non-RealmObject throws ClassCastException rather than Realm's
 * IllegalArgumentException.
 */
public abstract class RealmObject {
    transient Realm realm$realm;
    transient boolean realm$deleted;

    public boolean isManaged() {
        return realm$realm != null;
    }

    public boolean isValid() {
        return !realm$deleted;
    }

    public void deleteFromRealm() {
        if (realm$realm == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realm$realm.deleteObject(this);
    }

    public static <E> boolean isManaged(E object) {
        return object instanceof RealmObject && ((RealmObject) object).isManaged();
    }

    public static <E> boolean isValid(E object) {
        return !(object instanceof RealmObject) || ((RealmObject) object).isValid();
    }

    public static <E> void deleteFromRealm(E object) {
        ((RealmObject) object).deleteFromRealm();
    }
}
