/*
 * Keeps a key and IV as Base64 strings in the SFPF shared preferences.
 */
package mo.gov.dsi.idcardreader.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Arrays;
import java.util.List;

public class RealmKeyStore {

  /**
   * Returns null when no key is stored; otherwise a two-element list, key first, then IV.
   */
  public static List<byte[]> getRealmKeys(Context context) {
    String key = getPrefs(context).getString("REALM_ENC_KEY_KEY", null);
    if (key == null) {
      return null;
    }
    String iv = getPrefs(context).getString("REALM_ENC_IV_KEY", null);
    return Arrays.asList(Base64.decode(key, Base64.DEFAULT), Base64.decode(iv, Base64.DEFAULT));
  }

  /**
   * Both values are written in one edit, which is applied in the background.
   */
  public static void saveRealmKeys(Context context, byte[] key, byte[] iv) {
    getPrefs(context)
        .edit()
        .putString("REALM_ENC_KEY_KEY", Base64.encodeToString(key, Base64.DEFAULT))
        .putString("REALM_ENC_IV_KEY", Base64.encodeToString(iv, Base64.DEFAULT))
        .apply();
  }

  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("SFPF", Context.MODE_PRIVATE);
  }
}
