package dalravex.cardrec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.log.AppLog;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, runs its preview on the capture screen's surface and hands single preview
 * frames and auto-focus results to handlers.
 */
public final class CameraManager {

    /**
     * Set once by init. getInstance returns null until then, and later init calls keep the first
     * context.
     */
    private static CameraManager instance;

    private final PreviewSizeProvider config;
    private final PreviewFrameDispatcher frameDispatcher;
    private final FocusNotifier focusNotifier = new FocusNotifier();

    private Camera camera;
    /**
     * Kept after openDriver so startPreview can read the same camera's orientation.
     */
    private int cameraId;
    private boolean previewing;

    private CameraManager(Context context) {
        config = new PreviewSizeProvider(context);
        frameDispatcher = new PreviewFrameDispatcher(config, true);
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new CameraManager(context);
    }

    public static CameraManager getInstance() {
        return instance;
    }

    PreviewSizeProvider getConfig() {
        return config;
    }

    public Point getPreviewSize() {
        return config.getPreviewSize();
    }

    public Point getScreenSize() {
        return config.getScreenSize();
    }

    /**
     * Opens the first back-facing camera, unless one is open already, and shows its preview on the
     * holder's surface. Throws when the device has no back camera.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            int count = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Leaves cameraId at the first back-facing index, or at count if none matched.
            for (cameraId = 0; cameraId < count; cameraId++) {
                Camera.getCameraInfo(cameraId, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    break;
            }
            // Also covers a device with no cameras, where count is 0.
            if (cameraId == count)
                throw new IOException("No back camera");
            camera = Camera.open(cameraId);
            // The preview size is chosen once per open, from this camera's supported sizes.
            config.choosePreviewSize(camera.getParameters());
        }
        // Runs even when the camera was already open, so a new surface replaces the old one.
        camera.setPreviewDisplay(holder);
    }

    /**
     * Starts the preview at the given size, turned to match the activity's display rotation.
     */
    public void startPreview(Activity activity, int facing, Point size) {
        // The camera must already be open through openDriver.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size.x, size.y);
        camera.setParameters(parameters);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // ROTATION_0 matches no case and stays 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // A front camera's preview is mirrored, so its rotation is counted the other way.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        else
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

        camera.startPreview();
        // Frame and focus requests are ignored until this is set.
        previewing = true;
    }

    /**
     * Stops the preview and releases the camera, so the next openDriver opens it afresh.
     */
    public void stopPreview() {
        // The targets are cleared even when no camera is open, so the method can be called
        // repeatedly.
        frameDispatcher.setTarget(null, 0);
        focusNotifier.configure(null, 0);
        if (camera != null) {
            camera.setPreviewCallback(null);
            // stopPreview is only called on a preview that was started.
            if (previewing)
                camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * The next preview frame goes to the handler as message what, with the preview width and
     * height as arg1 and arg2.
     */
    void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            frameDispatcher.setTarget(handler, what);
            // One-shot: each frame needs a new request, which ScanWorker makes after each failed
            // decode.
            camera.setOneShotPreviewCallback(frameDispatcher);
        }
    }

    public void requestAutoFocus() {
        requestAutoFocus(null, 0);
    }

    /**
     * Focuses once; the outcome goes to the handler, if any, as message what a second later.
     */
    void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            focusNotifier.configure(handler, what);
            try {
                camera.autoFocus(focusNotifier);
            } catch (RuntimeException e) {
                // A failed focus is only logged. The preview keeps running.
                AppLog.warn("autoFocus failed: " + e.getMessage());
            }
        }
    }

    public void turnOnFlash() {
        setFlash(true);
    }

    public void turnOffFlash() {
        setFlash(false);
    }

    /**
     * Uses torch mode where the camera has it, else plain flash-on.
     */
    private void setFlash(boolean on) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // A camera that reports no flash modes is left untouched.
        if (modes == null)
            return;
        String mode = !on ? Camera.Parameters.FLASH_MODE_OFF
                : modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_ON;
        // When the mode is not listed, turning off, for example, changes nothing.
        if (modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
