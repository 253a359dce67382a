/*
 * Maps the current locale from LanguageStore.getLocale to three forms of a language tag: a JSON
 * name key, a two-letter code and a one-letter initial. Only the language part is compared, so any
 * Chinese locale maps to Chinese, any Portuguese one to Portuguese, and everything else falls back
 * to English.
 */
package mo.gov.dsi.idcardreader.helper;

import java.util.Locale;

import org.json.JSONObject;

import mo.gov.dsi.idcardreader.preferences.LanguageStore;

public class LanguageHelper extends LanguageStore {

    /**
     * For a pt_BR locale this reads "nameP"; optString yields an empty string when the key is
     * absent.
     */
    public static String getLocalizedName(JSONObject jsonObject) {

        Locale locale = getLocale();
        return jsonObject.optString(locale.getLanguage().equals(
                Locale.TRADITIONAL_CHINESE.getLanguage()) ? "nameC" :
                locale.getLanguage().equals(
                        new Locale("pt").getLanguage()) ?
                        "nameP" : "nameE");
    }

    public static String getLanguageCode() {

        Locale locale = getLocale();
        return locale.getLanguage().equals(
                Locale.TRADITIONAL_CHINESE.getLanguage()) ? "zh" :
                locale.getLanguage().equals(
                        new Locale("pt").getLanguage()) ?
                        "pt" : "en";
    }

    public static String getLanguageInitial() {
        Locale locale = getLocale();
        return locale.getLanguage().equals(
                Locale.TRADITIONAL_CHINESE.getLanguage()) ? "C" :
                locale.getLanguage().equals(
                        new Locale("pt").getLanguage()) ?
                        "P" : "E";
    }

}
