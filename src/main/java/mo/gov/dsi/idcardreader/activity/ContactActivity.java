/*
 * Collects the phone and mobile numbers for the contact update. The fields start from what the
 * session already holds, and the typed values go back into the session when the user moves on to
 * the summary.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AppData;

/**
 * The step after the address: the contact numbers go into the session's contact map, which the
 * summary shows and submits.
 */
public class ContactActivity extends BaseActivity implements ActivityMarker {

    EditText telInput, mobileInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        telInput = (EditText) findViewById(R.id.contact_tel_input);
        mobileInput = (EditText) findViewById(R.id.contact_mobile_input);
        // The fields are filled from the session, so returning to this step from the summary shows
        // the numbers entered before.
        telInput.setText(AppData.getInstance().getContact().get("contact_tel"));
        mobileInput.setText(AppData.getInstance().getContact().get("contact_mobile"));

        findViewById(R.id.contact_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The numbers are stored only when Next is pressed, so leaving by Back keeps the
                // session's earlier values. Both are stored exactly as typed, empty text included.
                AppData.getInstance().getContact().put("contact_tel", telInput.getText().toString());
                AppData.getInstance().getContact().put("contact_mobile", mobileInput.getText().toString());
                startActivity(new Intent(ContactActivity.this, SummaryActivity.class));
            }
        });
    }
}
