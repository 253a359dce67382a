/*
 * Home screen with the services, feedback and settings entries and the update-check flow. Each
 * resume resets the session and shared state, clears cookies and rebuilds the views. When
 * authenticated, it also runs UpdateChecker on the IO pool. The checker and its posted tasks write
 * forceUpdate and updateAvailable back into this activity, and a later initViews call then
 * disables services and feedback if forceUpdate is set.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.helper.DialogHelper;
import mo.gov.dsi.idcardreader.ui.activity.WebAppActivity;
import mo.gov.dsi.idcardreader.util.StringUtils;
import mo.gov.dsi.idcardreader.util.WebFetcher;

public class MainActivity extends mo.gov.dsi.idcardreader.preferences.TitleBarActivity implements ExitAwareActivity {

    Button servicesButton;
    private BackPressHandler backGuard = new BackPressHandler();

    /**
     * Written by UpdateChecker on the IO thread and by its posted tasks on the main thread, and
     * read by initViews.
     */
    boolean forceUpdate = false;
    boolean updateAvailable = false;


    {
        containerViewId = R.id.fragment_container;
    }

    /**
     * Epoch millis of the last completed update query, shared by all instances. It is zero until
     * the first query, so the first check in a process always goes to the network.
     */
    static long lastQueryTime;


    /**
     * Returns the Portuguese text for "pt" and the English text for "en", both compared ignoring
     * case, and the Chinese text for any other code.
     */
    String getUpgradeMessage(String locale) {
        String result = null;
        if (StringUtils.equalsIgnoreCase(locale, "pt")) {
            result = "Actualize o programa para poder continuar a utilizá-lo.";
        } else if (StringUtils.equalsIgnoreCase(locale, "en")) {
            result = "Please upgrade to continue.";
        } else {
            result = "程式必須先更新，才可繼續使用。";
        }
        return result;
    }

    String getNewVersionMessage(String locale) {
        String result = null;
        if (StringUtils.equalsIgnoreCase(locale, "pt")) {
            result = "Há nova versão disponível, pode fazer o download no Google Play ou no website da Example Agency.";
        } else if (StringUtils.equalsIgnoreCase(locale, "en")) {
            result = "A new version is available. Please download the latest version from Google Play or the website of the Example Agency.";
        } else {
            result = "發現新版本，請到Google Play或範例機構網站下載。";
        }
        return result;
    }


    private void initSettingsButton() {
        // The inherited home button is hidden. The option button, bound in onCreate to the
        // logo_icon view, marks the shared state active, resets the session and opens settings.
        homeButton.setVisibility(View.GONE);
        optionButton.setVisibility(View.VISIBLE);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.disableBriefly(view);
                AppContext.getInstance().getState().setActive(true);
                BaseActivity.resetSession();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

    }

    private void initViews() {
        initSettingsButton();
        TextView textViewVersionInfo = (TextView) findViewById(R.id.version_info);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The third %s is filled with an empty string, so the text is the label followed by "v"
        // and the version.
        textViewVersionInfo.setText(String.format("%s v%s%s",
                getString(R.string.app_label),
                getString(R.string.version),
                ""));

        // When forced, initViews drops the services and feedback listeners of an earlier run and
        // returns, so they do nothing.
        if (forceUpdate) {
            findViewById(R.id.btn_services).setOnClickListener(null);
            findViewById(R.id.btn_feedback).setOnClickListener(null);
            final Context appContext = getApplicationContext();
            AppContext.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, "Please update the application first", Toast.LENGTH_LONG).show();

                }
            });
            return;
        }


        servicesButton = (Button) findViewById(R.id.btn_services);
        servicesButton.setText(R.string.title_services);
        // Like settings, the services and feedback listeners mark the state active and reset the
        // session before starting their activity. Feedback also passes the extra app=1 to
        // WebAppActivity.
        servicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.disableBriefly(view);
                AppContext.getInstance().getState().setActive(true);
                BaseActivity.resetSession();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ServicesMainActivity.class);
                startActivity(intent);
            }
        });


        View feedbackButton = findViewById(R.id.btn_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogHelper.disableBriefly(view);
                AppContext.getInstance().getState().setActive(true);
                BaseActivity.resetSession();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, WebAppActivity.class);
                intent.putExtra("app", 1);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // BackPressHandler decides, and the normal back behaviour runs only when it returns true.
        if (backGuard.handleBackPress(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        getSupportActionBar().hide();
        // optionButton must be bound before initViews, because initSettingsButton uses it.
        optionButton = (ImageButton) findViewById(R.id.logo_icon);
        initViews();
    }


    @Override
    protected void onResume() {
        BaseActivity.resetSession();
        super.onResume();

        AppContext.getInstance().getState().reset();

        mo.gov.dsi.idcardreader.util.WebFetcher.resetCookies();
        final Context appContext = getApplicationContext();

        // Runs on every resume, after onCreate has already run it once, so listeners are rebuilt
        // and a forceUpdate set by an earlier check takes effect here.
        initViews();

        if (ReaderFlags.getInstance().isAuthenticated()) {
            // The check runs off the main thread, and its results arrive later through fields and
            // posted tasks. The buttons set up just above therefore reflect the previous check.
            AppContext.getInstance().runOn(new UpdateChecker(this, appContext), AppContext.PoolType.IO);
        }
    }


}
