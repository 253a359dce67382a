/*
 * Drives the eID card list, registration and liveness screens under Robolectric against
 * StandInServer, whose EidEndpoints maps hold the server side of each card and registration. Tests
 * seed cards through card(), which puts the same token into EidEndpoints.CARDS and into a Realm
 * CardRecord. They then open EIDListActivity through openList(), which answers the biometric
 * prompt by hand. Screens that call the server get replies on other threads, so tests wait with
 * await(), which keeps draining the main looper until a condition holds. device() resets the key
 * store provider, the biometric and camera shadows and the Realm file before every test, so no
 * stored card carries over between tests.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalin.liveness.sample.liveness.PreLivenessActivity;
import com.cytalin.liveness.sample.liveness.SampleLivenessActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.samples.vision.ocrreader.OcrCaptureActivity;

import io.realm.Realm;

import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.eid.registration.IdCardFragment;
import mo.gov.dsi.idcardreader.ui.eid.registration.MessageFragment;
import mo.gov.dsi.idcardreader.ui.eid.registration.RegistrationTabsFragment;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;
import mo.gov.dsi.idcardreader.web.FailedReasonFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.EidEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EidCardsTest {
    /**
     * Serves both as the camera frame fed to the preview callback and as the face stored for
     * seeded cards. A liveness run with this frame therefore matches a seeded card and gives
     * result 11, while other bytes give 12, as the liveness test shows.
     */
    private static final byte[] FACE = "a face in front of the camera".getBytes();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test in the class, so every server call the screens make finds the
        // server running.
        StandInServer.start();
    }

    @Before
    public void device() {
        // Any provider named AndroidKeyStore is removed before AndroidKeyStoreProvider is added,
        // since Security.addProvider does nothing when a provider of the same name is already
        // installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        // Registers one front-facing camera at index 0, so the liveness screens have a front
        // camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Configures Realm with a 64-byte key and deletes its file, so each test starts with no
        // stored cards.
        RealmManager.configure(new byte[64]);
        Realm.deleteRealm(RealmManager.getConfig());
    }

    @Test
    public void cardListOpensBehindThePromptLogsInAndDeletesTheFamily() throws Exception {
        // Seeds three cards: a primary, then two marked secondary whose family points at the
        // primary's token, with the last one also marked expired.
        String primary = card("11111111", null, false, false);
        String child = card("22222222", primary, true, false);
        String expired = card("33333333", primary, true, true);
        // Gives only the first stored record a birth date (the epoch), so row 0 fills the
        // entry-time text and row 1 must clear it.
        RealmManager.getRealm().executeTransaction(r -> r.where(CardRecord.class).findFirst().updateBirthDate(new Date(0)));

        EIDListActivity list = openList();
        RecyclerView cards = list.findViewById(R.id.card_list);
        assertEquals(3, cards.getAdapter().getItemCount());
        // A card without a birth date shows none, also in a row that showed another card's.
        RecyclerView.Adapter adapter = cards.getAdapter();
        // The holder is built by hand with view type 0 and is not attached to the list, so binding
        // it leaves the rows on screen untouched.
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(cards, 0);
        adapter.bindViewHolder(recycled, 0);
        adapter.bindViewHolder(recycled, 1);
        assertEquals("", ((TextView) recycled.itemView.findViewById(R.id.list_item_entry_time)).getText().toString());
        // With cards stored, the primary button offers to register again.
        assertEquals(list.getString(R.string.eid_list_button_register_again), text(list, R.id.button_primary));
        // Row 2 is the card seeded with expired set to true; clicking it only shows the expired
        // toast.
        row(list, 2).performClick();
        assertEquals(list.getString(R.string.eid_card_expired), ShadowToast.getTextOfLatestToast());

        // Clicking the primary card starts PreLivenessActivity with that card's token. Feeding
        // back result code 11 with passed true makes the list finish with the same code and toast
        // the pass.
        row(list, 0).performClick();
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(PreLivenessActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(primary, login.getStringExtra("token"));
        Intent passed = new Intent().putExtra("result", "{\"passed\":true}");
        shadowOf(list).receiveResult(login, 11, passed);
        assertTrue(list.isFinishing());
        assertEquals(11, shadowOf(list).getResultCode());
        assertEquals(list.getString(R.string.eid_login_passed), ShadowToast.getTextOfLatestToast());

        // The next visit decrypts the stored key; the primary card takes its family with it.
        EIDListActivity again = openList();
        // A long click returns true when handled and opens the confirmation, whose message warns
        // that the whole family goes.
        assertTrue(row(again, 0).performLongClick());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.eid_delete_family_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion completes after server replies arrive on other threads, so the test waits until
        // Realm is empty. All three records are gone, and so are all three tokens in the server
        // map.
        await(() -> RealmManager.getRealm().where(CardRecord.class).findAll().isEmpty());
        assertFalse(EidEndpoints.CARDS.containsKey(primary) || EidEndpoints.CARDS.containsKey(child)
                || EidEndpoints.CARDS.containsKey(expired));
        // With no cards left, the primary button reverts to plain register and the secondary
        // button is hidden.
        assertEquals(again.getString(R.string.eid_list_button_register), text(again, R.id.button_primary));
        assertEquals(View.GONE, again.findViewById(R.id.button_secondary).getVisibility());
    }

    @Test
    public void aCardIsStillDeletedWhenTheListIsLeftBeforeTheReply() throws Exception {
        // Checks that deleting does not depend on the list fragment surviving until the server
        // answers.
        String token = card("55555555", null, false, false);
        EIDListActivity list = openList();
        assertTrue(row(list, 0).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // commitNow removes the list fragment at once, before the delete reply can arrive; both
        // the record and the server card still disappear afterwards.
        list.getSupportFragmentManager().beginTransaction().remove(current(list)).commitNow();
        await(() -> RealmManager.getRealm().where(CardRecord.class).findAll().isEmpty());
        assertFalse(EidEndpoints.CARDS.containsKey(token));
    }

    @Test
    public void registrationOpensWithNoCardStoredAndAFailedResultKeepsTheCards() throws Exception {
        // With no card stored, the list accepts IdCardFragment as its current fragment once the
        // looper has run the transaction.
        EIDListActivity list = openList();
        list.addFragment(new IdCardFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(list) instanceof IdCardFragment);

        // A card is stored before the tabs open, so the failed result below has one record that it
        // could remove.
        card("55555555", null, false, false);
        RegistrationTabsFragment tabs = new RegistrationTabsFragment();
        tabs.putArgument("phone", "85362345678");
        tabs.putArgument("isOwner", true);
        list.addFragment(tabs);
        layout(list);
        // Starts liveness from the tabs' first child fragment so that the result is delivered
        // there. Result 11 with passed false must leave the single stored record in place.
        PreLivenessActivity.startLiveness(tabs.getChildFragmentManager().getFragments().get(0), null, "token");
        Intent liveness = shadowOf(list).getNextStartedActivity();
        shadowOf(list).receiveResult(liveness, 11, new Intent().putExtra("result", "{\"passed\":false}"));
        assertEquals(1, RealmManager.getRealm().where(CardRecord.class).findAll().size());
    }

    @Test
    public void registrationChecksTheFormTheCodesAndTheFace() throws Exception {
        EIDListActivity list = openList();
        // The primary button opens the registration form. Verifying it while empty puts errors on
        // all three inputs.
        list.findViewById(R.id.button_primary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.verify_id).performClick();
        assertNotNull(error(list, R.id.input_id));
        assertNotNull(error(list, R.id.input_dob));
        assertNotNull(error(list, R.id.input_issue_date));
        ((EditText) list.findViewById(R.id.input_id)).setText("1234");
        ((EditText) list.findViewById(R.id.input_dob)).setText("1990-01-01");
        // The four-digit number and the date text 1990-01-01 are rejected with the invalid-number
        // and invalid-date messages; the scan below supplies the date as 19900101.
        list.findViewById(R.id.verify_id).performClick();
        assertEquals(list.getString(R.string.eid_registration_invalid_number), error(list, R.id.input_id));
        assertEquals(list.getString(R.string.eid_registration_invalid_date), error(list, R.id.input_dob));

        // The scanned card fills the form.
        list.findViewById(R.id.read_id).performClick();
        // The read button starts OcrCaptureActivity. Its RESULT_OK reply with the ID_NO, DOB and
        // ISSUE_DATE extras fills the inputs, so the next verify passes and, after a server round
        // trip, opens RegistrationTabsFragment.
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("ID_NO", "12345678").putExtra("DOB", "19900101").putExtra("ISSUE_DATE", "20200101"));
        list.findViewById(R.id.verify_id).performClick();
        await(() -> current(list) instanceof RegistrationTabsFragment);
        // The tab bar and the first page's views can only be read after a layout pass.
        layout(list);
        // The first page asks for the SMS code on the child layout, and its tab says so.
        assertEquals(list.getString(R.string.eid_tab_child),
                ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());
        assertEquals("85362345678", text(list, R.id.field_sms_info));

        // Sending the phone code disables the button at once. After the reply sets the prefix, 60
        // seconds of looper time enable it again.
        list.findViewById(R.id.button_send_phone_code).performClick();
        assertFalse(list.findViewById(R.id.button_send_phone_code).isEnabled());
        await(() -> "853 - ".equals(text(list, R.id.sms_phone_prefix)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(list.findViewById(R.id.button_send_phone_code).isEnabled());

        ((EditText) list.findViewById(R.id.input_sms_code)).setText("00000000");
        // A wrong SMS code brings back the server's error text as a toast. The right code is then
        // read from the server's registration record, since no real SMS is sent.
        list.findViewById(R.id.button_send_sms_code).performClick();
        await(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        EidEndpoints.Registration reg = EidEndpoints.REGISTRATIONS.values().iterator().next();
        ((EditText) list.findViewById(R.id.input_sms_code)).setText(reg.smsCode);
        list.findViewById(R.id.button_send_sms_code).performClick();
        // A correct code starts the liveness flow flagged as a registration.
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent liveness = shadowOf(list).getNextStartedActivity();
        assertTrue(liveness.getBooleanExtra("isReg", false));

        // The liveness run's own result code and intent are relayed to the list, which then shows
        // MessageFragment; clicking its first child returns to the card list.
        PreLivenessActivity pre = runLiveness(liveness, FACE);
        shadowOf(list).receiveResult(liveness, shadowOf(pre).getResultCode(), shadowOf(pre).getResultIntent());
        await(() -> current(list) instanceof MessageFragment);
        ((ViewGroup) current(list).getView()).getChildAt(0).performClick();
        await(() -> current(list) instanceof EIDCardListFragment);
        // Registration stores one record with the scanned number. The server card found under its
        // token (kept in the nationality field) holds exactly the bytes of the camera frame.
        List<CardRecord> stored = RealmManager.getRealm().where(CardRecord.class).findAll();
        assertEquals(1, stored.size());
        assertEquals("12345678", stored.get(0).getBirNo());
        assertArrayEquals(FACE, EidEndpoints.CARDS.get(stored.get(0).getNationality()).face);
    }

    @Test
    public void livenessAsksForTheCameraAndUploadsThePackage() throws Exception {
        String token = card("44444444", null, false, false);
        Intent login = new Intent(RuntimeEnvironment.getApplication(), PreLivenessActivity.class)
                .putExtra("id", 1L).putExtra("token", token);
        // On a first launch without permissions, storage and camera permissions are requested
        // together, in that order.
        PreLivenessActivity asking = Robolectric.buildActivity(PreLivenessActivity.class, login).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(asking).getLastRequestedPermission().requestedPermissions));

        // With permissions granted, the seeded card's own face gives result 11.
        assertEquals(11, shadowOf(runLiveness(login, FACE)).getResultCode());

        // A different frame gives 12. The activity then stays open and shows FailedReasonFragment
        // with the ocr_failed_reason5 text.
        PreLivenessActivity other = runLiveness(login, "another face".getBytes());
        assertEquals(12, shadowOf(other).getResultCode());
        assertFalse(other.isFinishing());
        Fragment reason = current(other);
        assertTrue(reason instanceof FailedReasonFragment);
        assertEquals(other.getString(R.string.ocr_failed_reason5),
                ((TextView) reason.getView().findViewById(R.id.tv_reason)).getText().toString());

        // With queryPackageOnly set, the flow returns RESULT_OK and hands back the uploaded
        // package, which equals the frame, along with the birNo extra unchanged.
        Intent query = new Intent(login).putExtra("queryPackageOnly", true).putExtra("birNo", "44444444");
        PreLivenessActivity queried = runLiveness(query, FACE);
        assertEquals(Activity.RESULT_OK, shadowOf(queried).getResultCode());
        assertArrayEquals(FACE, shadowOf(queried).getResultIntent().getByteArrayExtra("queryPackage"));
        assertEquals("44444444", shadowOf(queried).getResultIntent().getStringExtra("birNo"));
    }

    /** A card registered on the stand-in and stored here; returns its token. */
    private static String card(String birNo, String family, boolean secondary, boolean expired) {
        // Registers the card on the server under the key token-plus-birNo, with FACE as its face
        // and, when given, family pointing at the primary's token.
        EidEndpoints.Card card = new EidEndpoints.Card(birNo, family, FACE);
        String token = "token-" + birNo;
        EidEndpoints.CARDS.put(token, card);
        CardRecord record = new CardRecord();
        // The token goes into the nationality field, which the tests later use as the key into
        // EidEndpoints.CARDS. The secondary flag is stored through updateDeleted and the expired
        // flag through updateEnabled.
        record.updateBirNo(birNo);
        record.updateNationality(token);
        record.updateDeleted(secondary);
        record.updateEnabled(expired);
        CardRecord.insertWithNextId(RealmManager.getRealm(), record);
        return token;
    }

    /** Opens the card list and answers the fingerprint prompt as the sensor would. */
    private static EIDListActivity openList() {
        // setup runs the activity up to resume, and idling lets it show its biometric prompt
        // before the view model is read.
        EIDListActivity list = Robolectric.buildActivity(EIDListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The view model is scoped to the activity, so ViewModelProvider returns the instance the
        // prompt is using; its client callback and crypto object are then read through reflection.
        BiometricViewModel prompt = new ViewModelProvider(list).get(BiometricViewModel.class);
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.callInstanceMethod(prompt, "getClientCallback");
        Object crypto = ReflectionHelpers.callInstanceMethod(prompt, "getCryptoObject");
        // Succeeding with the prompt's own CryptoObject hands the activity back whatever cipher it
        // gave the prompt, as a real sensor would.
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, 2)));
        // Laying out afterwards gives the RecyclerView its rows, so row() can find their holders.
        layout(list);
        return list;
    }

    /** Runs the liveness screens for the intent with one camera frame, and hands back the first one's result. */
    private static PreLivenessActivity runLiveness(Intent intent, byte[] frame) throws Exception {
        // Grants camera and storage permissions first, so PreLivenessActivity goes straight to
        // detection instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreLivenessActivity pre = Robolectric.buildActivity(PreLivenessActivity.class, intent).setup().get();
        // The detection screen is built from the exact intent the first activity started, so its
        // extras reach SampleLivenessActivity.
        Intent detection = shadowOf(pre).getNextStartedActivity();
        SampleLivenessActivity sample = Robolectric.buildActivity(SampleLivenessActivity.class, detection).setup().get();
        // Pushes one preview frame into the camera the sample activity opened. It finishes only
        // after handling the frame, hence the await.
        shadowOf((Camera) ReflectionHelpers.getField(sample, "camera")).invokePreviewCallback(frame);
        await(sample::isFinishing);
        // The sample's result is fed back to the first activity, and callers check the first
        // activity's own result.
        shadowOf(pre).receiveResult(detection, shadowOf(sample).getResultCode(), shadowOf(sample).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return pre;
    }

    private static Fragment current(FragmentActivity activity) {
        // Returns the fragment now in the container, or null when none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View row(Activity activity, int position) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.card_list);
        // Only rows that have been laid out have a holder. Any other position returns null here,
        // and reading itemView then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Returns null when the field has no error, which the assertNotNull checks on the empty
        // form rely on.
        return error == null ? null : error.toString();
    }

    private static void layout(Activity activity) {
        // Idles first so pending fragment transactions have added their views. It then measures
        // and lays out the whole window at exactly 480 by 800 pixels, and idles again for work
        // that the layout posted.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the stand-in answers on its own threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes 500 tries with a 20 ms sleep between them, about ten seconds plus idle time,
        // before failing with "timed out". Each try first idles the main looper, so callbacks that
        // other threads posted run before the check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
