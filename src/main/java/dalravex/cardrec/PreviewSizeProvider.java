package dalravex.cardrec;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.List;

/**
 * Holds the screen size and the camera preview size that frames are delivered at.
 */
final class PreviewSizeProvider {

    private final Point screenSize = new Point();
    private final Point previewSize = new Point();

    PreviewSizeProvider(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize counts the whole display, system bars included.
        wm.getDefaultDisplay().getRealSize(screenSize);
    }

    /**
     * Picks the largest supported preview size that has no more pixels than the screen, else the
     * smallest one; a camera that lists none keeps its current size.
     */
    void choosePreviewSize(Camera.Parameters parameters) {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            // Example: a 1080x1920 screen gives an area of 2073600.
            int screenArea = screenSize.x * screenSize.y;
            best = null;
            for (Camera.Size size : sizes) {
                int area = size.width * size.height;
                int bestArea = best == null ? 0 : best.width * best.height;
                boolean fits = area <= screenArea;
                boolean bestFits = best != null && bestArea <= screenArea;
                // Example: with a 1920x1080 screen and the sizes 640x480, 1920x1080 and 3840x2160,
                // the pick is 1920x1080. If every size exceeds the screen, the smallest is picked.
                if (best == null || (fits && (!bestFits || area > bestArea)) || (!fits && !bestFits && area < bestArea))
                    best = size;
            }
        }
        previewSize.set(best.width, best.height);
    }

    Point getPreviewSize() {
        // Returns the held Point itself, not a copy.
        return previewSize;
    }

    Point getScreenSize() {
        return screenSize;
    }
}
