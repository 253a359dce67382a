package io.realm.m0;

import io.reactivex.BackpressureStrategy;
import io.realm.OrderedRealmCollection;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.util.IdentityHashMap;

/**
 * Equality is by class only, so every instance equals every other and all share one hash code.
 */
public class a_2 {
    static {
        // The strategy is assigned to a local and discarded; loading the class has no other effect
        // here.
        BackpressureStrategy strategy = BackpressureStrategy.LATEST;
    }

    private static class d_2<K> {
        private d_2() {
            new IdentityHashMap();
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof a_2;
    }

    @Override
    public int hashCode() {
        return 37;
    }

    public a_2() {
        // Each ThreadLocal is created and dropped at once, so no per-thread state survives the
        // constructor.
        new ThreadLocal<d_2<RealmResults>>() {
            @Override
            protected d_2<RealmResults> initialValue() {
                return new d_2<>();
            }
        };
        new ThreadLocal<d_2<OrderedRealmCollection>>() {
            @Override
            protected d_2<OrderedRealmCollection> initialValue() {
                return new d_2<>();
            }
        };
        new ThreadLocal<d_2<RealmModel>>() {
            @Override
            protected d_2<RealmModel> initialValue() {
                return new d_2<>();
            }
        };
    }
}
