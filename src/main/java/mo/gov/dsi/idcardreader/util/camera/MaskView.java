/*
 * Draws four dark bands around the rectangle given by setCenterRect, then a white outline on its
 * edges. Nothing is drawn until a rectangle is set.
 */
package mo.gov.dsi.idcardreader.util.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the preview outside the card-shaped rectangle and outlines the rectangle.
 */
public class MaskView extends View {
    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private Rect centerRect = null;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 150 out of 255 keeps the preview visible under the shade.
        shade.setColor(Color.argb(150, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(4);
    }

    public void setCenterRect(Rect rect) {
        centerRect = rect;
        // postInvalidate lets the rectangle be set from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (centerRect == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, centerRect.top, shade);
        canvas.drawRect(0, centerRect.bottom, w, h, shade);
        // The side bands span only from top to bottom, so the corners are not shaded twice and
        // made darker.
        canvas.drawRect(0, centerRect.top, centerRect.left, centerRect.bottom, shade);
        canvas.drawRect(centerRect.right, centerRect.top, w, centerRect.bottom, shade);
        canvas.drawRect(centerRect, border);
    }
}
