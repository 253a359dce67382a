/*
 * Runs the full-screen landscape camera scan for card recognition and reports its outcome through
 * the ScanManager singleton. onCreate builds the layout, using either the built-in CardOverlayView
 * or a host-supplied preview view in custom mode, and may arm a scan timeout. onResume and the
 * SurfaceHolder callbacks then open the camera and create a ScanWorker, which is exposed as the
 * capture Handler. Results, timeouts, focus, frame-release, gallery and flash requests arrive as
 * messages on a main-thread WeakHandler. A gallery pick stops the camera and sets pickingImage so
 * the lifecycle won't restart it; the chosen photo goes to PhotoRecognizer before initPreview
 * reopens the preview.
 */
package dalravex.cardrec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.license.LicenseChecker;
import app.log.AppLog;

import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.EngineInfo;
import dalravex.exocrengine.RecognitionResult;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 调用EXOCR识别核心库，进行图片设别的Activity
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Capture Handler for the current camera session; it is null while paused or picking an image,
     * and startCamera recreates it once the camera opens.
     */
    private ScanWorker scanWorker;
    /**
     * True once surfaceCreated has started the camera on the preview surface; surfaceDestroyed
     * clears it, so the next resume waits for a new surface.
     */
    private boolean surfaceReady;
    /**
     * Set while the system gallery is open, so onResume and surfaceCreated leave the camera off
     * until onActivityResult calls initPreview.
     */
    private boolean pickingImage;

    /**
     * Standard scan overlay; it is built in onCreate and fed orientation changes, but it is only
     * added to the layout outside custom mode.
     */
    private CardOverlayView overlay;
    /**
     * Last orientation code from the listener: 1, 4, 2 or 3 for roughly 0, 90, 180 and 270
     * degrees; it is 0 until the first matching reading.
     */
    private int orientation;

    private MediaPlayer clickPlayer;//声音

    // 获得手机旋转的角度
    private int getDisplayRotation()
    {
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // Maps the Surface.ROTATION_* constant to degrees; ROTATION_0 and any unlisted value fall
        // through to 0.
        switch (rotation)
        {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    /**
     * Created in onCreate, enabled in onResume unless an image is being picked, and disabled in
     * onPause.
     */
    private OrientationEventListener orientationListener;

    private FrameLayout container;

    //应用从外部内部或图库读图后，识别处理
    private PhotoRecognizer photoRecognizer;
    //相册图片选择
    protected static final int PHOTO_PICK = 4133;
    protected boolean shutterFired;

    /**
     * Message codes handled by WeakHandler; they must be posted to messageHandler so that the
     * handling runs on the main thread.
     */
    protected static final int HANDLE_RESULT = 1002;
    protected static final int HANDLE_TIMEOUT = 1003;
    protected static final int AUTO_FOCUS = 1004;
    protected static final int RELEASE_FRAME = 1005;
    protected static final int PROCESS_IMAGE = 1006;
    protected static final int FLASH_ON = 1007;

    /**
     * The ScanManager singleton, assigned in onCreate; state, results and custom-mode checks all
     * go through it, so handler code assumes onCreate has run.
     */
    private ScanManager controller;

    public CaptureActivity()
    {
        //快门回调，播放按键音效；创建后未被使用
        new Camera.ShutterCallback()
        {
            @Override
            public void onShutter()
            {
                AudioManager audio = (AudioManager) CaptureActivity.this.getSystemService(Context.AUDIO_SERVICE);
                audio.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
            }
        };
    }

    @SuppressWarnings("deprecation")
    private void startCamera(SurfaceHolder holder)
    {
        try
        {
            // Opens the camera on the holder's surface, then starts the back-facing preview at
            // CameraManager's own preview size; a failure in either step lands in the catch.
            CameraManager.getInstance().openDriver(holder);
            CameraManager.getInstance().startPreview(this, Camera.CameraInfo.CAMERA_FACING_BACK, CameraManager.getInstance().getPreviewSize());

        }
        catch (Exception e)
        {
            // On failure a dark dialog is shown; its button reports SCAN_FAILED through the
            // controller and closes the scan, while the return skips creating a worker.
            AlertDialog.Builder exceptionBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            exceptionBuilder.setTitle("摄像头获取失败");
            exceptionBuilder.setMessage("请重试");
            exceptionBuilder.setNegativeButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    controller.setScanState(ScanState.SCAN_FAILED);
                    controller.dispatchResult();
                    finish();
                }
            });
            exceptionBuilder.setCancelable(true);
            exceptionBuilder.create().show();
            return;
        }

        // A worker is made only when none exists; onPause and startImagePick null it, so the next
        // successful camera start builds a fresh one.
        if (scanWorker == null)
            scanWorker = new ScanWorker(this);

    }

    /**
     * 显示测试版本的授权信息
     */
    private void showTrialDate()
    {
        // The label is added only when the engine reports a non-empty trial date, placed top-right
        // with 14 and 28 pixel margins over the container.
        String strDate = EngineInfo.getTrialDate();
        if(!strDate.equals(""))
        {
            TextView tvTrialDate = new TextView(this);
            tvTrialDate.setText("测试版到期时间:" + strDate);
            tvTrialDate.setTextColor(Color.RED);
            tvTrialDate.setTextSize(14);
            FrameLayout.LayoutParams tvLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
            tvLayout.setMargins(0,14,28,0);
            tvTrialDate.setLayoutParams(tvLayout);
            container.addView(tvTrialDate);
        }
    }

    //播放拍照声音
    private void playShutterSound() {
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The click plays only when the notification stream volume is not zero, so a silenced
        // device stays quiet.
        if (audio != null && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (clickPlayer == null)
                clickPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (clickPlayer != null)
                clickPlayer.start();
        }

    }


    /**
     * Used after a gallery round trip: it clears pickingImage, then starts the camera at once if
     * the surface survived, or registers this activity so surfaceCreated starts it.
     */
    public void initPreview() {
        this.pickingImage = false;
        SurfaceView previewSurface = (SurfaceView) this.findViewById(ResourceUtils.getResourceId("id", "native_IDpreview_view"));
        SurfaceHolder surfaceHolder = previewSurface.getHolder();
        if (this.surfaceReady)
            startCamera(surfaceHolder);
        else
        {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    //侦测静态图片中的卡片位置
    public void detectCardQuad(Bitmap photo)
    {
        // Filled by the native still-image detector with four x,y corner pairs.
        double[] pts = new double[8];

        DALRAVEXEngine.nativeDetectCardQuadStill(photo,
                pts, 1000);

        // An all-zero result is treated as no detection, so the quad falls back to the photo's
        // corners in the order top-left, top-right, bottom-left, bottom-right; a 1280x720 photo
        // gives 0,0,1280,0,0,720,1280,720.
        if (pts[0] == 0 && pts[1] == 0 && pts[2] == 0 && pts[3] == 0 && pts[4] == 0 && pts[5] == 0 && pts[6] == 0 && pts[7] == 0)
        {
            pts[0] = 0;
            pts[1] = 0;
            pts[2] = photo.getWidth();
            pts[3] = 0;
            pts[4] = 0;
            pts[5] = photo.getHeight();
            pts[6] = photo.getWidth();
            pts[7] = photo.getHeight();
        }

        //绑定，通知界面修改
        ScanManager.getInstance().setQuad(pts);
        ScanManager.getInstance().setBackground(photo);
    }

    public void handleResult(RecognitionResult result)
    {

        // A null result is ignored and leaves the scan state untouched.
        if (result == null) return;

        controller.setScanState(ScanState.SCAN_SUCCESS);

        controller.setResult(result);

        // Standard mode dispatches the result and closes the activity; custom mode only notifies
        // the host and keeps the activity open.
        if (!this.controller.isCustomMode())
        {
            controller.dispatchResult();
            this.finish();
        } else
        {
            this.controller.notifyResult(true);
        }

    }

    /**
     * Set true by the timeout handler when the flash is on, instead of failing the scan;
     * getRecognizing exposes it.
     */
    public void setRecognizing(boolean recognizing)
    {
        this.recognizing = recognizing;
    }

    public void clearOverlay()
    {
        this.overlay.refresh();
    }

    // 关闭场景
    public void back(View v)
    {
        // Bound to a view click, this reports SCAN_CANCEL and finishes in both modes; unlike
        // onBackPressed, it stores no result and releases no custom listener.
        this.controller.setScanState(ScanState.SCAN_CANCEL);
        this.controller.dispatchResult();
        this.finish();
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the ScanWorker as a Handler, or null while the camera is stopped.
     */
    public Handler getCaptureHandler()
    {
        return this.scanWorker;
    }

    /**
     * Returns the live Point that surfaceChanged updates, so callers see later size changes; it
     * stays 0,0 until the surface first reports.
     */
    public Point getPreviewSize()
    {
        return previewSize;
    }

    public CardOverlayView getOverlay()
    {
        return overlay;
    }

    //开关闪光灯
    public void flash(View v)
    {
        // Toggles the torch through CameraManager and tracks it only in this activity's flashOn;
        // the timeout handler reads ScanManager.isFlashOn instead.
        if (flashOn)
        {
            CameraManager.getInstance().turnOffFlash();
            flashOn = false;
        } else
        {
            CameraManager.getInstance().turnOnFlash();
            flashOn = true;
        }
    }


    /**
     * Gives classes in this package the main-thread handler for posting the message codes above;
     * it is null before onCreate creates it.
     */
    Handler getMessageHandler()
    {
        return messageHandler;
    }

    public boolean getRecognizing()
    {

        return recognizing;
    }

    //调用系统相册
    public void startImagePick()
    {

        // Cancelled first so the timeout can't fail the scan while the gallery is open;
        // onActivityResult restarts it on cancel when effects are enabled.
        cancelScanTimeout();

        pickingImage = true;
        if (scanWorker != null)
        {
            scanWorker.stop();
            scanWorker = null;
        }
        CameraManager.getInstance().stopPreview();

        Intent intent = null;
        // Before KitKat a generic GET_CONTENT image chooser is used; later versions pick directly
        // from the MediaStore external images collection. The answer returns to onActivityResult
        // under PHOTO_PICK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

        } else
        {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        startActivityForResult(intent, CaptureActivity.PHOTO_PICK);

    }

    public void startScanTimeout() {
        // Any pending timer is cancelled first, so calling this again restarts the countdown
        // instead of stacking two timeouts.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (scanTimeoutTask != null) {
            scanTimeoutTask.cancel();
            scanTimeoutTask = null;
        }

        scanTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts HANDLE_TIMEOUT
                // and leaves the work to the main thread.
                Message msg = messageHandler.obtainMessage(HANDLE_TIMEOUT);
                messageHandler.sendMessage(msg);
            }
        };

        scanTimer = new Timer();
        // A one-shot delay in milliseconds taken from ScanManager; messageHandler must already
        // exist, which onCreate ensures by creating it first.
        scanTimer.schedule(scanTimeoutTask, ScanManager.getInstance().getTimeout());
    }

    public void cancelScanTimeout() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (scanTimeoutTask != null) {
            scanTimeoutTask.cancel();
            scanTimeoutTask = null;
        }
    }
    void onShutterFired() {
        shutterFired = true;
        this.playShutterSound();
    }


    //处理系统相册中选图后的识别

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the picker restarts the timeout when effects are enabled and still falls
        // through to initPreview; any other non-OK code returns early and leaves the camera off.
        if (resultCode != Activity.RESULT_OK)
        {
            switch (resultCode)
            {
                case Activity.RESULT_CANCELED:
                    if (this.controller.isNeedEffect())
                        startScanTimeout();
                    break;
                default:
                    return;
            }
        } else
        {
            switch (requestCode)
            {
                case PHOTO_PICK:

                    // A fresh PhotoRecognizer handles each picked photo, and it is kept in a field
                    // so onDestroy can dismiss its progress dialog.
                    photoRecognizer = new PhotoRecognizer(this);
                    photoRecognizer.recognizePhoto(data);

                    break;
                default:
                    return;
            }

        }

        // Reached after a cancelled or successful pick; this reopens the preview that
        // startImagePick stopped, because onActivityResult runs before onResume.
        initPreview();
    }


    @Override
    public void onBackPressed()
    {
        // An empty result is stored so that consumers of a cancelled scan still get a non-null
        // RecognitionResult.
        RecognitionResult result = new RecognitionResult();
        this.controller.setScanState(ScanState.SCAN_CANCEL);
        this.controller.setResult(result);


        // Standard mode dispatches the cancel, while custom mode only releases the host's
        // listener; super then finishes the activity.
        if (!this.controller.isCustomMode()) {
            this.controller.dispatchResult();
        }
        else {
            this.controller.releaseListener();
        }

        super.onBackPressed();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//防止横屏和竖屏切换

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//导航栏半透明
        }

        if (ScanManager.getInstance().isAutoFocus())
        {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings; here it is
            // tied to ScanManager.isAutoFocus.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        this.controller = ScanManager.getInstance();

        //当进程被回收时，理应结束该Activity
        if(this.controller.getContext()==null)
        {
            AppLog.error("ProcessKilled...finish");
            this.finish();
            return;
        }

        // Must come before every findViewById below; resource ids are looked up by type and name
        // through ResourceUtils.
        this.setContentView(ResourceUtils.getResourceId("layout", "dalravex_native_preview"));


        // Initialize the util to control the camera
        CameraManager.init(getApplication());


        // An engine setup failure only shows a dialog, and onCreate keeps building the screen
        // behind it; cancelling the dialog finishes the activity.
        if (!EngineInfo.isInitialized() && !LicenseChecker.getInstance().verify(this))
        {
            AlertDialog.Builder iniErrBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            iniErrBuilder.setTitle("识别核心初始化失败\n");
            iniErrBuilder.setMessage(EngineInfo.getInitError());
            iniErrBuilder.setCancelable(true);

            iniErrBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    CaptureActivity.this.finish();
                }
            }).create().show();
        }

        // Created on the main thread, so its messages are handled there, and before
        // startScanTimeout below, which posts to it.
        messageHandler = new WeakHandler(this);

        container = (FrameLayout) findViewById(ResourceUtils.getResourceId("id", "fl_id"));


        overlay = new CardOverlayView(this, null);
        android.view.ViewGroup.LayoutParams overlayParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayParams);
        overlay.setActivity(this);

        //自定义视图，或集成标准识别框
        if (this.controller.isCustomMode())
        {
            // Custom mode shows a view supplied through ScanManager; if there is none, the
            // activity closes.
            previewView = this.controller.getPreviewView();
            if (previewView == null)
            {
                this.finish();
                return;
            }

            controller.attachActivity(this);

            // A view can have only one parent and addView throws while it still has one, so the
            // view is first detached from its previous container, which the cast requires to be a
            // FrameLayout.
            if (null != previewView.getParent())
            {
                ((FrameLayout) previewView.getParent()).removeView(previewView);
            }

            ViewGroup.LayoutParams previewParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            previewView.setLayoutParams(previewParams);

            container.addView(previewView);
        }
        else
        {
            container.addView(overlay);
        }

        //显示测试版授权信息
        showTrialDate();

        // Both flags start false, so the first onResume waits for surfaceCreated before opening
        // the camera.
        this.surfaceReady = false;
        this.pickingImage = false;

        this.flashOn = false;//默认关闭闪光灯

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // We keep the last known orientation. So if the user first orient
                // the camera then point the camera to floor or sky, we still have
                // the correct orientation.
                if (orientation >= 0 && overlay != null)
                {
                    // For example, a device reading of 80 plus a display rotation of 90 gives 170,
                    // which lies inside 165..195 and yields code 2; readings in the gaps between
                    // ranges leave the previous code unchanged.
                    int captureOrientation = orientation + getDisplayRotation();

                    // Only values above 360 are wrapped, so exactly 360 stays and still maps to
                    // code 1 through the > 345 test.
                    while (captureOrientation > 360)
                        captureOrientation -= 360;

                    if (captureOrientation < 15 || captureOrientation > 345)
                        CaptureActivity.this.orientation = 1;
                    else if (captureOrientation > 75 && captureOrientation < 105)
                        CaptureActivity.this.orientation = 4;
                    else if (captureOrientation > 165 && captureOrientation < 195)
                        CaptureActivity.this.orientation = 2;
                    else if (captureOrientation > 255 && captureOrientation < 285)
                        CaptureActivity.this.orientation = 3;

                    // The overlay is updated on each valid reading, even in custom mode where it
                    // is not in the layout.
                    overlay.setOrientation(CaptureActivity.this.orientation);
                }
            }
        }; // OrientationEventListener


        // The timeout is armed at creation only when ScanManager asks for effects; otherwise none
        // is started here.
        if (this.controller.isNeedEffect())
            startScanTimeout();


    }

    //销毁
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The timers are cancelled so that no new HANDLE_TIMEOUT is posted for a destroyed
        // activity.
        cancelScanTimeout();

        if (idleTimer != null)
        {
            idleTimer.cancel();
            idleTimer = null;
        }

        if (idleTimerTask != null)
        {
            idleTimerTask.cancel();
            idleTimerTask = null;
        }

        if (clickPlayer != null)
        {
            // Frees the MediaPlayer created by playShutterSound.
            clickPlayer.release();
            clickPlayer = null;
        }

        // In custom mode the preview view belongs to the host, so it is detached from this
        // container before the activity goes away.
        if (previewView != null)
        {
            container.removeView(previewView);
            container.removeView(overlay);
        }

        //如果Activity生命周期结束，应该取消Progress窗口
        PhotoRecognizer recognizer = this.photoRecognizer;
        // A progress dialog still showing when its activity is destroyed leaks its window, so it
        // is dismissed here.
        if(recognizer != null)
        {
            ProgressDialog progressDialog = recognizer.getProgressDialog();
            if(progressDialog != null)
            {
                AppLog.debug("onDestroy-ProgressDialog-dismiss");
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Disabled so sensor updates stop while paused; onResume enables it again.
        if (null != orientationListener)
            orientationListener.disable();

        if (null != this.scanWorker)
        {
            try
            {
                // The worker is stopped and dropped, and startCamera creates a new one when the
                // preview restarts.
                scanWorker.stop();
                scanWorker = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }

        }


        // The preview stops on every pause, including when the gallery picker covers the activity.
        CameraManager.getInstance().stopPreview();
    }


    //再次进入应用时，需要重新打开相机
    @Override
    protected void onResume()
    {
        super.onResume();

        // While a pick is pending nothing restarts here; onActivityResult's initPreview clears the
        // flag and reopens the camera.
        if (!this.pickingImage)
        {
            if (null != orientationListener)
                orientationListener.enable();

            // Kept in a field because surfaceChanged reads its size later.
            this.previewSurface = (SurfaceView) this.findViewById(ResourceUtils.getResourceId("id", "native_IDpreview_view"));
            SurfaceHolder surfaceHolder = previewSurface.getHolder();
            if (this.surfaceReady)
                startCamera(surfaceHolder);
            else
            {
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try
        {
            // Tap-to-focus is disabled below Ice Cream Sandwich.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                return false;
            }

            float tx = event.getX();
            float ty = event.getY();

            Point screenSize = CameraManager.getInstance().getScreenSize();
            // Only ACTION_UP triggers focus. On a 1920x1080 screen, taps with x > 1536 and y < 270
            // fall in the excluded top-right corner and are not consumed.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                //右上角区域的点击不触发对焦
                if (tx > (screenSize.x * 8) / 10 && ty < (screenSize.y / 4))
                {
                }
                else
                {
                    // Returns true even when no worker exists, so the tap is consumed either way.
                    if (this.scanWorker != null)
                        this.scanWorker.requestFocus();
                    return true;
                }
            }
        }
        catch (NullPointerException e)
        {
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Uses the SurfaceView's own size rather than the callback's width and height, read
        // through the previewSurface field set in onResume.
        this.previewSize.set(this.previewSurface.getWidth(), this.previewSurface.getHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the camera at most once per surface and never while a gallery pick is open; in
        // that case surfaceReady stays false, so initPreview registers the callback again later.
        if (!this.surfaceReady)
        {
            if (!this.pickingImage)
            {
                this.surfaceReady = true;
                startCamera(holder);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next resume wait for a new surfaceCreated before opening the
        // camera.
        this.surfaceReady = false;
    }

    //主线程，结果处理
    private static class WeakHandler extends Handler {

        /**
         * A weak reference in a static class, so queued messages and the timeout Timer don't keep
         * a finished activity alive; messages are dropped once it has been collected.
         */
        private WeakReference<CaptureActivity> activityRef;

        public WeakHandler(CaptureActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (activityRef.get() == null)
                return;

            int messageWhat = msg.what;

            // 识别超时或手动操作
            if (messageWhat == HANDLE_TIMEOUT)
            {
                activityRef.get().cancelScanTimeout();

                // Without a worker, meaning paused or picking an image, the timeout does nothing
                // further.
                if (activityRef.get().scanWorker == null)
                    return;

                if (activityRef.get().controller.isCustomMode())
                {
                    // Custom mode hands the current frame to the host and keeps the activity open.
                    activityRef.get().controller.showPreview(activityRef.get().scanWorker.getFrameBitmap());
                } else
                {
                    //闪光灯开启
                    if (ScanManager.getInstance().isFlashOn())
                    {
                        // With the flash on, the timeout does not fail the scan; it only marks
                        // recognizing and returns.
                        activityRef.get().setRecognizing(true);
                        return;
                    }

                    // Otherwise the scan fails with the current frame cached for the caller, then
                    // the activity closes.
                    activityRef.get().controller.setScanState(ScanState.SCAN_FAILED);
                    activityRef.get().controller.setCachedBitmap(activityRef.get().scanWorker.getFrameBitmap());
                    activityRef.get().controller.dispatchResult();
                    activityRef.get().finish();
                }
            } else if(messageWhat == HANDLE_RESULT)
            {
                // HANDLE_RESULT only closes the activity, releasing the custom-mode listener
                // first.
                if (activityRef.get().controller.isCustomMode())
                    activityRef.get().controller.releaseListener();

                activityRef.get().finish();
            }
            else if(messageWhat == AUTO_FOCUS)
            {
                //请求自动对焦
                CameraManager.getInstance().requestAutoFocus();
                //图像识别引擎，请求自动对焦
                if (activityRef.get().scanWorker != null)
                    activityRef.get().scanWorker.requestFocus();
            }
            else if(messageWhat == RELEASE_FRAME)
            {
                boolean release;
                // obj must hold a non-null Boolean because it is unboxed; true restarts the worker
                // if one exists.
                release = (Boolean) msg.obj;
                if (release && activityRef.get().scanWorker != null)
                    activityRef.get().scanWorker.start();
            }
            else if(messageWhat == PROCESS_IMAGE)
            {
                // Gallery requests arrive as messages so that they run on the main thread.
                activityRef.get().startImagePick();
            }
            else if(messageWhat == FLASH_ON)
            {
                // obj must hold a Boolean; this switches the torch directly and leaves the
                // activity's flashOn field as it was.
                boolean flashOn = (boolean) msg.obj;
                if(flashOn)
                {
                    CameraManager.getInstance().turnOnFlash();
                }else
                    {
                    CameraManager.getInstance().turnOffFlash();
                }
            }

        }

    }


    private WeakHandler messageHandler;

    private Point previewSize = new Point(0, 0);

    private boolean recognizing;

    //摄像头
    private SurfaceView previewSurface;

    /**
     * Torch state as toggled by flash(View); onCreate resets it to false.
     */
    private boolean flashOn;

    //自定义的视图
    private View previewView;


    /**
     * The scan timeout's timer and task; startScanTimeout and cancelScanTimeout always replace or
     * clear both together.
     */
    private TimerTask scanTimeoutTask;
    private Timer scanTimer;

    private TimerTask idleTimerTask;
    private Timer idleTimer;
}
