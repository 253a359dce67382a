/*
 * Turns each NV21 camera preview frame into either a card recognition result or on-screen
 * guidance, running one message at a time on the looper thread where it was created. A decode
 * message carries the frame and its size. handleMessage refreshes the preview-to-view scale and
 * calls processFrame. processFrame samples brightness for the auto torch, saves a copy of the
 * frame and picks per-card-type tuning. It then converts the frame to RGB, asks the native engine
 * for the card's four corners, checks focus, glare, bounds, size and corner angles, and runs
 * recognition. Results go to the activity's capture handler as succeeded messages, optionally only
 * after checkResult matches an earlier frame's text. The quad, hint flags and match history carry
 * over from frame to frame.
 */
package dalravex.cardrec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.AppLog;

import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.EngineInfo;
import dalravex.exocrengine.RecognitionResult;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * DecodeThread creates this handler after Looper.prepare on its own thread, so handleMessage and
 * everything it calls run on that thread.
 */
final class DecodeHandler extends Handler {


    /**
     * PRECISEMATCH accepts a new text only if it equals a stored one; FUZZYMATCH also accepts one
     * whose edit distance is at most fuzzyTolerance times the stored text's length.
     */
    public enum MatchMode {
        PRECISEMATCH, FUZZYMATCH
    }

    /**
     * Held weakly so this handler does not keep the activity reachable; get() returns null once
     * the activity is collected.
     */
    private WeakReference<CaptureActivity> activityRef;

    /**
     * Resolved from resource ids in the constructor; handleMessage matches decodeWhat and
     * quitWhat, and the other two are sent to the capture handler.
     */
    private int decodeWhat;
    private int succeededWhat;
    private int failedWhat;
    private int quitWhat;

    /**
     * checkBounds, checkArea and checkAngles each set their own flag on failure and clear the
     * other two, so after a check run at most one of these three is true; they are recomputed only
     * for sharp frames with a card.
     */
    private boolean angleError = false;//角度是否偏差过大
    private boolean areaTooSmall = false;//文本区域是否太小
    private boolean outOfBounds = false;//识别区域是否越界
    /**
     * Set from the engine's glare test; it is only shown as a hint and does not stop recognition.
     */
    private boolean reflective = false;
    private boolean blurry = false;//识别是否模糊

    /**
     * Whether the previous frame had a card, so that losing the card resets the display once
     * instead of on every empty frame.
     */
    private boolean quadFound = false;//是否检测到多边形
    private Point cameraPreviewSize = null;
    private Point viewSize = null;

    /**
     * Ratio of view size to preview size per axis, used to map frame-pixel corners onto the
     * overlay; 1.0 until the first decode message.
     */
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    /**
     * Copy of the latest scanned frame for getLastFrameBitmap; the array is replaced only when a
     * larger frame arrives, and getLastFrameBitmap sets it to null.
     */
    private byte[] lastFrame = null;

    private int cardType = DALRAVEXEngine.TYPE_IDCARD;

    /**
     * Counts checkResult calls and is not reset in this class; from the 32nd call on, checkResult
     * returns true without comparing.
     */
    private int checkCount = 0;
    /**
     * Also sets the length of recentResults, whose initializer runs after this one; changing this
     * value later does not resize that array.
     */
    private int recogFrameCount = 1;//结果比较帧数

