package dalravex.cardrec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dalravex.exocrengine.RecognitionResult;

/**
 * The capture screen's handler: starts the decode thread, asks the camera for one preview frame at
 * a time for it, hands a decoded result to CaptureActivity.handleResult and then stops asking.
 */
final class ScanWorker extends Handler {

    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private final int decodeWhat;
    private final int succeededWhat;
    private final int failedWhat;
    private final int quitWhat;
    private final int autoFocusWhat;
    /** True while frames are being asked for; a result or stop clears it, start sets it. */
    private boolean running;

    ScanWorker(CaptureActivity activity) {
        // Messages are handled on the main thread, so handleResult runs there.
        super(Looper.getMainLooper());
        this.activity = activity;
        // The message codes are resource ids, looked up by name at run time.
        decodeWhat = ResourceUtils.getResourceId("id", "dalravex_msg_decode");
        succeededWhat = ResourceUtils.getResourceId("id", "dalravex_msg_decode_succeeded");
        failedWhat = ResourceUtils.getResourceId("id", "dalravex_msg_decode_failed");
        quitWhat = ResourceUtils.getResourceId("id", "dalravex_msg_quit");
        autoFocusWhat = ResourceUtils.getResourceId("id", "dalravex_msg_autofocus");
        decodeThread = new DecodeThread(activity);
        // The decode thread starts before start() hands its handler to the camera.
        decodeThread.start();
        start();
        requestFocus();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == succeededWhat) {
            // Cleared before handleResult, so a later failed or focus message asks for nothing
            // more.
            running = false;
            activity.handleResult((RecognitionResult) message.obj);
        } else if (message.what == failedWhat) {
            // The frame gave no result: ask for the next one.
            if (running)
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), decodeWhat);
        } else if (message.what == autoFocusWhat) {
            // Each focus outcome asks for the next focus while scanning runs.
            if (running)
                requestFocus();
        }
    }

    void start() {
        running = true;
        CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), decodeWhat);
    }

    /**
     * Quits the decode thread and drops the messages still queued for this handler.
     */
    void stop() {
        running = false;
        Message.obtain(decodeThread.getHandler(), quitWhat).sendToTarget();
        try {
            // Waits at most half a second. An interrupt only ends the wait, and cleanup goes on.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops queued outcomes so handleResult is not reached after stop.
        removeMessages(succeededWhat);
        removeMessages(failedWhat);
        removeMessages(autoFocusWhat);
    }

    void requestFocus() {
        CameraManager.getInstance().requestAutoFocus(this, autoFocusWhat);
    }

    Bitmap getFrameBitmap() {
        // The decode thread's handler must be a DecodeHandler, or this cast fails.
        return ((DecodeHandler) decodeThread.getHandler()).getLastFrameBitmap();
    }
}
