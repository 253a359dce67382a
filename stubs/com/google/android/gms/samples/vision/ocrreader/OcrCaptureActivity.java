/*
 * Stand-in for the vision sample's OCR capture screen (com.google.android.gms.samples.vision
 * .ocrreader.OcrCaptureActivity), not a published package: a plain reader on the back camera whose
 * recogniser reads a preview frame as the card's printed text. The first frame holding three
 * eight-digit numbers answers them, in print order, as ID_NO, DOB and ISSUE_DATE; Back cancels.
 */
package com.google.android.gms.samples.vision.ocrreader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrCaptureActivity extends Activity {
    private static final Pattern NUMBER = Pattern.compile("\\d{8}");

    private Camera camera;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        camera.setPreviewCallback((frame, cam) -> onFrame(new String(frame, StandardCharsets.ISO_8859_1)));
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void onFrame(String text) {
        List<String> numbers = new ArrayList<>();
        Matcher m = NUMBER.matcher(text);
        while (m.find()) {
            numbers.add(m.group());
        }
        if (numbers.size() < 3) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("ID_NO", numbers.get(0));
        data.putExtra("DOB", numbers.get(1));
        data.putExtra("ISSUE_DATE", numbers.get(2));
        setResult(RESULT_OK, data);
        finish();
    }
}
