/*
 * Hosts EIDCardListFragment in fragment_container. It is started for a result with request code
 * 9533, either from an activity or from a fragment, and plays reverse animations when going back.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;

public class EIDListActivity extends BaseAppActivity {

    public EIDListActivity() {
        containerViewId = R.id.fragment_container;
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, EIDListActivity.class);
        activity.startActivityForResult(intent, 9533);
    }

    public static void launchFromFragment(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), EIDListActivity.class);
        // Starting through the fragment sends the result to that fragment's onActivityResult
        // rather than its activity's.
        fragment.startActivityForResult(intent, 9533);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the reverse animations apply to this back transition.
        overridePendingTransition(R.anim.eid_enter_back, R.anim.eid_exit_back);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_fragment_host);

        replaceFragment(new EIDCardListFragment());
    }
}
