/*
 * Shows one of two confirmation texts, chosen by the service type, and its home button returns to
 * the main screen.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mo.gov.dsi.idcardreader.R;

/**
 * Last screen of the scan-and-sign service: confirms the submission of the service named by the
 * extra "type" and returns home.
 */
public class SubmitConfirmActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_confirm);
        // The comparison ignores case, so "pcert" also picks the certificate text. Any other type,
        // or no extra at all, picks the association text.
        String type = getIntent().getStringExtra("type");
        ((TextView) findViewById(R.id.confirmTextView)).setText("PCERT".equalsIgnoreCase(type)
                ? R.string.submit_confirm_cert : R.string.submit_confirm_asso);
        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubmitConfirmActivity.this, MainActivity.class);
                // CLEAR_TOP closes the screens stacked above MainActivity in this task, so Back
                // from home does not lead back into the finished service.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
