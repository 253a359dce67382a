package io.realm.m0;

import io.reactivex.BackpressureStrategy;
import io.realm.a0;
import io.realm.t;
import io.realm.v;

import java.util.IdentityHashMap;

/**
 * Equality is by class only, so every instance equals every other and all share one hash code.
 */
public class a_2 implements b_2 {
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
        new ThreadLocal<d_2<a0>>() {
            @Override
            protected d_2<a0> initialValue() {
                return new d_2<>();
            }
        };
        new ThreadLocal<d_2<t>>() {
            @Override
            protected d_2<t> initialValue() {
                return new d_2<>();
            }
        };
        new ThreadLocal<d_2<v>>() {
            @Override
            protected d_2<v> initialValue() {
                return new d_2<>();
            }
        };
    }
}
