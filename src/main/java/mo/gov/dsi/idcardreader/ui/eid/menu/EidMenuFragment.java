/*
 * Shows the eID menu and turns each of its two buttons into a launch of WebAppActivity from the
 * host activity. The buttons differ only in the integer put under the "app" extra, 4 for the QR
 * scan button and 3 for the registration button.
 */
package mo.gov.dsi.idcardreader.ui.eid.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.ui.activity.WebAppActivity;

public class EidMenuFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        setContentLayout(R.layout.fragment_eid_menu);

        // The listeners are looked up after setContentLayout, so both buttons already exist in the
        // inflated layout.
        findViewById(R.id.scan_qr_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebAppActivity.class);
                intent.putExtra("app", 4);
                getActivity().startActivity(intent);
            }
        });
        findViewById(R.id.registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebAppActivity.class);
                intent.putExtra("app", 3);
                getActivity().startActivity(intent);
            }
        });

    }

    @Override
    public void onClick(View v) {

    }
}
