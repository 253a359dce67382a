/*
 * Stands in for the job-and-promise library (see Dispatcher): a piece of work that runs once on a pool.
 */
package async.job;

public interface Job {

    /** Starts the job on the pool (for example AppContext.PoolType.IO). */
    void runOn(Object pool);
}
