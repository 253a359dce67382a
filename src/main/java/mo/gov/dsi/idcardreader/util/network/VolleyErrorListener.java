/*
 * Reports a failed Volley request to the user as a toast. It first calls a hook that subclasses
 * can override to end their own request state. Statuses 200 to 399 with a body show nothing.
 * Statuses 400 to 499 show the server's JSON message when the body parses. Every other case,
 * including a missing response, shows a generic error.
 */
package mo.gov.dsi.idcardreader.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mo.gov.dsi.idcardreader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyErrorListener implements Response.ErrorListener {

    Context context;

    public VolleyErrorListener(Context context) {
        this.context = context;
    }


    /**
     * True only when there is an active network and it reports itself both connected and
     * available.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                && activeNetworkInfo.isAvailable();
    }


    /**
     * Called before any status check, so subclasses run it even when no toast follows.
     */
    public void onRequestComplete() {
        // to override
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        NetworkResponse errorResponse = volleyError.networkResponse;

        onRequestComplete();

        if (errorResponse != null && errorResponse.data != null) {

            //get status code here
            Log.v("Status code", String.valueOf(volleyError.networkResponse.statusCode));
            int network_error_codes = volleyError.networkResponse.statusCode;

            if (network_error_codes >= 200 && network_error_codes < 400)
                return;

            else if (network_error_codes >= 400 && network_error_codes < 500) {
                // show the message from the response body
                try {
                    String data = new String(errorResponse.data);
                    Log.v("Data", data);
                    // Uses optString, so a parseable body without a message field shows an empty
                    // toast and still returns.
                    Toast.makeText(context, new JSONObject(data).optString("message"), Toast.LENGTH_LONG).show();
                    return;
                } catch (JSONException ignored) {
                }
            }

        } else isNetworkAvailable().booleanValue();

        //invalid request
        Toast.makeText(context, R.string.error_request_message, Toast.LENGTH_LONG).show();
    }
}
