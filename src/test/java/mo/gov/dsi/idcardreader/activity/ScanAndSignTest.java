/*
 * Robolectric tests for scanning an app code and signing. ServicesMainActivity starts the barcode
 * scanner and turns a scanned or linked code into a CaptureIDActivity start that carries the code,
 * the type and the downloaded certificate. CaptureIDActivity takes an ID photo, and
 * CaptureSignatureActivity sends the photo and the signature to CoreEndpoints. Native graphics
 * mode gives bitmaps real pixels, so generated QR pictures can be decoded and drawn signatures
 * checked pixel by pixel. The screens work on background pools, so awaitStarted and awaitToast
 * keep idling the main looper until a result appears.
 */
package mo.gov.dsi.idcardreader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.ResultHolder;
import mo.gov.dsi.idcardreader.thirdparty.MyView2;
import mo.gov.dsi.idcardreader.util.camera.CameraManager;
import mo.gov.dsi.idcardreader.util.camera.CameraSurfaceView;
import standin.CoreEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanAndSignTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start();
    }

    @Test
    public void scannedCodeDownloadsCertAndOpensIdPhoto() throws Exception {
        // Starting the services screen immediately starts the scanner.
        ServicesMainActivity services = Robolectric.buildActivity(ServicesMainActivity.class).setup().get();
        Intent scan = shadowOf(services).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner gets the same intent with a generated QR picture as its data; the encoded
        // text is the app's scheme followed by JSON naming the code and type.
        Intent picture = new Intent(scan).setData(Uri.fromFile(
                qrPicture(services, "dsigovmo://{\"code\":\"Q1\",\"type\":\"ASSO\"}")));
        // The scanner is only created, not set up; its result is read at once and passed to the
        // services screen as an activity result.
        Activity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, picture).create().get();
        shadowOf(services).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent capture = awaitStarted(services);
        assertEquals(CaptureIDActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("Q1", capture.getStringExtra("code"));
        assertEquals("ASSO", capture.getStringExtra("type"));
        // The cert extra must be the public key JSON served by CoreEndpoints, as UTF-8 bytes.
        assertArrayEquals(CoreEndpoints.publicKeyJson().getBytes("UTF-8"), capture.getByteArrayExtra("cert"));

        // A link's contents skip the scanner.
        Intent link = new Intent().putExtra("contents", "dsigovmo://{\"code\":\"Q2\",\"type\":\"PCERT\"}");
        ServicesMainActivity linked = Robolectric.buildActivity(ServicesMainActivity.class, link).setup().get();
        assertEquals("Q2", awaitStarted(linked).getStringExtra("code"));
        // Contents that are not the app's code are refused with a message.
        Intent web = new Intent().putExtra("contents", "https://www.gov.mo/");
        ServicesMainActivity other = Robolectric.buildActivity(ServicesMainActivity.class, web).setup().get();
        assertEquals("not a dsigovmo:// code", awaitToast("not"));
        assertNull(shadowOf(other).getNextStartedActivity());

        // The scanner without a picture cancels, which ends the screen.
        ServicesMainActivity cancelled = Robolectric.buildActivity(ServicesMainActivity.class).setup().get();
        // With no picture to read, the scanner cancels, and that result finishes the services
        // screen.
        Intent again = shadowOf(cancelled).getNextStartedActivity();
        Activity empty = Robolectric.buildActivity(BarcodeCaptureActivity.class, again).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        shadowOf(cancelled).receiveResult(again, shadowOf(empty).getResultCode(), shadowOf(empty).getResultIntent());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void idPhotoFromGalleryOrCameraThenNextAndHome() throws Exception {
        Intent in = new Intent().putExtra("code", "P1").putExtra("type", "ASSO").putExtra("cert", new byte[]{7});
        CaptureIDActivity screen = Robolectric.buildActivity(CaptureIDActivity.class, in).setup().get();
        ImageView photo = screen.findViewById(R.id.photoImageView);

        // Next with no photo only shows upload_photo_text.
        screen.findViewById(R.id.nextButton).performClick();
        assertEquals(screen.getString(R.string.upload_photo_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.selectFromGalleryButton).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 300 × 200 picture is saved in the cache and returned as the gallery result; the photo
        // view then shows it at its width of 300.
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        File file = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(300, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // The camera: a device with a back camera whose preview frame is a plain grey picture.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registered as camera 0 so the camera screen finds a back-facing camera with a 90-degree
        // orientation.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        screen.findViewById(R.id.selectFromCameraButton).performClick();
        Intent shoot = shadowOf(screen).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
        // The fake surface holder never creates a surface on its own, so the test calls each
        // registered callback and then reports a 640 × 480 surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(
                (CameraSurfaceView) camera.findViewById(R.id.surface_camera))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 640, 480);
        Camera device = null;
        // Polls for up to 200 rounds of 20 ms until CameraManager's private camera field holds a
        // device that is previewing.
        for (int i = 0; i < 200 && (device == null || !shadowOf(device).isPreviewing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            device = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        }
        camera.findViewById(R.id.button_capture).performClick();
        // One preview frame in the NV21 4:2:0 layout, 460,800 bytes in all. The first 640 × 480 =
        // 307,200 luma bytes are set to 160 and the remaining 153,600 chroma bytes to 128, which
        // carries no colour, so the frame is plain grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, 0, 640 * 480, (byte) 160);
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        shadowOf(device).invokePreviewCallback(frame);
        // The camera screen answers with result code 1 and the marker "cam_data" in id_card_img;
        // the photo view then shows a picture 640 pixels wide.
        assertEquals(1, shadowOf(camera).getResultCode());
        assertEquals("cam_data", shadowOf(camera).getResultIntent().getStringExtra("id_card_img"));
        shadowOf(screen).receiveResult(shoot, 1, shadowOf(camera).getResultIntent());
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        Thread.sleep(310);
        screen.findViewById(R.id.nextButton).performClick();
        Intent sign = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureSignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("P1", sign.getStringExtra("code"));
        // The photo passed on is a JPEG kept Base64-encoded in ResultHolder's message, and it is
        // still 640 pixels wide.
        byte[] jpeg = Base64.decode(ResultHolder.getInstance().message, 0);
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        screen.findViewById(R.id.homeButton).performClick();
        assertEquals(ServicesMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryItemThatIsNoPictureIsRefusedAtNext() throws Exception {
        CaptureIDActivity screen = Robolectric.buildActivity(CaptureIDActivity.class, new Intent().putExtra("code", "P2")).setup().get();
        File file = new File(screen.getCacheDir(), "notes.txt");
        // A text file is offered as the gallery pick; Next must still refuse it as if no photo had
        // been chosen.
        java.nio.file.Files.write(file.toPath(), "not a picture".getBytes());
        screen.findViewById(R.id.selectFromGalleryButton).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        screen.findViewById(R.id.nextButton).performClick();
        assertEquals(screen.getString(R.string.upload_photo_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signatureIsClearedRequiredAndSubmittedEncrypted() throws Exception {
        // A fresh ResultHolder whose message is the Base64 of a short text; the submission must
        // carry it unchanged as id.
        ResultHolder.setInstance(new ResultHolder());
        ResultHolder.getInstance().message = Base64.encodeToString("photo".getBytes(), 0);
        Intent in = new Intent().putExtra("code", "S1").putExtra("type", "ASSO")
                .putExtra("cert", CoreEndpoints.publicKeyJson().getBytes("UTF-8"));
        CaptureSignatureActivity screen = Robolectric.buildActivity(CaptureSignatureActivity.class, in).setup().get();
        MyView2 pad = screen.findViewById(R.id.signatureView);

        // A stroke adds points and Clear removes them all, so submitting the emptied pad only
        // shows signature_text.
        stroke(pad);
        assertTrue(pad.pointCount > 0);
        screen.findViewById(R.id.clearButton).performClick();
        assertEquals(0, pad.pointCount);
        screen.findViewById(R.id.submitButton).performClick();
        assertEquals(screen.getString(R.string.signature_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        stroke(pad);
        Thread.sleep(310);
        screen.findViewById(R.id.submitButton).performClick();
        Intent done = awaitStarted(screen);
        assertEquals(SubmitConfirmActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("ASSO", done.getStringExtra("type"));
        // CoreEndpoints keeps each submission by code: the presubmit path, the ID photo as sent,
        // and the signature picture.
        Map<String, String> got = CoreEndpoints.scanAndSign.get("S1");
        assertEquals("/assoOnline/preSubmitScanAndSign.dyna", got.get("presubmitted"));
        assertEquals(ResultHolder.getInstance().message, got.get("id"));
        byte[] sign = Base64.decode(got.get("sign"), 0);
        Bitmap signature = BitmapFactory.decodeByteArray(sign, 0, sign.length);
        // The signature picture has the pad's width, and the point (60, 60) lies on the stroke, so
        // its red channel must be dark.
        assertEquals(pad.getWidth(), signature.getWidth());
        assertTrue(Color.red(signature.getPixel(60, 60)) < 100);

        // A submission that throws (no ID photo held) is not taken as done.
        ResultHolder.getInstance().message = null;
        // With message null, the test waits for a toast that starts with "1,2,3,4,5,:". It then
        // waits up to 300 rounds for the progress dialog to close, and by then nothing may have
        // started.
        stroke(pad);
        Thread.sleep(310);
        screen.findViewById(R.id.submitButton).performClick();
        awaitToast("1,2,3,4,5,:");
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * One horizontal stroke along y = 60 from x = 20 to x = 120: a press, two moves and a release,
     * 10 ms apart.
     */
    private static void stroke(MyView2 pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 120, 60, 0));
    }

    private static File qrPicture(Activity owner, String text) throws Exception {
        // The matrix is encoded at 240 × 240 and copied pixel by pixel, set bits black and the
        // rest white. The file is always qr.png in the cache, so each call overwrites the last.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(owner.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Returns the latest toast once its text starts with the prefix, after at most 300 rounds of
     * idling and 20 ms sleeps, about 6 s. A matching toast that a later one has already replaced
     * is not seen.
     */
    private static String awaitToast(String start) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast.startsWith(start)) {
                return toast;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no toast");
    }

    /** Runs the main looper until the activity starts another one (its work runs on the pools). */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // At most 300 rounds of idling and 20 ms sleeps. The returned intent is taken off the
        // shadow's queue, so each call waits for a new start.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }
}
