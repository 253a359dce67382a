/*
 * A country with a nationality code and names in three languages. getLocalizedName reads the
 * language from AppData on every call and returns nameZh for zh, namePt for pt, and nameEn
 * otherwise.
 */
package mo.gov.dsi.idcardreader.model;

import mo.gov.dsi.idcardreader.auth.AppData;

public class Country {

    public String nameZh;
    public String nameEn;
    public String namePt;
    public String natCode;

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

    public String getNamePt() {
        return namePt;
    }

    public String getNatCode() {
        return natCode;
    }
}
