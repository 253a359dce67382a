package mo.gov.dsi.idcardreader.preferences;

import java.util.Locale;

/**
 * The language the user chose in the settings, kept in the PreferenceStore that BaseApplication
 * opens; with none saved, the device's language applies.
 */
public class LanguageStore {
    private static final String KEY_LANGUAGE = "language";

    /**
     * Written synchronously, because SettingActivity ends the process right after.
     */
    public static void setLanguage(String language) {
        PreferenceStore.preferences.edit().putString(KEY_LANGUAGE, language).commit();
    }

    public static String getLanguage() {
        return getLocale().getLanguage();
    }

    public static Locale getLocale() {
        // Until BaseApplication opens the store, the device language applies.
        String language = PreferenceStore.preferences == null ? null
                : PreferenceStore.preferences.getString(KEY_LANGUAGE, null);
        // Only a language code is kept, so the locale has no country; "pt" gives Portuguese with
        // no region.
        return language == null ? Locale.getDefault() : new Locale(language);
    }
}
