/*
 * Pixel measures, the display's rotation and the conversion of a raw preview frame into a Bitmap.
 */
package mo.gov.dsi.idcardreader.util.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen and image helpers for the camera screen.
 */
public class CameraUtils {

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Scales by the screen density and rounds; at density 2, 10 dp gives 20 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The display's rotation from its natural orientation: 0, 90, 180 or 270.
     */
    public static float getOrientationDegrees(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0 falls here.
                return 0;
        }
    }

    /**
     * Converts a preview frame in the camera's default NV21 format (a full-size Y plane followed
     * by interleaved V and U at half resolution) into an ARGB bitmap.
     */
    public static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // One chroma row of width bytes serves two image rows, so rows 0 and 1 both read from
            // frameSize, and rows 2 and 3 from frameSize + width.
            int uvp = frameSize + (j >> 1) * width;
            int v = 0;
            int u = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (0xff & data[j * width + i]) - 16);
                // A V,U pair is read on each even column and reused for the odd column after it.
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // The values carry 10 fractional bits and are clamped to 18 bits, so each shift
                // keeps bits 10 to 17; a luma byte of 235 gives 1192 * 219 = 261048, which becomes
                // 254.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, the largest value whose top 8 bits still fit one colour channel.
        return Math.min(262143, Math.max(0, value));
    }
}
