/*
 * Draws the flash toggle icon over a view area, choosing the lit or unlit bitmap from the static
 * CardOverlayView.lightOn flag on every draw. The constructor loads both icons from drawable
 * resources. While ScanManager reports a pause, it instead takes only the icon that matches the
 * current flag from ScanManager's stored bitmaps, so the other field stays null.
 */
package dalravex.cardrec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

/**
 * 绘制闪光灯
 */
class FlashDrawer {
	private Bitmap flashOnBitmap = null;
	private Bitmap flashOffBitmap = null;

	/** 背景宽度 */
	private float viewWidth;
	/** 背景高度 */
	private float viewHeight;
	
	public FlashDrawer(float width, float height, Context context) {
		this.viewWidth = width;
		this.viewHeight = height;
		if( ScanManager.getInstance().isPaused() ) {
			if(CardOverlayView.lightOn) {
				flashOnBitmap = ScanManager.getInstance().getFlashBitmap();
			} else {
				flashOffBitmap = ScanManager.getInstance().getLightBitmap();
			}
		} else {
			flashOnBitmap = BitmapFactory.decodeResource(context.getResources(), ResourceUtils.getResourceId("drawable", "dalravex_view_flashon"));
			flashOffBitmap = BitmapFactory.decodeResource(context.getResources(), ResourceUtils.getResourceId("drawable", "dalravex_view_flash"));
		}
	}
	
	public void drawFlash(Canvas canvas,Context context) {
		canvas.save();
		// Moves the origin back by half the view size on each axis before drawing at (0,0). The
		// save above and the restore below undo this shift for any later drawing on the canvas.
		canvas.translate(-viewWidth / 2, -viewHeight / 2);
		Bitmap bitmap = null;
		if( CardOverlayView.lightOn)
		{
			Log.e("light", "cross11");
			bitmap = flashOnBitmap;
		}
		else
		{
			Log.e("light", "cross22");
			bitmap = flashOffBitmap;
		}
		
		drawBitmapAt(canvas, bitmap, 0, 0, (int)viewWidth, (int)viewHeight,0,0);
		
		canvas.restore();
	}
	
	public void drawBitmapAt(Canvas canvas,Bitmap bitmap,int startX,int startY,int w,int h, int sx, int sy) {
		Rect src = new Rect();
		Rect dest = new Rect();
		src.left = sx;
		src.top = sy;
		src.right = sx + w;
		src.bottom = sy + h;
		dest.left = startX;
		dest.top = startY;
		dest.right = startX + w;
		dest.bottom = startY + h;
		// With a null source rectangle the whole bitmap is drawn. It is scaled to fill dest, which
		// is w by h at (startX, startY).
		canvas.drawBitmap(bitmap, null, dest, null);
	}
}
