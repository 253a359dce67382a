package mo.gov.dsi.idcardreader;

import android.content.res.Configuration;

import io.realm.o;

import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.preferences.BaseApplication;

public class SFApplication extends BaseApplication {
    public void onCreate() {
        super.onCreate();
        // AppContext must be installed first because later code reaches it through the static
        // getInstance.
        new AppContext(getApplicationContext()).install();
        new com.google.android.gms.vision.e.b_2.a_2(getApplicationContext()).a().a();
        o.b(this);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppData.prepare(getApplicationContext());
    }
}
