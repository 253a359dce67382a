/*
 * Stands in for Realm (io.realm, which runs only on Android devices): told when a collection changed.
 * Part of a small in-memory replacement.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
