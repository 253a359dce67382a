/*
 * Collects an ID number, birth date and issue date, either typed in or filled from an OCR capture
 * screen, checks them, and posts them to validate_id with familyToken. On success the response's
 * "token" becomes the shared VolleyManager's user agent, which the later SMS and liveness steps
 * send back. RegistrationTabsFragment is then pushed with the returned "phone" and with isKiosk
 * passed on as "isOwner". setKiosk must be called before onCreate, because onCreate reads the
 * flag.
 */
package mo.gov.dsi.idcardreader.ui.eid.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;

import com.google.android.gms.samples.vision.ocrreader.OcrCaptureActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyErrorListener;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardFragment extends BaseFragment {

    /**
     * Shared client from VolleyManager.getInstance; its user agent carries the registration token
     * into SmsVerificationFragment.
     */
    private VolleyManager apiClient;
    private Realm realm;

    /**
     * False unless setKiosk is called. It is also forwarded as "isOwner", which makes a later
     * passed registration delete every stored card.
     */
    private boolean isKiosk;
    private String familyToken;

    public IdCardFragment() {
        this.titleResId = R.string.eid_registration_fragment_create_account_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = VolleyManager.getInstance(getActivity());
        realm = RealmManager.getRealm();
        RealmResults<CardRecord> cardRecords = realm.where(CardRecord.class).findAll();
        // For non-kiosk use, familyToken is the first stored card's nationality; with no cards it
        // stays null.
        if (! isKiosk && cardRecords.size() != 0) {
            familyToken = cardRecords.first().getNationality();
        }
    }

    public void setKiosk(boolean kiosk) {
        this.isKiosk = kiosk;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        setContentLayout(R.layout.fragment_eid_idreader);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ID card scan result
        if (requestCode == 1 && data != null) {
            // Request code 1 matches the startActivityForResult call in onClick. resultCode is not
            // checked, so any returned intent fills the three fields from its ID_NO, DOB and
            // ISSUE_DATE extras.
            formHelper.setText(R.id.input_id, data.getStringExtra("ID_NO"));
            formHelper.setText(R.id.input_dob, data.getStringExtra("DOB"));
            formHelper.setText(R.id.input_issue_date, data.getStringExtra("ISSUE_DATE"));
        }
    }

    @Override
    public void onClick(View v) {
        JSONObject requestBody = new JSONObject();
        Intent intent = new Intent();

        switch (v.getId()) {
        case R.id.read_id:
            intent.setClass(getActivity(), OcrCaptureActivity.class);
            startActivityForResult(intent, 1);
            break;
        case R.id.verify_id:
            // The six checks are added with + rather than joined with ||, so all of them run and
            // every bad field shows its own error; any nonzero sum stops here. Example: ID
            // "1234567" with valid dates fails only the \d{8} ID check, the sum is nonzero, and
            // nothing is sent.
            if (formHelper.validateNotEmpty(R.id.input_id, R.string.eid_registration_field_is_necessary) +
                    formHelper.validateNotEmpty(R.id.input_dob, R.string.eid_registration_field_is_necessary) +
                    formHelper.validateNotEmpty(R.id.input_issue_date, R.string.eid_registration_field_is_necessary) +
                    formHelper.validateView(R.id.input_id, R.string.eid_registration_invalid_number, "\\d{8}") +
                    formHelper.validateView(R.id.input_dob, R.string.eid_registration_invalid_date, "\\d{8}") +
                    formHelper.validateView(R.id.input_issue_date, R.string.eid_registration_invalid_date, "\\d{8}")
                != 0) {
                break;
            }

            try {
                requestBody.put("birNo", formHelper.getText(R.id.input_id));
                requestBody.put("dob", formHelper.getText(R.id.input_dob));
                requestBody.put("issuedate", formHelper.getText(R.id.input_issue_date));
                // familyToken is null in kiosk mode or with no stored card, since onCreate only
                // sets it otherwise.
                requestBody.put("familyToken", familyToken);
            } catch (JSONException e) {
                // A JSONException is only logged; the request below is still built and sent with
                // whatever keys were already put.
                e.printStackTrace();
            }

            ProgressJsonRequest verifyIdReq = new ProgressJsonRequest(getActivity(), Request.Method.POST, "https://registry.example/eid/api/eid/reg/validate_id", requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // optString returns "" for a missing key, so a response without "phone" or
                    // "token" still moves on with empty values.
                    String phone = response.optString("phone");
                    apiClient.setUserAgent(response.optString("token"));

                    BaseFragment tabsFragment = new RegistrationTabsFragment();

                    tabsFragment.putArgument("phone", phone);
                    tabsFragment.putArgument("isOwner", isKiosk);
                    // The tabs take a back stack entry too; a passed liveness check pops both
                    // before the message screen.
                    getHostActivity().addFragment(tabsFragment);
                }
            }, volleyError -> {
                volleyError.printStackTrace();
                // The error is printed and then handed to VolleyErrorListener; the form keeps its
                // values for a retry.
                new VolleyErrorListener(getActivity()).onErrorResponse(volleyError);
            });

            apiClient.addToRequestQueue(verifyIdReq);
            break;
        }
    }
}
