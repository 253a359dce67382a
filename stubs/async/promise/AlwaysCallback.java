/*
 * Stands in for the job-and-promise library (see Promise): called when a promise settles either way.
 */
package async.promise;

public interface AlwaysCallback<D, F> {
    void onComplete(Promise.State state, D resolved, F rejected);
}
