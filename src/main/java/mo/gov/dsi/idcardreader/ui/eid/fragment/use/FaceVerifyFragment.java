/*
 * Shows the consent screen for one merchant and then the QR code it leads to, as two children of a
 * ViewFlipper. Step 1 lists the merchant and requested scopes, and ticking both agreement boxes
 * enables submit. Step 2 posts the scope ids with the card's encrypted data and shows the server's
 * result as a QR code at full brightness under a countdown. The inputs come from MerchantFragment:
 * "merchant" and "scopes" JSON strings, "pname", "facialToken" and the record id used to load the
 * CardRecord from Realm. Destroying the view cancels queued requests and the countdown, and
 * pausing gives brightness back.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.helper.LanguageHelper;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.util.QrCodeUtils;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceVerifyFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Parsed in onCreate from the "scopes" argument. Each entry's localized name fills step 1 and
     * its "id" is sent in step 2.
     */
    private JSONArray scopes;
    private JSONObject merchant;
    /**
     * Obtained when the fragment object is constructed; credential is read from it in onCreate.
     */
    private io.realm.Realm realm = RealmManager.getRealm();
    private CardRecord credential;

    /**
     * Non-null only while a QR countdown runs. onResume uses this to raise brightness again, and
     * CountdownRunnable sets it to null at expiry.
     */
    Runnable countdownTask;
    /**
     * A no-argument Handler is bound to the looper of the thread creating the fragment; the
     * countdown ticks run on it.
     */
    Handler handler = new Handler();
    /**
     * Package-private so CountdownRunnable can write the remaining seconds into it.
     */
    TextView countdownText;

    private TextView nameText;
    private CheckBox agreeCheckOne;
    private CheckBox agreeCheckTwo;
    private ImageView photoView;
    private View submitButton;
    private ViewFlipper flipper;

    /**
     * Posts token, encryptData, appLoginToken and weid to the merchant decrypt endpoint through
     * VolleyManager's queue. The JSON reply goes to callback and failures go to errorListener. A
     * JSONException while building the body is only logged, and no request is queued.
     */
    public static void requestMerchantDecrypt(androidx.fragment.app.FragmentActivity context,
                                              String token,
                                              String appLoginToken,
                                              String weid,
                                              String encryptData,
                                              com.android.volley.Response.Listener<JSONObject> callback,
                                              com.android.volley.Response.ErrorListener errorListener) {
        VolleyManager vm = VolleyManager.getInstance(context);
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("encryptData", encryptData);
            json.put("appLoginToken", appLoginToken);
            json.put("weid", weid);
            vm.addToRequestQueue(new ProgressJsonRequest(context, Request.Method.POST,
                    "https://webservice.dsi.gov.mo/eid/api/eid/decrypt/merchant", json,
                    callback, errorListener));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same endpoint as requestMerchantDecrypt but sends merchantId and a comma-joined id
     * string such as "a,b" under "scopes" instead of the login token and weid. ProgressJsonRequest
     * is given an extra false argument here.
     */
    public static void requestScopeDecrypt(androidx.fragment.app.FragmentActivity context,
                                           String token,
                                           String merchantId,
                                           String scopeIds,
                                           String encryptData,
                                           com.android.volley.Response.Listener<JSONObject> callback,
                                           com.android.volley.Response.ErrorListener errorListener) {
        VolleyManager vm = VolleyManager.getInstance(context);
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("encryptData", encryptData);
            json.put("merchantId", merchantId);
            json.put("scopes", scopeIds);
            vm.addToRequestQueue(new ProgressJsonRequest(context, Request.Method.POST,
                    "https://webservice.dsi.gov.mo/eid/api/eid/decrypt/merchant", json,
                    callback, errorListener, false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // The filter accepts every request, so everything in this queue is cancelled and Volley
        // delivers none of their callbacks, which would touch this fragment's views.
        getVolleyManager().getRequestQueue().cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

    /**
     * Changes brightness for this activity's window only. BRIGHTNESS_OVERRIDE_NONE follows the
     * system setting and BRIGHTNESS_OVERRIDE_FULL forces the maximum.
     */
    void setWindowBrightness(float value) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = value;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onPause() {
        // Restores normal brightness on every pause, so leaving the screen mid-countdown does not
        // keep the display forced bright.
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raises brightness again only while the QR code is being counted down.
        if (countdownTask != null) {
            setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // showStep uses the step number as the flipper child index, so this displays child 1, and
        // child 0 is never chosen by this code.
        showStep(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.eid_use_consent_title);
        // Matches the record id set by MerchantFragment before adding this fragment; findFirst
        // gives null when no card matches.
        RealmQuery<CardRecord> query = realm.where(CardRecord.class);
        query.equalTo("id", getRecordId());
        credential = query.findFirst();
        try {
            // Both strings are written by MerchantFragment.showFaceVerify. A parse failure is only
            // logged and leaves the field null.
            merchant = new JSONObject(getArguments().getString("merchant"));
            scopes = new JSONArray(getArguments().getString("scopes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows flipper child step and fills it. Step 1 builds the consent text and scope rows, and
     * step 2 starts the request whose success shows the QR code; other numbers only switch the
     * child.
     */
    public void showStep(int step) {
        flipper.setDisplayedChild(step);
        switch (step) {
            case 1:
                // The merchant's localized name goes into both the applicant line and the second
                // agreement's label.
                formHelper.setText(R.id.applicantText,
                        getString(R.string.eid_use_applicant,
                                LanguageHelper.getLocalizedName(merchant)));
                formHelper.setText(R.id.agreeCheckTwo,
                        getString(R.string.eid_use_agree_two,
                                LanguageHelper.getLocalizedName(merchant)));

                ViewGroup group = (ViewGroup) findViewById(R.id.scopeListLayout);
                // Clears rows from an earlier pass so showing step 1 again does not duplicate the
                // list.
                group.removeAllViewsInLayout();

                // One inflated row per requested scope, labelled with its localized name.
                for (int i = 0; i < scopes.length(); i++) {
                    TextView textView = (TextView) getLayoutInflater().inflate(R.layout.eid_use_scope_row,
                            group, false);
                    textView.setText(LanguageHelper.getLocalizedName(scopes.optJSONObject(i)));
                    group.addView(textView);
                }

                break;
            case 2:
                // The QR area stays hidden until the decrypt succeeds and fades it in.
                findViewById(R.id.noPhotoLayout).setVisibility(View.GONE);

                try {
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < scopes.length(); i++) {
                        // getJSONObject and getString throw on a scope without "id". The request
                        // is then skipped and the exception only logged.
                        ids.add(scopes.getJSONObject(i).getString("id"));
                    }

                    // The scope ids are joined with commas, so scopes with ids "a" and "b" are
                    // sent as "a,b".
                    requestScopeDecrypt(getActivity(),
                            getArguments().getString("facialToken"),
                            merchant.optString("id"),
                            org.apache.commons.lang3.StringUtils.join(ids, ","),
                            credential.getEncryptData(),
                            response -> {
                                setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);

                                formHelper.setText(R.id.submittedText,
                                        getString(R.string.eid_use_submitted, LanguageHelper.getLocalizedName(merchant)));
                                // Fades and scales the QR area from nothing to full size around
                                // its centre over 200 ms. fillAfter keeps the end state after the
                                // animation.
                                AnimationSet as = new AnimationSet(true);
                                as.addAnimation(new AlphaAnimation(0.0F, 1.0F));
                                as.addAnimation(new ScaleAnimation(0.0F,
                                        1.0F,
                                        0.0F,
                                        1.0F,
                                        ScaleAnimation.RELATIVE_TO_SELF,
                                        0.5F,
                                        ScaleAnimation.RELATIVE_TO_SELF,
                                        0.5F));
                                as.setDuration(200);
                                as.setFillAfter(true);
                                findViewById(R.id.noPhotoLayout).setVisibility(View.VISIBLE);
                                findViewById(R.id.noPhotoLayout).startAnimation(as);

                                // Hides the consent content so only the QR area remains.
                                findViewById(R.id.content).setVisibility(View.GONE);

                                // The server's "result" string is what the QR code encodes.
                                photoView.setImageBitmap(QrCodeUtils.createQrCode(getActivity(), response.optString("result")));
                                // A zero delay runs the first tick on the next pass of the
                                // handler's queue, so 300 shows at once.
                                countdownTask = new CountdownRunnable(this);
                                handler.postDelayed(countdownTask, 0);
                            },
                            error -> {
                                // A failed decrypt takes the user back one screen without showing
                                // a QR code.
                                getActivity().onBackPressed();
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        this.setContentLayout(R.layout.fragment_eid_use_face_verify);

        submitButton = rootView.findViewById(R.id.submitButton);

        flipper = getView().findViewById(R.id.flipper);

        nameText = getView().findViewById(R.id.nameText);
        // Joins the "pname" argument, which comes from MerchantFragment's basic decrypt, with the
        // card's local name.
        nameText.setText(String.format("%s %s", getArguments().getString("pname"), credential.getLocalName()));
        countdownText = getView().findViewById(R.id.countdownText);
        photoView = getView().findViewById(R.id.photoView);

        agreeCheckOne = getView().findViewById(R.id.agreeCheckOne);
        agreeCheckTwo = getView().findViewById(R.id.agreeCheckTwo);

        agreeCheckOne.setOnCheckedChangeListener(this);
        agreeCheckTwo.setOnCheckedChangeListener(this);

        Typeface font = AppContext.getInstance().loadTypeface(getActivity());
        nameText.setTypeface(font);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both listeners share this check, so unticking either box disables submit again.
        submitButton.setEnabled(agreeCheckOne.isChecked() && agreeCheckTwo.isChecked());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                // Back is called twice, so one tap leaves two levels.
                getHostActivity().onBackPressed();
                getHostActivity().onBackPressed();
                break;
            case R.id.submitButton:
                showStep(2);
                break;
            case R.id.okButton:
                // Finishes the host. For EidUseActivity with a caller, onDestroy then sends code 6
                // unless a reply was already sent.
                getActivity().finish();
                break;
            default:
                break;
        }
    }
}
