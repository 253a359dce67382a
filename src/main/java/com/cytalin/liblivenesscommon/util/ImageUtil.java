/*
 * Converts image data to JPEG bytes: raw ARGB pixels are loaded into an ARGB_8888 bitmap, which is
 * then compressed at the requested quality by the shared bitmap helper.
 */
package com.cytalin.liblivenesscommon.util;

import android.graphics.Bitmap;

import com.cytalin.libcommon.util.LogUtil;

import java.io.IOException;

public class ImageUtil {
    public static byte[] toJpegBytes(Bitmap input, int quality) throws IOException {
        return com.cytalin.libcommon.util.BitmapUtil.toJpegByteArray(input, quality);
    }

    public static byte[] convertArgbToJpeg(int[] argb, int width, int height, int quality) {
        LogUtil.log("ImageUtil", "convertARGBDataToJpegByteArray: width: " + width + ", height: " +
                height + " , argb raw data: " + argb);
        // Null pixels or a non-positive size return null rather than an empty array.
        if (argb == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap argbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        argbBitmap.setPixels(argb, 0, width, 0, 0, width, height);
        // If compression throws, the error is logged and this empty array is returned, so callers
        // get null for bad input but zero length for a failed encode.
        byte[] jpegDataArray = new byte[0];
        try {
            jpegDataArray = toJpegBytes(argbBitmap, quality);
        } catch (IOException e) {
            LogUtil.logError("ImageUtil", "bitmap 转换为 jpeg失败， " + e.getLocalizedMessage());
        }
        return jpegDataArray;
    }
}
