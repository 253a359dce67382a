/*
 * Runs the face liveness detection screen on top of LivenessBaseActivity and turns its callbacks
 * into an activity result. When detection finishes, a background task fetches the liveness
 * package. In package-only mode the bytes are returned directly. Otherwise they are Base64-encoded
 * with the token and posted to a registration or login endpoint, and the reply decides the result
 * code. Detection errors and liveness failures finish with RESULT_CANCELED and a numeric
 * FAILED_REASON_TAG, which PreLivenessActivity uses to show a failure screen.
 */
package com.cytalin.liveness.sample.liveness;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import com.cytalin.face.livenessdetectorsdk.detector.datatype.FaceFrameData;
import com.cytalin.face.livenessdetectorsdk.detector.datatype.LivenessPackage;
import com.cytalin.libcommon.util.LogUtil;
import com.cytalin.liveness.sample.liveness.base.LivenessBaseActivity;

import java.util.concurrent.TimeUnit;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleLivenessActivity extends LivenessBaseActivity implements View.OnClickListener {
    public static final String TAG = SampleLivenessActivity.class.getSimpleName();

    /**
     * Set in the upload task's onPreExecute and cleared in onPause, which finish also passes
     * through.
     */
    private ProgressDialog progressDialog;

    /**
     * Built during field initialisation with the activity as context, before onCreate runs.
     */
    VolleyManager volleyManager = VolleyManager.getInstance(this);

    @Override
    public void stopRunning() {
        super.stopRunning();
        super.startDetection();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reads the package off the UI thread, then in onPostExecute either returns it or uploads it;
     * every outcome below ends by setting a result and finishing.
     */
    private class PackageUploadTask extends AsyncTask<Void, Void, byte[]> {
        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable, but with no cancel listener, so dismissing it does not
            // stop the task or the request.
            SampleLivenessActivity.this.progressDialog = ProgressDialog.show(SampleLivenessActivity.this, null, SampleLivenessActivity.this.getString(R.string.face_md_head_header_tips_send_data_for_verify), true, true);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            LivenessPackage output = SampleLivenessActivity.this.getLivenessPackage();
            // A null package is passed on as null bytes rather than failing here.
            if (output == null) {
                return null;
            }
            return output.packageData;
        }

        @Override
        protected void onPostExecute(final byte[] packageArray) {
            final Intent intent = new Intent();
            // Package-only mode skips the network and hands the raw bytes, possibly null, back
            // with RESULT_OK, adding birNo when one was given.
            if (SampleLivenessActivity.this.getIntent().getBooleanExtra("queryPackageOnly", false)) {
                intent.putExtra("queryPackage", packageArray);
                String birNo = SampleLivenessActivity.this.getIntent().getStringExtra("birNo");
                if (birNo != null) {
                    intent.putExtra("birNo", birNo);
                }
                SampleLivenessActivity.this.setResult(Activity.RESULT_OK, intent);
                SampleLivenessActivity.this.finish();
                return;
            }
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("token", SampleLivenessActivity.this.getIntent().getStringExtra("token"));
                // A null package leaves the key out (put drops a null value), and the reply or
                // error that follows gives the failure result.
                requestParams.put("queryPackageB64", packageArray == null ? null : Base64.encodeToString(packageArray, Base64.NO_WRAP));
            } catch (JSONException e) {
                // After a JSON error the request still goes out with whatever fields were already
                // set.
                LogUtil.logException(TAG, "JsonException in requestParams makeup in packageVerification", e);
            }
            boolean isReg = SampleLivenessActivity.this.getIntent().getBooleanExtra("isReg", false);
            // isReg is set only by startLiveness when no id is given and selects the registration
            // endpoint; otherwise the login endpoint is used.
            String url = isReg ? "https://api.idcard.example/eid/api/eid/reg/finish" : "https://api.idcard.example/eid/api/eid/login";
            Response.Listener<JSONObject> listener = response -> {
                // A null or empty reply is handled like a network error: reason tag 1 and result
                // code 13.
                if (response == null || response.toString().length() == 0) {
                    intent.putExtra("FAILED_REASON_TAG", 1);
                    SampleLivenessActivity.this.setResult(13, intent);
                    SampleLivenessActivity.this.finish();
                    return;
                }
                intent.putExtra("result", response.toString());
                // Echoes the caller's id back, or -1 when none was passed, as in registration.
                intent.putExtra("id", SampleLivenessActivity.this.getIntent().getLongExtra("id", -1));
                // A reply without a true passed field counts as a failure with reason tag 5 and
                // code 12. A pass gives code 11 and no tag, so PreLivenessActivity finishes
                // instead of showing the failure screen.
                if (!response.optBoolean("passed")) {
                    intent.putExtra("FAILED_REASON_TAG", 5);
                }
                SampleLivenessActivity.this.setResult(response.optBoolean("passed") ? 11 : 12, intent);
                SampleLivenessActivity.this.finish();
            };
            Response.ErrorListener errorListener = error -> {
                intent.putExtra("FAILED_REASON_TAG", 1);
                SampleLivenessActivity.this.setResult(13, intent);
                SampleLivenessActivity.this.finish();
            };
            Request request = new ProgressJsonRequest(SampleLivenessActivity.this, Request.Method.POST, url, requestParams, listener, errorListener);
            // A 20-second timeout with no retries yields one error callback (code 13) rather than
            // a repeated POST.
            request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), 0, 1.0f));
            volleyManager.addToRequestQueue(request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.face_md_head_title_video);
    }

    @Override
    public void onDetectionFinished(FaceFrameData faceInfo) {
        // Calls the base class's success handler directly because this class's own override is
        // empty; the package itself is fetched by the upload task.
        super.onLivenessSuccess(null, faceInfo);
        new PackageUploadTask().execute();
    }

    @Override
    public void onDetectionError(Throwable e) {
        super.onDetectionError(e);
        LogUtil.logException(TAG, getString(R.string.face_md_error_internal_error), e);
        Toast.makeText(this, R.string.face_md_error_internal_error, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // Reason tag 3 marks an internal detection error; the orientation type is returned
        // alongside it.
        intent.putExtra("FAILED_REASON_TAG", 3);
        intent.putExtra("ORIENTATION_TYPE_NAME", getOrientationType());
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Empty because success results come from PackageUploadTask, started in onDetectionFinished.
     */
    @Override
    public void onLivenessSuccess(LivenessPackage pkg, FaceFrameData faceInfo) {
    }

    @Override
    public void onLivenessFail(final int resultCode, LivenessPackage pkg) {
        super.onLivenessFail(resultCode, pkg);
        // Posting to this thread's looper makes the result and finish run after the base failure
        // handling has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Base failure code 4 maps to reason tag 2; every other failure code maps to tag
                // 0.
                if (resultCode == 4) {
                    intent.putExtra("FAILED_REASON_TAG", 2);
                } else {
                    intent.putExtra("FAILED_REASON_TAG", 0);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra("ORIENTATION_TYPE_NAME", SampleLivenessActivity.this.getOrientationType());
                SampleLivenessActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                SampleLivenessActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the window, including when finish is
        // called from the upload callbacks.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }
}
