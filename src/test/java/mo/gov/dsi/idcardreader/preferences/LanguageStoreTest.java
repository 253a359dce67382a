/*
 * Checks that LanguageStore.setLanguage saves the code under "language" in the default shared
 * preferences, and that resources, LanguageHelper and Country follow it. Portuguese picks nameP
 * and namePt; Chinese picks nameC and nameZh. Any other code falls back to English, whose initial
 * is "E", and a name object without an English entry then yields an empty string.
 */
package mo.gov.dsi.idcardreader.preferences;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.helper.LanguageHelper;
import mo.gov.dsi.idcardreader.model.Country;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedLanguageDrivesTextsAndNames() throws Exception {
        JSONObject names = new JSONObject().put("nameC", "商戶").put("nameP", "Comerciante").put("nameE", "Merchant");
        Country country = new Country();
        country.nameZh = "葡萄牙";
        country.namePt = "Portugal";

        LanguageStore.setLanguage("pt");
        assertEquals("pt", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        // Passing the configuration through onConfigurationChanged is what makes getString in the
        // next line return the saved language's text.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("Olá", app.getString(R.string.greeting));
        assertEquals("pt", LanguageHelper.getLanguageCode());
        assertEquals("Comerciante", LanguageHelper.getLocalizedName(names));
        assertEquals("Portugal", country.getLocalizedName());

        LanguageStore.setLanguage("zh");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("您好", app.getString(R.string.greeting));
        assertEquals("商戶", LanguageHelper.getLocalizedName(names));
        assertEquals("葡萄牙", country.getLocalizedName());
    }

    @Test
    public void otherLanguagesFallBackToEnglish() throws Exception {
        // Nothing has been saved yet in this test, so the stored language reads as "en".
        assertEquals("en", LanguageStore.getLanguage());
        LanguageStore.setLanguage("fr");
        // "fr" is stored, but LanguageHelper answers with English.
        assertEquals("en", LanguageHelper.getLanguageCode());
        assertEquals("E", LanguageHelper.getLanguageInitial());
        // English reads nameE, which is absent here, so the name comes back empty.
        assertEquals("", LanguageHelper.getLocalizedName(new JSONObject().put("nameC", "商戶")));
    }
}
