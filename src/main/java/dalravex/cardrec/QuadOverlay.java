/*
 * Draws one bitmap scaled to width by height, centred on the canvas's current origin. The bitmap
 * is a drawable resource, unless ScanManager reports the flash state, in which case ScanManager's
 * crop bitmap is used.
 */
package dalravex.cardrec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

class QuadOverlay {
    private Bitmap quadBitmap;
    private float width;
    private float height;

    public QuadOverlay(float width, float height, Context context) {
        this.width = width;
        this.height = height;
        if (!ScanManager.getInstance().isFlashState()) {
            this.quadBitmap = BitmapFactory.decodeResource(context.getResources(),
                    ResourceUtils.getResourceId("drawable", "dalravex_view_quadphoto"));
        } else {
            this.quadBitmap = ScanManager.getInstance().getCropBitmap();
        }
    }

    public void draw(Canvas canvas, Context context) {
        canvas.save();
        // Shifting by half the size centres the image on the caller's origin; save and restore
        // undo the shift for later drawing.
        canvas.translate(-width / 2, -height / 2);
        drawPart(canvas, this.quadBitmap, 0, 0, (int) width,
                (int) height, 0, 0);
        canvas.restore();
    }

    /**
     * Draws the whole bitmap scaled into the rectangle at (left, top) with the given width and
     * height.
     */
    public void drawPart(Canvas canvas, Bitmap bitmap, int left,
                         int top, int width, int height, int srcLeft, int srcTop) {
        Rect src = new Rect();
        Rect dest = new Rect();
        src.left = srcLeft;
        src.top = srcTop;
        src.right = srcLeft + width;
        src.bottom = (srcTop + height);
        dest.left = left;
        dest.top = top;
        dest.right = (left + width);
        dest.bottom = (top + height);
        // A null source scales the whole bitmap into dest, whatever srcLeft and srcTop are.
        canvas.drawBitmap(bitmap, null, dest, null);
    }
}
