/*
 * Shows the closing registration message under its own title, and a click handled by onClick sends
 * a back press to the host activity.
 */
package mo.gov.dsi.idcardreader.ui.eid.registration;

import android.os.Bundle;
import android.view.View;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;

public class MessageFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = getString(R.string.eid_registration_fragment_message_title);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        setContentLayout(R.layout.fragment_eid_mrequest_message);
    }

	@Override
	public void onClick(View v) {
	    getHostActivity().onBackPressed();
	}

}
