/*
 * Decodes the camera's JPEG into an ARGB_8888 bitmap and runs the engine's still-image card
 * detection on it. It then posts the bitmap to the activity's capture handler as a succeeded
 * message, followed by a failed message. It acts only while activity is set, then sets it to null,
 * so each assignment handles at most one picture.
 */
package dalravex.cardrec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Message;

import app.log.AppLog;

import dalravex.exocrengine.DALRAVEXEngine;

/**
 * Handles data for pictures taken by camera.
 */
final class StillPictureCallback implements Camera.PictureCallback {

    private CaptureActivity activity = null;

    @Override
    public void onPictureTaken(byte[] jpeg, Camera camera) {
        if (activity != null) {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);

            int w = bmp.getWidth();
            int h = bmp.getHeight();

            AppLog.info("pic-width:" + w + "pic-height:" + h);

            double[] vertex = new double[8];
            // The engine writes corner coordinates into vertex; all eight zero means no card was
            // found.
            DALRAVEXEngine.nativeDetectCardQuadStill(bmp, vertex, 1000);
            boolean noVertex = vertex[0] == 0 && vertex[1] == 0 && vertex[2] == 0 && vertex[3] == 0 && vertex[4] == 0 && vertex[5] == 0
                    && vertex[6] == 0 && vertex[7] == 0;
            if (noVertex) {
                double[] vertexNew = new double[8];

                // 全图
                vertexNew[0] = 0;
                // Corner pairs in the order (0,0), (w,0), (0,h), (w,h).
                vertexNew[1] = 0;
                vertexNew[2] = w;
                vertexNew[3] = 0;
                vertexNew[4] = 0;
                vertexNew[5] = h;
                vertexNew[6] = w;
                vertexNew[7] = h;
            }
            if (jpeg != null) {
                // The message carries the full decoded picture, not a cropped card.
                Message message = Message.obtain(this.activity.getCaptureHandler(),
                        ResourceUtils.getResourceId("id", "dalravex_msg_decode_succeeded"),
                        bmp);
                message.sendToTarget();

            }
            Message message = Message.obtain(this.activity.getCaptureHandler(), ResourceUtils.getResourceId("id", "dalravex_msg_decode_failed"));
            message.sendToTarget();
            this.activity = null;
        }
    }
}
