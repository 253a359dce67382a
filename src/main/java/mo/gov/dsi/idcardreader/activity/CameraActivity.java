/*
 * Shows a full-screen camera preview behind a mask with a centered rectangle, takes a picture and
 * returns it to the caller as a private JPEG file. onCreate sets up the views and opens the camera
 * on the IO pool, passing this activity to CameraManager. onCameraOpened registers surface
 * callbacks: when the surface is created the display is attached, and when it changes the preview
 * starts and the mask rectangle is recomputed. The capture button triggers takePicture, whose
 * result arrives in onPictureTaken, which writes the file, sets the result and finishes. onPause
 * releases the camera and finishes, so the screen does not outlive leaving the foreground.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.FileOutputStream;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.thirdparty.GifImageView;
import mo.gov.dsi.idcardreader.util.StreamUtils;
import mo.gov.dsi.idcardreader.util.camera.CameraManager;
import mo.gov.dsi.idcardreader.util.camera.CameraSurfaceView;
import mo.gov.dsi.idcardreader.util.camera.CameraUtils;
import mo.gov.dsi.idcardreader.util.camera.MaskView;

public class CameraActivity extends BaseActivity implements CameraManager.CaptureListener, CameraCallback {

    CameraSurfaceView surfaceView = null;
    MaskView maskView = null;
    ImageButton captureButton;
    /**
     * Stays -1 until setupSurface reads the real orientation; startPreview receives this value.
     */
    float orientationDegrees = -1;

    private GifImageView loadingGif;

    /**
     * Centers a w × h rectangle on the screen; with a 1080×1920 screen and 1080×710 it yields (0,
     * 605, 1080, 1315).
     */
    private Rect computeCenterRect(int w, int h) {
        final int originX = CameraUtils.getScreenSize(this).x / 2 - w / 2;
        final int originY = CameraUtils.getScreenSize(this).y / 2 - h / 2;
        final int destX = originX + w;
        final int destY = originY + h;
        return new Rect(originX, originY, destX, destY);
    }

    /**
     * Takes the shorter screen side as the width and divides it by the constant, rounding to the
     * nearest pixel; a 1080-pixel side gives 1080 / 1.52173... ≈ 709.7, which rounds to 710.
     */
    private int[] previewSize() {
        final Point screen = CameraUtils.getScreenSize(this);
        int w = screen.x;
        int h = screen.y;
        if (w > h) {
            w = h;
        } else {
            h = w;
        }

        double exactHeight = w / 1.5217391304347827;
        int height = (int) Math.round(exactHeight);
        return new int[]{w, height};
    }

    private void setupCaptureButton() {
        captureButton = (ImageButton) findViewById(R.id.button_capture);

        ViewGroup.LayoutParams params = captureButton.getLayoutParams();
        params.width = CameraUtils.dpToPx(this, 80f);
        params.height = CameraUtils.dpToPx(this, 80f);
        captureButton.setLayoutParams(params);

        captureButton.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // This activity is passed as the CaptureListener, so the picture comes back
                // through onPictureTaken.
                CameraManager.getInstance().takePicture(CameraActivity.this);
            }
        });
    }

    private void setupSurface() {
        surfaceView = (CameraSurfaceView) findViewById(R.id.surface_camera);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        final Point screen = CameraUtils.getScreenSize(this);
        params.width = screen.x;
        params.height = screen.y;
        Log.i("ID Card Reader", "screen: w = " + screen.x + " y = " + screen.y);
        orientationDegrees = CameraUtils.getOrientationDegrees(this);
        surfaceView.setLayoutParams(params);
    }

    private void setupViews() {
        setupSurface();
        setupCaptureButton();
        maskView = (MaskView) findViewById(R.id.mask_view);
        loadingGif = (GifImageView) findViewById(R.id.gif_loading);
        loadingGif.setBytes(StreamUtils.readBytes(
                getResources().openRawResource(R.raw.loading)));
    }

    @Override
    public void onPictureTaken(final Bitmap bitmap) {
        try {
            final AppContext appContext = AppContext.getInstance();
            appContext.getBitmapPool().track(bitmap);
            //write to file
            final Intent intent = new Intent();
            Bitmap img = bitmap;
            // When isUpsideDown() is true, the frame is rotated 180° into a new bitmap and the source
            // is recycled. Only img must be used after this.
            if (CameraManager.getInstance().isUpsideDown()) {
                //rotate by 180 degrees
                final Matrix matrix = new Matrix();
                matrix.preRotate(180);
                img = appContext.getBitmapPool().track(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));
                bitmap.recycle();
            }
            // The same file name is used on every capture, so each picture replaces the previous
            // one.
            FileOutputStream fos = this.openFileOutput("cam_data", Context.MODE_PRIVATE);
            img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            img.recycle();
            intent.putExtra("id_card_img", "cam_data");
            // The caller receives result code 1 and the file name, not the image. If anything
            // throws, only a log line is written and no result is set, but the activity still
            // finishes.
            setResult(1, intent);
        } catch (Exception e) {
            Log.d(CameraActivity.class.getName(), String.valueOf(e.getMessage()));
        }
        finish();
    }

    @Override
    public void onCameraOpened() {
        // The holder is read now, but the display is set only once the surface exists and the
        // preview starts only after it has changed, so setDisplay always comes before
        // startPreview.
        final SurfaceHolder holder = surfaceView.getSurfaceHolder();
        surfaceView.whenSurfaceCreated(new Runnable() {

            @Override
            public void run() {
                //invoked when surface is created
                CameraManager.getInstance().setDisplay(CameraActivity.this, holder);
            }
        });

        surfaceView.whenSurfaceChanged(new Runnable() {

            @Override
            public void run() {
                //invoked when surface is ready
                CameraManager.getInstance().startPreview(orientationDegrees);
                //update mask view
                if (maskView != null) {
                    final int[] sz = previewSize();
                    final int w = sz[0];
                    final int h = sz[1];
                    final Rect centerRect = computeCenterRect(w, h);
                    // Recomputed on every surface change, so the mask follows the current screen
                    // size.
                    maskView.setCenterRect(centerRect);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        setupViews();
        //try open camera asynchronously
        AppContext.getInstance().runOn(new Runnable() {
            @Override
            public void run() {
                //try open camera
                CameraManager.getInstance().open(CameraActivity.this);
            }
        }, AppContext.PoolType.IO);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loadingGif.stopAnimation();
        // Release runs in try/finally so that finish() still happens if closing the camera throws.
        try {
            //try close camera
            CameraManager.getInstance().release();
        } catch (Exception e) {
            //ignore exception
        } finally {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadingGif.startAnimation();
    }
}
