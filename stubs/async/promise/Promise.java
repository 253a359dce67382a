/*
 * Stands in for the job-and-promise library the app calls under several names (c.b.a.c.a.*, f.b.*,
 * async.core.task.job.api.*, promise.core.*, lib.deferred.*): a value that is resolved or rejected
 * once. Its callbacks run one after another, in the order they were added, on the pool chosen with
 * deliverOn (or on the thread that settles it when none is chosen).
 */
package async.promise;

import android.util.Log;

import java.util.ArrayDeque;

import async.job.Jobs;

public class Promise<D, F, P> {

    public enum State {
        PENDING,
        RESOLVED,
        REJECTED
    }

    private final ArrayDeque<AlwaysCallback<D, F>> callbacks = new ArrayDeque<>();
    private State state = State.PENDING;
    private D value;
    private F failure;
    private Object pool;
    private boolean delivering;

    /** Callbacks from now on run on the pool (for example AppContext.PoolType.UI). */
    public Promise<D, F, P> deliverOn(Object pool) {
        synchronized (this) {
            this.pool = pool;
        }
        return this;
    }

    public synchronized boolean isPending() {
        return state == State.PENDING;
    }

    public Promise<D, F, P> done(final ResultCallback<D> callback) {
        return always((s, d, f) -> {
            if (s == State.RESOLVED) {
                callback.onResult(d);
            }
        });
    }

    public Promise<D, F, P> fail(final ErrorCallback<F> callback) {
        return always((s, d, f) -> {
            if (s == State.REJECTED) {
                callback.onError(f);
            }
        });
    }

    public Promise<D, F, P> always(AlwaysCallback<D, F> callback) {
        synchronized (this) {
            callbacks.add(callback);
        }
        deliver();
        return this;
    }

    /** Once this resolves, follows the next promise; a rejection of this one passes straight on. */
    public <D2, P2> Promise<D2, F, P2> then(final Promise<D2, F, P2> next) {
        final Deferred<D2, F, P2> out = derived();
        always((s, d, f) -> {
            if (s == State.RESOLVED) {
                next.always((s2, d2, f2) -> out.settle(s2, d2, f2));
            } else {
                out.reject(f);
            }
        });
        return out;
    }

    /** Once this resolves, the pipe settles the returned promise from the value. */
    public <D2, P2> Promise<D2, F, P2> then(final Pipe<D2, F, P2, D> pipe) {
        final Deferred<D2, F, P2> out = derived();
        always((s, d, f) -> {
            if (s == State.RESOLVED) {
                pipe.pipe(out, d);
            } else {
                out.reject(f);
            }
        });
        return out;
    }

    private <D2, P2> Deferred<D2, F, P2> derived() {
        Deferred<D2, F, P2> out = new Deferred<>();
        synchronized (this) {
            out.deliverOn(pool);
        }
        return out;
    }

    void settle(State newState, D newValue, F newFailure) {
        synchronized (this) {
            if (state != State.PENDING) {
                throw new IllegalStateException("Promise already " + state);
            }
            state = newState;
            value = newValue;
            failure = newFailure;
        }
        deliver();
    }

    private void deliver() {
        Object target;
        synchronized (this) {
            if (state == State.PENDING || delivering || callbacks.isEmpty()) {
                return;
            }
            delivering = true;
            target = pool;
        }
        if (target == null) {
            runCallbacks();
        } else {
            Jobs.dispatch(target, this::runCallbacks);
        }
    }

    private void runCallbacks() {
        while (true) {
            AlwaysCallback<D, F> callback;
            synchronized (this) {
                callback = callbacks.poll();
                if (callback == null) {
                    delivering = false;
                    return;
                }
            }
            try {
                callback.onComplete(state, value, failure);
            } catch (RuntimeException e) {
                Log.e(Promise.class.getName(), String.valueOf(e.getMessage()), e);
            }
        }
    }
}
