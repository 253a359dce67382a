/*
 * A coded entry with Portuguese, English and Chinese names. getLocalizedName asks AppData for the
 * current language on each call and returns the Chinese name for zh, the Portuguese name for pt,
 * and the English name otherwise.
 */
package mo.gov.dsi.idcardreader.model;

import mo.gov.dsi.idcardreader.auth.AppData;

public class LocalizedItem {

    public String code;
    public String namePt;
    public String nameEn;
    public String nameZh;

    public String getLocalizedName() {
        String language = AppData.getInstance().getLanguage();
        if (language.equals("zh")) {
            return nameZh;
        } else if (language.equals("pt")) {
            return namePt;
        } else {
            return nameEn;
        }
    }

    public String getNameZh() {
        return nameZh;
    }

    public String getCode() {
        return code;
    }

    public String getNamePt() {
        return namePt;
    }
}