    /**
     * Levenshtein distance: the fewest single-character insertions, deletions and substitutions
     * that turn a into b, built with two rows of the table. Example: "kitten" to "sitting" gives
     * 3. Null throws IllegalArgumentException; an empty string gives the other string's length.
     */
    public static int editDistance(String a, String b) {
        if (a == null || b == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        int n = a.length();
        int m = b.length();

        if (n == 0) {
            return m;
        } else if (m == 0) {
            return n;
        }

        // Makes a the shorter string so each row needs only min(n, m)+1 cells; distance is
        // symmetric, so the result is the same.
        if (n > m) {

            final String tmp = a;
            a = b;
            b = tmp;
            n = m;
            m = b.length();
        }

        // p is the previous row (b's first j-1 characters), d the row being filled.
        int p[] = new int[n + 1];
        int d[] = new int[n + 1];
        int _d[]; // placeholder to assist in swapping p and d

        // indexes into strings a and b
        int i; // iterates through a
        int j; // iterates through b
        char t_j; // jth character of b
        int cost; // cost
        // Row zero: turning the first i characters of a into nothing takes i deletions.
        for (i = 0; i <= n; i++) {
            p[i] = i;
        }

        for (j = 1; j <= m; j++) {
            t_j = b.charAt(j - 1);
            // Column zero: turning an empty prefix of a into b's first j characters takes j
            // insertions.
            d[0] = j;

            for (i = 1; i <= n; i++) {
                // Equal characters carry the diagonal cost over for free; otherwise it counts as
                // one substitution.
                cost = a.charAt(i - 1) == t_j ? 0 : 1;
                // minimum of cell to the left+1, to the top+1, diagonally left and up +cost
                d[i] = Math.min(
                        Math.min(d[i - 1] + 1, p[i] + 1),
                        p[i - 1] + cost);
            }

            // The filled row becomes p for the next character of b by swapping references, without
            // copying.
            _d = p;
            p = d;
            d = _d;
        }

        // our last action in the above loop was to switch d and p, so p now
        // actually has the most recent cost counts
        return p[n];
    }

    /**
     * Starts as precise; card types in the switch that do not assign it keep whatever an earlier
     * frame's type set.
     */
    private MatchMode matchMode = MatchMode.PRECISEMATCH;//匹配规则
    /**
     * Example: a stored 50-character text allows 3 edits (50 × 0.06 = 3.0), a 10-character one
     * allows none (0.6).
     */
    private float fuzzyTolerance = 0.06F;

    /**
     * These ids are what handleMessage compares against Message.what and what the capture handler
     * receives.
     */
    DecodeHandler(CaptureActivity activity) {
        activityRef = new WeakReference<>(activity);
        decodeWhat = ResourceUtils.getResourceId("id", "dalravex_msg_decode");
        succeededWhat = ResourceUtils.getResourceId("id", "dalravex_msg_decode_succeeded");
        failedWhat = ResourceUtils.getResourceId("id", "dalravex_msg_decode_failed");
        quitWhat = ResourceUtils.getResourceId("id", "dalravex_msg_quit");
    }

    /**
     * Set at construction, so the first brightness sample comes at least sampleIntervalMillis
     * after the handler is created.
     */
    private long mLastUpdateTime = System.currentTimeMillis();
    private int sampleIntervalMillis = 300;
    int historyIndex = 0;
    /**
     * Ring of the last four average-luma samples, filled with 255 so the torch cannot switch on
     * until four dark samples have been recorded.
     */
    long[] brightnessHistory = new long[]{255, 255, 255, 255};
    /**
     * Cleared when the torch is switched on, so automatic torch happens at most once per handler.
     */
    private boolean autoTorchEnabled = true;
    /**
     * A sample counts as dark when its average luma is 60 or less, because the test is strictly
     * greater than.
     */
    private long darkThreshold = 60;

    /**
     * Decode messages carry the frame in obj with width in arg1 and height in arg2; codes other
     * than decode and quit are ignored.
     */
    @Override
    public void handleMessage(Message message) {
        if (message.what == decodeWhat) {
            cameraPreviewSize = CameraManager.getInstance().getConfig().getPreviewSize();
            viewSize = activityRef.get().getPreviewSize();
            // Example: a 1920x1080 preview shown in a 960x540 view gives 0.5 on both axes.
            scaleX = ((double) viewSize.x / (double) cameraPreviewSize.x);
            scaleY = ((double) viewSize.y / (double) cameraPreviewSize.y);
            processFrame((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == quitWhat) {
            // Stops this thread's looper, which ends Looper.loop() in DecodeThread.run; messages
            // still queued are not handled.
            Looper.myLooper().quit();

        }
    }

    private int marginDivisor = 20;//多边形外边距系数
    /**
     * checkArea accepts a quad only if its area times this factor reaches the frame area, so it
     * must cover at least 1/areaFactor of the frame.
     */
    private int areaFactor = 4;//文本区域放大系数
    /**
     * Degrees: each corner angle checkAngles tests must lie strictly between 78 and 102 degrees.
     */
    private int angle = 12;//角度偏差系数
    /**
     * Corners in frame pixels as four x,y pairs, read as left-top, right-top, right-bottom,
     * left-bottom; the engine writes here, all zeros means no card, and the values stay until the
     * next detection.
     */
    private double[] quad = new double[8];
    /**
     * Card image from nativeRecoCardQuad; it is used as both bitmaps of the result.
     */
    private Bitmap rectBitmap = null;
    /**
     * When true, a result is sent only after checkResult finds it matching an earlier frame's
     * text.
     */
    private boolean confirmAcrossFrames = true;

    private int frameWidth;
    private int frameHeight;
    private byte[] rgbBuffer;

    /**
     * Steps run in this order: brightness, shutter capture, frame copy, per-type tuning, RGB
     * conversion and quad detection. When the card is lost the display is reset; when it is found,
     * focus, glare and geometry are checked and recognition runs.
     */
    private void processFrame(byte[] data, int w, int h) {

        AppLog.info("decode");

        // Runs before the activity null check and the shutter path, so it sees every frame.
        sampleBrightness(data, w, h);//检测画面亮光

        if (activityRef.get() == null) {

            return;
        }
        // A pending shutter turns this frame into a still capture instead of a scan; takeCapture
        // clears the flag, so only one frame is taken.
        if (activityRef.get().shutterFired) { // 调用拍照

            takeCapture(data, w, h);
            return;
        }

        if (lastFrame == null)
            lastFrame = new byte[data.length];
        // The copy buffer only grows; a smaller frame reuses the larger array, and
        // getLastFrameBitmap reads it using frameWidth and frameHeight.
        if (lastFrame.length < data.length) {
            lastFrame = null;

            lastFrame = new byte[data.length];
        }
        System.arraycopy(data, 0, lastFrame, 0, data.length);

        // Saved for getLastFrameBitmap and used below for the RGB buffer size, conversion,
        // detection and recognition.
        frameWidth = w;
        frameHeight = h;

        // Per-type tuning. areaFactor sets the minimum card size. confirmAcrossFrames decides
        // whether a result must match an earlier frame's result before it is reported. matchMode
        // decides whether that match is exact or by edit distance. A type that does not set
        // matchMode keeps the previous value.
        switch (ScanManager.getInstance().getCardType()) {
            case DALRAVEXCardTypeVECARD:
                cardType = DALRAVEXEngine.TYPE_VECARD;
                marginDivisor = 20;
                areaFactor = 3;
                confirmAcrossFrames = false;
                break;
            case DALRAVEXCardTypeDRCARD:
                cardType = DALRAVEXEngine.TYPE_DRCARD;
                marginDivisor = 20;
                areaFactor = 3;
                confirmAcrossFrames = false;
                break;
            case DALRAVEXCardTypeIDCARD:
                cardType = DALRAVEXEngine.TYPE_IDCARD;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = false;
                matchMode = MatchMode.PRECISEMATCH;
                break;
            case DALRAVEXCardTypePASSPORT:
                cardType = DALRAVEXEngine.TYPE_PASSPORT;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeHKIDCARD:
                cardType = DALRAVEXEngine.TYPE_HKIDCARD;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeGAJMLWNDTXZ00:
                cardType = DALRAVEXEngine.TYPE_GAJMLWNDTXZ00;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeGAJMLWNDTXZ13:
                cardType = DALRAVEXEngine.TYPE_GAJMLWNDTXZ13;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeTWJMLWNDTXZ15:
                cardType = DALRAVEXEngine.TYPE_TWJMLWNDTXZ15;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeQYYYZZ3IN1:
                cardType = DALRAVEXEngine.TYPE_QYYYZZ3IN1;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = false;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeIDCARD_TMP:
                cardType = DALRAVEXEngine.TYPE_IDCARD_TMP;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeVECARD_2RDPAGE:
                cardType = DALRAVEXEngine.TYPE_VECARD_2RDPAGE;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = false;
                break;
            case DALRAVEXCardTypeIDCARDFOREGIN:
                cardType = DALRAVEXEngine.TYPE_IDCARDFOREGIN;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = false;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeBEIJINGTONG:
                cardType = DALRAVEXEngine.TYPE_BEIJINGTONG;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = true;
                matchMode = MatchMode.FUZZYMATCH;
                break;
            case DALRAVEXCardTypeGANGAOTAI:
                cardType = DALRAVEXEngine.TYPE_GANGAOTAI;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = false;
                matchMode = MatchMode.PRECISEMATCH;
                break;
            case DALRAVEXCardTypeIDCARDAOMEN:
                cardType = DALRAVEXEngine.TYPE_IDCARDAOMEN;
                marginDivisor = 20;
                areaFactor = 5;
                confirmAcrossFrames = false;
                matchMode = MatchMode.FUZZYMATCH;
                break;
        }

        // Without the engine the method returns here, so this frame gets no display update and no
        // failed message.
        if (EngineInfo.isReady() == false) {
            AppLog.info("DictManager.hasInit()->false");
            return;

        }

        // The buffer holds 3 bytes per pixel and is reallocated only when a larger frame arrives.
        if (rgbBuffer == null || rgbBuffer.length < frameWidth * frameHeight * 3)
            rgbBuffer = new byte[frameWidth * frameHeight * 3];

        // Example: a 1920x1080 frame needs 1920 × 1080 × 3 = 6,220,800 bytes of rgbBuffer.
        DALRAVEXEngine.nativeNV21toRGB888(data, frameWidth, frameHeight, rgbBuffer);

        // While ScanManager reports busy, detection is skipped and quad keeps the previous frame's
        // corners, which the steps below then use with the new frame.
        if (!ScanManager.getInstance().isBusy()) {

            AppLog.info("isPause()->false");
            DALRAVEXEngine.nativeDetectCardQuad(rgbBuffer, frameWidth, frameHeight, quad, 0);
        }

        // All eight coordinates zero is how the engine reports no card.
        if (quad[0] == 0 && quad[1] == 0 && quad[2] == 0 && quad[3] == 0 && quad[4] == 0 && quad[5] == 0 && quad[6] == 0
                && quad[7] == 0) {
            // Only the first empty frame after a found one updates the display.
            if (quadFound != false) {

                AppLog.info("isSuccessQuad->false");
                quadFound = false;
                if (!ScanManager.getInstance().isCustomMode()) { // 普通模式

                    // Normal mode: give the overlay the zeroed quad and reset its state.
                    activityRef.get().getOverlay().setQuad(quad);
                    activityRef.get().getOverlay().resetState();
                } else { // 自定义模式

                    // Custom mode: clear all five hints and draw the zeroed corners through
                    // ScanManager.
                    PointF leftTop = new PointF((float) quad[0], (float) quad[1]);
                    PointF rightTop = new PointF((float) quad[2], (float) quad[3]);
                    PointF rightBottom = new PointF((float) quad[4], (float) quad[5]);
                    PointF leftBottom = new PointF((float) quad[6], (float) quad[7]);
                    ScanManager.getInstance().showError(false, false, false, false, false, activityRef.get().getOrientation());
                    ScanManager.getInstance().drawCustomRect(leftTop, rightTop, leftBottom, rightBottom);
                }
            }
        } else {

            quadFound = true;
            AppLog.info("isSuccessQuad->success");
            // The scaled copy is for drawing; quad stays in frame pixels for the checks and
            // recognition. Example: x = 800 with scaleX 0.5 is drawn at 400.
            double[] scaledQuad = new double[8];
            scaledQuad[0] = (quad[0] * scaleX);
            scaledQuad[1] = (quad[1] * scaleY);

            scaledQuad[2] = (quad[2] * scaleX);
            scaledQuad[3] = (quad[3] * scaleY);

            scaledQuad[4] = (quad[4] * scaleX);
            scaledQuad[5] = (quad[5] * scaleY);

            scaledQuad[6] = (quad[6] * scaleX);
            scaledQuad[7] = (quad[7] * scaleY);


            // Focus is measured over the whole frame. Below 3.5 the frame is marked blurry and
            // glare, geometry checks and recognition are skipped, so the other hint flags keep
            // their earlier values.
            float focusScore = DALRAVEXEngine.nativeGetFocusScore(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight);
            if (focusScore < 3.5f) {
                blurry = true;
            } else {
                blurry = false;

                int reflectiveFlag = DALRAVEXEngine.nativeISImageReflective(data, w, h, 0, 0, w, h, 255);
                if (reflectiveFlag == 1) {
                    reflective = true;
                } else {
                    reflective = false;
                }
                // Recognition runs only when bounds, area and angles all pass.
                if (checkQuad(quad, w, h)) {
                    String text = null;
                    // The engine writes its text here; it is read up to the first zero byte.
                    byte[] recognitionText = new byte[4096];
                    if (rectBitmap != null) {
                        rectBitmap = null;
                    }
                    long startTime = System.currentTimeMillis();
                    // The engine crops the card from the RGB frame at quad and writes text; a null
                    // bitmap means nothing is sent for this frame.
                    rectBitmap = DALRAVEXEngine.nativeRecoCardQuad(rgbBuffer, frameWidth, frameHeight, quad, recognitionText, recognitionText.length, 1, cardType);
                    long endTime = System.currentTimeMillis();

                    if (rectBitmap != null) {
                        AppLog.info("nativeRecoCardQuad->success");
                        int len = 0;
                        // Finds the first zero byte; if there is none, all 4096 bytes are decoded.
                        while (len < recognitionText.length) {
                            if (recognitionText[len] == 0) {
                                break;
                            } else {
                                len++;
                            }
                        }
                        //截取的一部分
                        try {
                            // Decoded as GBK; an UnsupportedEncodingException is caught below and
                            // drops this frame's result.
                            text = new String(recognitionText, 0, len, "gbk");

                            RecognitionResult result = new RecognitionResult();
                            result.setData(text, rectBitmap, rectBitmap);

                            // With confirmation on, the result is sent only when checkResult
                            // reports a match; otherwise each recognised frame is sent right away.
                            if (confirmAcrossFrames != false) {
                                boolean checkRet = checkResult(result);

                                if (checkRet == true) {
                                    // The succeeded message carries the RecognitionResult as obj.
                                    Message message = Message.obtain(activityRef.get().getCaptureHandler(), succeededWhat, result);
                                    message.sendToTarget();
                                }

                            } else {

                                Message message = Message.obtain(activityRef.get().getCaptureHandler(), succeededWhat, result);
                                message.sendToTarget();
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            // Runs for every frame with a card, including blurry frames and frames that failed the
            // checks.
            if (!ScanManager.getInstance().isCustomMode()) { // 普通模式

                activityRef.get().getOverlay().setQuad(scaledQuad);
                activityRef.get().getOverlay().setHints(areaTooSmall, outOfBounds, angleError, reflective, blurry);
                activityRef.get().getOverlay().postInvalidate();

            } else { // 自定义模式
                PointF leftTop = new PointF((float) scaledQuad[0], (float) scaledQuad[1]);
                PointF rightTop = new PointF((float) scaledQuad[2], (float) scaledQuad[3]);
                PointF rightBottom = new PointF((float) scaledQuad[4], (float) scaledQuad[5]);
                PointF leftBottom = new PointF((float) scaledQuad[6], (float) scaledQuad[7]);
                // showError takes the same five flags as setHints, but in the order blurry,
                // reflective, area, bounds, angle.
                ScanManager.getInstance().showError(blurry, reflective, areaTooSmall, outOfBounds, angleError, activityRef.get().getOrientation());
                ScanManager.getInstance().drawCustomRect(leftTop, rightTop, leftBottom, rightBottom);
            }
        }

        // Sent for every frame that reaches here, including one that has just sent a succeeded
        // message, so the capture handler receives both.
        Message.obtain(activityRef.get().getCaptureHandler(), failedWhat).sendToTarget();

    }

    /**
     * 检查多边形
     */
    private boolean checkQuad(final double[] quadPoints, final int w, final int h) {

        // Short-circuit order: area is checked only for a quad in bounds, and angles only for one
        // large enough; the first failing check sets the single hint shown.
        return checkBounds(quadPoints, w, h) && checkArea(quadPoints, w, h)
                && checkAngles(quadPoints, w, h);
    }

    /**
     * 检查多边形是否越界
     */
    private boolean checkBounds(final double[] quadPoints, final int w, final int h) {

        Rect screenRect = new Rect();
        // The allowed margin is h/marginDivisor on every side, for both axes. For example, h=1080 and
        // marginDivisor=20 give 54 pixels.
        int minX = 0 - h / marginDivisor;
        int minY = 0 - h / marginDivisor;
        int maxX = w + h / (marginDivisor);
        int maxY = h + h / (marginDivisor);
        // Example: w = 1920, h = 1080 and marginDivisor 20 give the rectangle (-54, -54, 1974,
        // 1134).
        screenRect.set(minX, minY, maxX, maxY);

        // 转换为int后, Rect类的contains函数才能判断是包含点
        Point leftTop = new Point((int) quadPoints[0], (int) quadPoints[1]);
        // Casts truncate toward zero, so a corner at -54.7 becomes -54 and stays inside.
        Point rightTop = new Point((int) quadPoints[2], (int) quadPoints[3]);
        Point rightBottom = new Point((int) quadPoints[4], (int) quadPoints[5]);
        Point leftBottom = new Point((int) quadPoints[6], (int) quadPoints[7]);

        // Rect.contains includes the left and top edges but not the right and bottom, so a corner
        // at exactly maxX or maxY fails.
        if (!(screenRect.contains(leftTop.x, leftTop.y) && screenRect.contains(rightTop.x, rightTop.y)
                && screenRect.contains(leftBottom.x, leftBottom.y) && screenRect.contains(rightBottom.x, rightBottom.y))) {

            // Shows only the out-of-bounds hint.
            outOfBounds = true;
            angleError = areaTooSmall = false;

            return false;
        }

        outOfBounds = false;
        return true;
    }

    /**
     * 检查多边形的面积
     */
    private boolean checkArea(final double[] quadPoints, final int w, final int h) {

        // Example: 1920 × 1080 = 2,073,600; with areaFactor 5 the quad needs at least 414,720
        // square pixels.
        float imgArea = w * h; // 图像像素面积

        // Corners are truncated to int, and pointDistance truncates each length too, so the area
        // is approximate.
        Point leftTop = new Point((int) quadPoints[0], (int) quadPoints[1]);
        Point rightTop = new Point((int) quadPoints[2], (int) quadPoints[3]);
        Point rightBottom = new Point((int) quadPoints[4], (int) quadPoints[5]);
        Point leftBottom = new Point((int) quadPoints[6], (int) quadPoints[7]);

        pointDistance(leftTop, leftBottom);
        float rightSide = pointDistance(rightTop, rightBottom);
        float diagonalA = pointDistance(leftTop, rightBottom);
        float diagonalB = pointDistance(rightTop, leftBottom);
        float bottomSide = pointDistance(leftBottom, rightBottom);
        float topSide = pointDistance(leftTop, rightTop);
        // Heron's formula for the triangle left-top, right-top, right-bottom, from its
        // half-perimeter and three sides.
        float halfPerimeterA = (topSide + diagonalA + rightSide) / 2.f;
        float triangleAreaA = (float) Math.sqrt((halfPerimeterA * (halfPerimeterA - topSide) * (halfPerimeterA - diagonalA) * (halfPerimeterA - rightSide)));
        // Second triangle: right-top, right-bottom, left-bottom, sharing the right side with the
        // first; the two areas are summed.
        float halfPerimeterB = (diagonalB + rightSide + bottomSide) / 2.f;
        // A negative product under the root, possible when rounding flattens a triangle, gives
        // NaN, and NaN makes the test below false.
        float triangleAreaB = (float) Math.sqrt(halfPerimeterB * (halfPerimeterB - diagonalB) * (halfPerimeterB - rightSide) * (halfPerimeterB - bottomSide));

        float quadArea = triangleAreaA + triangleAreaB; // 多边形面积
        AppLog.info("vertexarea:" + quadArea + "\nimarea:" + imgArea + "\nareaScale:" + areaFactor);

        if (quadArea * areaFactor >= imgArea) {

            areaTooSmall = false;
            return true;
        } else {

            areaTooSmall = true;
            outOfBounds = angleError = false; // 隐藏其他提示
        }

        return false;
    }

    /**
     * Encodes the NV21 frame as a quality-100 JPEG, decodes it to a Bitmap and passes it to the
     * activity's detectCardQuad; returns false if encoding throws or decoding gives null.
     */
    private boolean takeCapture(byte[] data, int w, int h) {

        AppLog.info("takeCapture");
        Bitmap bitmap;
        // Cleared first, so a failed capture is not retried on the next frame.
        activityRef.get().shutterFired = false;
        try {
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, w, h), 100, out);
            bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        } catch (Exception e) {

            return false;
        }
        if (bitmap == null) {

            return false;
        }
        activityRef.get().detectCardQuad(bitmap);

        return true;

    }


    /**
     * 检查多边形的角度
     */
    private boolean checkAngles(final double[] quadPoints, final int w, final int h) {
        PointF leftTop = new PointF((float) quadPoints[0], (float) quadPoints[1]);
        PointF rightTop = new PointF((float) quadPoints[2], (float) quadPoints[3]);
        PointF rightBottom = new PointF((float) quadPoints[4], (float) quadPoints[5]);
        PointF leftBottom = new PointF((float) quadPoints[6], (float) quadPoints[7]);
        // Each value is the angle, in radians, at the first point between the rays to the other
        // two points.
        float cornerAngleLT = angleAt(leftTop, rightTop, rightBottom);
        float cornerAngleRT = angleAt(rightTop, leftTop, leftBottom);
        float cornerAngleLB = angleAt(leftBottom, rightTop, rightBottom);
        float cornerAngleRB = angleAt(rightBottom, leftTop, leftBottom);

        // With angle 12 the allowed band is π/2 ± 12π/180, about 1.3614 to 1.7802 radians, with
        // both ends excluded.
        if (cornerAngleLT >= (Math.PI / 2 + this.angle * Math.PI / 180)
                || cornerAngleLT <= (Math.PI / 2 - this.angle * Math.PI / 180)) {

            // A failing corner shows only the angle hint.
            outOfBounds = false;
            areaTooSmall = false;
            angleError = true;
            return false;
        } else {

            if (cornerAngleRT >= (Math.PI / 2 + this.angle * Math.PI / 180)
                    || cornerAngleRT <= (Math.PI / 2 - this.angle * Math.PI / 180)) {

                outOfBounds = false;
                areaTooSmall = false;
                angleError = true;
                return false;
            } else {

                if (cornerAngleLB >= (Math.PI / 2 + this.angle * Math.PI / 180)
                        || cornerAngleLB <= (Math.PI / 2 - this.angle * Math.PI / 180)) {

                    outOfBounds = false;
                    areaTooSmall = false;
                    angleError = true;
                    return false;
                }
            }
        }

        // Checked after the nested chain; a failure here sets the same flags.
        if (cornerAngleRB >= (Math.PI / 2 + this.angle * Math.PI / 180)
                || cornerAngleRB <= (Math.PI / 2 - this.angle * Math.PI / 180)) {

            outOfBounds = false;
            areaTooSmall = false;
            angleError = true;
            return false;
        }

        angleError = false;

        return true;
    }

    /**
     * 角度计算公式
     *
     * @return 角
     */
    float angleAt(final PointF pointA, final PointF pointB, final PointF pointC) {

        // Unsigned angle between rays A→B and A→C. atan2 is given (x, y), so directions are
        // measured from the y axis; this mirrors both rays alike and leaves their difference
        // unchanged. Example: A = (0,0), B = (1,0), C = (0,1) gives |0 − π/2| = π/2.
        final float x0 = pointB.x - pointA.x;
        final float y0 = pointB.y - pointA.y;

        final float x1 = pointC.x - pointA.x;
        final float y1 = pointC.y - pointA.y;

        final float directionB = (float) Math.atan2(x0, y0);
        final float directionC = (float) Math.atan2(x1, y1);

        // The raw difference lies in [0, 2π); values above π are folded, so 3π/2 becomes π/2.
        float angle = Math.abs(directionC - directionB);
        if (angle > Math.PI) {
            angle = (float) (2 * Math.PI) - angle;
        }

        return angle;
    }

    /**
     * 两点距离
     */
    int pointDistance(final Point a, final Point b) {
        // Integer distance, truncated: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        final int x = a.x - b.x;
        final int y = a.y - b.y;
        return (int) Math.sqrt(x * x + y * y);
    }

    /**
     * Encodes the saved frame as a quality-80 JPEG using the last frame's width and height, then
     * decodes it; returns null when nothing is saved or encoding throws.
     */
    public Bitmap getLastFrameBitmap() {
        if (lastFrame == null) {
            return null;
        }
        try {
            YuvImage yuv = new YuvImage(lastFrame, ImageFormat.NV21, frameWidth, frameHeight, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 80, out);
            return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());

        } catch (Exception e) {

            return null;
        } finally {
            // The saved frame is dropped whether or not encoding worked, so a second call before
            // another frame is scanned returns null.
            lastFrame = null;// 释放内存

        }
    }

    private int resultIndex = 0;
    /**
     * One slot (recogFrameCount), so only the latest unmatched text is kept.
     */
    private String recentResults[] = new String[recogFrameCount];

    /**
     * Returns true when the new text matches the stored one, or from the 32nd call on. With one
     * slot, the first call only stores its text and returns false. Each later call compares; on a
     * match it returns true without storing, and otherwise it replaces the stored text.
     */
    public boolean checkResult(RecognitionResult result) {
        if (checkCount++ > 30) {
            return true;

        }


        /**
         * 结果比较
         */
        AppLog.info("result:" + result.getText());

        int count = recogFrameCount;

        // Comparison starts only once resultIndex has passed the last slot, that is, once the
        // buffer is full.
        if (resultIndex + 1 > count) {
            matchCount = 0;
            for (int i = 0; i < count; i++) {
                if (recentResults[i] != null) {
                    String previous = recentResults[i];
                    if (matchMode == MatchMode.PRECISEMATCH) {
                        if (previous.equals(result.getText())) {
                            matchCount++;
                            // One match is enough, because matchCount is reset above and the test
                            // is >= 1.
                            if (matchCount >= 1) {
                                return true;
                            }
                        }
                    } else if (matchMode == MatchMode.FUZZYMATCH) {

                        int distance = editDistance(previous, result.getText());
                        // Example: a stored 20-character text allows 1 edit (20 × 0.06 = 1.2).
                        if (distance <= previous.length() * this.fuzzyTolerance) {
                            matchCount++;
                            if (matchCount >= 1) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Wraps the write position back to slot 0.
        if (resultIndex + 1 > recogFrameCount) {
            resultIndex = 0;
        }
        recentResults[resultIndex] = result.getText();
        resultIndex++;
        return false;
    }

    private int matchCount = 0;

    /**
     * Averages frame luma at most every 300 ms and keeps the last four averages; when all four are
     * dark it switches the torch on once. In custom mode each average is also reported as
     * progress.
     */
    private void sampleBrightness(byte[] data, int w, int h) {
        long t = System.currentTimeMillis();

        // Brightness is sampled at most once every sampleIntervalMillis (300 ms).
        if (t - mLastUpdateTime < sampleIntervalMillis) {
            return;
        }
        mLastUpdateTime = t;

        int frameSize = w * h;
        // NV21: Y 平面加上一半大小的 UV 平面
        if (Math.abs(data.length - frameSize * 1.5f) < 1e-5f) {

            // Reached only when the buffer is exactly 1.5 bytes per pixel, the NV21 size; other
            // lengths skip the sample.
            long totalY = 0;
            // Sums every tenth byte of the Y plane, the first w*h bytes.
            for (int i = 0; i < frameSize; i += 10) {
                totalY += data[i] & 0xFF;
            }
            // Example: 1920x1080 gives 207,360 samples, so a sum of 20,736,000 averages to 100; t
            // now holds brightness, not time.
            t = totalY / (frameSize / 10);

            int historyLength = this.brightnessHistory.length;
            // Wrapped before writing, so the four slots are overwritten in turn.
            historyIndex = historyIndex % historyLength;
            this.brightnessHistory[historyIndex] = t;

            historyIndex += 1;

            boolean allDark = true;

            for (int i = 0; i < historyLength; i++) {
                if (this.brightnessHistory[i] > darkThreshold) {
                    allDark = false;
                }
            }
            if (allDark) {

                // The torch turns on only while auto torch is still enabled, outside custom mode,
                // and when isSoundOn() returns true.
                if (this.autoTorchEnabled != false && ScanManager.getInstance().isCustomMode() == false && ScanManager.getInstance().isSoundOn() == true) {

                    this.autoTorchEnabled = false;
                    activityRef.get().getOverlay().setLightOn(true);
                    CameraManager.getInstance().turnOnFlash();
                    activityRef.get().getOverlay().resetState();
                }
            }
            if (ScanManager.getInstance().isCustomMode()) {

                ScanManager.getInstance().updateProgress(t);
            }
        }
    }

}
