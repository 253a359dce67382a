/*
 * Stands in for the job-and-promise library (see Dispatcher): a job whose outcome is a promise.
 */
package async.job;

import async.promise.Promise;

public interface Completable<T> extends Job {

    /** Resolved with the job's value, or rejected with what it threw. */
    Promise<T, Throwable, Void> result();

    /** Work that yields a value. */
    interface ResultSupplier<T> {
        T get() throws Exception;
    }

    /** Work that yields nothing. */
    interface Producer {
        void run() throws Exception;
    }
}
