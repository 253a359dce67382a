/*
 * Stand-in for the liveness SDK's package (com.cytalin.face…LivenessPackage): the bytes the
 * verification service checks, made by the stand-in detector from the captured face frame.
 */
package com.cytalin.face.livenessdetectorsdk.detector.datatype;

public class LivenessPackage {
    public final byte[] packageData;

    public LivenessPackage(byte[] packageData) {
        this.packageData = packageData;
    }
}
