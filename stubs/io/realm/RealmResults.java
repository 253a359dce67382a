/*
 * Stands in for Realm (io.realm, which runs only on Android devices): the objects a query found.
 * Part of a small in-memory replacement: with a change listener, the results are run again after
 * each completed transaction, on the looper of the thread that added the listener.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows;
    private Handler handler;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        this.rows = query.rows();
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        if (handler == null) {
            handler = new Handler(Looper.myLooper());
        }
        listeners.add(listener);
        query.realm.follow(this);
    }

    Realm realm() {
        return query.realm;
    }

    void changed() {
        handler.post(() -> {
            rows = query.rows();
            for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this);
            }
        });
    }
}
