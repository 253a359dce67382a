/*
 * Holds the backdrop bitmap for the quad view and draws it centred on the canvas origin. The
 * bitmap comes from ScanManager's preview bitmap when the torch flag is on, and from the
 * dalravex_view_quadback drawable otherwise.
 */
package dalravex.cardrec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

class QuadBackdrop
{
    private float width, height;
    private Bitmap background;

    public QuadBackdrop(float width, float height, Context context)
    {
        this.width = width;
        this.height = height;

        if(ScanManager.getInstance().isTorchOn()) {
            background = ScanManager.getInstance().getPreviewBitmap();
        }
        else{
            int backId = ResourceUtils.getResourceId("drawable", "dalravex_view_quadback");
            background = BitmapFactory.decodeResource(context.getResources(), backId);
        }
    }

    public void drawBackdrop(Canvas canvas, Context context)
    {

        canvas.save();
        // Shifting by half the size centres the image on the origin; for example, a 400x300
        // backdrop spans -200..200 horizontally and -150..150 vertically.
        canvas.translate(-width / 2.f, -height / 2.f);
        this.drawBitmapRegion(canvas, background, 0, 0, (int) width, (int) height, 0, 0);
        canvas.restore();
    }

    public void drawBitmapRegion(Canvas canvas, Bitmap bitmap, int sx, int sy, int width, int height, int bx, int by)
    {
        Rect src = new Rect();
        Rect dest = new Rect();

        src.left = bx;
        src.top = by;
        src.right = bx + width;
        src.bottom = by + height;
        dest.left = sx;
        dest.top = sy;
        dest.right = sx + width;
        dest.bottom = sy + height;

        // The whole bitmap is scaled to fill dest, so its own size need not match width and
        // height.
        canvas.drawBitmap(bitmap, null, dest, null);
    }
}
