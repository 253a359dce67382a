/*
 * Recognizes a card in an image the user picked. recognizePhoto shows a progress dialog, decodes
 * the image from the Intent's URI on a background thread, and runs the recognition engine on it
 * through recognizeBitmap. The worker hands its outcome over in the recognized, result and
 * resultBitmap fields, which it writes before sending an empty message to the handler. The handler
 * is created with the recognizer, so it runs on that thread's looper. It dismisses the dialog,
 * records the outcome in ScanManager, and then either notifies the custom-mode listener or
 * dispatches the callback and finishes the activity. The no-argument constructor leaves activity
 * and handler null, so recognizePhoto needs the activity constructor.
 */
package dalravex.cardrec;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.log.AppLog;

import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.exocrengine.RecognitionResult;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

class PhotoRecognizer {
	private boolean recognized;
	private RecognitionResult result;
	private Bitmap resultBitmap = null;
	private ProgressDialog progressDialog;
	private CaptureActivity activity;
	private ResultHandler resultHandler;
	/**
	 * Holds the recognizer only through a weak reference. Once the recognizer has been collected,
	 * messages are ignored.
	 */
	private static class ResultHandler extends Handler {
		private WeakReference<PhotoRecognizer> owner;

		public ResultHandler(PhotoRecognizer recognizer) {
			this.owner = new WeakReference<>(recognizer);
		}

		@Override
		public void dispatchMessage(Message msg) {
			// Normal message handling runs first. The result logic below then runs for every
			// message, whatever its what code.
			super.dispatchMessage(msg);

			PhotoRecognizer recognizer = owner.get();
			if (recognizer == null) {
				return;
			}

			if (recognizer.activity != null && !recognizer.activity.isFinishing()
					&& recognizer.progressDialog.isShowing()) {
				recognizer.progressDialog.dismiss();
			}

			// On success the result moves into ScanManager, and the field is cleared so a later
			// run starts empty. Custom mode reports through notifyResult and leaves the activity
			// open.
			if (recognizer.recognized) {
				ScanManager.getInstance().setScanState(ScanState.SCAN_SUCCESS);
				ScanManager.getInstance().setResult(recognizer.result);
				// 重新置空
				recognizer.result = null;
				
				if(ScanManager.getInstance().isCustomMode()){
					ScanManager.getInstance().notifyResult(true);
					return;
				}
			} else {
				// On failure, custom mode reports false and returns before any state change.
				// Otherwise the failure state and the decoded bitmap are stored so that
				// dispatchResult can pass them to onFailed.
				if (ScanManager.getInstance().isCustomMode()) {
					ScanManager.getInstance().notifyResult(false);
					return;
				}
				ScanManager.getInstance().setScanState(ScanState.SCAN_FAILED);
				// Cache the bitmap to send back later
				ScanManager.getInstance().setCachedBitmap(recognizer.resultBitmap);
			}
			// dispatchResult reads the state set above, and then the capture activity is closed.
			// This path needs a non-null activity.
			ScanManager.getInstance().dispatchResult();
			recognizer.activity.finish();
		}
	}

	public PhotoRecognizer() {}

	public PhotoRecognizer(CaptureActivity activity) {
		this.activity = activity;
		resultHandler = new ResultHandler(this);
	}

