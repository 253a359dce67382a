/*
 * Stand-in for the liveness SDK's detection screen (com.cytalin.liveness.sample.liveness.base
 * .LivenessBaseActivity): a plain detector on the front camera. Each preview frame is one detection:
 * a frame without any variation holds no face and fails the check (code FAIL_NO_FACE); any other
 * frame is taken as the live face, detection finishes with it and the package is made from it.
 * No front camera, or one that cannot be opened, is a detection error.
 */
package com.cytalin.liveness.sample.liveness.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;

import com.cytalin.face.livenessdetectorsdk.detector.datatype.FaceFrameData;
import com.cytalin.face.livenessdetectorsdk.detector.datatype.LivenessPackage;

public abstract class LivenessBaseActivity extends Activity {
    public static final int FAIL_NO_FACE = 4;

    private Camera camera;
    private LivenessPackage livenessPackage;

    @Override
    protected void onResume() {
        super.onResume();
        startDetection();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    public void startDetection() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(frontCameraId());
            camera.setPreviewCallback((frame, cam) -> onFrame(frame));
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
            onDetectionError(e);
        }
    }

    public void stopRunning() {
        releaseCamera();
    }

    public abstract void onDetectionFinished(FaceFrameData faceInfo);

    public void onDetectionError(Throwable e) {
        releaseCamera();
    }

    /** Keeps the package for getLivenessPackage; without one it is made from the face frame. */
    public void onLivenessSuccess(LivenessPackage pkg, FaceFrameData faceInfo) {
        livenessPackage = pkg != null ? pkg : new LivenessPackage(faceInfo.frame.clone());
    }

    public void onLivenessFail(int resultCode, LivenessPackage pkg) {
        releaseCamera();
    }

    public LivenessPackage getLivenessPackage() {
        return livenessPackage;
    }

    public String getOrientationType() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "LANDSCAPE" : "PORTRAIT";
    }

    private void onFrame(byte[] frame) {
        stopRunning();
        if (frame == null || frame.length == 0 || isUniform(frame)) {
            onLivenessFail(FAIL_NO_FACE, null);
        } else {
            onDetectionFinished(new FaceFrameData(frame));
        }
    }

    private static boolean isUniform(byte[] frame) {
        for (byte b : frame) {
            if (b != frame[0]) {
                return false;
            }
        }
        return true;
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        throw new RuntimeException("no front camera");
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
