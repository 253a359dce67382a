/*
 * Settings screen for the app language, with links to the terms and privacy pages. Tapping a
 * language radio saves the choice through LanguageStore, starts the launch activity in a fresh
 * task and ends the process, so the new language applies after the restart. onCreate wires the
 * views first, then checks the radio matching the code AppData reports. Each tap listener ignores
 * taps that come within 300 ms of its last accepted tap.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.preferences.LanguageStore;

public class SettingActivity extends BaseActivity {

    ImageView backButton;
    TextView zhLabel;
    RadioButton zhRadio;
    TextView enLabel;
    RadioButton enRadio;
    TextView ptLabel;
    RadioButton ptRadio;
    TextView termsLink;
    TextView privacyLink;

    ImageView hiddenIcon;
    TextView titleView;
    LinearLayout headerLayout;

    /**
     * The language is saved and the restart intent started before System.exit(0) ends the process.
     * makeRestartActivityTask clears the existing task, so the launch activity starts fresh rather
     * than on top of old screens.
     */
    private void switchLanguage(String lang) {
        LanguageStore.setLanguage(lang);
        Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        restartIntent = Intent.makeRestartActivityTask(restartIntent.getComponent());
        startActivity(restartIntent);
        System.exit(0);
    }

    private void initLanguageOptions() {
        zhLabel = (TextView) findViewById(R.id.zh);
        zhRadio = (RadioButton) findViewById(R.id.zh_radio);
        // Each option gets its own listener object with its own lastClickTime, so a tap on one
        // language does not hold back a tap on another.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                switchLanguage("zh");
            }
        };
        zhRadio.setOnClickListener(buttonListener);

        enLabel = (TextView) findViewById(R.id.en);
        enRadio = (RadioButton) findViewById(R.id.en_radio);
        // The local variable is reused, but the zh radio keeps the listener object already set on
        // it.
        buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                switchLanguage("en");
            }
        };
        enRadio.setOnClickListener(buttonListener);

        ptLabel = (TextView) findViewById(R.id.pt);
        ptRadio = (RadioButton) findViewById(R.id.pt_radio);
        buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                switchLanguage("pt");
            }
        };
        ptRadio.setOnClickListener(buttonListener);
    }

    private void initBackButton() {
        // The shared header's left icon serves as the back control; its debounced listener only
        // finishes this activity.
        backButton = (ImageView) findViewById(R.id.header_left_icon);


        View.OnClickListener buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                SettingActivity.this.finish();
            }
        };
        backButton.setOnClickListener(buttonListener);

        // The right icon and the inner header layout are hidden on this screen.
        hiddenIcon = (ImageView) findViewById(R.id.header_right_icon);
        hiddenIcon.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(R.string.title_setting);

        headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        headerLayout.setVisibility(View.GONE);
    }

    /**
     * Back button and language radios are wired first, then the underlined terms and privacy
     * links, each opening its page on a debounced tap.
     */
    private void initViews() {
        initBackButton();
        initLanguageOptions();
        termsLink = (TextView) findViewById(R.id.terms_of_use);
        termsLink.setText(R.string.txt_terms_of_use);
        termsLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Intent it = new Intent();
                it.setClass(SettingActivity.this, UsageActivity.class);
                startActivity(it);
            }
        };
        termsLink.setOnClickListener(buttonListener);

        privacyLink = (TextView) findViewById(R.id.private_policy);
        privacyLink.setText(R.string.txt_private_policy);
        privacyLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Intent it = new Intent();
                it.setClass(SettingActivity.this, PrivateActivity.class);
                startActivity(it);
            }
        };
        privacyLink.setOnClickListener(buttonListener);
    }

    /**
     * Needs the radios found by initViews first. For "zh", zh is checked and en unchecked, then pt
     * is unchecked after the branches. For "pt", the other two are unchecked and pt is checked,
     * then the method returns early so pt stays checked. Any other code, such as "fr", checks en
     * and unchecks zh and pt.
     */
    private void updateLanguageSelection() {
        String lang = AppData.getLanguageCode(this);
        if (lang.equals("zh")) {
            zhRadio.setChecked(true);
            enRadio.setChecked(false);
        } else if (lang.equals("pt")) {
            zhRadio.setChecked(false);
            enRadio.setChecked(false);
            ptRadio.setChecked(true);
            return;
        } else {
            zhRadio.setChecked(false);
            enRadio.setChecked(true);
        }
        ptRadio.setChecked(false);
    }

    /**
     * Compares the clicked view with the three language labels by reference and switches language
     * with no debounce; any other view is ignored.
     */
    public void onClick(View v) {
        if (v == zhLabel) {
            switchLanguage("zh");
        } else if (v == enLabel) {
            switchLanguage("en");
        } else if (v == ptLabel) {
            switchLanguage("pt");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initViews looks up the views, and updateLanguageSelection runs
        // last because it uses the radios that initViews found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        initViews();
        updateLanguageSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
