/*
 * RealmObservableFactory instances all compare equal to one another and share one fixed hash code,
 * so any two are interchangeable in equality checks and hash maps. The constructor sets up
 * thread-local suppliers of StrongReferenceCounter for results, collections and model objects.
 * Each supplier creates a counter on first use per thread.
 */
package io.realm.rx;

import io.reactivex.BackpressureStrategy;
import io.realm.OrderedRealmCollection;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.util.IdentityHashMap;

public class RealmObservableFactory {
    static {
        BackpressureStrategy strategy = BackpressureStrategy.LATEST;
    }

    /**
     * The counter's constructor creates an IdentityHashMap, which matches keys by reference, not
     * by equals.
     */
    private static class StrongReferenceCounter<K> {
        private StrongReferenceCounter() {
            new IdentityHashMap();
        }
    }

    /**
     * Uses instanceof, so any instance of this class or a subclass equals any other, whatever its
     * state.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RealmObservableFactory;
    }

    @Override
    public int hashCode() {
        // A constant keeps the equals/hashCode contract: since all instances are equal, all must
        // hash to 37.
        return 37;
    }

    public RealmObservableFactory() {
        new ThreadLocal<StrongReferenceCounter<RealmResults>>() {
            @Override
            protected StrongReferenceCounter<RealmResults> initialValue() {
                return new StrongReferenceCounter<>();
            }
        };
        new ThreadLocal<StrongReferenceCounter<OrderedRealmCollection>>() {
            @Override
            protected StrongReferenceCounter<OrderedRealmCollection> initialValue() {
                return new StrongReferenceCounter<>();
            }
        };
        new ThreadLocal<StrongReferenceCounter<RealmModel>>() {
            @Override
            protected StrongReferenceCounter<RealmModel> initialValue() {
                return new StrongReferenceCounter<>();
            }
        };
    }
}
