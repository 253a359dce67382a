/*
 * Lists the stored eID cards once the user passes a biometric prompt. onInitViews keeps the layout
 * hidden and authenticates. On success, the returned cipher either encrypts a new random key on
 * first use or decrypts the stored one. The default Realm file is then rewritten as an encrypted
 * copy, and openRealm binds live results to the adapter and reveals the layout. The realm field
 * exists only between that unlock and onDestroyView, and every click handler queries it.
 * Long-press deletions go through a server call before the local record is removed.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.cytalin.liveness.sample.liveness.PreLivenessActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.RealmKeyStore;
import mo.gov.dsi.idcardreader.helper.BiometricAuthenticator;
import mo.gov.dsi.idcardreader.helper.DialogHelper;
import mo.gov.dsi.idcardreader.ui.adapter.CardListAdapter;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.eid.registration.IdCardFragment;
import mo.gov.dsi.idcardreader.util.network.ProgressJsonRequest;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

public class EIDCardListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private RecyclerView cardList;
    private Button primaryButton;
    private Button secondaryButton;
    private FrameLayout emptyContainer;
    private CardListAdapter cardAdapter;
    /**
     * Set only by openRealm after a successful unlock and closed in onDestroyView, so it is null
     * before unlock and after the view is gone; onClick, onItemClick and onItemLongClick all query
     * it directly.
     */
    private Realm realm;

    public EIDCardListFragment() {
        titleResId = R.string.eid_card_list_title;
    }

    /**
     * With one or more records the count, group_empty, separator and secondary button are shown
     * and the primary button offers to register again; with zero records all four are hidden and
     * the primary button offers a first registration.
     */
    private void updateEmptyState(RealmResults<CardRecord> results) {
        int visibility;
        if (results.size() > 0) {
            visibility = View.VISIBLE;
            primaryButton.setText(R.string.eid_list_button_register_again);
            secondaryButton.setVisibility(visibility);
        } else {
            visibility = View.GONE;
            primaryButton.setText(R.string.eid_list_button_register);
            secondaryButton.setVisibility(visibility);
        }
        findViewById(R.id.text_count).setVisibility(visibility);
        emptyContainer.setVisibility(visibility);
        findViewById(R.id.separator_edges).setVisibility(visibility);
    }

    /**
     * Deletes the server token for the card's nationality and removes the local record only when
     * the response reports success. A failed or error response leaves the record in place. The
     * record is found again by id in a Realm of its own, since the screen may have been left and
     * its Realm closed before the reply arrives.
     */
    private void deleteCard(CardRecord card) {
        // Plain values are copied out now so the response callback never touches the managed
        // CardRecord passed in.
        String nationality = card.getNationality();
        long id = card.getId();
        VolleyManager volleyManager = VolleyManager.getInstance(getActivity());

        // The nationality becomes the last path segment of the DELETE request; the body and the
        // error listener are both null, so a failed request changes nothing locally.
        ProgressJsonRequest jsonObjectRequest = new ProgressJsonRequest(
                getActivity(),
                Request.Method.DELETE,
                "https://api.eid-service.example/eid/api/eid/token/" + nationality,
                null,
                response -> {
                    if (response.optBoolean("success")) {
                        Realm deleting = RealmManager.getRealm();
                        deleting.executeTransaction(transactionRealm -> {
                            // This removes the row on the spot, and the change listener registered
                            // in openRealm then refreshes the empty state of a screen that is
                            // still open.
                            transactionRealm.where(CardRecord.class).equalTo("id", id).findFirst().deleteFromRealm();
                        });
                        // This instance was opened only for this callback, so it is closed as soon
                        // as the transaction returns.
                        deleting.close();
                    }
                },
                null);

        volleyManager.addToRequestQueue(jsonObjectRequest);
    }

    private void openRealm(byte[] encryptionKey) {
        // Reveals the layout that onInitViews hid, now that a key is available.
        getLayoutView().setVisibility(View.VISIBLE);

        // Must run before getRealm so the instance is opened with this key.
        RealmManager.configure(encryptionKey);

        try {
            realm = RealmManager.getRealm();

            // One live result set is shared by the change listener and the adapter, so both see
            // the same inserts and deletes.
            RealmResults<CardRecord> results = realm.where(CardRecord.class).findAll();
            // The listener keeps the empty state in step with inserts and deletes, including those
            // made by deleteCard.
            results.addChangeListener(new RealmChangeListener<RealmResults<CardRecord>>(){
                @Override
                public void onChange(RealmResults<CardRecord> cardRecords) {
                    updateEmptyState(cardRecords);
                }
            });
            // Called once directly, because the change listener fires only on later changes and
            // not on registration.
            updateEmptyState(results);

            cardAdapter = new CardListAdapter(getActivity(), results, this, this);
            cardList.setAdapter(cardAdapter);
        } catch (Exception ex) {
            // Any failure while opening or querying leaves the screen and then clears the stored
            // Realm data through RealmManager.clearRealm.
            ex.printStackTrace();
            getActivity().onBackPressed();
            RealmManager.clearRealm(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        if (realm != null) {
            realm.close();
        }
        realm = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the unlock completes, so a resume before that has nothing to
        // refresh.
        if (cardAdapter != null) {
            cardAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 12439 is passed unchanged to whoever started this activity,
        // and the activity finishes; result code 11 also shows the login-passed toast first.
        if (requestCode == 12439) {
            if (resultCode == 11) {
                Toast.makeText(getActivity(), R.string.eid_login_passed, Toast.LENGTH_LONG).show();
            }
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitViews(Bundle bundle) {
        super.onInitViews(bundle);

        setContentLayout(R.layout.fragment_eid_card_list);

        cardList = getLayoutView().findViewById(R.id.card_list);
        primaryButton = getLayoutView().findViewById(R.id.button_primary);
        secondaryButton = getLayoutView().findViewById(R.id.button_secondary);
        emptyContainer = getLayoutView().findViewById(R.id.group_empty);

        // Kept hidden until openRealm runs, so no list or buttons appear before the key is known.
        getLayoutView().setVisibility(View.GONE);

        cardList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cardList.setLayoutManager(layoutManager);

        BiometricAuthenticator biometricAuthenticator = new BiometricAuthenticator(this);
        // Without biometrics the only way forward is the dialog button, which finishes the
        // activity.
        if (!biometricAuthenticator.isBiometricAvailable()) {
            DialogHelper.showAlertDialog(getActivity(), null, getString(R.string.eid_no_biometric), 0, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
        } else {
            // The stored key entry, or null when none exists yet, goes to the authenticator; the
            // cipher used below comes from the CryptoObject in the success result.
            biometricAuthenticator.authenticate(RealmKeyStore.getRealmKeys(getActivity()), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationFailed() {
                    // A failed match only defers to the default handling; the prompt stays open
                    // and nothing here changes.
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationError(int errId, CharSequence errMessage) {
                    super.onAuthenticationError(errId, errMessage);

                    // Errors such as cancelling the prompt show the message and finish the
                    // activity, posted to the UI thread before touching views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    });
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] encryptionKey;
                            try {
                                Cipher cipher = result.getCryptoObject().getCipher();

                                // On first use, 64 random bytes become the Realm key, which is the
                                // key length Realm requires. Only the encrypted form and the
                                // cipher IV are saved, and the plain key is used directly for this
                                // session.
                                if (RealmKeyStore.getRealmKeys(getActivity()) == null) {
                                    byte[] key = new byte[64];
                                    SecureRandom rng = new SecureRandom();

                                    // Use a secure random number generator to create a key
                                    rng.nextBytes(key);
                                    // Encrypt the key before storing it
                                    byte[] encrypted = cipher.doFinal(key);
                                    RealmKeyStore.saveRealmKeys(getActivity(), encrypted, cipher.getIV());
                                    encryptionKey = key;
                                } else { // decrypt the stored key
                                    // Later unlocks decrypt the first stored entry back into the
                                    // 64-byte key.
                                    encryptionKey = cipher.doFinal(RealmKeyStore.getRealmKeys(getActivity()).get(0));
                                }

                            } catch (BadPaddingException e) {
                                // If decryption fails, the stored Realm data is cleared and the
                                // screen is left; the return skips the migration and openRealm.
                                e.printStackTrace();
                                RealmManager.clearRealm(getActivity());
                                getActivity().onBackPressed();
                                return;
                            } catch (IllegalBlockSizeException e) {
                                e.printStackTrace();
                                RealmManager.clearRealm(getActivity());
                                getActivity().onBackPressed();
                                return;
                            }


                            // Migrate realm to encryption
                            try {
                                // Opens the existing default Realm file with this configuration
                                // and writes an encrypted copy, keyed by encryptionKey, to
                                // tmp-file. That copy is then renamed to default.realm, the file
                                // the default configuration uses.
                                RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
                                builder.encryptionKey(new byte[64]);
                                RealmConfiguration config = builder.build();
                                // Any tmp-file left over is deleted first, because Realm refuses
                                // to write a copy over an existing file.
                                new File(getActivity().getFilesDir(), "tmp-file").delete();
                                Realm oldRealm = Realm.getInstance(config);
                                oldRealm.writeEncryptedCopyTo(new File(getActivity().getFilesDir(), "tmp-file"), encryptionKey);
                                oldRealm.close();

                                new File(getActivity().getFilesDir(), "tmp-file").renameTo(new File(getActivity().getFilesDir(), "default.realm"));
                            } catch (Exception e) {

                            }

                            // Runs whether or not the copy above succeeded, because the catch
                            // above ignores any exception.
                            openRealm(encryptionKey);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        IdCardFragment fragment = new IdCardFragment();

        // The primary button opens registration in kiosk mode, confirming first when any card
        // already exists; the secondary button opens registration without the kiosk flag.
        switch (view.getId()) {
            case R.id.button_primary:
                fragment.setKiosk(true);

                RealmResults<CardRecord> results = realm.where(CardRecord.class).findAll();
                if (results.size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialog);
                    builder.setTitle(R.string.eid_dialog_confirm_title);
                    builder.setMessage(R.string.eid_register_again_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Registration opens only on confirmation; the negative button
                                    // just dismisses the dialog.
                                    getHostActivity().addFragment(fragment);
                                }
                            });
                    builder.setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                } else {
                    getHostActivity().addFragment(fragment);
                }
                break;
            case R.id.button_secondary:
                getHostActivity().addFragment(fragment);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list item id is matched against the record's id field. An expired card only shows a
        // toast, while any other card starts the liveness check with this fragment, its id and its
        // nationality.
        RealmQuery<CardRecord> query = realm.where(CardRecord.class);
        query.equalTo("id", id);
        CardRecord card = query.findFirst();
        if (card.isExpired()) {
            Toast.makeText(getActivity(), R.string.eid_card_expired, Toast.LENGTH_LONG).show();
        } else {
            PreLivenessActivity.startLiveness(this, id, card.getNationality());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        RealmQuery<CardRecord> query = realm.where(CardRecord.class);
        query.equalTo("id", id);
        final CardRecord card = query.findFirst();

        // The family-wide delete applies only to a card that is not secondary when more than one
        // record exists. For example, a primary card plus two others gives true, so confirming
        // deletes the two others and then this card. A secondary card, or a sole card, gives false
        // and deletes just itself.
        boolean showAll = !card.isSecondary() && realm.where(CardRecord.class).findAll().size() > 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialog);
        builder.setTitle(R.string.eid_dialog_confirm_title);
        if (showAll) {
            builder.setMessage(R.string.eid_delete_family_message);
        }
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (showAll) {
                            RealmQuery<CardRecord> query = realm.where(CardRecord.class);
                            query.notEqualTo("id", id);
                            // Each card gets its own server request, and each local record is
                            // removed only when its own response reports success.
                            for (CardRecord otherCard : query.findAll()) {
                                deleteCard(otherCard);
                            }
                        }
                        deleteCard(card);
                    }
                });

        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();

        // Returning true consumes the long press so it is not also treated as a click.
        return true;
    }
}
