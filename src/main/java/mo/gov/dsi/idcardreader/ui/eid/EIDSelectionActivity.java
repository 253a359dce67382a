/*
 * Hosts EidMenuFragment in fragment_container and plays the same reverse animations when going
 * back.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import android.os.Bundle;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.ui.eid.menu.EidMenuFragment;

public class EIDSelectionActivity extends BaseAppActivity {

    public EIDSelectionActivity() {
        containerViewId = R.id.fragment_container;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.eid_enter_back, R.anim.eid_exit_back);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_fragment_host);

        // The content layout must be set first so the fragment container exists.
        replaceFragment(new EidMenuFragment());
    }
}