	// 识别dst
	private void recognizeBitmap(Bitmap dst) {
		// The engine writes the result text into this buffer, and its length is passed as the
		// limit.
		byte[] pszCardResult = new byte[8000];
		int nCardType;
		// The card type must already be set by ScanManager.start, because the switch reads it. Any
		// type not listed falls back to the ID card constant.
		switch (ScanManager.getInstance().getCardType()) {
			case DALRAVEXCardTypeIDCARD:
				nCardType = DALRAVEXEngine.TYPE_IDCARD;
				break;
			case DALRAVEXCardTypeDRCARD:
				nCardType = DALRAVEXEngine.TYPE_DRCARD;
				break;
			case DALRAVEXCardTypeVECARD:
				nCardType = DALRAVEXEngine.TYPE_VECARD;
				break;
			case DALRAVEXCardTypeIDCARD_TMP:
				nCardType = DALRAVEXEngine.TYPE_IDCARD_TMP;
				break;
			case DALRAVEXCardTypeGAJMLWNDTXZ00:
				nCardType = DALRAVEXEngine.TYPE_GAJMLWNDTXZ00;
				break;
			case DALRAVEXCardTypeGAJMLWNDTXZ13:
				nCardType = DALRAVEXEngine.TYPE_GAJMLWNDTXZ13;
				break;
			case DALRAVEXCardTypeTWJMLWNDTXZ15:
				nCardType = DALRAVEXEngine.TYPE_TWJMLWNDTXZ15;
				break;
			case DALRAVEXCardTypePASSPORT:
				nCardType = DALRAVEXEngine.TYPE_PASSPORT;
				break;
			case DALRAVEXCardTypeVECARD_2RDPAGE:
				nCardType = DALRAVEXEngine.TYPE_VECARD_2RDPAGE;
				break;
			case DALRAVEXCardTypeQYYYZZ3IN1:
				nCardType = DALRAVEXEngine.TYPE_QYYYZZ3IN1;
				break;
			case DALRAVEXCardTypeHKIDCARD:
				nCardType = DALRAVEXEngine.TYPE_HKIDCARD;
				break;
			case DALRAVEXCardTypeBEIJINGTONG:
				nCardType = DALRAVEXEngine.TYPE_BEIJINGTONG;
				break;
			case DALRAVEXCardTypeIDCARDFOREGIN:
				nCardType = DALRAVEXEngine.TYPE_IDCARDFOREGIN;
				break;
			case DALRAVEXCardTypeGANGAOTAI:
				nCardType = DALRAVEXEngine.TYPE_GANGAOTAI;
				break;
			case DALRAVEXCardTypeIDCARDAOMEN:
				nCardType = DALRAVEXEngine.TYPE_IDCARDAOMEN;
				break;
			default:
				nCardType = DALRAVEXEngine.TYPE_IDCARD;
				break;
		}

		DALRAVEXEngine.nativeSetExtractImageMode2(ScanManager.getInstance().isCapturing() ? 12 : 15,
				ScanManager.getInstance().getExtractMode());
		// The still-image detection fills these eight values. Only the generic recognizer call
		// below uses them.
		double[] quad = new double[8];
	    //检测图片四边
		DALRAVEXEngine.nativeDetectCardQuadStill(dst,quad,1);
		int[] ppdwKey = new int[16];
		long startTime = System.currentTimeMillis();
		Bitmap crop = null;
		// ID, driving licence and vehicle cards each use a dedicated still-image call. Every other
		// type uses the quad-based call. A null crop means recognition failed.
		if (nCardType == DALRAVEXEngine.TYPE_IDCARD) {
			crop = DALRAVEXEngine.nativeRecoIDCardV3StillImage(dst, 0, 1, pszCardResult
					, pszCardResult.length, ppdwKey);
		}else if(nCardType == DALRAVEXEngine.TYPE_DRCARD){
			crop = DALRAVEXEngine.nativeRecoDRCardV3StillImage(dst, 0, 1, pszCardResult
					, pszCardResult.length, ppdwKey);
		}
		else if(nCardType == DALRAVEXEngine.TYPE_VECARD){
			crop = DALRAVEXEngine.nativeRecoVECardV3StillImage(dst, 0, 1, pszCardResult
					, pszCardResult.length, ppdwKey);
		}else{
			crop = DALRAVEXEngine.nativeRecoCardQuadStill(
					dst, quad, pszCardResult
					, pszCardResult.length, 1, nCardType, ppdwKey);
		}
		long endTime = System.currentTimeMillis();
		if( crop != null) {
			int length = 0;
			// The text ends at the first zero byte, or at the end of the buffer if there is none.
			// For example, the bytes 'A','B',0 give length 2.
			while(length < pszCardResult.length
					&& pszCardResult[length] !=0)
				length++;
			String strResult = null;
			try {
				// The bytes are decoded as GBK. If that charset were unsupported, strResult would
				// stay null and be stored that way.
				strResult = new String(pszCardResult, 0, length, "gbk");
				AppLog.info("_photoRec" + strResult);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			RecognitionResult result = new RecognitionResult();
			// With inversion on, the full source image is stored together with the crop. Otherwise
			// the crop fills both image slots.
			if (ScanManager.getInstance().isInverted()) {
				result.setData(strResult, dst, crop);
			} else {
				result.setData(strResult, crop, crop);
			}
			this.result = result;
			recognized = true;
		}else{
			recognized = false;
		}
	}



	// 识别图像
	public void recognizePhoto(final Intent intent) {
		// A progress dialog shown to the user to let them know image recognition is processing
		progressDialog = ProgressDialog.show(activity, null, "正在识别，请稍候", false, true);
		// Thread to decode the bitmap from Intent
		Thread decodeThread = new Thread() {
			@Override
			public void run() {
				Uri uri = intent.getData();
				ContentResolver cr = activity.getContentResolver();

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the dimensions. The URI is opened a second time
					// for the real decode, because the first stream has been read and closed.
					options.inJustDecodeBounds = true;
					try (InputStream in = cr.openInputStream(uri)) {
						BitmapFactory.decodeStream(in, null, options);
					}
					int shorterSide = Math.min(options.outHeight, options.outWidth);
					final int accuracy = 1000;
					final int fullSizeLimit = 2000;
					int sampleSize = 1;
					// If the shorter side is 2000 px or less, the image decodes at full size. A
					// larger image is sampled by shorterSide/1000, truncated: 3500 gives 3, which
					// the decoder rounds down to the power of two 2, so the side becomes 1750.
					if (shorterSide > fullSizeLimit) {
						sampleSize = (int)(shorterSide / (float)accuracy);
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					try (InputStream in = cr.openInputStream(uri)) {
						resultBitmap = BitmapFactory.decodeStream(in, null, options);
					}
					// If decoding fails the handler is told at once, so it reports the failure
					// and dismisses the progress dialog.
					if( resultBitmap == null) {
						resultHandler.sendEmptyMessage(0);
						return;
					}

					recognizeBitmap(resultBitmap);
				} catch (Exception e) {
					// An exception is only logged, and control falls through to the message below.
					// The dialog is still dismissed, and the recognized flag decides the outcome.
					AppLog.error("photoRec" + e.getMessage());
				}
				resultHandler.sendEmptyMessage(0);
			}
		};

		decodeThread.start();
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

}
