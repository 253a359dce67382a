/*
 * Runs the ID-card OCR flow under Robolectric. EIDOCRActivity asks for the camera permission and
 * starts CaptureActivity, whose preview surface the test creates by hand. Synthetic NV21 frames
 * are fed in through the shadowed camera's preview callback. Whether EngineInfo.init ran decides
 * the path. Without it the capture screen shows an initialization-failure dialog and a card frame
 * is not read. With it, a frame carrying the card text as a QR code ends in RESULT_OK with birNo,
 * dob and lastIssueDate. tearDown destroys the capture activity and releases EngineInfo, so every
 * test starts with the engine released.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dalravex.cardrec.CameraManager;
import dalravex.cardrec.CaptureActivity;
import dalravex.exocrengine.EngineInfo;

import mo.gov.dsi.idcardreader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EIDOCRActivityTest {

    /**
     * The card number includes a bracketed check digit and the dates use dashes; the returned
     * fields are expected as 12345678 and with slashes.
     */
    private static final String CARD_TEXT = "证件号码:1234567(8)\n出生日期:1990-01-02\n本次发证日期:2020-05-06";

    private ActivityController<EIDOCRActivity> ocr;
    private ActivityController<CaptureActivity> capture;

    @After
    public void tearDown() {
        // capture stays null when no scan was started, as in
        // noBackCamera_scanDeniedReturnsToCaller.
        if (capture != null)
            capture.pause().stop().destroy();
        EngineInfo.release();
    }

    /** Starts EIDOCRActivity, then the CaptureActivity it asks for, on a device with a back camera. */
    private void startScan() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera at index 0; without it EIDOCRActivity refuses to scan,
        // as noBackCamera_scanDeniedReturnsToCaller shows.
        ShadowCamera.addCameraInfo(0, info);
        ocr = Robolectric.buildActivity(EIDOCRActivity.class).setup();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(ocr.get()).getLastRequestedPermission().requestedPermissions[0]);
        Intent started = shadowOf(ocr.get()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        capture = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        SurfaceView surface = capture.get().findViewById(R.id.native_IDpreview_view);
        // Robolectric never creates the surface on its own, so surfaceCreated is called directly;
        // the capture screen needs it before frames can be delivered.
        capture.get().surfaceCreated(surface.getHolder());
    }

    /** A camera frame (NV21) of a white card on a dark table, its text printed as a QR code. */
    private static byte[] cardFrame() throws Exception {
        // The frame takes CameraManager's current preview size, so a test that changes that size
        // also changes the frames built here.
        Point size = CameraManager.getInstance().getPreviewSize();
        int w = size.x, h = size.y;
        byte[] frame = darkFrame(w, h);
        // For a 640×480 preview, side is 360. The card covers x 64–575 and y 48–431, and the QR
        // code starts at offset (140, 60), centred in the frame.
        int side = h * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(CARD_TEXT, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int left = w / 10, top = h / 10;
        for (int y = top; y < h - top; y++)
            for (int x = left; x < w - left; x++) {
                int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
                boolean ink = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                // Luma 0 marks QR ink and 235 marks white card; pixels outside the card keep the
                // dark value 16.
                frame[y * w + x] = (byte) (ink ? 0 : 235);
            }
        return frame;
    }

    /** A dark camera frame (NV21) of the given size, with no card in it. */
    private static byte[] darkFrame(int w, int h) {
        // NV21 holds w × h luma bytes followed by w × h / 2 interleaved chroma bytes, for example
        // 460800 bytes at 640×480. Luma 16 is black, and chroma 128 is neutral, so the frame
        // carries no colour.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, 0, w * h, (byte) 16);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }

    private static void deliverFrame(byte[] frame) {
        // CameraManager's private camera field is read by reflection to reach the camera's shadow.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Runs the main looper while the decode thread works, until the OCR screen finishes or time is up. */
    private void awaitFinish(long millis) throws InterruptedException {
        // The loop runs at least once. Idling handles whatever the decode thread posted to the
        // main looper, and the 20 ms sleep gives that thread time to work. It stops as soon as the
        // OCR screen is finishing or the deadline passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!ocr.get().isFinishing() && System.currentTimeMillis() < end);
    }

    @Test
    public void startScan_refusedLicenceShowsInitFailureAndBackReturnsNoFields() throws Exception {
        startScan();
        assertNotNull(capture.get().findViewById(R.id.customquad));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The failure title ends in a newline.
        assertEquals("识别核心初始化失败\n", shadowOf(dialog).getTitle().toString());

        deliverFrame(cardFrame());
        awaitFinish(500);
        // Even with the engine not initialized, a card frame leaves the OCR screen open after 500
        // ms.
        assertFalse(ocr.get().isFinishing());

        // Back closes the flow as RESULT_CANCELED with no birNo.
        capture.get().onBackPressed();
        assertTrue(ocr.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ocr.get()).getResultCode());
        Intent data = shadowOf(ocr.get()).getResultIntent();
        assertTrue(data == null || !data.hasExtra("birNo"));
    }

    @Test
    public void behindLicence_cameraFrameReturnsCardFields() throws Exception {
        EngineInfo.init();
        startScan();
        // Once the engine is initialized, no failure dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        deliverFrame(cardFrame());
        awaitFinish(5000);

        assertEquals(Activity.RESULT_OK, shadowOf(ocr.get()).getResultCode());
        Intent data = shadowOf(ocr.get()).getResultIntent();
        assertEquals("12345678", data.getStringExtra("birNo"));
        assertEquals("1990/01/02", data.getStringExtra("dob"));
        assertEquals("2020/05/06", data.getStringExtra("lastIssueDate"));
        // The capture screen closes along with the OCR screen.
        assertTrue(capture.get().isFinishing());
    }

    @Test
    public void noBackCamera_scanDeniedReturnsToCaller() {
        ocr = Robolectric.buildActivity(EIDOCRActivity.class).setup();
        // No camera was registered, so there is no back camera: a toast appears and the screen
        // finishes.
        assertEquals("onCameraDenied", ShadowToast.getTextOfLatestToast());
        assertTrue(ocr.get().isFinishing());
        Intent last = shadowOf(ocr.get()).getNextStartedActivity();
        // Any activity that was started is not CaptureActivity.
        assertTrue(last.getComponent() == null
                || !CaptureActivity.class.getName().equals(last.getComponent().getClassName()));
    }

    @Test
    public void behindLicence_previewSizeChangesBetweenFrames_cardStillRead() throws Exception {
        EngineInfo.init();
        startScan();
        Point size = CameraManager.getInstance().getPreviewSize();
        int w = size.x, h = size.y;
        // small, then full size (a larger frame), then small again (a shorter frame than buffered)
        for (int[] next : new int[][]{{w / 2, h / 2}, {w, h}, {w / 2, h / 2}}) {
            // Each pass sets the preview size through the Point read above and then sends a dark
            // frame of that size. Half size, then full, then half again makes frames grow and then
            // shrink between deliveries.
            size.set(next[0], next[1]);
            deliverFrame(darkFrame(next[0], next[1]));
            awaitFinish(500);
        }
        // The full size is restored before the card frame, because cardFrame reads the preview
        // size.
        size.set(w, h);
        deliverFrame(cardFrame());
        awaitFinish(5000);

        assertEquals(Activity.RESULT_OK, shadowOf(ocr.get()).getResultCode());
        assertEquals("12345678", shadowOf(ocr.get()).getResultIntent().getStringExtra("birNo"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedFileThatCannotBeDecoded_scanReturnsCancelled() throws Exception {
        startScan();
        // The picked URI is registered to return bytes that are not an image; native graphics mode
        // makes the decode work on those real bytes.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(capture.get().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream("not a picture".getBytes()));
        capture.get().startImagePick();
        Intent pick = shadowOf(capture.get()).getNextStartedActivity();
        // Hands back the pick result as if the gallery had returned that URI.
        shadowOf(capture.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        awaitFinish(2000);

        assertTrue(ocr.get().isFinishing());
        // A picture that cannot be decoded ends the scan as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ocr.get()).getResultCode());
    }

    /**
     * The fixed 1280×720 landscape mdpi screen makes the shutter's drawing position predictable.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void shutterShown_tapOnLowerRightOfItsBitmapFiresIt() {
        startScan();
        capture.get().setRecognizing(true);
        Bitmap shutter = BitmapFactory.decodeResource(capture.get().getResources(), R.drawable.dalravex_bt_takephoto);
        Point screen = new Point();
        capture.get().getWindowManager().getDefaultDisplay().getRealSize(screen);
        // the overlay draws it with its top-left corner at (width - 500, (height - bitmap height) / 2)
        float x = screen.x - 500 + shutter.getWidth() * 3 / 4f, y = screen.y / 2f + shutter.getHeight() / 4f;
        // The tap lands three quarters of the way across the bitmap from its left edge at width −
        // 500, and a quarter of its height below the screen's middle. That is the lower-right
        // quarter of the bitmap: on a 1280-wide screen, x = 780 + 0.75 × the bitmap width.
        capture.get().getOverlay().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // CaptureActivity's private shutterFired flag is read by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(capture.get(), "shutterFired"));
    }
}
