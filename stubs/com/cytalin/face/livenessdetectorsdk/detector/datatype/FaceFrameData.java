/*
 * Stand-in for the liveness SDK's face frame (com.cytalin.face…FaceFrameData): the camera frame in
 * which the stand-in detector found the face.
 */
package com.cytalin.face.livenessdetectorsdk.detector.datatype;

public class FaceFrameData {
    public final byte[] frame;

    public FaceFrameData(byte[] frame) {
        this.frame = frame;
    }
}
