/*
 * Runs one page of registration. The non-kiosk page shows the phone number and can ask the server
 * to text a code; both pages post the entered code to validate_sms with the token that
 * IdCardFragment stored as the client's user agent. A passed code launches the liveness check with
 * this fragment as the result target. onActivityResult then pops the back stack twice, saves a
 * CardRecord built from the result and shows MessageFragment.
 */
package mo.gov.dsi.idcardreader.ui.eid.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;

import com.cytalin.liveness.sample.liveness.PreLivenessActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyErrorListener;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerificationFragment extends BaseFragment {

    /**
     * Read from the "isKiosk" argument, which the adapter sets true only on page 1. It picks the
     * layout, the "sms" or "kiosk" code key, and whether the phone is shown and the fields are
     * cleared.
     */
    private boolean isKiosk;
    private Realm realm;
    private VolleyManager apiClient;

    private String phone;
    /**
     * Nationality of the first stored card, or null when there are none; it only decides the
     * deleted flag of the record saved after a liveness check.
     */
    private String familyToken;

    public SmsVerificationFragment() {
        // The same title string IdCardFragment uses.
        this.titleResId = R.string.eid_registration_fragment_create_account_title;
    }

    /**
     * Writes a label into sms_phone_prefix and a text into input_sms_code. The phone response
     * passes its prefix and "" to clear a stale code, and a passed SMS code on the non-kiosk page
     * passes "" twice.
     */
    private void setFieldText(String fieldLabel, String fieldText) {
        formHelper.setText(R.id.sms_phone_prefix, fieldLabel);
        formHelper.setText(R.id.input_sms_code, fieldText);
    }

    /**
     * codeName builds the body key, so "sms" sends "smsCode" and "kiosk" sends "kioskCode". A true
     * result only means a request was queued, not that the code was accepted.
     */
    private boolean sendSmsCode(String codeName, int inputFieldResId) {
        // validateNotEmpty returns nonzero when the field is empty, and then no request is sent.
        if (formHelper.validateNotEmpty(inputFieldResId, R.string.eid_registration_field_is_necessary) != 0) {
            return false;
        }
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("token", apiClient.getUserAgent());
            requestBody.put(codeName+"Code", formHelper.getText(inputFieldResId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProgressJsonRequest smsCodeReq = new ProgressJsonRequest(getActivity(), Request.Method.POST,
                "https://registry.example/eid/api/eid/reg/validate_sms", requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isKiosk) {
                    setFieldText("", "");
                }

                // Passing this fragment sends the liveness result back to onActivityResult here,
                // together with the same token.
                PreLivenessActivity.startLiveness(SmsVerificationFragment.this, null, apiClient.getUserAgent());
            }
        }, new VolleyErrorListener(getActivity()) {

        });

        apiClient.addToRequestQueue(smsCodeReq);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Liveness check result
            case 12439:
                // Result code 11 leads to the saving path; any other code only sends a back press
                // to the activity.
                if (resultCode == 11) {
                    // Both pops run whenever the result code is 11, before "passed" is read, so a
                    // failed or unreadable result also has both entries popped.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();

                    try {
                        // data is read here without a null check, unlike the scan result in
                        // IdCardFragment.
                        JSONObject result = new JSONObject(data.getStringExtra("result"));
                        // A failed check breaks out without saving a record or moving to the
                        // message screen, and without deleting the stored cards.
                        if (! result.getBoolean("passed")) {
                            break;
                        }

                        // "birNo" is stored as is. "token" goes into nationality, which onCreate
                        // here and in IdCardFragment read from the first stored card as
                        // familyToken. "lastUpdated" is read as epoch milliseconds for the birth
                        // date.
                        CardRecord cardRecord = new CardRecord();
                        cardRecord.updateBirNo(result.getString("birNo"));
                        cardRecord.updateNationality(result.getString("token"));
                        cardRecord.updateBirthDate(new Date(result.getLong("lastUpdated")));
                        // True when a card was already stored at onCreate; on a first registration
                        // familyToken is null, so the flag is false.
                        cardRecord.updateDeleted(familyToken != null);

                        // When isOwner is set, every stored card is deleted before the new one is
                        // inserted, once the result has passed and been read.
                        if (getParentFragment().getArguments().getBoolean("isOwner")) {
                            // Remove existing cards
                            realm.executeTransaction(transactionRealm -> {
                                // All deletes run in one Realm transaction and are committed
                                // together before the insert below.
                                for (CardRecord record : transactionRealm.where(CardRecord.class).findAll()) {
                                    record.deleteFromRealm();
                                }
                            });
                        }

                        CardRecord.insertWithNextId(realm, cardRecord);

                        getHostActivity().addFragment(new MessageFragment());
                    } catch (JSONException e) {
                        // A missing key or bad JSON is only logged; nothing is saved and no
                        // message screen is shown.
                        e.printStackTrace();
                    }

                } else {
                    getActivity().onBackPressed();
                }
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (! isKiosk) {
            // phone is "" if the validate_id response had no "phone"; only the non-kiosk layout is
            // given it.
            formHelper.setText(R.id.field_sms_info, phone);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = VolleyManager.getInstance(getActivity());
        realm = RealmManager.getRealm();
        RealmResults<CardRecord> cardRecords = realm.where(CardRecord.class).findAll();
        // Unlike IdCardFragment, this is not skipped in kiosk mode, so familyToken is set whenever
        // any card is stored.
        if (cardRecords.size() != 0) {
            familyToken = cardRecords.first().getNationality();
        }
        if (getArguments() != null) {
            isKiosk = getArguments().getBoolean("isKiosk");
        }
        // Needs a parent fragment that has arguments, as RegistrationTabsFragment provides through
        // the adapter.
        phone = getParentFragment().getArguments().getString("phone");
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        if (! isKiosk) {
            setContentLayout(R.layout.fragment_eid_registration_child_smsverification);
            ((EditText)findViewById(R.id.input_sms_code)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The keyboard hides when the code reaches exactly eight characters; typing a
                    // ninth does not hide it again.
                    if (s.length() == 8) {
                        formHelper.hideKeyboard(
                                (EditText)findViewById(R.id.input_sms_code)
                        );
                    }
                }
            });
        } else {
            setContentLayout(R.layout.fragment_eid_registration_adult_smsverification);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_send_sms_code:
            // The return value is ignored; an empty code only shows the field error.
            sendSmsCode(!isKiosk ? "sms" : "kiosk", R.id.input_sms_code);
            break;
        case R.id.button_send_phone_code:
            // A phone-code request shows the code box, focuses the input and locks the button for
            // 60000 ms (one minute). It then posts validate_phone with only the token.
            findViewById(R.id.confirm_sent_sms_code_box).setVisibility(View.VISIBLE);
            formHelper.findEditText(R.id.input_sms_code).requestFocus();
            formHelper.hideKeyboard(
                (EditText)findViewById(R.id.input_sms_code)
            );
            formHelper.setTextFromResource(R.id.button_send_phone_code, R.string.eid_registration_label_button_wait_for_retry);
            findViewById(R.id.button_send_phone_code).setEnabled(false);

            // The Handler is made on the click thread, so the re-enable runs there. It is not
            // cancelled when the fragment goes away.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // isDetached() guards only the label reset; the button is re-enabled in either case.
                    if (! isDetached())
                        formHelper.setTextFromResource(R.id.button_send_phone_code, R.string.eid_registration_label_button_send_phone_code);
                    findViewById(R.id.button_send_phone_code).setEnabled(true);
                }
            }, 60000);

            JSONObject requestBodySendPhone = new JSONObject();

            try {
                requestBodySendPhone.put("token", apiClient.getUserAgent());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ProgressJsonRequest sendPhoneReq = new ProgressJsonRequest(getActivity(), Request.Method.POST, "https://registry.example/eid/api/eid/reg/validate_phone", requestBodySendPhone, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only a response that finds the container still hidden animates it: it
                        // slides up from 1000 px below while fading in over 1000 ms, and fillAfter
                        // keeps the end state. Later responses skip this and only update the
                        // prefix.
                        if (findViewById(R.id.sms_phone_container).getVisibility() != View.VISIBLE) {
                            AnimationSet set = new AnimationSet(true);

                            Animation animation = new TranslateAnimation(
                                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                                Animation.ABSOLUTE, 1000f, Animation.ABSOLUTE, 0f
                            );

                            set.addAnimation(animation);

                            animation = new AlphaAnimation(0.0f, 1.0f);
                            set.addAnimation(animation);
                            set.setDuration(1000);
                            set.setFillAfter(true);

                            findViewById(R.id.sms_phone_container).setVisibility(View.VISIBLE);
                            findViewById(R.id.sms_phone_container).startAnimation(set);
                        }

                        // A prefix of "12" shows as "12 - ", and the code input is cleared for the
                        // new code.
                        setFieldText(response.getString("prefix") + " - ", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new VolleyErrorListener(getActivity()) {

            });

            apiClient.addToRequestQueue(sendPhoneReq);
            break;
        }
    }

}
