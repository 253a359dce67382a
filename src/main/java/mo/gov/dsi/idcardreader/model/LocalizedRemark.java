/*
 * Holds a remark text with names in three languages. getLocalizedName returns nameZh when the
 * AppData language is zh, namePt for pt, and nameEn for any other value. All three names have
 * setters, but only Chinese and Portuguese have getters, so the English name is read through
 * getLocalizedName or the public field.
 */
package mo.gov.dsi.idcardreader.model;

import mo.gov.dsi.idcardreader.auth.AppData;

public class LocalizedRemark {
    public void setTid(int tid) {
    }

    public String nameZh;
    public String nameEn;
    public String namePt;
    public String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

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

    public void setNameZh(String nameZh) {
        this.nameZh = nameZh;
    }

    public String getNameZh() {
        return nameZh;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNamePt() {
        return namePt;
    }

    public void setNamePt(String namePt) {
        this.namePt = namePt;
    }
}
