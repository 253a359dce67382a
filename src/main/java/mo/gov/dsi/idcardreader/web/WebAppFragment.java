/*
 * Hosts a WebView on the "url" argument and lets the page call native code through six JavaScript
 * bridges. These bridges start native screens, store or update CardRecord rows, and open other
 * apps. Results from those screens come back in onActivityResult, which picks a JavaScript
 * callback by request code and by substrings of the url, then pushes the data into the page with
 * evaluateJavascript. The fields action, birNo, eidParams, photoFile and filePathCallback carry
 * state from a bridge call or chooser to the later result. The fragment also handles the page's
 * file chooser (camera or any file), downloads and off-site links.
 */
package mo.gov.dsi.idcardreader.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cytalin.liveness.sample.liveness.PreLivenessActivity;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.activity.WebAppActivity;
import mo.gov.dsi.idcardreader.ui.eid.EIDOCRActivity;
import mo.gov.dsi.idcardreader.ui.eid.EIDSelectionActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppFragment extends BaseFragment {

    WebView webView;
    private ProgressBar progressBar;
    private String birNo;
    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until request code 1
     * returns. It is then answered and cleared, so at most one chooser is pending.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Semicolon-separated; index 0 is sent to the page as a url, index 1 as mno, and index 3 is
     * the scheme used by OtherAppBridge.
     */
    private String eidParams;
    /**
     * The file made by the latest createImageFile call; it stands in as the chooser result when
     * the camera returns no Uri.
     */
    private File photoFile;
    /**
     * The last "action" seen by CallLiveBridge; the generic result branch sends it back as the
     * payload's "type".
     */
    private String action;

    private String getUrl(){
        return (String) getArgument("url");
    }

    /**
     * Keeps the page and its bridges to the scheme and host this screen opened: a url elsewhere goes to
     * the system (a browser) instead, and true is returned.
     */
    private boolean sentOut(String url) {
        // Only scheme and authority (host and port) are compared. A url that differs only in path
        // or query stays in the WebView, while another host, another port, or http against https
        // is sent out.
        Uri own = Uri.parse(getUrl()), uri = Uri.parse(url);
        if (own.getScheme().equals(uri.getScheme()) && own.getAuthority().equals(uri.getAuthority())) return false;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // Even with no app to open it, true is still returned, so the WebView does not load
            // the url either.
            Log.w(TAG, "No app opens " + url, e);
        }
        return true;
    }

    /**
     * Makes an empty .jpg in the app's external Pictures directory, named IMG_ plus a timestamp
     * plus the random suffix that createTempFile adds. Two calls in the same second therefore get
     * different files. The file is also kept in photoFile for onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        photoFile = image;

        image.getAbsolutePath();

        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the chooser started in onShowFileChooser.
        if (requestCode == 1) { // request code for file picker
            if (filePathCallback == null) {
                return;
            }
            // parseResult yields null when the result is not OK or carries no data.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            // Only a camera shot comes back with no Uri; a cancelled chooser sends none.
            if (results == null && resultCode == Activity.RESULT_OK && photoFile != null) { results = new Uri[]{Uri.fromFile(photoFile)}; }

            // Invoke filePathCallback's onReceiveValue method to send the selected files to the WebView
            filePathCallback.onReceiveValue(results);

            // Clear the filePathCallback so the picker can be invoked again later on
            filePathCallback = null;
        } else if (requestCode == 9001) {
            // Code 9001 comes from OcrBridge. The three extras are joined as
            // "birNo;dob;lastIssueDate" and passed through JSONObject.quote, so quotes and
            // backslashes become a valid JavaScript string literal. A result that is not OK is
            // ignored.
            if (resultCode == Activity.RESULT_OK) {
                String msg = (data.getStringExtra("birNo") + ";" + data.getStringExtra("dob") + ";" + data.getStringExtra("lastIssueDate"));
                Log.d("lalala:OCR", msg);

                webView.evaluateJavascript("ocrCallBack(" + JSONObject.quote(msg) + ");", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("lalala:OCR alert", s);
                    }
                });
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Any other request code with RESULT_OK is handled as the PreLivenessActivity result
            // carrying "queryPackage" bytes. Results that are not OK under these codes reach no
            // callback and skip super. NO_WRAP keeps the Base64 on one line, and its alphabet has
            // no quote, so it can sit inside '...' unescaped.
            byte[] result = data.getByteArrayExtra("queryPackage");
            String pkgBase64 = android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP);

            TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
            // The operator name is only passed on in the generic "LivingApp" branch.
            String mnoName = telephonyManager.getNetworkOperatorName();
            telephonyManager.getNetworkCountryIso();

            WebAppActivity activity = (WebAppActivity) getActivity();
            final String url = getUrl();
            // The url tests run in order on substrings. "LivingApp/reg", "LivingApp/login" and
            // "healthPHD_TN" must come before the bare "LivingApp" test, or those pages would get
            // the generic callback.
            if (url.contains("LivingApp/reg")) {
                webView.evaluateJavascript("waitCallBack('" + pkgBase64 + "', 0);", null);
            } else if (url.contains("LivingApp/login")) {
                // Kept in a field so EncBridge can later find the same record through getBirNo.
                birNo = data.getStringExtra("birNo");
                Realm mRealm = RealmManager.getRealm();
                RealmQuery<CardRecord> cardRecordRealmQuery = mRealm.where(CardRecord.class);
                cardRecordRealmQuery.equalTo("birNo", birNo);
                CardRecord cardRecord = cardRecordRealmQuery.findFirst();

                String jsFunction;
                // With eidParams the page gets eidCallBack with
                // "nationality;documentNumber;occupation" plus mno and url from eidParams. Without
                // them it gets waitCallBack with "nationality;occupation;documentNumber", the last
                // two in the other order.
                if (eidParams != null) {
                    Log.e("lalala", "eidCallback");
                    // eidParams needs at least two parts: "u;m" splits to [u, m].
                    String eidParamsArr[] = eidParams.split(";");
                    String url1 = eidParamsArr[0];
                    String mno = eidParamsArr[1];
                    jsFunction = ("eidCallBack('" + pkgBase64 + "'," + JSONObject.quote(cardRecord.getNationality() + ";" + cardRecord.getDocumentNumberOrEmpty() + ";" + cardRecord.getOccupationOrEmpty()) + "," + JSONObject.quote(mno) + "," + JSONObject.quote(url1) + ");");
                } else {
                    jsFunction = ("waitCallBack('" + pkgBase64 + "'," + JSONObject.quote(cardRecord.getNationality() + ";" + cardRecord.getOccupationOrEmpty() + ";" + cardRecord.getDocumentNumberOrEmpty()) + ");");
                }

                webView.evaluateJavascript(jsFunction, null);
            } else if (url.contains("healthPHD_TN")){

                webView.evaluateJavascript("waitCallBack('" + pkgBase64 + "');", null);

            } else if (url.contains("LivingApp")){

                // String.valueOf turns a null callbackExtra or operator name into the text "null"
                // rather than a JavaScript null.
                webView.evaluateJavascript("waitCallBack('" + pkgBase64 + "', " + JSONObject.quote(String.valueOf(activity.callbackExtra)) + "," + JSONObject.quote(String.valueOf(mnoName)) + ");", null);

            }  else if (url.contains("helpcase")){

                webView.evaluateJavascript("helpcaseWaitCallBack('" + pkgBase64 + "');", null);

            } else {
                // The payload is built as JSON text and then quoted again, so the page receives a
                // string, not an object. For example, action "x" gives
                // appInternalCallback("{\"type\": \"x\", \"data\":\"…\"}").
                String payload = "{\"type\": " + JSONObject.quote(String.valueOf(action)) + ", \"data\":\"" + pkgBase64 + "\"}";
                webView.evaluateJavascript("appInternalCallback(" + JSONObject.quote(payload) + ")", null);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Changes which callback the login branch uses, and supplies the scheme for OtherAppBridge.
     */
    public void setEidParams(String eidParams){
        this.eidParams = eidParams;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so onCreate can restoreState instead of reloading the first url.
        webView.saveState(outState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(R.layout.fragment_web_app);
        webView = (WebView) findViewById(R.id.web_view_web_app);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown again in onPageStarted and hidden in onPageFinished.
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams){

                // Returning true below means this code must answer filePathCallback, with files or
                // null. Both permission outcomes do so, either now or through onActivityResult.
                getHostActivity().checkPermissions(new String[]{Manifest.permission.CAMERA}, new BaseAppActivity.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // An earlier, still pending callback gets null first so that page is not
                        // left waiting, and only then is it replaced.
                        if (WebAppFragment.this.filePathCallback != null) {
                            WebAppFragment.this.filePathCallback.onReceiveValue(null);
                        }
                        WebAppFragment.this.filePathCallback = filePathCallback;

                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // This local shadows the field, but createImageFile still sets the
                            // field that onActivityResult reads.
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                Log.e(TAG, "Image file creation failed", ex);
                            }

                            // If the image file could not be made, the camera option is dropped
                            // and only content selection is offered.
                            if (photoFile != null) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                takePictureIntent = null;
                            }
                        }

                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        contentSelectionIntent.setType("*/*");

                        Intent[] intentArray;
                        if (takePictureIntent != null) {
                            intentArray = new Intent[]{takePictureIntent};
                        } else {
                            intentArray = new Intent[0];
                        }

                        // The chooser shows the any-type content picker as its main option, with
                        // the camera capture as an extra initial option when present.
                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        // Code 1 routes the result to the file-chooser branch of onActivityResult.
                        startActivityForResult(chooserIntent, 1);
                    }

                    @Override
                    public void onPermissionDenied(int[] grantResults) {
                        filePathCallback.onReceiveValue(null);
                    }
                });

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false lets the WebView load same-site urls itself; true means sentOut already
                // opened the url elsewhere.
                return sentOut(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A page starting with "?error=access_denied" in its url closes the whole activity
                // instead of showing progress.
                if (url.contains("?error=access_denied")) {
                    getActivity().finish();
                } else {
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String content_disposition, String mimetype, long contentLength) {
                //do a file download

                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                directory.mkdirs();

                //creating Manager Object to manage Download
                DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                //parsing Url
                Uri mUri = Uri.parse(url);

                // The page's cookies for this url go on the request, so the download is made with
                // the same session as the page.
                String cookie = CookieManager.getInstance().getCookie(url);

                //Creating Request to download
                DownloadManager.Request mRequest = new DownloadManager.Request(mUri).addRequestHeader("Cookie", cookie);
                //Setting Title of Download
                mRequest.setTitle("receipt.pdf");
                // The notification title is always "receipt.pdf", but the saved name is guessed
                // from the url, the Content-Disposition header and the mime type.
                mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, content_disposition, mimetype));
                //Set visibility for notification
                mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                Log.i("Download1", String.valueOf(mRequest));
                downloadManager.enqueue(mRequest);
                Toast.makeText(getActivity(), R.string.pls_check_the_download_page_of_your_browser,
                        Toast.LENGTH_SHORT).show();
            }

        });
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        WebView.setWebContentsDebuggingEnabled(false);

        // The second argument is the JavaScript object name, so the page calls, for example,
        // callLive.postMessage(...). These methods run on a WebView background thread, not the UI
        // thread.
        webView.addJavascriptInterface(new CallLiveBridge(), "callLive");
        webView.addJavascriptInterface(new AddLiveBridge(), "addLive");
        webView.addJavascriptInterface(new SubLiveBridge(), "addsubLive");
        webView.addJavascriptInterface(new EncBridge(), "updateEnc");
        webView.addJavascriptInterface(new OcrBridge(), "callOCR");
        webView.addJavascriptInterface(new OtherAppBridge(), "callothers");

        // A saved state restores the previous page and history; otherwise the argument url is
        // loaded.
        if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            loadInitialUrl();
        }

    }


    @Override
    public void onClick(View v) {}

    /**
     * Takes a JSON message with "action". The action is stored before the switch, so unknown
     * actions still set the type for a later appInternalCallback. Text that is not JSON, or JSON
     * without "action", throws JSONException and is passed whole to startQueryByBirNo.
     */
    public class CallLiveBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            Log.v(TAG, "message ----" + message);
            try {
                JSONObject json = new JSONObject(message);
                action = json.getString("action");
                switch (action) {
                    case "takeLivePhoto":
                    case "doKidApplyFacial":
                        PreLivenessActivity.startQueryPackageOnly(WebAppFragment.this);
                        break;
                    case "doPayment": //do payment
                        // A payment url on another site opens outside the app. One on this site
                        // opens in a new WebAppFragment stacked on the host, which
                        // "closePaymentWindow" later pops.
                        if (sentOut(json.getString("param"))) break;
                        WebAppFragment webAppFragment = new WebAppFragment();
                        webAppFragment.putArgument("url", json.getString("param"));
                        getHostActivity().addFragment(webAppFragment);
                        break;

                    case "closePaymentWindow": //close the payment window

                        getFragmentManager().popBackStack();
                        break;
                }
            } catch (JSONException e) {

                PreLivenessActivity.startQueryByBirNo(WebAppFragment.this, message);

            }
        }
    }

    /**
     * Takes "birNo,nationality". For example, "B1,N1" gives birNo "B1" and nationality "N1", and
     * parts after a second comma are ignored. A message with no comma throws on index 1. All
     * CardRecord rows are deleted in one transaction before the new row, marked not deleted, is
     * inserted. The app then reopens EIDSelectionActivity in a cleared task.
     */
    public class AddLiveBridge {
        @JavascriptInterface
        public void postMessage(String message) {

            String name = message.split(",")[0];
            String nationality = message.split(",")[1];

            Realm realm = RealmManager.getRealm();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<CardRecord> results = realm.where(CardRecord.class).findAll();

                    for (CardRecord result : results) {
                        result.deleteFromRealm();
                    }

                }
            });

            CardRecord cardRecord = new CardRecord();
            cardRecord.updateBirNo(name);
            cardRecord.updateNationality(nationality);
            cardRecord.updateDeleted(false);
            CardRecord.insertWithNextId(realm, cardRecord);


            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(getActivity(), EIDSelectionActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Same "birNo,nationality" format as AddLiveBridge, but nothing is deleted: a row marked
     * deleted is added beside the existing ones.
     */
    public class SubLiveBridge {
        @JavascriptInterface
        public void postMessage(String message) {

            String name = message.split(",")[0];
            String nationality = message.split(",")[1];

            Realm realm = RealmManager.getRealm();

            CardRecord cardRecord = new CardRecord();
            cardRecord.updateBirNo(name);
            cardRecord.updateNationality(nationality);
            cardRecord.updateDeleted(true);
            CardRecord.insertWithNextId(realm, cardRecord);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(getActivity(), EIDSelectionActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Takes "occupation:documentNumber" and writes both onto the record whose birNo matches the
     * field set by the login result. Before that result, birNo is null. If no record matches,
     * findFirst returns null.
     */
    public class EncBridge {
        @JavascriptInterface
        public void postMessage(final String message) {

            String occupation = message.split(":")[0];
            String docNo = message.split(":")[1];

            final Realm realm = RealmManager.getRealm();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm1) {
                    RealmQuery<CardRecord> cardRecordRealmQuery = realm.where(CardRecord.class);
                    cardRecordRealmQuery.equalTo("birNo", getBirNo());
                    CardRecord cardRecord = cardRecordRealmQuery.findFirst();
                    cardRecord.updateOccupation(occupation);
                    cardRecord.updateDocumentNumber(docNo);

                }
            });

        }
    }

    public String getBirNo() {
        return birNo;
    }

    /**
     * The message text is ignored; the OCR screen's result returns under code 9001.
     */
    public class OcrBridge {
        @JavascriptInterface
        public void postMessage(String message) {

            Intent intent = new Intent(getActivity(), EIDOCRActivity.class);
            startActivityForResult(intent, 9001);

        }


    }

    /**
     * Opens "<eidParams part 3>://<message>" in another app. eidParams must already be set and
     * have at least four parts.
     */
    public class OtherAppBridge {

        @JavascriptInterface
        public void postMessage(String message) {
            Log.e("lalala", "callOthers:" + message);
            String url = eidParams.split(";")[3] + "://" + message;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            Log.e("lalala", url);
            startActivity(i);


        }
    }

    /**
     * Called from onCreate only when there is no saved state; nothing loads if the "url" argument
     * is missing.
     */
    public void loadInitialUrl() {
        String url = getUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

}
