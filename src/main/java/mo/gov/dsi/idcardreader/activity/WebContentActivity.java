/*
 * Loads an HTML page from the raw resource named by contentResId into a WebView. Subclasses must
 * set contentResId before calling super.onCreate, because setupContent reads it there; the default
 * is usage_content. Content is loaded in onCreate and again in onResume after AppData.prepare, so
 * a first launch loads it twice. Implementing ExitAwareActivity puts these screens under
 * BackPressHandler's double-press exit rule.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.util.StreamUtils;

abstract class WebContentActivity extends BaseActivity implements ExitAwareActivity {
	ImageView backButton, settingsButton;
	TextView titleView;
	LinearLayout headerLayout;
	/**
	 * The default is used when a subclass does not set its own value before onCreate.
	 */
	int contentResId = R.raw.usage_content;

	private void setupHeader() {
        backButton = (ImageView) findViewById(R.id.navigation_back);
        backButton.setOnClickListener(
                new View.OnClickListener() {
        			private long lastClickTime = 0;
                    public void onClick(View v) {
            			if (System.currentTimeMillis() - lastClickTime < 300) {
            				return;
            			} else {
            				lastClickTime = System.currentTimeMillis();
            			}
                        finish();
                    }
                }
        );
        
        settingsButton = (ImageView) findViewById(R.id.navigation_setting);
        settingsButton.setOnClickListener(
                new View.OnClickListener() {
        			private long lastClickTime = 0;
                    public void onClick(View v) {
            			if (System.currentTimeMillis() - lastClickTime < 300) {
            				return;
            			} else {
            				lastClickTime = System.currentTimeMillis();
            			}
                        Intent i = new Intent();
                        i.setClass(WebContentActivity.this, SettingActivity.class);
                        startActivity(i);
                    }
                }
        );

        titleView = (TextView) findViewById(R.id.app_name_display);
        titleView.setText(R.string.app_name);
        
        headerLayout = (LinearLayout) findViewById(R.id.navigation_bar);
        // Hiding the navigation bar hides the header, even though its listeners are still
        // attached.
        headerLayout.setVisibility(View.GONE);
    }

	private void setupContent() {
		setupHeader();
        
        // Repeats the lookup and hides the icon; the listener from setupHeader remains attached.
        settingsButton = (ImageView) findViewById(R.id.navigation_setting);
        settingsButton.setVisibility(View.GONE);
        
		WebView webView = (WebView) findViewById(R.id.usage_content);
        WebSettings settings = webView.getSettings();
        settings.setTextSize(WebSettings.TextSize.LARGER);
        // The mime type names UTF-8, so non-ASCII text in the resource renders correctly.
        webView.loadData(StreamUtils.readUtf8(getResources().openRawResource(contentResId)),
        		"text/html; charset=UTF-8", null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_page);

        setupContent();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, before the page is reloaded.
		AppData.prepare(getApplicationContext());
		setupContent();
	}
}
