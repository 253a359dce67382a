/*
 * Application startup: it installs the AppContext singleton first, so later code can call
 * getInstance. It then prepares AppData, builds and releases a text recognizer, and initialises
 * Realm.
 */
package mo.gov.dsi.idcardreader;

import android.content.res.Configuration;

import io.realm.Realm;

import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.preferences.BaseApplication;

public class SFApplication extends BaseApplication {
    public void onCreate() {
        super.onCreate();
        new AppContext(getApplicationContext()).install();
        AppData.prepare(getApplicationContext());
        new com.google.android.gms.vision.text.TextRecognizer.Builder(getApplicationContext()).build().release();
        Realm.init(this);
    }

    /**
     * AppData is prepared again so it reflects the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppData.prepare(getApplicationContext());
    }
}
