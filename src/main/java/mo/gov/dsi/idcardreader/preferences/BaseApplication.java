package mo.gov.dsi.idcardreader.preferences;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Opens the app's preferences and applies the saved language as the app's locale, at start and
 * again after each configuration change.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Constructing the store opens it, and applyLanguage reads from it, so this must come
        // first.
        new PreferenceStore(this);
        applyLanguage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change brings back the device locale, so the saved language is applied
        // again.
        applyLanguage();
    }

    private void applyLanguage() {
        Locale locale = LanguageStore.getLocale();
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
