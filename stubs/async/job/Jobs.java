/*
 * Stands in for the job-and-promise library (see Dispatcher): makes jobs and hands work to the
 * pools of the Dispatcher the application installs.
 */
package async.job;

import async.promise.Deferred;
import async.promise.Promise;

public final class Jobs {

    private static volatile Dispatcher dispatcher;

    private Jobs() {
    }

    public static void setDispatcher(Dispatcher d) {
        dispatcher = d;
    }

    /** Runs the runnable on the pool through the installed dispatcher (null: its default pool). */
    public static void dispatch(Object pool, Runnable runnable) {
        Dispatcher d = dispatcher;
        d.execute(d.wrap(runnable), d.resolvePool(pool == null ? d.defaultPool() : pool));
    }

    public static <T> Completable<T> create(final Completable.ResultSupplier<T> supplier) {
        return new Completable<T>() {
            private final Deferred<T, Throwable, Void> deferred = new Deferred<>();

            @Override
            public void runOn(Object pool) {
                dispatch(pool, () -> {
                    T value;
                    try {
                        value = supplier.get();
                    } catch (Throwable e) {
                        deferred.reject(e);
                        return;
                    }
                    deferred.resolve(value);
                });
            }

            @Override
            public Promise<T, Throwable, Void> result() {
                return deferred;
            }
        };
    }

    public static Completable<Void> create(final Completable.Producer producer) {
        return create(() -> {
            producer.run();
            return null;
        });
    }
}
