/*
 * Process-wide singleton that holds the scan settings, the chosen card type, the listener and
 * callback, and the latest result. These are shared between the caller, the capture activity and
 * the recognizers. start records the card type and listener and launches CaptureActivity if a back
 * camera exists, and attachActivity then links the activity's message handler. Recognizers report
 * through setResult and setScanState. The result then goes to the ScanViewEvent listener via
 * notifyResult in custom mode, or to the ScanCallback via dispatchResult. Custom mode is on
 * exactly while a preview view is set, and pauseScan, resumeScan and stopScan act only in that
 * mode.
 */
package dalravex.cardrec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import app.log.AppLog;

import dalravex.cardrec.ScanViewEvent.ImageError;
import dalravex.exocrengine.DrCardResult;
import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.IdCardResult;
import dalravex.exocrengine.RecognitionResult;
import dalravex.exocrengine.VeCardResult;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class ScanManager {
	// 自定义忙状态
	private boolean busy = false;
	// 切割图标尺寸
	private int cropSize = 400;
	// 忽略框非识别区域背景字符
	private String ignoreBackgroundHint = "不要再相似背景环境使用";
	// 不满足识别框要求提示
	private String cornerHint = "缺角，请放置到屏幕中间";
	// 变形过大
	private String distortionHint = "变形过大，请放正一点";
	// 距离太远
	private String distanceHint = "距离太远，请靠近屏幕一些";
	// 默认提示颜色
	private int hintColor = 0xffffff;
	// 默认提示字符大小
	private int hintTextSize = 40;
	// 区域是否镜像
	private boolean inverted = false;
	// 识别结果(定制页面)
	private static RecognitionResult pendingResult;

	/**
	 * This is the attached activity's handler. The control methods post message codes to it and do
	 * nothing while it is null.
	 */
	private Handler uiHandler;
	/**
	 * Held weakly, so getActivity returns null once the activity has been collected.
	 */
	private WeakReference<CaptureActivity> activityRef;
	public static enum ImageMode {
		IMAGEMODE_LOW, IMAGEMODE_MEDIUM, IMAGEMODE_HIGH
	}
	// 证件类型
	public static enum CardType {
		DALRAVEXCardTypeIDCARD,
		DALRAVEXCardTypeVECARD,
		DALRAVEXCardTypeDRCARD,
		DALRAVEXCardTypeIDCARD_TMP,
		DALRAVEXCardTypeGAJMLWNDTXZ00,
		DALRAVEXCardTypeGAJMLWNDTXZ13,
		DALRAVEXCardTypeTWJMLWNDTXZ15,
		DALRAVEXCardTypePASSPORT,
		DALRAVEXCardTypeVECARD_2RDPAGE,
		DALRAVEXCardTypeQYYYZZ3IN1,
		DALRAVEXCardTypeHKIDCARD,
		DALRAVEXCardTypeBEIJINGTONG,
		DALRAVEXCardTypeIDCARDFOREGIN,
		DALRAVEXCardTypeGANGAOTAI,
		DALRAVEXCardTypeIDCARDAOMEN
	};
	private SoftReference<View> previewView;		// 预览遮罩层(定制页面)
	private CardType cardType;
	private boolean customMode;						// 自定义捕获
	private boolean capturing;
	private boolean autoFocus;						// 自定义聚焦


	private SoftReference<Bitmap> cachedBitmap;
	private ScanCallback scanCallback;
	private ScanViewEvent scanListener;
	private boolean showTip; 						// 显示操作提示
	private boolean showGuide;						// 显示识别顶部文字
	private boolean showLight;						// 显示后置灯
	private boolean flashOn;						// 后置闪光灯
	private long timeout;							// 扫描超时
	private boolean needEffect;						// 需要播放音效
	private boolean soundOn;
	private boolean flashState;
	private boolean recognizeEnabled;				// 发送识别开关(定制页面)
	private boolean torchOn;						// 手电筒
	private int extractMode;						// 图像处理模式
	private ScanState scanState;					// 识别状态
	private Context appContext;
	private Bitmap cropBitmap;
	private Bitmap lightBitmap;						// 后置灯位图
	private Bitmap flashBitmap;
	private boolean paused;							// 暂停定制图像
	private Bitmap previewBitmap;					// 定制预览背景

	public static ScanManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The field defaults are assigned again here. The static pendingResult starts as an empty
	 * result rather than null, and scanState starts as success.
	 */
	private ScanManager() {
		pendingResult = new RecognitionResult();
		busy = false;
		cropSize = 400;
		ignoreBackgroundHint = "不要再相似背景环境使用";
		cornerHint = "缺角，请放置到屏幕中间";
		distortionHint = "变形过大，请放正一点";
		distanceHint = "距离太远，请靠近屏幕一些";
		hintTextSize = 40;
		hintColor = 0xffffff;

		inverted = false;
		showTip = true;
		showGuide = true;
		showLight = false;
		timeout = 10000;
		needEffect = false;
		soundOn = true;
		scanState = ScanState.SCAN_SUCCESS;
		recognizeEnabled = true;
		extractMode = 10;
		cropBitmap = null;
		flashState = false;
		lightBitmap = null;
		flashBitmap = null;
		torchOn = false;
	}

	public boolean isCapturing() {
		return capturing;
	}

	public boolean isAutoFocus() {
		return autoFocus;
	}

	boolean isShowTip() {
		return showTip;
	}

	boolean isShowGuide() {
		return showGuide;
	}

	boolean isShowLight() {
		return showLight;
	}

	boolean isFlashOn() {
		return flashOn;
	}

	boolean isNeedEffect() {
		return needEffect;
	}

	/**
	 * 返回回调
	 */
	void dispatchResult() {
		// Routes on the state the recognizer set. Only ID, driving licence and vehicle cards get a
		// typed Parcelable. Other types pass null as the result, while the raw data still goes to
		// onResultData.
		switch (scanState) {
		case SCAN_SUCCESS:
			// 获得对应的结果对象并通知回调
			Parcelable result = null;
			switch (cardType) {
				case DALRAVEXCardTypeIDCARD:
					result = IdCardResult.fromResult(pendingResult);
					break;
				case DALRAVEXCardTypeDRCARD:
					result = DrCardResult.fromResult(pendingResult);
					break;
				case DALRAVEXCardTypeVECARD:
					result = VeCardResult.fromResult(pendingResult);
					break;
				default:
					break;
			}
			if (scanCallback != null) {
				scanCallback.onResult(scanState, result);
				scanCallback.onResultData(scanState, pendingResult);
			}
			break;
		case SCAN_CANCEL:
			if (scanCallback != null) {
				scanCallback.onCancel(scanState);
			}
			break;
		case SCAN_FAILED:
			// The bitmap is null when none was cached or the soft reference was already cleared.
			if (scanCallback != null) {
				scanCallback.onFailed(scanState, cachedBitmap != null ? cachedBitmap.get() : null);
			}
			break;
		default:
			break;
		}
		// 销毁Java对象
		pendingResult = null;
		// After one dispatch, the result and callback are dropped and the state becomes failed. A
		// repeated call without a new callback sends nothing.
		scanCallback = null;
		setScanState(ScanState.SCAN_FAILED);
	}

	/**
	 * 释放监听器
	 */
	void releaseListener() {
		// Tells the listener that the scan was reset, then drops it. Later notifications are
		// skipped until start sets a new listener.
		if (scanListener != null) {
			scanListener.onScanReset();
			scanListener = null;
		}
	}

	public void pauseScan() {
		// Every control method acts only in custom mode. The message codes are handled by the
		// activity's handler.
		if (customMode) {
			busy = false;
			if (uiHandler != null) {
				Message msg = uiHandler.obtainMessage(CaptureActivity.HANDLE_RESULT);
				uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Clears busy, tells the listener the scan stopped, and asks the activity to focus again. With
	 * no attached handler, nothing happens, not even the listener call.
	 */
	public void resumeScan() {
		if (customMode) {
			busy = false;
			if (uiHandler != null) {
				if (scanListener != null) {
					scanListener.onScanStop();
				}
				Message msg = uiHandler.obtainMessage(CaptureActivity.AUTO_FOCUS);
				uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Needs a listener as well as custom mode. busy is set and onScanBegin runs before
	 * RELEASE_FRAME is posted with the success flag. busy stays set until pauseScan or resumeScan
	 * clears it.
	 */
	public void stopScan(boolean success) {
		if (customMode) {
			if (scanListener != null) {
				// 忙标记
				busy = true;
				scanListener.onScanBegin();
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage(CaptureActivity.RELEASE_FRAME, success);
					uiHandler.sendMessage(msg);
				}
			}
		}
	}

	void updateProgress(float progress) {
		if(scanListener != null && customMode) {
			scanListener.onProgress(progress);
		}
	}

	void showPreview(Bitmap bitmap) {
		if (scanListener != null) {
			if (bitmap != null) {
				scanListener.onPreview(bitmap);
			}
		}
	}

	/**
	 * The checks only log which input is missing. The listener gets the rectangle only when all
	 * four corners are non-null, custom mode is on and a listener exists.
	 */
	void drawCustomRect(final PointF lt, final PointF rt, final PointF lb, final PointF rb) {
		AppLog.info("customDrawRect-isCustom->" + customMode);
		if (lt == null || rt == null || (lb == null && rb == null)) {
			AppLog.info("customDrawRect-Point->null");
		}
		if (scanListener == null) {
			AppLog.info("customDrawRect-viewEvent->null");
		}
		if (lt != null && rt != null && lb != null && rb != null && customMode && scanListener != null) {
			//定制模式下绘制识别区域
			AppLog.info(lt.toString() +"," +rt.toString() +"," +
					lb.toString() +"," + rb.toString());
			scanListener.onCustomRect(lt, rt, lb, rb);
		}
	}

	/**
	 * Passing null turns custom mode off. The view is held softly, so getPreviewView can return
	 * null later even while customMode stays true.
	 */
	public void setPreviewView(View view) {
		previewView = new SoftReference<View>(view);
		customMode = (view != null);
	}

	/**
	 * 绑定Activity
	 * @param activity
	 */
	void attachActivity(CaptureActivity activity) {
		activityRef = new WeakReference<CaptureActivity>(activity);
		// The handler is read once, at attach time. Passing null detaches both the activity and
		// the handler.
		uiHandler = (activity != null) ? activity.getMessageHandler() : null;
	}

	/**
	 * 图像处理模式
	 * @param imgMode 图像处理模式
	 * @param level 级别(1~20)
	 */
	public void setImageMode(ImageMode imgMode, int level) {
		// The level is clamped to 1..20, so 0 becomes 1 and 25 becomes 20. It is stored for later
		// use by PhotoRecognizer and also sent to the engine at once with mode 12.
		if (level < 1)
			level = 1;
		if (level > 20)
			level = 20;
		extractMode = level;
		DALRAVEXEngine.nativeSetExtractImageMode2(12, level);
	}

	void setScanState(ScanState state) {
		scanState = state;
	}

	/** 本地调用 */
	public void start(ScanViewEvent listener, Context context, CardType cardType) {
		// The card type and listener are set before the camera check. On a device with no back
		// camera, the listener gets onScanDenied, so the listener must not be null there. The
		// application context is stored only after the activity has been launched.
		this.cardType = cardType;
		setRecognizeEnabled(true);
		this.scanListener = listener;
		if (hasBackCamera()) {
			setImageMode(ImageMode.IMAGEMODE_HIGH, extractMode);
			Intent intent = new Intent(context, CaptureActivity.class);
			context.startActivity(intent);
			appContext = context.getApplicationContext();
		} else {
			listener.onScanDenied();
		}
	}

	void setResult(RecognitionResult result) {
		// 缓存识别结果
		pendingResult = result;
	}

	/**@Description  发送识别结果
	 * @param success
	 */
	void notifyResult(boolean success) {
		// The custom-mode counterpart of dispatchResult: it uses the same typed conversion but
		// reports to the listener. On failure both listener methods get null. Only pendingResult
		// is cleared afterwards, so the listener, card type and state stay in place for the next
		// frame.
		if (success) {
			// 获得对应的结果对象并通知监听器
			Parcelable result = null;
			switch (cardType) {
				case DALRAVEXCardTypeIDCARD:
					result = IdCardResult.fromResult(pendingResult);
					break;
				case DALRAVEXCardTypeDRCARD:
					result = DrCardResult.fromResult(pendingResult);
					break;
				case DALRAVEXCardTypeVECARD:
					result = VeCardResult.fromResult(pendingResult);
					break;
				default:
					break;
			}
			if (scanListener != null) {
				scanListener.onResult(result);
				scanListener.onResultData(pendingResult);
			}
		} else {
			if (scanListener != null) {
				scanListener.onResult(null);
				scanListener.onResultData(null);
			}
		}
		// 销毁Java对象
		pendingResult = null;
	}

	/**
	 * @Description: 设置检测区域
	 * @param quad 四个角点坐标
	 */
	void setQuad(double[] quad) {
	}

	// 检查是否SDK返回了错误
	void showError(boolean isFocusError, boolean isReflective, boolean isClose
			, boolean isOut, boolean isAngleError, int orientation) {
		AppLog.info("isFocusError:" + isFocusError + ",isReflective:" + isReflective +
			",isClose:" + isClose + ",isOut:" + isOut + ",isAngleError:" + isAngleError);
		if (scanListener == null)
			return;
		// When several problems are flagged, only one is reported, in this order: distance,
		// missing corner, angle, reflection, focus.
		if (!isFocusError && !isReflective && !isClose & !isOut && !isAngleError) {
			scanListener.onError(ImageError.IMAGE_NO_ERROR, orientation);
		} else {
			if (isClose) {
				scanListener.onError(ImageError.IMAGE_AREA_ERROR, orientation);
			} else if (isOut) {
				scanListener.onError(ImageError.IMAGE_POINT_ERROR, orientation);
			} else if (isAngleError) {
				scanListener.onError(ImageError.IMAGE_ANGLE_ERROR, orientation);
			} else if (isReflective) {
				scanListener.onError(ImageError.IMAGE_REFLECTIVE_ERROR, orientation);
			} else if (isFocusError) {
				scanListener.onError(ImageError.IMAGE_FOCUS_ERROT, orientation);
			}
		}
	}

	private boolean hasBackCamera() {
		return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Checks each camera index and returns at the first one facing the requested way. With zero
	 * cameras the result is false.
	 */
	private static boolean hasCameraFacing(int type) {
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i<count; i++) {
			Camera.getCameraInfo(i, info);
			if (type == info.facing) {
				return true;
			}
		}
		return false;
	}

	public Activity getActivity() {
		// Returns the activity only in custom mode. It is null before attachment and after the
		// activity has been collected.
		if (customMode && activityRef != null) {
			return activityRef.get();
		}
		return null;
	}

	void setCachedBitmap(Bitmap bitmap) {
		cachedBitmap = new SoftReference<Bitmap>(bitmap);
	}

	int getExtractMode() {
		return extractMode;
	}

	String getDistortionHint() {
		return distortionHint;
	}

	Bitmap getCropBitmap() {
		return cropBitmap;
	}

	String getCornerHint() {
		return cornerHint;
	}

	long getTimeout() {
		return timeout;
	}

	int getCropSize() {
		return cropSize;
	}

	String getIgnoreBackgroundHint() {
		return ignoreBackgroundHint;
	}

	/**
	 * The default 0xffffff becomes 0xffffffff, which is opaque white.
	 */
	int getHintColor() {
		// 强制不透明
	    return 0xff000000 | hintColor;
	}

	int getHintTextSize() {
		return hintTextSize;
	}

	CardType getCardType() {
		return cardType;
	}
	void setRecognizeEnabled(boolean enabled) {
		recognizeEnabled = enabled;
	}

	boolean isSoundOn() {
		return soundOn;
	}

	boolean isCustomMode() {
		return customMode;
	}

	boolean isTorchOn() {
		return torchOn;
	}

	boolean isPaused() {
		return paused;
	}

	boolean isFlashState() {
		return flashState;
	}

	boolean isRecognizeEnabled() {
		return recognizeEnabled;
	}

	void setBackground(Bitmap background) {}

	boolean isBusy() {
		return busy;
	}

	boolean isInverted() {
		return inverted;
	}

	String getDistanceHint() {
		return distanceHint;
	}

	Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	View getPreviewView() {
		return previewView != null ? previewView.get() : null;
	}

	Bitmap getFlashBitmap() {
		return flashBitmap;
	}

	Bitmap getLightBitmap() {
		return lightBitmap;
	}

	/**
	 * This is null until start has launched the activity, and getResourceId depends on it.
	 */
	Context getContext() {
		return appContext;
	}

	/**
	 * The holder class is initialised on the first getInstance call. Class initialisation runs the
	 * private constructor exactly once.
	 */
	private static class InstanceHolder {
		private static ScanManager instance =
				new ScanManager();
	}
}
