/*
 * Shows the terms, read from the raw terms resource as UTF-8 HTML and rendered into a TextView,
 * with agree and decline buttons. Agree opens SuserlistActivity. Decline and the hardware back key
 * both call the inherited quit(). The header hides its back and settings icons, so the screen can
 * only be left through those paths.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.util.StreamUtils;

/**
 * Terms screen. The agree button leads on to the dependants list, then region selection, and
 * declining calls quit().
 */
public class TermsActivity extends BaseActivity implements ActivityMarker {
	ImageView backButton, homeButton;
	TextView titleView;
	View headerBar;
	TextView termsView;
	Button declineButton, agreeButton;

	/**
	 * Both header icons are hidden, so navigation relies solely on the two buttons and the back
	 * key.
	 */
	private void setupHeader() {
        backButton = (ImageView) findViewById(R.id.navigation_back);
        backButton.setVisibility(View.GONE);
        
        homeButton = (ImageView) findViewById(R.id.navigation_setting);
        homeButton.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.app_name_display);
        titleView.setText(R.string.app_name);
        
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.navigation_bar);
        
        headerBar = findViewById(R.id.terms_navigation_bar_bg);
        headerBar.setBackgroundColor(getResources().getColor(R.color.view6));
        headerBar.invalidate();
    }
	
	private void setupViews() {
		setupHeader();
		TextView warningView = (TextView) findViewById(R.id.terms_warning);
		
		termsView = (TextView) findViewById(R.id.terms_text);
		// Html.fromHtml turns the markup into styled spans. The whole resource is read on the UI
		// thread during onCreate.
		Spanned htmlContent = Html.fromHtml(
				 StreamUtils.readUtf8(
						getResources().openRawResource(R.raw.terms)));
		termsView.setText(htmlContent);

		agreeButton = (Button) findViewById(R.id.agree_button);
		agreeButton.setOnClickListener(
			new View.OnClickListener() {
    			private long lastClickTime = 0;
    			
		        public void onClick(View v) {
        			// Ignores a second tap within 300 ms, so agree starts only one
        			// SuserlistActivity.
        			if (System.currentTimeMillis() - lastClickTime < 300) {
        				return;
        			}  else {
        				lastClickTime = System.currentTimeMillis();
        			}
		        	Intent i = new Intent();
		        	i.setClass(TermsActivity.this, SuserlistActivity.class);
		        	startActivity(i);
		        }			
			}
		);

		declineButton = (Button) findViewById(R.id.decline_button);
		declineButton.setOnClickListener(
			new View.OnClickListener() {
        		private long lastClickTime = 0;
        		
		        public void onClick(View v) {
        			// Debounced the same way before calling quit().
        			if (System.currentTimeMillis() - lastClickTime < 300) {
        				return;
        			}  else {
        				lastClickTime = System.currentTimeMillis();
        			}
		        	quit();
		        }			
			}
		);
	}
	
	/**
	 * Back behaves exactly like decline instead of just finishing this screen.
	 */
	@Override
	public void onBackPressed() {
		quit();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_page);

        setupViews();
    }

}
