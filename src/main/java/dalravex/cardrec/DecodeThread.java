/*
 * Runs a thread with its own Looper, on which a DecodeHandler for the activity is created and
 * served. getHandler waits on a one-count latch released in run once the handler exists; an
 * interrupt is swallowed and whatever handler holds is returned.
 */
package dalravex.cardrec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private final CaptureActivity activity;
    private Handler handler;
    private final CountDownLatch ready;

    DecodeThread(CaptureActivity activity) {

        this.activity = activity;
        ready = new CountDownLatch(1);
    }

    Handler getHandler() {

        try {
            ready.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {

        Looper.prepare();
        handler = new DecodeHandler(activity);
        ready.countDown();
        Looper.loop();
    }

}
