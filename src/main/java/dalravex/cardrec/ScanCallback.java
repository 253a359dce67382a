package dalravex.cardrec;

import android.graphics.Bitmap;
import android.os.Parcelable;

import dalravex.exocrengine.RecognitionResult;

/**
 * Receives the outcome of a standard-mode scan from ScanManager.dispatchResult.
 */
public interface ScanCallback {

    /** 识别数据 */
    void onResult(ScanState state, Parcelable result);

    /** 原始数据 */
    void onResultData(ScanState state, RecognitionResult result);

    /**
     * Only the state comes with it. There is no result or frame, unlike the other callbacks.
     */
    void onCancel(ScanState state);

    /** 识别失败，返回最后一帧图像 */
    void onFailed(ScanState state, Bitmap bitmap);
}
