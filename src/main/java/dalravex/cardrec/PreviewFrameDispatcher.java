/*
 * Hands one camera preview frame to a target handler, as a message that carries the preview width,
 * height and frame bytes. The handler is cleared after each delivery, so setTarget must be called
 * before every frame that is wanted. A frame that arrives with no target is only logged. When
 * oneShot is false, the callback also unregisters itself from the camera on its first frame.
 */
package dalravex.cardrec;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import app.log.AppLog;

/**
 * Camera previewing frames into the supplied Handler, at most one delivered frame per requested
 * frame.
 */
final class PreviewFrameDispatcher implements Camera.PreviewCallback {
	private final PreviewSizeProvider previewSource;
	private final boolean oneShot;
	private Handler handler;
	private int messageWhat;

	PreviewFrameDispatcher(PreviewSizeProvider previewSource,
						   boolean oneShot) {
		this.previewSource = previewSource;
		this.oneShot = oneShot;
	}

	void setTarget(Handler handler, int messageWhat) {
		this.handler = handler;
		this.messageWhat = messageWhat;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point previewSize = previewSource.getPreviewSize();
		if (!oneShot) {
			camera.setPreviewCallback(null);
		}
		if (handler != null) {
			Message message = handler.obtainMessage(messageWhat, previewSize.x, previewSize.y, data);
			message.sendToTarget();
			handler = null;
		} else {
			AppLog.debug("Got preview callback, but no handler for it");
		}
	}

}
