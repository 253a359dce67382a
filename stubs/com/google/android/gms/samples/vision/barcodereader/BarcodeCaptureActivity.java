/*
 * Stands in for the Google vision sample's barcode scanner screen (a sample activity, not a
 * published package). It answers its callers' contract: RESULT_OK with the extras SCAN_RESULT
 * (the decoded text) and SCAN_RESULT_FORMAT (the ZXing format name). Instead of a camera it
 * decodes, with ZXing, the picture given as the starting intent's data Uri (any Uri the content
 * resolver opens: file:, content:, android.resource:). Without a picture, or when no code is
 * found in it, it returns RESULT_CANCELED.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

public class BarcodeCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (getIntent().getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", result.getText());
                data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
                setResult(RESULT_OK, data);
            } catch (Exception e) {
                Log.w("BarcodeCapture", "no code in the picture", e);
            }
        }
        finish();
    }
}
