package mo.gov.dsi.idcardreader.util.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import mo.gov.dsi.idcardreader.AppContext;

/**
 * Owns the back camera: opens it, shows its preview on a surface and hands a picture of the
 * current preview frame to the listener.
 */
public class CameraManager {
    /**
     * One shared instance. Its synchronized methods serialise camera use across threads.
     */
    private static final CameraManager instance = new CameraManager();

    private Camera camera;
    private int cameraId = 0;
    private int displayOrientation = 0;

    public interface CaptureListener {
        void onCameraOpened();

        void onPictureTaken(Bitmap bitmap);
    }

    public static CameraManager getInstance() {
        return instance;
    }

    /**
     * Opens the back camera (or the first one) and tells the listener on the main thread.
     */
    public synchronized void open(final CaptureListener listener) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Without a back camera, cameraId keeps its previous value, which is 0 at first.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // If the camera is busy or unavailable, open throws to the caller and the listener is not
        // called.
        camera = Camera.open(cameraId);
        // The listener always runs on the main thread, whatever thread open ran on.
        AppContext.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onCameraOpened();
            }
        });
    }

    public synchronized void setDisplay(Context context, SurfaceHolder holder) {
        try {
            // Failures are only logged, and the preview then has no surface.
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e(CameraManager.class.getName(), "setPreviewDisplay", e);
        }
    }

    /**
     * Turns the preview to match a display rotated by the given degrees and starts it.
     */
    public synchronized void startPreview(float degrees) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Adding 360 keeps the result non-negative. A sensor at 90 gives 90 for a display at 0,
        // and (90-270+360)%360 = 180 for a display at 270.
        displayOrientation = (info.orientation - (int) degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
        camera.startPreview();
    }

    /**
     * True when the preview is shown turned by 180°, so the frames must be turned back.
     */
    public boolean isUpsideDown() {
        // Reads the value last set by startPreview.
        return displayOrientation == 180;
    }

    /**
     * Takes the next preview frame as the picture.
     */
    public synchronized void takePicture(final CaptureListener listener) {
        // Only the next preview frame is delivered. It is converted from NV21 at the current
        // preview size.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size = cam.getParameters().getPreviewSize();
                listener.onPictureTaken(CameraUtils.nv21ToBitmap(data, size.width, size.height));
            }
        });
    }

    public synchronized void release() {
        if (camera != null) {
            // The callback is cleared before release so no frame arrives afterwards. A second call
            // does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
