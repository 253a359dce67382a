/*
 * Draws the scanning overlay on a camera preview: it dims the screen outside a detected card
 * quadrilateral and outlines it in white or red. It also draws the flash, cancel and optional
 * image-pick buttons, a rotated warning line, an optional powered-by text with logo, a shutter
 * image while recognizing, and one red hint chosen by priority. Callers push state with setQuad,
 * setHints, setOrientation and setActivity, then redraw with refresh or resetState. Taps are
 * matched against fixed boxes built in the constructor from the real screen size, and most texts,
 * sizes and flags come from the ScanManager singleton.
 */
package dalravex.cardrec;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class CardOverlayView extends View {

    //提示信息
    private String poweredByText = "\u672c\u6280\u672f\u7531\u793a\u4f8b\u79d1\u6280\u652f\u6301";
    private int poweredTextSize = 40;
    private int hintTextSize = 40;
    /**
     * Default hint texts; the constructor replaces the corner, distance and distortion hints from
     * ScanManager, while the glare and blur hints keep these values.
     */
    private String hintCornerMissing = "\u7f3a\u89d2\uff0c\u8bf7\u653e\u7f6e\u5230\u5c4f\u5e55\u4e2d\u95f4";
    private String hintDistorted = "\u53d8\u5f62\u8fc7\u5927\uff0c\u8bf7\u653e\u6b63\u4e00\u70b9";
    private String hintTooFar = "\u8ddd\u79bb\u592a\u8fdc\uff0c\u8bf7\u9760\u8fd1\u5c4f\u5e55\u4e00\u4e9b";
    private String hintGlare = "\u56fe\u50cf\u6709\u53cd\u5149\uff0c\u8bf7\u8c03\u6574\u5149\u7ebf";
    private String hintBlur = "\u56fe\u50cf\u6a21\u7cca\uff0c\u8bf7\u8c03\u6574\u8ddd\u79bb";
    private boolean showSecondary = false;
    /**
     * Display density divided by 1.5, used only to size the button drawers: a density of 3.0 gives
     * 2.0, so each drawer is 120 by 120.
     */
    private float density = 1.0F;
    private int warningX = 400;
    private String warningText = "\u4e0d\u8981\u518d\u76f8\u4f3c\u80cc\u666f\u73af\u5883\u4f7f\u7528";
    private int warningTextSize = 40;
    private int warningColor = 0xFFFFFF;
    /**
     * Full display size in pixels from getRealScreenSize; bounds the dimmed path and places the
     * bottom, middle and shutter hit boxes.
     */
    private Point screenSize = null;
    /**
     * Written by setHints and cleared by resetState; any true flag turns the outline red and
     * selects the hint text in onDraw.
     */
    private boolean tooFar = false;
    private boolean cornerMissing = false;
    private boolean tooDistorted = false;
    private boolean glare = false;
    private boolean blurry = false;

    /**
     * Static, so all instances share one flash state; taps on the top box toggle it together with
     * the camera flash.
     */
    public static boolean lightOn; //闪光灯状态
    private Bitmap logoBitmap;
    private Bitmap takePhotoBitmap;
    private CaptureActivity activity;
    private Context context;
    private Paint paint;
    private int orientation;
    /**
     * Eight coordinates as x,y pairs for the top-left, top-right, bottom-left and bottom-right
     * corners, in that order; null skips the dimming layer.
     */
    private double[] quad;
    private Rect textBounds;
    private android.graphics.Path outerPath;
    private android.graphics.Path quadPath;

    private final FlashDrawer topButton;
    private final QuadBackdrop bottomButton;
    private final QuadOverlay middleButton;

    private final Drawable tipsBackground;

    /**
     * Hit boxes in view pixels used by onTouchEvent; the top, bottom and middle ones are 60 by 60
     * and centred at x 120, e.g. at y 60, 960 and 1860 on a 1920-pixel-high screen.
     */
    private Rect topRect;
    private Rect bottomRect;
    private Rect middleRect;
    private Rect takePhotoRect;

    public CardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.textBounds = new Rect();
        this.outerPath = new android.graphics.Path();
        this.quadPath = new android.graphics.Path();
        // context must be set before getRealScreenSize, which reads it, and screenSize must exist
        // before the hit boxes below use it.
        this.context = context;
        this.screenSize = getRealScreenSize();
        int margin = screenSize.x / 20;
        new Rect(-margin, -margin, screenSize.x + margin, screenSize.y + margin);
        showSecondary = ScanManager.getInstance().isShowGuide();
        this.density = this.getResources().getDisplayMetrics().density / 1.5F;
        Resources resource = this.getResources();
        int drawId = ResourceUtils.getResourceId("drawable", "dalravex_logo");
        logoBitmap = BitmapFactory.decodeResource(resource, drawId);
        drawId = ResourceUtils.getResourceId("drawable", "dalravex_bt_takephoto");
        takePhotoBitmap = BitmapFactory.decodeResource(resource, drawId);

        hintCornerMissing = ScanManager.getInstance().getCornerHint();
        hintTooFar = ScanManager.getInstance().getDistanceHint();
        hintDistorted = ScanManager.getInstance().getDistortionHint();

        this.topButton = new FlashDrawer(60.0F * this.density, 60.0F * this.density, context);
        this.bottomButton = new QuadBackdrop(60.0F * this.density, 60.0F * this.density, context);
        this.middleButton = new QuadOverlay(60.0F * this.density, 60.0F * this.density, context);

        topRect = ResourceUtils.centeredRect(new Point(120, 60), 60, 60);
        bottomRect = ResourceUtils.centeredRect(new Point(120, screenSize.y - 60), 60, 60);
        middleRect = ResourceUtils.centeredRect(new Point(120, screenSize.y >> 1), 60, 60);
        // The box is centred on the bitmap drawn in onDraw, whose top-left corner is at x - 500 and
        // half the bitmap height above the middle, so the hit box lines up with it.
        takePhotoRect = ResourceUtils.centeredRect(new Point(screenSize.x - 500 + takePhotoBitmap.getWidth() / 2, screenSize.y / 2), takePhotoBitmap.getWidth(), takePhotoBitmap.getHeight());


        lightOn = false;

        drawId = ResourceUtils.getResourceId("drawable", "dalravex_view_tipsbackground");
        tipsBackground = getResources().getDrawable(drawId);

        warningX = ScanManager.getInstance().getCropSize();
        warningText = ScanManager.getInstance().getIgnoreBackgroundHint();
        warningTextSize = ScanManager.getInstance().getHintTextSize();
        warningColor = ScanManager.getInstance().getHintColor();
    }


    /**
     * outerPath runs from the origin around the quad and back, then around the screen in the
     * opposite turning direction; under Path's default non-zero winding fill the two loops cancel
     * inside the quad, so filling darkens only the area around it, provided the corners come in
     * the order described for quad.
     */
    private void drawQuad(Canvas canvas, double[] quad, Paint paint) {
        // An all-zero array means nothing was detected, so nothing is drawn.
        if (quad[0] == 0 && quad[1] == 0 && quad[2] == 0 && quad[3] == 0
                && quad[4] == 0 && quad[5] == 0 && quad[6] == 0 && quad[7] == 0) {
            return;
        }
        canvas.save();
        PointF topLeft = new PointF((float) quad[0], (float) quad[1]);
        PointF topRight = new PointF((float) quad[2], (float) quad[3]);
        PointF bottomLeft = new PointF((float) quad[4], (float) quad[5]);
        PointF bottomRight = new PointF((float) quad[6], (float) quad[7]);

        outerPath.reset();
        outerPath.moveTo(0, 0);
        outerPath.lineTo(topLeft.x, topLeft.y);
        outerPath.lineTo(topRight.x, topRight.y);
        outerPath.lineTo(bottomRight.x, bottomRight.y);
        outerPath.lineTo(bottomLeft.x, bottomLeft.y);
        outerPath.lineTo(topLeft.x, topLeft.y);
        outerPath.lineTo(0, 0);
        outerPath.lineTo(0, screenSize.y);
        outerPath.lineTo(screenSize.x, screenSize.y);
        outerPath.lineTo(screenSize.x, 0);
        outerPath.lineTo(0, 0);
        outerPath.setLastPoint(0, 0);
        outerPath.close();

        //画框
        quadPath.reset();
        quadPath.moveTo(topLeft.x, topLeft.y);
        quadPath.lineTo(topRight.x, topRight.y);
        quadPath.lineTo(bottomRight.x, bottomRight.y);
        quadPath.lineTo(bottomLeft.x, bottomLeft.y);
        quadPath.lineTo(topLeft.x, topLeft.y);
        quadPath.setLastPoint(topLeft.x, topLeft.y);
        quadPath.close();

        //四个角点都非零时才填充并画框
        if (quad[0] != 0 && quad[1] != 0 && quad[2] != 0 && quad[3] != 0
                && quad[4] != 0 && quad[5] != 0 && quad[6] != 0 && quad[7] != 0) {


            // The dim fill uses the caller's paint; the same paint then becomes a 6-pixel stroke
            // so the outline lands on top. A quad with any single zero coordinate, such as a
            // corner at x 0, is built but not drawn.
            canvas.drawPath(outerPath, paint);
            int color = Color.WHITE;
            if (tooDistorted || cornerMissing || tooFar || glare || blurry)
                color = Color.RED;
            paint.setColor(color);
            paint.setAlpha(500);
            paint.setStrokeWidth(6F);
            paint.setStyle(Paint.Style.STROKE );
            //可以画多边形区域
            canvas.drawPath(quadPath, paint);
        }
    }

    /**
     * Clears every flag and schedules a redraw with postInvalidate, which may be called off the UI
     * thread; in custom mode ScanManager.showError then receives the all-false flags and the
     * current orientation.
     */
    public void resetState() {
        tooFar = false;
        cornerMissing = false;
        tooDistorted = false;
        glare = false;
        blurry = false;
        postInvalidate();
        if (ScanManager.getInstance().isCustomMode()) {
            ScanManager.getInstance().showError(blurry, glare, tooFar, cornerMissing, tooDistorted, orientation);
        }
    }

    /**
     * Only stores the flags; nothing is redrawn until refresh or another invalidation.
     */
    public void setHints(boolean tooFar, boolean cornerMissing, boolean tooDistorted, boolean glare, boolean blurry) {
        this.tooFar = tooFar;
        this.cornerMissing = cornerMissing;
        this.tooDistorted = tooDistorted;
        this.glare = glare;
        this.blurry = blurry;
    }

    /**
     * Uses invalidate, so unlike resetState it must run on the UI thread.
     */
    public void refresh() {
        invalidate();
    }

    /**
     * Starts from DisplayMetrics, which can be smaller than the full panel, then asks for the raw
     * size by reflection: getRawHeight and getRawWidth on API 14 to 16, getRealSize from 17 on. An
     * exception keeps the values already read.
     */
    public Point getRealScreenSize() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                height = ((Integer) Display.class.getMethod("getRawHeight", new Class[0]).invoke(display, new Object[0])).intValue();
                width = ((Integer) Display.class.getMethod("getRawWidth", new Class[0]).invoke(display, new Object[0])).intValue();
            } catch (Exception ex) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", new Class[]{Point.class}).invoke(display, new Object[]{realSize});
                height = realSize.y;
                width = realSize.x;
            } catch (Exception ex) {
            }
        }
        return new Point(width, height);
    }

    /**
     * Layers are drawn bottom to top: dim and outline, middle button, flash and cancel buttons,
     * warning, shutter, powered-by text, hint. setActivity must have been called, since activity
     * is read on every frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Log.e("22","onDraw");
        // 绘制黑色“回”字区域
        if (quad != null) {
            // The shared paint may still be in stroke mode from the last frame, so it is reset;
            // 0x000000 has zero alpha, and setAlpha then makes it black at 160 of 255.
            paint.reset();
            paint.setColor(0x000000);
            paint.setAlpha(0xa0);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            drawQuad(canvas, quad, paint);
        }

        if (showSecondary) {
            canvas.save();
            canvas.translate(middleRect.exactCenterX(), middleRect.exactCenterY());
            middleButton.draw(canvas,context);
            canvas.restore();
        }

        canvas.save();
        // The top drawer sits 30 pixels below its hit box centre and the bottom one 30 above, e.g.
        // y 90 for a centre of 60; the boxes themselves do not move.
        canvas.translate(topRect.exactCenterX(), topRect.exactCenterY() + 30);
        this.topButton.drawFlash(canvas,context);
        canvas.restore();

        canvas.save();
        canvas.translate(bottomRect.exactCenterX(), bottomRect.exactCenterY() - 30);
        this.bottomButton.drawBackdrop(canvas,context);
        canvas.restore();

        canvas.save();
        paint.reset();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(warningColor);
        paint.setTextSize(warningTextSize);
        // Text is placed at x warningX and mid height and turned to run bottom to top; it is drawn
        // only when ScanManager.isShowLight is true.
        canvas.translate(warningX, this.getHeight() >> 1);
        canvas.rotate(-90);
        if (ScanManager.getInstance().isShowLight())
            canvas.drawText(warningText, 0, 0, paint);
        canvas.restore();

        if (activity.getRecognizing()) {
            canvas.save();
            paint.reset();
            // The shift binds after the subtraction, so y is (height - bitmap height) / 2, e.g.
            // 860 for 1920 and 200; this lines up with takePhotoRect only when the view is as
            // large as the real screen.
            canvas.translate(getWidth() - 500, getHeight() - takePhotoBitmap.getHeight() >> 1);
            canvas.drawBitmap(takePhotoBitmap, 0, 0, paint);
            canvas.restore();
        }

        canvas.save();
        if (ScanManager.getInstance().isShowTip()) {
            paint.reset();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            paint.setTextSize(poweredTextSize);
            canvas.translate(getWidth() - 150, getHeight() >> 1);
            canvas.rotate(-90);
            canvas.drawText(poweredByText, 0, 0, paint);
            // Half the text width is estimated as characters times size over two, so a
            // 10-character line at size 40 puts the logo from 200 plus its width to 200 before the
            // centre, ending where the text starts. The y offset binds as (logo height + size) /
            // 2, e.g. 50 for 60 and 40.
            int logoOffsetX = (poweredByText.length() * poweredTextSize >> 1) + logoBitmap.getWidth();
            int logoOffsetY = logoBitmap.getHeight() + poweredTextSize >> 1;
            canvas.drawBitmap(logoBitmap, -logoOffsetX, -logoOffsetY, paint);
        }
        canvas.restore();

        // Stays empty when no flag is set, which ends onDraw before any hint is drawn.
        String text = "";
        // Later assignments win, so the priority from lowest to highest is blur, glare, corner
        // missing or too distorted, too far; only one of the else-if branch is taken, with too far
        // first.
        if (blurry) {
            text = hintBlur;
        }
        if (glare) {
            text = hintGlare;
        }

        if (tooFar) {
            text = hintTooFar;
        } else if (cornerMissing) {
            text = hintCornerMissing;
        } else if (tooDistorted) {
            text = hintDistorted;
        }

        if (text.equals("")) return;
        paint.reset();
        paint.setColor(0xffff0000);
        paint.setTextSize(hintTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        textBounds.set(0, 0, 0, 0);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Centres the measured box on x 0 to match the centred text, then pads it by twice the
        // text size sideways and half of it vertically: a 300-wide text at size 40 gets a
        // background from -230 to 230.
        textBounds.offset(-textBounds.width() / 2, 0);
        textBounds.set(textBounds.left - hintTextSize * 2, textBounds.top - (hintTextSize >> 1), textBounds.right
                + hintTextSize * 2, textBounds.bottom + (hintTextSize >> 1));
        canvas.save();
        canvas.translate(getWidth() >> 1, getHeight() >> 1);  //画布的中心区域
        // 1 keeps the canvas upright, 2 turns it upside down, 3 and 4 both turn it by -90 degrees,
        // and any other value leaves it unrotated; background and text share the transform.
        switch (orientation) {
            case 1:
                canvas.rotate(0);
                break;
            case 2:
                canvas.rotate(-180);
                break;
            case 3:
            case 4:
                canvas.rotate(-90);
        }
        tipsBackground.setBounds(textBounds);
        tipsBackground.draw(canvas);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }

    // 区域点击回调
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                Rect rect = ResourceUtils.centeredRect(new Point((int) e.getX(), (int) e.getY()), 20, 20);
                if (topRect == null || !Rect.intersects(topRect, rect)) {
                    if (bottomRect == null || !Rect.intersects(bottomRect, rect)) {
                        if (middleRect == null || !Rect.intersects(middleRect, rect) || !showSecondary) {
                            if (takePhotoRect != null && Rect.intersects(takePhotoRect, rect) && activity.getRecognizing()) {
                                activity.onShutterFired();
                            }
                        } else {
                            activity.startImagePick();
                        }
                    } else {
                        ScanManager.getInstance().setScanState(ScanState.SCAN_CANCEL);
                        ScanManager.getInstance().dispatchResult();
                        activity.finish();
                    }
                } else {
                    if (lightOn) {
                        CameraManager.getInstance().turnOffFlash();
                        lightOn = false;
                    } else {
                        CameraManager.getInstance().turnOnFlash();
                        lightOn = true;
                    }

                    this.postInvalidate();
                }
            }

            return false;
        } catch (NullPointerException ignored) {

        }
        return false;
    }

    /**
     * Must be called before the first draw or tap, since both read the activity.
     */
    public void setActivity(CaptureActivity activity) {
        this.activity = activity;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Keeps the caller's array, so later changes to it show on the next redraw; nothing is redrawn
     * here.
     */
    public void setQuad(double[] quad) {
        this.quad = quad;
    }

    /**
     * Changes only the shared static flag and leaves the camera flash as it is.
     */
    public void setLightOn(boolean value) {
        lightOn = value;
    }

}
