/*
 * Stands in for the job-and-promise library the app calls under several names (c.b.a.c.a.*, f.b.*,
 * async.core.task.job.api.*, promise.core.*, lib.deferred.*): the hook through which the
 * application (AppContext) tells the library how to run work on its pools.
 */
package async.job;

import java.util.Date;
import java.util.TimerTask;

public interface Dispatcher {

    /** The pool used when a job names none. */
    Object defaultPool();

    /** Maps a pool name to what {@link #execute} takes. */
    Object resolvePool(Object pool);

    Runnable wrap(Runnable runnable);

    Runnable wrap(Runnable runnable, String name);

    TimerTask schedule(Runnable runnable, Object pool, Date at);

    /** Runs the runnable on the pool. */
    void execute(Runnable runnable, Object pool);

    boolean accepts(Object pool);
}
