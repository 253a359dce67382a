/*
 * A coded region with names in three languages and a list of LocalizedItem entries, which stays
 * null until it is assigned. getLocalizedName picks nameZh for zh, namePt for pt, and nameEn for
 * any other AppData language.
 */
package mo.gov.dsi.idcardreader.model;

import java.util.ArrayList;

import mo.gov.dsi.idcardreader.auth.AppData;

public class Region {

    public String code;
    public String namePt;
    public String nameEn;
    public String nameZh;

    public ArrayList<LocalizedItem> items;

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
