package dalravex.cardrec;

/**
 * 状态枚举类
 */
public enum ScanState {
	/**
	 * Success; the result object is passed to the callback.
	 */
	SCAN_SUCCESS,
	/** 识别失败,Bitmap将在回调中返回 */
	SCAN_FAILED,
	/** 识别取消 */
	SCAN_CANCEL
}
