/*
 * Stands in for Realm (io.realm, which runs only on Android devices): base of stored model classes.
 * Part of a small in-memory replacement: an object copied into a Realm is stored as it is.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** The Realm holding this object; null while unmanaged. */
    transient Realm realm;

    /** Removes this object from its Realm. */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realm.remove(this);
        realm = null;
    }
}
