/*
 * Stands in for Realm (io.realm, which runs only on Android devices): an ordered collection of
 * stored objects. Part of a small in-memory replacement.
 */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
