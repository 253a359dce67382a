/*
 * Stands in for the job-and-promise library (see Promise): called with what a promise was rejected with.
 */
package async.promise;

public interface ErrorCallback<F> {
    void onError(F error);
}
