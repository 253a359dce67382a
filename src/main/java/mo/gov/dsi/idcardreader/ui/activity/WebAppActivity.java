package mo.gov.dsi.idcardreader.ui.activity;

import android.os.Bundle;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.web.WebAppFragment;

/**
 * Hosts the web app pages. The "app" extra picks the page: 1 feedback, 3 eID login and
 * registration, 4 scanning the card's QR code; "eidCallbackStr" from a deep link goes on to the
 * page's fragment. Results of screens the pages start reach the fragments that started them.
 */
public class WebAppActivity extends BaseAppActivity {

    public String callbackExtra;

    public WebAppActivity() {
        // Set in the constructor so the container is known before onCreate places the fragment.
        containerViewId = R.id.fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        WebAppFragment fragment = new WebAppFragment();
        // A missing "app" extra gives 1.
        fragment.putArgument("url", getString(pageUrl(getIntent().getIntExtra("app", 1))));
        fragment.setEidParams(getIntent().getStringExtra("eidCallbackStr"));
        // The fragment is not put on the back stack.
        replaceFragment(fragment);
    }

    /**
     * Any value other than 3 or 4 opens the feedback page.
     */
    private static int pageUrl(int app) {
        switch (app) {
            case 3:
                return R.string.web_app_url_eid;
            case 4:
                return R.string.web_app_url_scan_qr;
            default:
                return R.string.web_app_url_feedback;
        }
    }
}
