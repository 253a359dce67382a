/*
 * Starts the consent flow. It opens the eID list for a card, and when that returns result 11 it
 * syncs the card, decrypts its basic data to show the holder's name, and offers merchants and
 * scopes loaded from the server. Apply opens FaceVerifyFragment with the merchant, scopes, pname
 * and facialToken added to its arguments. With an external caller and a merchant already chosen,
 * the basic decrypt opens it directly. syncCredential is shared with FacialAuthActivity and writes
 * server updates into the Realm CardRecord.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.android.volley.Request;

import io.realm.RealmQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.helper.LanguageHelper;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.eid.EIDListActivity;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Scope objects currently ticked in scopeSpinner, re-read on every selection change.
     */
    private JSONArray scopes;
    private JSONObject merchant;
    /**
     * Wraps a merchant JSON object because ArrayAdapter shows each item's toString, which here is
     * the localized name.
     */
    public class MerchantItem implements Serializable {
        public JSONObject merchant;

        public MerchantItem(JSONObject merchant) {
            this.merchant = merchant;
        }

        @Override
        public String toString() {
            return LanguageHelper.getLocalizedName(merchant);
        }
    }


    /**
     * Token from the eID list result, sent with sync and basic decrypt and passed on to
     * FaceVerifyFragment.
     */
    String facialToken;
    /**
     * Assigned only in onActivityResult, so it stays null until a card comes back from the list.
     */
    private io.realm.Realm realm;
    private AppCompatSpinner merchantSpinner;
    private MultiSelectionSpinner scopeSpinner;
    private TextView nameText;
    private CardRecord credential;
    /**
     * Null until the basic decrypt answers; optString then gives "" if the result has no pname.
     */
    private String pname;

    /**
     * Cast from getActivity in onCreate, so this fragment throws ClassCastException under any host
     * that is not EidUseActivity.
     */
    private EidUseActivity host;

    /**
     * Posts the token and the card's stored hash to the sync endpoint. On success it applies the
     * server's changes to credential in one Realm transaction and then calls callback. A
     * JSONException while building the body is thrown to the caller before anything is queued.
     * Volley errors go to errorListener untouched.
     */
    public static void syncCredential(androidx.fragment.app.FragmentActivity context,
                                      CardRecord credential,
                                      String token,
                                      io.realm.Realm realm,
                                      com.android.volley.Response.Listener<JSONObject> callback,
                                      com.android.volley.Response.ErrorListener errorListener) throws JSONException {
        VolleyManager vm = VolleyManager.getInstance(context);

        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("hash", credential.getHash());
        vm.addToRequestQueue(new ProgressJsonRequest(context, Request.Method.POST,
                "https://webservice.dsi.gov.mo/eid/api/eid/sync", json, response -> {
            realm.executeTransaction(new io.realm.Realm.Transaction() {
                @Override
                public void execute(io.realm.Realm realm) {
                    // The "expired" flag is passed to updateEnabled. When it is true the activity
                    // also goes back, yet the updates below and the callback still run.
                    boolean revoked = response.optBoolean("expired");
                    credential.updateEnabled(revoked);
                    if (revoked) {
                        context.onBackPressed();
                    }
                    // With requireUpdate, the new hash and encryptData are always stored. The
                    // birNo and Chinese names are stored only when not expired. lastUpdated millis
                    // go through updateBirthDate, and a missing value gives 0, the epoch.
                    if (response.optBoolean("requireUpdate")) {
                        credential.updateOccupation(response.optString("hash"));
                        credential.updateDocumentNumber(response.optString("encryptData"));
                        if (!revoked) {
                            credential.updateBirNo(response.optString("birNo"));
                            credential.updateCLastName(response.optString("cLastName"));
                            credential.updateCFirstName(response.optString("cFirstName"));
                        }

                        credential.updateBirthDate(new Date(response.optLong("lastUpdated")));

                        Toast.makeText(context,
                                R.string.eid_use_card_updated,
                                Toast.LENGTH_LONG).show();
                    }

                    // optString with a null fallback is null only when the key is absent, so a
                    // token is stored only when the server sends one.
                    if (response.optString("token", null) != null) {
                        credential.updateNationality(response.optString("token"));
                    }

                    // The callback runs inside execute, before the transaction commits.
                    callback.onResponse(response);
                }
            });
        }, errorListener));
    }

    /**
     * Posts facialToken and the card's encrypted data to the basic decrypt endpoint. On success it
     * reveals the layout and fills the name line from result.pname. On failure it runs
     * ClearHashTransaction on the card.
     */
    private void loadCredential(CardRecord card) {
        try {
            VolleyManager vm = VolleyManager.getInstance(getActivity());

            JSONObject json = new JSONObject();
            json.put("token", facialToken);
            json.put("encryptData", card.getEncryptData());
            vm.addToRequestQueue(new ProgressJsonRequest(getActivity(), Request.Method.POST,
                    "https://webservice.dsi.gov.mo/eid/api/eid/decrypt/basic", json, response -> {
                getLayoutView().setVisibility(View.VISIBLE);
                pname = response.optJSONObject("result").optString("pname");
                nameText.setText(String.format("%s %s",
                        pname,
                        card.getLocalName()));

                // With an external caller the merchant step is skipped and face verification opens
                // at once, once a merchant is selected; until then apply opens it.
                if (host.hasReplyMessenger() && merchant != null) {
                    showFaceVerify();
                }
            }, error -> realm.executeTransaction(new ClearHashTransaction(card))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into this fragment's own arguments Bundle and hands that same Bundle to
     * FaceVerifyFragment. merchant and scopes must already be set, because toString is called on
     * both.
     */
    private void showFaceVerify() {
        FaceVerifyFragment fragment = new FaceVerifyFragment();
        Bundle args = getArguments();
        args.putString("pname", pname);
        args.putString("merchant", this.merchant.toString());
        args.putString("scopes", scopes.toString());
        args.putString("facialToken", facialToken);
        fragment.setArguments(args);
        fragment.setRecordId(getRecordId());
        getHostActivity().addFragment(fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 11 carries the chosen card's id and a JSON result string. Any other result for
        // this request code finishes the host.
        if (requestCode == 9533) {
            if (resultCode == 11) {
                realm = RealmManager.getRealm();
                try {
                    facialToken = new JSONObject(data.getStringExtra("result")).optString("facialToken");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The id becomes this fragment's record id, later passed on through
                // showFaceVerify; -1 is used when the extra is missing.
                setRecordId(data.getLongExtra("id", -1));
                RealmQuery<CardRecord> query = realm.where(CardRecord.class);
                query.equalTo("id", getRecordId());
                credential = query.findFirst();
                try {
                    // Sync runs first and the basic decrypt is queued from its callback. A sync
                    // failure backs out twice.
                    syncCredential(getActivity(), credential, facialToken, realm,
                            response -> loadCredential(credential),
                            e -> {
                                getActivity().onBackPressed();
                                getActivity().onBackPressed();
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.eid_use_title);
        host = (EidUseActivity) getActivity();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        this.setContentLayout(R.layout.fragment_eid_use_merchant);
        // Hidden until a successful basic decrypt makes the layout visible.
        rootView.setVisibility(View.GONE);

        nameText = getView().findViewById(R.id.nameText);
        Typeface font = AppContext.getInstance().loadTypeface(getActivity());
        nameText.setTypeface(font);

        merchantSpinner = getView().findViewById(R.id.merchantSpinner);
        ProgressJsonRequest request = new ProgressJsonRequest(getActivity(), Request.Method.GET,
                "https://webservice.dsi.gov.mo/eid/api/eid/merchants", null,
        response -> {
            // Drops a reply that arrives after the fragment has left its activity. No error
            // listener is given for this request.
            if (getActivity() == null) {
                return;
            }
            JSONArray data = response.optJSONArray("data");
            List<MerchantItem> list = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                list.add(new MerchantItem(data.optJSONObject(i)));
            }
            ArrayAdapter<MerchantItem> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            merchantSpinner.setAdapter(adapter);
        }, null);
        getVolleyManager().addToRequestQueue(request);

        scopeSpinner = getView().findViewById(R.id.scopeSpinner);
        ProgressJsonRequest scopesRequest = new ProgressJsonRequest(getActivity(),
                Request.Method.GET,
                "https://webservice.dsi.gov.mo/eid/api/eid/scopes", null,
                response -> {
                    // Same guard as the merchant list, for replies after detaching.
                    if (getActivity() == null) {
                        return;
                    }
                    JSONArray data = response.optJSONArray("data");
                    // Replaces the scope options in multi-select mode and clears all ticks.
                    scopeSpinner.setItems(data, true);
                }, null);
        getVolleyManager().addToRequestQueue(scopesRequest);

        // Both spinners share this listener, and MultiSelectionSpinner calls it itself after each
        // tick.
        merchantSpinner.setOnItemSelectedListener(this);
        scopeSpinner.setOnItemSelectedListener(this);

        // Enabled by onItemSelected once a merchant and a scope are selected.
        findViewById(R.id.applyButton).setEnabled(false);

        // Opens the card list straight away; its result returns to onActivityResult here.
        EIDListActivity.launchFromFragment(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.applyButton:
                showFaceVerify();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads both spinners whichever one fired, so merchant and scopes always reflect the
        // current state of the two.
        MerchantItem selected = (MerchantItem) merchantSpinner.getSelectedItem();
        merchant = selected != null ? selected.merchant : null;
        scopes = scopeSpinner.getSelectedItems();

        // For example, a merchant with no ticked scope gives length 0, so Apply stays disabled.
        findViewById(R.id.applyButton).setEnabled((merchant != null) && (scopes != null && scopes.length() > 0));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
