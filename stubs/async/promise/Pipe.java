/*
 * Stands in for the job-and-promise library (see Promise): turns a resolved value into the outcome
 * of the next promise in a chain, settling its deferred.
 */
package async.promise;

public interface Pipe<D_OUT, F, P_OUT, D_IN> {
    void pipe(Deferred<D_OUT, F, P_OUT> deferred, D_IN value);
}
