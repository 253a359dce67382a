/*
 * Keeps one static Realm configuration, with schema version 1 and an encryption key. configure()
 * replaces it and getRealm() opens it. clearRealm() removes the stored key preference and deletes
 * the realm of a default-built configuration.
 */
package mo.gov.dsi.idcardreader.realm;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.RealmKeyStore;

public class RealmManager {
    private static RealmConfiguration realmConfig;

    // Falls back to an all-zero key when no configuration has been set yet.
    public static Realm getRealm() {
        if (getConfig() == null) {
            configure(new byte[64]);
        }
        // Each call returns a Realm instance, which the caller must close when done.
        return Realm.getInstance(realmConfig);
    }

    public static void clearRealm(FragmentActivity activity) {
        Toast.makeText(activity, R.string.eid_store_cleared, Toast.LENGTH_LONG).show();
        // apply() writes the removal asynchronously. The static realmConfig is left unchanged.
        RealmKeyStore.getPrefs(activity).edit().remove("REALM_ENC_KEY_KEY").apply();
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
    }

    public static void configure(byte[] key) {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(1L);
        builder.encryptionKey(key);
        realmConfig = builder.build();
    }

    public static RealmConfiguration getConfig() {
        return realmConfig;
    }
}
