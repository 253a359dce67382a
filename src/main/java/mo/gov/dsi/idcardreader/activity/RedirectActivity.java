/*
 * Handles deep links for two schemes. For eidgovmo, the text after the scheme prefix is a token
 * that is checked by a GET to the check-token endpoint through Volley. When the check succeeds,
 * WebAppActivity is opened with app 3 and the token joined to the reply. For dsigovmo, the whole
 * decoded URI is passed to ServicesMainActivity. Other schemes, links without data, and rejected
 * tokens leave this activity open without navigating anywhere.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.ui.activity.WebAppActivity;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

public class RedirectActivity extends BaseAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        if (uri != null && scheme != null) {
            try {
                // The whole URI is URL-decoded before use, so escaped characters in the token are
                // decoded before it is sent on; the token is encoded again as the query value. A
                // malformed escape leaves the link ignored.
                String full = URLDecoder.decode(uri.toString(), "UTF8");

                if (scheme.equalsIgnoreCase("eidgovmo")) {
                    final String token = full.substring("eidgovmo://".length());
                    String url = "https://service.example/api/CheckToken?token=" + URLEncoder.encode(token, "UTF-8");

                    // The body "ERR" means the token was rejected; any other body is passed on with
                    // the token.
                    StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(final String contents) {
                                    if (contents.equalsIgnoreCase("ERR")) {
                                        Toast.makeText(RedirectActivity.this, R.string.token_expired, Toast.LENGTH_LONG).show();
                                    } else {
                                        // For token "abc" and reply "XYZ", the string passed on is
                                        // "abc;XYZ".
                                        String eidCallbackStr = token + ";" + contents;

                                        Intent intent = new Intent();
                                        intent.setClass(RedirectActivity.this, WebAppActivity.class);

                                        intent.putExtra("app", 3);
                                        intent.putExtra("eidCallbackStr", eidCallbackStr);

                                        startActivity(intent);
                                        // This activity finishes only once navigation has
                                        // succeeded; after a rejection it stays on screen behind
                                        // the toast.
                                        RedirectActivity.this.finish();

                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or HTTP failure is logged and shows the same expired-token
                            // toast as an "ERR" reply.
                            Log.e("lalala", error.getMessage(), error);

                            Toast.makeText(RedirectActivity.this, R.string.token_expired, Toast.LENGTH_LONG).show();
                        }
                    });


                    // Access the RequestQueue through your singleton class.
                    VolleyManager.getInstance(this).addToRequestQueue(strRequest);

                } else if (scheme.equalsIgnoreCase("dsigovmo")) {
                    Intent launchIntent = new Intent();
                    launchIntent.setClass(this, ServicesMainActivity.class);
                    // The target receives the decoded URI, scheme included, under "contents".
                    launchIntent.putExtra("contents", full);
                    startActivity(launchIntent);
                    finish();
                }


            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }
}
