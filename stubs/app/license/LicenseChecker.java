/*
 * Stand-in for the OCR engine's licence checker (app.license.LicenseChecker; EIDOCRActivity named it
 * ocr.support.LicenseChecker). There is no licence here: verify always refuses, so the engine stays
 * uninitialised and CaptureActivity shows its initialisation-failure dialog.
 */
package app.license;

import android.app.Activity;
import android.content.Context;

public class LicenseChecker {

    private static final LicenseChecker INSTANCE = new LicenseChecker();

    /**
     * The activity whose lifetime the check is bound to, between attach and detach.
     */
    private Activity owner;

    public static LicenseChecker getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
        owner = activity;
    }

    public void detach() {
        owner = null;
    }

    /**
     * Always refuses: no licence is installed, so the engine is never initialised through here.
     */
    public boolean verify(Context context) {
        return false;
    }
}
