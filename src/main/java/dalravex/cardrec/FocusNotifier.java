/*
 * Relays an auto-focus result as a single Handler message. After configure sets the target and the
 * message code, the next callback posts success as obj one second later. Further callbacks are
 * ignored until configure runs again.
 */
package dalravex.cardrec;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

final class FocusNotifier implements Camera.AutoFocusCallback {
    private Handler handler;
    private int messageWhat;

    void configure(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage(this.messageWhat, success);
            this.handler.sendMessageDelayed(msg, 1000L);
            this.handler = null;
        }
    }
}
