/*
 * Stands in for the job-and-promise library (see Promise): called with the value a promise resolved with.
 */
package async.promise;

public interface ResultCallback<D> {
    void onResult(D result);
}
