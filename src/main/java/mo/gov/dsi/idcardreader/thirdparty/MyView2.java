/*
 * The stroke in progress lives in path and is drawn live over the bitmap; on ACTION_UP endDrawing
 * paints it onto the bitmap and empties the path. Each size change creates a new bitmap and clears
 * it, so strokes drawn before it are lost.
 */
package mo.gov.dsi.idcardreader.thirdparty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn with the given paint onto a white bitmap of the view's
 * size; pointCount counts the touch points taken since the last clear.
 */
public class MyView2 extends View {
    public int pointCount = 0;
    public Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final Path path = new Path();
    private Paint paint = new Paint();
    private float lastX;
    private float lastY;

    public MyView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws on a zero width or height, so the bitmap waits for a real
        // size.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the midpoint the end point, which
                // smooths the stroke; from (0,0) to a touch at (10,4), the curve ends at (5,2).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                endDrawing();
                break;
            default:
                // Other actions are not handled: they are not counted and leave the last point
                // unchanged.
                return false;
        }
        // Saved only after the switch, so the next move bends from this point.
        lastX = x;
        lastY = y;
        pointCount++;
        invalidate();
        return true;
    }

    /**
     * Draws the stroke in progress onto the bitmap.
     */
    public void endDrawing() {
        // Before the view has a size there is no bitmap canvas, and the stroke is simply dropped
        // by the reset.
        if (bitmapCanvas != null) {
            bitmapCanvas.drawPath(path, paint);
        }
        path.reset();
    }

    public void clear() {
        path.reset();
        pointCount = 0;
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(Color.WHITE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // Drawn after the bitmap so the unfinished stroke shows on top of the committed ones.
        canvas.drawPath(path, paint);
    }
}
