/*
 * Runs facial authentication for an external caller that passes a Messenger in the "client" extra.
 * It launches the eID list. When that returns result 11, it syncs the chosen card, asks the server
 * to decrypt merchant data for the intent's appLoginToken and weid, and replies with code 5 and
 * the decrypted "result". Result 12 replies 7, other results and failed requests reply 8, and
 * closing without any reply sends 6 from onDestroy.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import io.realm.RealmQuery;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.eid.EIDListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FacialAuthActivity extends BaseAppActivity {

    private Messenger replyMessenger;

    /**
     * Set by sendResult so onDestroy does not add a code 6 message after a real reply.
     */
    private boolean replied = false;

    public FacialAuthActivity() {
        this.toolbarId = R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_host);
        // The list's outcome arrives in onActivityResult.
        EIDListActivity.launch(this);

        replyMessenger = getIntent().getParcelableExtra("client");
    }

    @Override
    protected void onDestroy() {
        if (hasReplyMessenger() && !replied) {
            sendResult(6, null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.eid_enter_back, R.anim.eid_exit_back);
    }

    /**
     * Marks the reply as sent and finishes even when the send throws RemoteException, which is
     * only logged.
     */
    public void sendResult(int code, String data) {
        replied = true;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            Message msg = Message.obtain(null, code, bundle);
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }

    public boolean hasReplyMessenger() {
        return replyMessenger != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9533 is handled here.
        if (requestCode == 9533) {
            if (resultCode == 11) {
                io.realm.Realm realm = RealmManager.getRealm();
                // getLongExtra returns -1 when no "id" is present; the value is boxed for the
                // Realm query.
                final Long id = data.getLongExtra("id", -1);
                try {
                    // The list returns a JSON string, and only its facialToken is used, as the
                    // token for both the sync and the decrypt.
                    final String facialToken = new JSONObject(data.getStringExtra("result")).optString("facialToken");
                    RealmQuery<CardRecord> query = realm.where(CardRecord.class);
                    query.equalTo("id", id);
                    final CardRecord card = query.findFirst();
                    // The decrypt is posted only from the sync's success callback, so the two
                    // requests run in order. A failure in either replies with code 8.
                    MerchantFragment.syncCredential(this, card, facialToken, realm,
                            response -> FaceVerifyFragment.requestMerchantDecrypt(this,
                                    facialToken,
                                    getIntent().getStringExtra("appLoginToken"),
                                    getIntent().getStringExtra("weid"),
                                    card.getEncryptData(),
                                    decryptResponse -> {
                                        sendResult(5,
                                                decryptResponse.optString("result"));
                                        finish();
                                    }, error -> cancelAndFinish()),
                            error -> cancelAndFinish());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == 12) {
                // Result 12 from the list is reported as code 7.
                sendResult(7, null);
                finish();
            } else {
                cancelAndFinish();
            }
        }
    }

    /**
     * Replies with code 8 and closes.
     */
    private void cancelAndFinish() {
        sendResult(8, null);
        finish();
    }
}
