package mo.gov.dsi.idcardreader.activity;

import mo.gov.dsi.idcardreader.R;

/**
 * What to do when the card password is forgotten.
 */
public class ForgotpwdActivity extends InfoActivity {

    @Override
    int textRes() {
        // The button keeps its default and only closes this screen.
        return R.string.forgotpwd_text;
    }
}
