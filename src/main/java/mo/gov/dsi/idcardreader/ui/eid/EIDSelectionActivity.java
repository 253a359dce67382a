package mo.gov.dsi.idcardreader.ui.eid;

import android.os.Bundle;

import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.ui.eid.menu.EidMenuFragment;

/**
 * Entry screen for the EID menu. It uses the same container and exit animation pattern as
 * EIDListActivity.
 */
public class EIDSelectionActivity extends BaseAppActivity {

    public EIDSelectionActivity() {
        // Must be set before onCreate runs replaceFragment.
        containerViewId = 2131296408;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(mo.gov.dsi.idcardreader.R.anim.eid_enter_back, mo.gov.dsi.idcardreader.R.anim.eid_exit_back);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(2131492907);

        replaceFragment(new EidMenuFragment());
    }
}
