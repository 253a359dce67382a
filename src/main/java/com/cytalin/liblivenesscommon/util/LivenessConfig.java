/*
 * Holds process-wide liveness settings that can be changed at run time (preview size, frame size
 * range and step, enable flag, model version), plus fixed paths for the face model archive and
 * directory under external storage.
 */
package com.cytalin.liblivenesscommon.util;

import android.os.Environment;

public class LivenessConfig {
    public static int previewWidth = 360;
    public static int previewHeight = 640;
    public static int minFrameSize = 300;
    public static int maxFrameSize = 400;
    public static int frameStep = 100;
    public static final String externalStorageDir;
    public static final String modelDirPath;
    public static final String modelZipPath;
    public static boolean enabled = false;
    public static int modelVersion = 1;

    static {
        externalStorageDir = Environment.getExternalStorageDirectory().getPath();
        modelZipPath = (externalStorageDir+ "/cytalin_face_model.zip");
        modelDirPath = (externalStorageDir+ "/model");
    }
}
