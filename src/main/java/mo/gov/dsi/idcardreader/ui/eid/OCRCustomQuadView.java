/*
 * Overlay view that receives the scanner's events for EIDOCRActivity. onCustomRect stores the
 * detected card corners and onDraw outlines them in red while drawing is true. onScanBegin clears
 * that flag and onScanStop sets it again. Results, cancellations, resets, timeouts and camera
 * denial are passed on to the activity. setOCRActivity must be called before any event arrives,
 * since the handlers use activity directly.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import dalravex.cardrec.ScanManager;
import dalravex.cardrec.ScanViewEvent;
import dalravex.exocrengine.RecognitionResult;

public class OCRCustomQuadView extends View implements ScanViewEvent {

    private EIDOCRActivity activity;
    private PointF topLeft;
    private PointF topRight;
    private PointF bottomRight;
    private PointF bottomLeft;
    private final Paint paint;
    private boolean drawing = true;

    private Context context;

    public OCRCustomQuadView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Context is stored before getRealScreenSize runs, because that method reads it.
        this.context = context;
        getRealScreenSize();
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(50.0f);

        topLeft = new PointF();
        topRight = new PointF();
        bottomRight = new PointF();
        bottomLeft = new PointF();
    }

    /**
     * Builds a closed path through the four corners but strokes it only when all eight coordinates
     * are nonzero. The initial (0,0) points before the first onCustomRect therefore draw nothing,
     * and so does a corner such as (0, 120) lying on an axis. The stroke width is raised to 6 over
     * onDraw's 3.
     */
    private void drawQuad(Canvas canvas, Paint paint) {
        canvas.save();

        Path path = new Path();
        path.moveTo(topLeft.x, topLeft.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(bottomRight.x, bottomRight.y);
        path.lineTo(bottomLeft.x, bottomLeft.y);
        path.lineTo(topLeft.x, topLeft.y);
        path.setLastPoint(topLeft.x, topLeft.y);
        path.close();
        if (topLeft.x != 0 && topLeft.y != 0 && topRight.x != 0 && topRight.y != 0 && bottomRight.x != 0 && bottomRight.y != 0 && bottomLeft.x != 0 && bottomLeft.y != 0) {
            paint.setColor(Color.RED);
            paint.setAlpha(255);
            paint.setStrokeWidth(6.0f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onScanReset() {
        // A scanner reset leaves the screen.
        activity.onBackPressed();
    }

    @Override
    public void onProgress(float progress) {
        // Logs the progress value truncated to an int.
        Log.i("TEST", ((int) progress) + "光线");
    }

    /**
     * Called when recognition times out. Scanning stops and the user chooses to give up, which
     * pauses and goes back, or to continue, which resumes.
     */
    @Override
    public void onPreview(Bitmap bitmap) {
        // Scanning stops before the dialog is shown. The dialog cannot be cancelled, so one of its
        // two buttons must be chosen.
        ScanManager.getInstance().stopScan(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanManager.getInstance().getActivity());
        builder.setTitle("提示");
        builder.setMessage("识别超时，是否继续识别？");
        builder.setCancelable(false);
        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ScanManager.getInstance().pauseScan();
                activity.onBackPressed();
            }
        });
        builder.setPositiveButton("继续识别", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ScanManager.getInstance().resumeScan();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCustomRect(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        // The values are copied into this view's own points, so later changes to the caller's
        // objects do not move the outline. postInvalidate may be called from any thread.
        this.topLeft.set(topLeft);
        this.topRight.set(topRight);
        this.bottomRight.set(bottomRight);
        this.bottomLeft.set(bottomLeft);
        postInvalidate();
    }

    @Override
    public void onResult(Parcelable parcelable) {
    }

    @Override
    public void onError(ImageError imageError, int orientation) {
        if (imageError.equals(ImageError.IMAGE_FOCUS_ERROT)) {
        } else if (imageError.equals(ImageError.IMAGE_REFLECTIVE_ERROR)) {
        } else if (imageError.equals(ImageError.IMAGE_ANGLE_ERROR)) {
        } else if (imageError.equals(ImageError.IMAGE_POINT_ERROR)) {
        } else if (imageError.equals(ImageError.IMAGE_AREA_ERROR)) {
        } else if (imageError.equals(ImageError.IMAGE_NO_ERROR)) {
        }
    }

    @Override
    public void onResultData(RecognitionResult recognitionResult) {
        // Scanning is paused first so no further results arrive. A null result counts as a
        // cancellation.
        ScanManager.getInstance().pauseScan();

        if (recognitionResult != null) {
            activity.returnCardInfo(recognitionResult);
        } else {
            activity.returnCancelled();
        }
    }

    @Override
    public void onScanBegin() {
        // Hides the outline while recognition runs.
        drawing = false;
        postInvalidate();
        Toast.makeText(getContext(), "refreshScanViewByRecoPause", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScanStop() {
        // Shows the outline again once the scan stops.
        drawing = true;
        postInvalidate();
        Toast.makeText(getContext(), "refreshScanViewByRecoContinue", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScanDenied() {
        Toast.makeText(getContext(), "onCameraDenied", Toast.LENGTH_SHORT).show();
        // Camera denial, including a refused permission request, leaves the screen.
        activity.onBackPressed();
    }

    /**
     * Starts from display metrics, which exclude system decorations. On API 14 to 16 it reads the
     * raw size through reflection, and on API 17 and later it calls getRealSize. If reflection
     * fails, the earlier values are kept.
     */
    public Point getRealScreenSize() {
        int screenWidth = 0;
        int screenHeight = 0;
        //获得Context对应的WindowManager服务
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);

            } catch (Exception ex) {}
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                screenHeight = realSize.y;
                screenWidth = realSize.x;
            } catch (Exception ex) {
            }
        }

        return new Point(screenWidth, screenHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.RED);
        paint.setAlpha(500);
        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is drawn only while drawing is true.
        if (drawing) {
            drawQuad(canvas, paint);
        }
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        canvas.restore();
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 5);
        canvas.restore();
    }

    public void setOCRActivity(EIDOCRActivity activity) {
        // Must be called before the scanner starts delivering events.
        this.activity = activity;
    }
}
