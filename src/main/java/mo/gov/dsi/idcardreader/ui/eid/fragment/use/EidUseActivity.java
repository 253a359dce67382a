/*
 * Hosts the merchant consent flow in a secure window. When started with a Messenger in the
 * "client" extra, it reports a result message to that caller. MerchantFragment is added at
 * creation. sendResult sends a code with optional data and finishes, and onDestroy sends code 6 if
 * nothing was sent before.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.WindowManager;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;

public class EidUseActivity extends BaseAppActivity {

    private Messenger replyMessenger;

    /**
     * Set by sendResult so onDestroy does not add a code 6 message after a real reply.
     */
    private boolean replied = false;

    MerchantFragment fragment;

    public EidUseActivity() {
        this.toolbarId = R.id.toolbar;
        this.containerViewId = R.id.fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_fragment_host);

        fragment = new MerchantFragment();
        addFragment(fragment);

        // Null when the intent carries no "client" extra, which hasReplyMessenger reports.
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

    public void sendResult(int code, String data) {
        replied = true;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            // The message's what field is the result code and its obj is a Bundle whose "data"
            // string may be null.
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
}
