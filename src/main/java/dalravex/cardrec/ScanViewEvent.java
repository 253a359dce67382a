package dalravex.cardrec;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcelable;

import dalravex.exocrengine.RecognitionResult;

public interface ScanViewEvent {
	/**
	 * The order of these values is not used by any dispatch. ScanManager picks among them by its
	 * own check order.
	 */
	enum ImageError {
		/** 没有错误 */
		IMAGE_NO_ERROR,
		/** 图像缺角 */
		IMAGE_POINT_ERROR,
		/** 距离太远 */
		IMAGE_AREA_ERROR,
		/** 变形过大 */
		IMAGE_ANGLE_ERROR,
		/** 强烈反光 */
		IMAGE_REFLECTIVE_ERROR,
		/** 未聚焦 */
		IMAGE_FOCUS_ERROT
	}

	void onScanReset();

	void onScanBegin();

	void onScanStop();

	void onScanDenied();

	/** 识别数据 */
	void onResult(Parcelable result);

	/** 原始数据 */
	void onResultData(RecognitionResult result);

	/**
	 * orientation passes through the capture screen's orientation value unchanged.
	 */
	void onError(ImageError error, int orientation);

	/**
	 * Called only when all four corners are non-null and custom mode is on.
	 */
	void onCustomRect(PointF leftTop, PointF rightTop
			, PointF leftBottom, PointF rightBottom);

	/** 返回进度 */
	void onProgress(float progress);

	/** 预览帧 */
	void onPreview(Bitmap bitmap);
}
