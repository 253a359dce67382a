/*
 * Process-wide hub for the app's Android context, thread pools, main-thread Handler, scheduler,
 * cached font and shared stores. install publishes the instance that getInstance returns, so
 * getInstance gives null until install has run. The static block points the async job library at a
 * dispatcher that turns pool tokens into calls on that installed instance. Dispatching to a
 * PoolType therefore needs install first. Work reaches threads through runOn (background or IO
 * pool), postToMain (UI thread) or runAtOn (delayed, then runOn).
 */
package mo.gov.dsi.idcardreader;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;

import com.dsi.meid.authen.AuthClient;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppContext {
    /**
     * Set only by install; stays null until then.
     */
    private static AppContext instance;
    private final BitmapPool bitmapPool = new BitmapPool();
    private final ThreadPoolExecutor backgroundPool;
    private final ThreadPoolExecutor ioPool;
    private final Handler mainHandler;
    private SessionKeeper keepAlive = new SessionKeeper();
    private final Context context;
    /**
     * Guards typeface so loadTypeface and clearTypeface never interleave.
     */
    private final Object fontLock = new Object();
    private final ScheduledThreadPoolExecutor scheduler;
    private PersistentStore state = new PersistentStore();
    private Typeface typeface = null;

    // Routes the async library's work onto this application's pools.
    static {
        async.job.Jobs.setDispatcher(new async.job.Dispatcher() {
            // One Timer thread fires every scheduled task, but each task only hands its work to
            // execute, so the real work never runs on the timer thread.
            private Timer timer = new Timer();

            @Override
            public Object defaultPool() {
                // Jobs created without an explicit pool go to the background pool.
                return PoolType.DEFAULT;
            }

            @Override
            public Object resolvePool(Object pool) {
                return pool;
            }

            @Override
            public Runnable wrap(Runnable runnable) {
                return runnable;
            }

            @Override
            public Runnable wrap(Runnable runnable, String name) {
                return runnable;
            }

            @Override
            public TimerTask schedule(final Runnable runnable, final Object pool, Date date) {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        execute(runnable, pool);
                    }
                };
                this.timer.schedule(task, date);
                return task;
            }

            @Override
            public void execute(Runnable runnable, Object pool) {
                dispatch(runnable, pool);
            }

            // Executors run the job directly; PoolType tokens are matched by identity. Any other
            // token is logged and falls back to the background pool, so the job still runs.
            public void dispatch(Runnable runnable, Object pool) {
                if (pool instanceof Executor) {
                    ((Executor) pool).execute(runnable);
                } else if (pool == PoolType.DEFAULT) {
                    AppContext.getInstance().runOn(runnable, PoolType.DEFAULT);
                } else if (pool == PoolType.IO) {
                    AppContext.getInstance().runOn(runnable, PoolType.IO);
                } else if (pool == PoolType.UI) {
                    AppContext.getInstance().postToMain(runnable);
                } else {
                    Log.e(getClass().getName(), "unknow pool: " + pool);
                    AppContext.getInstance().runOn(runnable, PoolType.DEFAULT);
                }
            }

            // Returns true for exactly the tokens dispatch handles without logging an unknown
            // pool.
            @Override
            public boolean accepts(Object pool) {
                if (pool instanceof Executor) {
                    return true;
                }
                if (pool == PoolType.DEFAULT) {
                    return true;
                }
                if (pool == PoolType.IO) {
                    return true;
                }
                return pool == PoolType.UI;
            }
        });
    }

    public enum PoolType {
        DEFAULT,
        IO,
        UI
    }

    public AppContext(Context context) {
        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
        // Ten background threads and fifty IO threads. The two startup tasks below both go to the
        // background pool and can run at the same time, so their order is not fixed.
        this.backgroundPool = createPool(10);
        this.ioPool = createPool(50);
        this.scheduler = new ScheduledThreadPoolExecutor(2);
        runDefault(new Runnable() {
            public void run() {
                AppContext.this.onStartup();
            }
        });
        runDefault(new Runnable() {
            public void run() {
                AuthClient.init();
            }
        });
    }

    private static ThreadPoolExecutor createPool(int threads) {
        // Core and max sizes are equal and the deque is unbounded, so extra tasks queue instead of
        // adding threads. Core timeout lets idle threads exit after 10 ms; createPool(10) runs up
        // to 10 threads and keeps none when idle.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.MILLISECONDS, new LinkedBlockingDeque());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static AppContext getInstance() {
        return instance;
    }

    private void onStartup() {
    }

    /**
     * Returns the cached font if there is one. Otherwise it tries the file "dsiccc" in the app's
     * files directory, and if that is absent or fails to load, it uses the bundled asset
     * fonts/dsiccc.ttf. Holding fontLock means concurrent first callers load it only once.
     */
    public Typeface loadTypeface(Context ctx) {
        synchronized (this.fontLock) {
            if (this.typeface != null) {
                return this.typeface;
            }
            File file = new File(ctx.getFilesDir(), "dsiccc");
            try {
                if (file.exists()) {
                    this.typeface = Typeface.createFromFile(file);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
            if (this.typeface == null) {
                this.typeface = Typeface.createFromAsset(ctx.getAssets(), String.format("fonts/%s.%s", "dsiccc", "ttf"));
            }
            return this.typeface;
        }
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Makes the next loadTypeface call load again, so it can pick up a newly written font file.
     */
    public void clearTypeface() {
        synchronized (this.fontLock) {
            this.typeface = null;
        }
    }

    public PersistentStore getState() {
        return this.state;
    }

    public void runDefault(Runnable runnable) {
        runOn(runnable, PoolType.DEFAULT);
    }

    /**
     * null and DEFAULT go to the background pool; IO and UI both go to the IO pool, so main-thread
     * work must use postToMain. Exceptions from the task are logged and swallowed inside the
     * wrapper rather than passed to the pool.
     */
    public void runOn(final Runnable runnable, PoolType type) {
        Executor pool;
        if (type == null || type == PoolType.DEFAULT) {
            pool = this.backgroundPool;
        } else {
            pool = this.ioPool;
        }
        pool.execute(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The inner catch logs a failing runnable on the main thread instead of letting it throw
     * there. The outer catch logs a failure of post itself.
     */
    public void postToMain(final Runnable runnable) {
        try {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(AppContext.class.getName(), e.getMessage(), e);
        }
    }

    public void runAt(Runnable runnable, Date time) {
        runAtOn(runnable, time, PoolType.DEFAULT);
    }

    /**
     * The delay is time minus now, clamped to at least 1 ms: a time 5000 ms ahead waits 5000 ms,
     * and a past time runs almost at once. The scheduler thread only hands off to runOn, so its
     * two threads are never held by long work.
     */
    public void runAtOn(final Runnable runnable, Date time, final PoolType poolType) {
        this.scheduler.schedule(new Runnable() {
            public void run() {
                AppContext.this.runOn(runnable, poolType);
            }
        }, Math.max(1, time.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    public BitmapPool getBitmapPool() {
        return this.bitmapPool;
    }

    public SessionKeeper getKeepAlive() {
        return this.keepAlive;
    }

    /**
     * Must run before anything calls getInstance, including the dispatcher and PersistentStore.
     */
    public void install() {
        instance = this;
    }
}
