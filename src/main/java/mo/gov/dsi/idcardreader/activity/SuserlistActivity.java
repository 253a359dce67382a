/*
 * Lists the items of the shared AppContext state through UserListAdapter in a ListActivity. Two
 * buttons open RegionActivity and AddSuserActivity. The header back arrow simply finishes. The
 * hardware back key instead resets AppData and restarts MainActivity as a new task root.
 */
package mo.gov.dsi.idcardreader.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.adapter.UserListAdapter;
import mo.gov.dsi.idcardreader.model.NameValuePair;
import mo.gov.dsi.idcardreader.auth.AppData;

public class SuserlistActivity extends ListActivity implements ActivityMarker {
	ImageView backButton, homeButton;
	TextView titleView;
	private List<NameValuePair> users;
	private UserListAdapter adapter;
	Button regionButton, addUserButton;

	private void setupHeader() {
        backButton = (ImageView) findViewById(R.id.navigation_back);
        backButton.setOnClickListener(
                new View.OnClickListener() {
        			private long lastClickTime = 0;
                    public void onClick(View v) {
            			// Each listener debounces on its own: a second tap under 300 ms after an
            			// accepted one does nothing.
            			if (System.currentTimeMillis() - lastClickTime < 300) {
            				return;
            			} else {
            				lastClickTime = System.currentTimeMillis();
            			}
                        finish();
                    }
                }
        );
        
        homeButton = (ImageView) findViewById(R.id.navigation_setting);
        homeButton.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.app_name_display);
        titleView.setText(R.string.app_name);
        
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.navigation_bar);
    }

	private void setupList() {
		setupHeader();

		// Read once per onCreate; the adapter receives whatever list getItems returns.
		users = AppContext.getInstance().getState().getItems();
		
		// Rows are inflated from list_record_item by the adapter.
		adapter = new UserListAdapter(this, R.layout.list_record_item, users);
		setListAdapter(adapter);

		regionButton = (Button) findViewById(R.id.get_covear);
		regionButton.setOnClickListener(
			new View.OnClickListener() {
    			private long lastClickTime = 0;
    			
		        public void onClick(View v) {
        			// Same 300 ms guard, so a double tap opens only one RegionActivity.
        			if (System.currentTimeMillis() - lastClickTime < 300) {
        				return;
        			}  else {
        				lastClickTime = System.currentTimeMillis();
        			}

		        	Intent i = new Intent();
		        	i.setClass(SuserlistActivity.this, RegionActivity.class);
		        	startActivity(i);
		        }
			}
		);		

		addUserButton = (Button) findViewById(R.id.add_user);
		addUserButton.setOnClickListener(
			new View.OnClickListener() {
    			private long lastClickTime = 0;
        		
		        public void onClick(View v) {
        			// Same guard here, keeping a double tap from stacking two AddSuserActivity
        			// screens.
        			if (System.currentTimeMillis() - lastClickTime < 300) {
        				return;
        			}  else {
        				lastClickTime = System.currentTimeMillis();
        			}
		        	Intent i = new Intent();
		        	i.setClass(SuserlistActivity.this, AddSuserActivity.class);
		        	startActivity(i);
		        }			
			}
		);
	}
	
	/**
	 * Resets AppData first, then starts MainActivity with NEW_TASK and CLEAR_TASK, dropping this
	 * screen and everything in its task. Any entered data is lost, unlike with the header back
	 * arrow.
	 */
	@Override
	public void onBackPressed() {
		AppData.getInstance().initialize();
		
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_page);

        setupList();
    }

}
