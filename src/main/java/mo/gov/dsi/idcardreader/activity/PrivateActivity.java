/*
 * Shows the private statement by setting WebContentActivity's raw resource before its onCreate
 * runs.
 */
package mo.gov.dsi.idcardreader.activity;

import android.os.Bundle;

import mo.gov.dsi.idcardreader.R;

public class PrivateActivity extends WebContentActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must be set before super.onCreate, which is where the content is read.
        contentResId = R.raw.private_statement;
        super.onCreate(savedInstanceState);
    }
}
