/*
 * Stands in for Realm (io.realm, which runs only on Android devices): marks a class whose objects
 * a Realm stores. Part of a small in-memory replacement.
 */
package io.realm;

public interface RealmModel {
}
