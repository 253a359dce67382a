/*
 * Drives WebAppActivity and its WebAppFragment: which page each app number loads, how the
 * WebViewClient handles progress, links and access denial, and what the JavaScript bridges store
 * in Realm and which screens they start. It also covers how activity results return to the page as
 * JavaScript, file choosing, downloads, and how RedirectActivity handles eidgovmo and dsigovmo
 * links. Bridges are found through ShadowWebView's registered interfaces and called by reflection.
 * The main looper is idled after each step, so fragment transactions and posted work are done
 * before each check.
 */
package mo.gov.dsi.idcardreader.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cytalin.liveness.sample.liveness.PreLivenessActivity;

import java.lang.reflect.Method;

import io.realm.Realm;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.activity.RedirectActivity;
import mo.gov.dsi.idcardreader.activity.ServicesMainActivity;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.activity.WebAppActivity;
import mo.gov.dsi.idcardreader.ui.eid.EIDOCRActivity;
import mo.gov.dsi.idcardreader.ui.eid.EIDSelectionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;
import standin.WebEndpoints;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start();
    }

    /**
     * app chooses the web app; eidCallbackStr goes in as given, null meaning none, and setup takes
     * the activity all the way to resumed.
     */
    private static WebAppActivity open(int app, String eidCallbackStr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class).putExtra("app", app);
        return Robolectric.buildActivity(WebAppActivity.class, intent.putExtra("eidCallbackStr", eidCallbackStr)).setup().get();
    }

    /**
     * Idling first commits any fragment transaction the activity posted; the page is then
     * whichever fragment fills fragment_container now.
     */
    private static WebAppFragment page(WebAppActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (WebAppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ShadowWebView web(WebAppFragment fragment) {
        return shadowOf(fragment.webView);
    }

    /**
     * Calls postMessage(String) on the object registered under that bridge name, as page script
     * would, then idles so the activities and JavaScript it triggers are recorded.
     */
    private static void post(WebAppFragment fragment, String bridge, String message) throws Exception {
        Object target = web(fragment).getJavascriptInterface(bridge);
        Method postMessage = target.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(target, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsThePageOfEachAppKeepsItsHostShowsProgressAndClosesOnAccessDenied() {
        String[] urls = {"https://service.example/feedback/index.html", "https://service.example/LivingApp/login/index.html",
                "https://service.example/LivingApp/scan/index.html"};
        // Apps 1, 3 and 4 must load these three URLs, in the same order.
        int[] apps = {1, 3, 4};
        for (int i = 0; i < apps.length; i++) {
            assertEquals(urls[i], web(page(open(apps[i], null))).getLastLoadedUrl());
        }
        WebAppActivity activity = open(1, null);
        WebAppFragment fragment = page(activity);
        View progress = fragment.findViewById(R.id.progressBar);
        WebView webView = fragment.webView;
        // onPageStarted shows the progress bar and onPageFinished hides it again.
        web(fragment).getWebViewClient().onPageStarted(webView, urls[0], null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web(fragment).getWebViewClient().onPageFinished(webView, urls[0]);
        assertEquals(View.GONE, progress.getVisibility());
        // A link on the page's own host stays in the WebView (false); one on another host is taken
        // over (true) and started as an activity carrying the link as its data.
        assertFalse(web(fragment).getWebViewClient().shouldOverrideUrlLoading(webView, "https://service.example/feedback/2.html"));
        assertTrue(web(fragment).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example/news.html"));
        assertEquals(Uri.parse("https://www.example/news.html"), shadowOf(activity).getNextStartedActivity().getData());
        // A page start whose URL carries error=access_denied finishes the activity.
        web(fragment).getWebViewClient().onPageStarted(webView, urls[0] + "?error=access_denied", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgesStoreCardsAndStartScreens() throws Exception {
        // eidCallbackStr holds four ';'-separated fields; the last, otherapp, becomes the scheme
        // that the callothers bridge opens.
        WebAppActivity activity = open(3, "tok;mno;name;otherapp");
        WebAppFragment fragment = page(activity);
        Realm realm = RealmManager.getRealm();

        // After addsubLive and then addLive, one record exists and EIDSelectionActivity opens; a
        // second addsubLive makes two.
        post(fragment, "addsubLive", "11111111,old");
        post(fragment, "addLive", "12345678,token-1");
        assertEquals(1, realm.where(CardRecord.class).findAll().size());
        assertEquals(EIDSelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        post(fragment, "addsubLive", "87654321,token-2");
        assertEquals(2, realm.where(CardRecord.class).findAll().size());

        // The takeLivePhoto action opens PreLivenessActivity for a query package only; a bare
        // number instead is passed on as birNo.
        post(fragment, "callLive", "{\"action\":\"takeLivePhoto\"}");
        Intent liveness = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreLivenessActivity.class.getName(), liveness.getComponent().getClassName());
        assertTrue(liveness.getBooleanExtra("queryPackageOnly", false));
        post(fragment, "callLive", "12345678");
        assertEquals("12345678", shadowOf(activity).getNextStartedActivity().getStringExtra("birNo"));

        post(fragment, "callOCR", "");
        assertEquals(EIDOCRActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        post(fragment, "callothers", "login?x=1");
        assertEquals(Uri.parse("otherapp://login?x=1"), shadowOf(activity).getNextStartedActivity().getData());

        // A payment URL on another host is opened outside the app. One on service.example loads in
        // a new WebAppFragment that replaces the page, and closePaymentWindow brings the first
        // fragment back.
        post(fragment, "callLive", "{\"action\":\"doPayment\",\"param\":\"https://pay.example/pay.html\"}");
        assertEquals(Uri.parse("https://pay.example/pay.html"), shadowOf(activity).getNextStartedActivity().getData());
        post(fragment, "callLive", "{\"action\":\"doPayment\",\"param\":\"https://service.example/payment/pay.html\"}");
        WebAppFragment payment = page(activity);
        assertEquals("https://service.example/payment/pay.html", web(payment).getLastLoadedUrl());
        post(payment, "callLive", "{\"action\":\"closePaymentWindow\"}");
        assertEquals(fragment, page(activity));
    }

    @Test
    public void resultsGoBackIntoThePage() {
        WebAppActivity activity = open(3, null);
        WebAppFragment fragment = page(activity);
        // Request code 9001 with OCR extras reaches the page as ocrCallBack, with birNo, dob and
        // last issue date joined by ';'.
        fragment.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("birNo", "12345678")
                .putExtra("dob", "19900101").putExtra("lastIssueDate", "20200101"));
        assertEquals("ocrCallBack(\"12345678;19900101;20200101\");", web(fragment).getLastEvaluatedJavascript());

        // The card's nationality field holds the token that waitCallBack sends after the query
        // package.
        CardRecord card = new CardRecord();
        card.updateBirNo("12345678");
        card.updateNationality("token-1");
        CardRecord.insertWithNextId(RealmManager.getRealm(), card);
        // Request code 12439 sends the query package as Base64 ({1, 2} gives AQI=) and then the
        // token of the card stored for the result's birNo.
        fragment.onActivityResult(12439, Activity.RESULT_OK, new Intent().putExtra("queryPackage", new byte[]{1, 2})
                .putExtra("birNo", "12345678"));
        assertTrue(web(fragment).getLastEvaluatedJavascript().startsWith("waitCallBack('AQI=',\"token-1;"));
    }

    @Test
    public void fileChooserAsksForCameraAndDownloadsGoToDownloadManager() {
        WebAppActivity activity = open(1, null);
        WebAppFragment fragment = page(activity);
        ValueCallback<Uri[]> callback = uris -> { };
        // Opening the file chooser first asks for the camera. Granting it and answering request
        // code 0x7e with result 0, PERMISSION_GRANTED, starts a chooser that wraps
        // ACTION_GET_CONTENT.
        web(fragment).getWebChromeClient().onShowFileChooser(fragment.webView, callback, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0x7e, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Handing the pick back goes through FileChooserParams.parseResult, which needs the WebView provider
        // that Robolectric does not have.

        android.webkit.CookieManager.getInstance().setCookie("https://service.example/r.pdf", "s=1");
        // A download is queued with DownloadManager for the file's URL, saved under the URL's last
        // path segment (here r.pdf), and a toast points the user to the browser's download page.
        web(fragment).getDownloadListener().onDownloadStart("https://service.example/r.pdf", "", "", "application/pdf", 1);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("https://service.example/r.pdf"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        assertEquals("r.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getLastPathSegment());
        assertEquals(activity.getString(R.string.pls_check_the_download_page_of_your_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinksCheckTheTokenOrOpenServices() throws Exception {
        // The token in an eidgovmo link is checked over the network, hence the polling. A known
        // token opens WebAppActivity with app 3, and eidCallbackStr is the token joined by ';' to
        // the server's answer.
        WebEndpoints.LINK_TOKENS.put("abc", "mno;Shop;shopapp");
        RedirectActivity known = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("eidgovmo://abc"))).setup().get();
        Intent web = awaitStarted(known);
        assertEquals(3, web.getIntExtra("app", 0));
        assertEquals("abc;mno;Shop;shopapp", web.getStringExtra("eidCallbackStr"));

        RedirectActivity unknown = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("eidgovmo://zzz"))).setup().get();
        // An unknown token opens nothing and shows token_expired instead; the loop waits up to 15
        // seconds for any toast.
        for (long end = System.currentTimeMillis() + 15000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(unknown.getString(R.string.token_expired), ShadowToast.getTextOfLatestToast());

        // A dsigovmo link opens ServicesMainActivity with the whole link, scheme included, as its
        // contents.
        String link = "dsigovmo://{\"code\":\"1\",\"type\":\"2\"}";
        RedirectActivity services = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent next = shadowOf(services).getNextStartedActivity();
        assertEquals(ServicesMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("contents"));
    }

    @Test
    public void deepLinkTokenIsSentEncodedAndAStrayPercentIsIgnored() throws Exception {
        // The link percent-encodes +, / and =; the lookup still matches q+r/s=, and that decoded
        // token is what eidCallbackStr starts with.
        WebEndpoints.LINK_TOKENS.put("q+r/s=", "ok");
        RedirectActivity known = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("eidgovmo://q%2Br%2Fs%3D"))).setup().get();
        assertEquals("q+r/s=;ok", awaitStarted(known).getStringExtra("eidCallbackStr"));

        // A dsigovmo link whose JSON holds a lone % starts no activity at all.
        RedirectActivity percent = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dsigovmo://{\"code\":\"100%\"}"))).setup().get();
        assertEquals(null, shadowOf(percent).getNextStartedActivity());
    }

    /**
     * Polls like await: up to 15 seconds, 20 ms apart, idling the main looper each time, and fails
     * if no activity was started by then.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(next);
        return next;
    }

    @Test
    public void eidMenuOpensScanAndRegistrationPages() {
        EIDSelectionActivity menu = Robolectric.setupActivity(EIDSelectionActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan entry opens app 4 and the registration entry opens app 3, the numbers open uses
        // for the scan and login pages.
        menu.findViewById(R.id.scan_qr_card).performClick();
        assertEquals(4, shadowOf(menu).getNextStartedActivity().getIntExtra("app", 0));
        menu.findViewById(R.id.registration).performClick();
        assertEquals(3, shadowOf(menu).getNextStartedActivity().getIntExtra("app", 0));
    }
}
