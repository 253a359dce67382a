/*
 * Stands in for the job-and-promise library (see Promise): the side of a promise that settles it.
 */
package async.promise;

public class Deferred<D, F, P> extends Promise<D, F, P> {

    public void resolve(D value) {
        settle(State.RESOLVED, value, null);
    }

    public void reject(F failure) {
        settle(State.REJECTED, null, failure);
    }
}
