/*
 * Wraps a Volley JSON request so that an Activity caller gets a blocking progress dialog while it
 * runs and a toast when it fails. The constructor posts the dialog to the UI thread. The parse
 * step and the error step each post a dismiss. Cancelling the dialog cancels the request. Request
 * and response bodies are logged with the URL. Replies are parsed into a JSONObject, and error
 * replies are turned into a user message based on the status code.
 */
package mo.gov.dsi.idcardreader.util.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import mo.gov.dsi.idcardreader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressJsonRequest extends JsonRequest<JSONObject> {

    /**
     * Used both to show the dialog and to show toasts; the dialog and its dismissal only happen
     * when this is an Activity.
     */
    private final Context context;
    /**
     * Assigned later on the UI thread, so it stays null if the context is not an Activity, if
     * showProgress is false, or if the posted show has not run yet; hence the null checks before
     * each dismiss.
     */
    private ProgressDialog progressDialog;


    public ProgressJsonRequest(Context context, int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Only this constructor sets a retry policy; the seven-argument one keeps whatever policy
        // the base request has.
        this(context, method, url, jsonRequest, listener, errorListener, true);

        // method 0 is GET: short timeout with retries; other methods get one long try
        setRetryPolicy(method != Request.Method.GET ?
                new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), 0, 1f) :
                new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(3), 3, 1f));

    }

    public ProgressJsonRequest(Context context, int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                               final boolean showProgress) {
        // A null body is passed as null rather than the string "null".
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(),
                listener, errorListener);

        if (jsonRequest != null)
            Log.w(ProgressJsonRequest.class.getName(), getUrl() + " <<< " + jsonRequest.toString());

        this.context = context;

        // The dialog is created through runOnUiThread so that the request can be built on any
        // thread.
        if (this.context instanceof Activity)
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showProgress) {
                        // The last two arguments make it indeterminate and cancelable, which is
                        // what lets back or an outside tap reach the cancel listener.
                        progressDialog = ProgressDialog.show(context, null,
                                context.getString(R.string.request_processing), true, true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { // cancels the request when the user cancels the dialog
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Only back or an outside tap cancels; the dismiss in the parse step
                                // does not, so the reply is still delivered.
                                cancel();
                            }
                        });
                    }
                }
            });
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Volley calls this off the main thread, so the dialog is dismissed by posting to the
        // Activity.
        if (this.context instanceof Activity)
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) progressDialog.dismiss();
                }
            });

        try {
            // The charset comes from the Content-Type header and falls back to utf-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers,
                    "utf-8"));

            Log.w(ProgressJsonRequest.class.getName(), getUrl() + " >>> " + json);

            // A body that is not a JSON object, such as an array or an empty reply, throws
            // JSONException and becomes a ParseError.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));

        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }


    @Override
    public void deliverError(VolleyError volleyError) {
        // The caller's error listener runs first, before the dialog closes and the toast appears.
        super.deliverError(volleyError);

        if (this.context instanceof Activity)
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) progressDialog.dismiss();
                }
            });

        NetworkResponse errorResponse = volleyError.networkResponse;

        // no response body
        if (errorResponse == null || errorResponse.data == null) {
            // A missing response or body is treated as a connection failure, for example a timeout
            // or no network.
            Toast.makeText(
                    context,
                    R.string.message_network_connection_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            // print the error status code
            Log.v("Status code", String.valueOf(volleyError.networkResponse.statusCode));
            int network_error_codes = volleyError.networkResponse.statusCode;

            // A 2xx status that still reached the error path shows no toast at all.
            if (network_error_codes >= 200 && network_error_codes < 300)
                return;

            else if (network_error_codes >= 300 && network_error_codes < 500) {

                try {
                    // This decodes with the platform default charset, not the header charset used
                    // for successful replies.
                    String data = new String(errorResponse.data);
                    Log.w("Error Response", data);
                    // For example, a 404 with body {"message":"Not found"} toasts "Not found"; a
                    // valid JSON body without a message field toasts an empty string.
                    Toast.makeText(
                            context,
                            new JSONObject(data).optString("message"),
                            Toast.LENGTH_LONG).show();
                    return;
                } catch (JSONException e) {
                    // A body that is not JSON falls through to the generic toast below, as does
                    // any status of 500 or more.
                    e.printStackTrace();
                }
            }

            // invalid request
            Toast.makeText(context, R.string.error_request_message,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
