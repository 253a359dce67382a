package mo.gov.dsi.idcardreader.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import c.a.a.k;
import c.a.a.p;
import c.a.a.u;

import mo.gov.dsi.idcardreader.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error listener that toasts the server's message for 4xx replies and a generic message otherwise.
 */
public class VolleyErrorListener implements p.a_2 {

    Context context;

    public VolleyErrorListener(Context context) {
        this.context = context;
    }


    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                && activeNetworkInfo.isAvailable();
    }


    /**
     * Called first on every error, before any toast.
     */
    public void onRequestComplete() {
        // to override
    }


    @Override
    public void a(u volleyError) {
        k errorResponse = volleyError.a;

        onRequestComplete();

        if (errorResponse != null && errorResponse.b != null) {

            //get status code here
            Log.v("Status code", String.valueOf(volleyError.a.a));
            int network_error_codes = volleyError.a.a;

            // Codes from 200 to 399 are dropped with no toast.
            if (network_error_codes >= 200 && network_error_codes < 400)
                return;

            else if (network_error_codes >= 400 && network_error_codes < 500) {
                // show the message from the response body
                try {
                    String data = new String(errorResponse.b);
                    Log.v("Data", data);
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
