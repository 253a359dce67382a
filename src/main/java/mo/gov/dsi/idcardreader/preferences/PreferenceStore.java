/*
 * Reads and writes string settings in the app's default SharedPreferences.
 */
package mo.gov.dsi.idcardreader.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    protected static SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this(context, "default");
    }

    /**
     * The default preferences are loaded whatever prefName is. The field is static, so each new
     * instance resets it for every instance.
     */
    public PreferenceStore(Context context, String prefName) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Deprecated
    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public String readString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * commit() writes synchronously and returns false if the write failed.
     */
    public boolean saveString(String key, String value) {
        return getEditor().putString(key, value).commit();
    }
}
