package mo.gov.dsi.idcardreader.activity;

import mo.gov.dsi.idcardreader.R;

/**
 * What the card password is.
 */
public class DescpwdActivity extends InfoActivity {

    @Override
    int textRes() {
        // The button keeps its default: the screen closes and the one that opened it shows again.
        return R.string.descpwd_text;
    }
}
