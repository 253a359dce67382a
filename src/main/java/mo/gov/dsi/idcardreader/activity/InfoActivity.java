/*
 * Lays out the shared info page and fills its text from the subclass's string resource. Its button
 * is routed to onButton, which subclasses may override.
 */
package mo.gov.dsi.idcardreader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mo.gov.dsi.idcardreader.R;

/**
 * A screen that only shows one text; its button closes it.
 */
abstract class InfoActivity extends BaseActivity {

    abstract int textRes();

    /**
     * By default the button only closes this screen, which returns to the one beneath it.
     */
    void onButton() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_page);
        ((TextView) findViewById(R.id.info_text)).setText(textRes());
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton();
            }
        });
    }
}
