/*
 * Stand-in for the liveness SDK's bitmap helper (com.cytalin.libcommon.util.BitmapUtil): JPEG
 * encoding through Android's Bitmap.compress.
 */
package com.cytalin.libcommon.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil {
    public static byte[] toJpegByteArray(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IOException("JPEG encoding failed");
        }
        return out.toByteArray();
    }
}
