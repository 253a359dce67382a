/*
 * Shows the usage_content page by setting contentResId before super.onCreate loads it.
 */
package mo.gov.dsi.idcardreader.activity;

import android.os.Bundle;

import mo.gov.dsi.idcardreader.R;

public class UsageActivity extends WebContentActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		contentResId = R.raw.usage_content;
		super.onCreate(savedInstanceState);
    }
}
