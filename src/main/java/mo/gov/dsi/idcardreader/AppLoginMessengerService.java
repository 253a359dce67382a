/*
 * Bound service through which another app asks for a login handoff over a Messenger. Each incoming
 * message triggers a fetch of the merchant list. The calling app's signing certificate is then
 * checked against the one registered for its package. On a mismatch or network error the client
 * gets a message whose what is 4. On a match, what 3 starts FacialAuthActivity with the client
 * Messenger, token and weid so that screen can reply. Other what values go to Handler's default
 * handling.
 */
package mo.gov.dsi.idcardreader;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import mo.gov.dsi.idcardreader.ui.eid.fragment.use.FacialAuthActivity;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

import org.json.JSONArray;

public class AppLoginMessengerService extends Service {
    private static final String TAG = AppLoginMessengerService.class.getName();
    /**
     * onBind hands out this binder, so every client reaches the one IncomingHandler behind it.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        IncomingHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // The sender's uid, what and replyTo are copied now because the Message is recycled
            // after handleMessage returns, while the response callback runs later.
            int sendingUid = msg.sendingUid;
            int what = msg.what;
            final Messenger clientMessenger = msg.replyTo;
            // A missing or non-Bundle payload is read as an empty Bundle, like one without the keys.
            Bundle bundle = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
            VolleyManager volleyManager = VolleyManager.getInstance(AppLoginMessengerService.this.getApplicationContext());
            bundle.getString("merchantId");
            final String appLoginToken = bundle.getString("appLoginToken");
            final String weid = bundle.getString("weid");
            Response.ErrorListener listener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLoginMessengerService.this.sendMessage(clientMessenger, 4);
                }
            };
            // The signature check needs the merchant list, so all work happens in this success
            // callback and nothing is sent back until the request finishes.
            volleyManager.addToRequestQueue(new ProgressJsonRequest(AppLoginMessengerService.this.getApplicationContext(), 0, "https://api.example/eid/api/eid/merchants", null, response -> {
                JSONArray merchants = response.optJSONArray("data");
                if (!AppLoginMessengerService.this.isSignatureValid(sendingUid, merchants)) {
                    Toast.makeText(AppLoginMessengerService.this, R.string.app_login_error_msg, Toast.LENGTH_LONG).show();
                    AppLoginMessengerService.this.sendMessage(clientMessenger, 4);
                    return;
                }
                // Branching on what happens only after the signature passes, so even unknown codes
                // fail with 4 for an unregistered caller.
                switch (what) {
                    case 3:
                        Intent intent = new Intent();
                        intent.putExtra("client", clientMessenger);
                        intent.putExtra("appLoginToken", appLoginToken);
                        intent.putExtra("weid", weid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.setClass(AppLoginMessengerService.this, FacialAuthActivity.class);
                        AppLoginMessengerService.this.startActivity(intent);
                        return;
                    default:
                        // Handler's default handleMessage does nothing, so other codes get no
                        // reply.
                        super.handleMessage(msg);
                        return;
                }
            }, listener));
        }
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    public void onRebind(Intent intent) {
        Toast.makeText(getApplicationContext(), "rebind", Toast.LENGTH_LONG).show();
        super.onRebind(intent);
    }

    /**
     * Builds a package-to-signature map from the merchants array, where a later entry for the same
     * package overwrites an earlier one. It resolves the caller's uid to a package name and
     * returns true as soon as any of its signing certificates matches the registered value. A
     * mismatch or a NameNotFoundException leaves the result false.
     */
    private boolean isSignatureValid(int appLoginUid, JSONArray merchants) {
        boolean validSignature = false;
        Map<String, String> merchantsMap = new HashMap();
        for (int i = 0; i < merchants.length(); i++) {
            merchantsMap.put(merchants.optJSONObject(i).optString("androidPackage"), merchants.optJSONObject(i).optString("androidApkSign"));
        }
        String packageName = getPackageManager().getNameForUid(appLoginUid);
        try {
            Signature[] signs = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature sign : signs) {
                // For a package not in the list the map gives null, which equals never matches, so
                // it fails.
                if (sign.toCharsString().equals(merchantsMap.get(packageName))) {
                    validSignature = true;
                    break;
                }
                Log.e(TAG, "failed sign validation: " + packageName + " " + sign.toCharsString());
                validSignature = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return validSignature;
    }

    /**
     * Failures to reach a client that has gone away are logged and ignored; a caller that gave no
     * reply Messenger gets no reply.
     */
    private void sendMessage(Messenger replyMessenger, int error) {
        if (replyMessenger == null) return;
        try {
            // The error code travels as what, with no payload.
            replyMessenger.send(Message.obtain(null, error));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
