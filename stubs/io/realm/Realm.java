/*
 * Stands in for Realm (io.realm, which runs only on Android devices): a small in-memory replacement.
 * Each configuration's path names one store of objects, shared by every Realm opened on it; a
 * transaction that throws is rolled back, and one that completes tells the live results.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Realm implements Closeable {

    static Context applicationContext;
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The objects under one path, and the results that follow their changes. */
    private static final class Store {
        final List<RealmModel> objects = new ArrayList<>();
        final List<RealmResults<?>> liveResults = new ArrayList<>();
    }

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(store(configuration.path));
    }

    private static Store store(String path) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(path, p -> new Store());
        }
    }

    /** Drops every object stored under the configuration's path. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        Store store = store(configuration.path);
        synchronized (store) {
            store.objects.clear();
        }
        return true;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            List<RealmModel> before = new ArrayList<>(store.objects);
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                store.objects.clear();
                store.objects.addAll(before);
                throw e;
            }
        }
        List<RealmResults<?>> live;
        synchronized (store) {
            live = new ArrayList<>(store.liveResults);
        }
        for (RealmResults<?> results : live) {
            results.changed();
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        synchronized (store) {
            if (object instanceof RealmObject) {
                ((RealmObject) object).realm = this;
            }
            store.objects.add(object);
        }
        return object;
    }

    /** Copies this Realm's objects to the store of the destination path. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        Store copy = store(destination.getPath());
        List<RealmModel> objects;
        synchronized (store) {
            objects = new ArrayList<>(store.objects);
        }
        synchronized (copy) {
            copy.objects.addAll(objects);
        }
    }

    /** Stops the change notifications of results made through this Realm. */
    @Override
    public void close() {
        synchronized (store) {
            store.liveResults.removeIf(results -> results.realm() == this);
        }
    }

    void remove(RealmObject object) {
        synchronized (store) {
            store.objects.removeIf(stored -> stored == object);
        }
    }

    void follow(RealmResults<?> results) {
        synchronized (store) {
            if (store.liveResults.stream().noneMatch(followed -> followed == results)) {
                store.liveResults.add(results);
            }
        }
    }

    <E> List<E> select(Class<E> clazz, Predicate<E> condition) {
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmModel object : store.objects) {
                if (clazz.isInstance(object) && condition.test(clazz.cast(object))) {
                    rows.add(clazz.cast(object));
                }
            }
        }
        return rows;
    }
}
