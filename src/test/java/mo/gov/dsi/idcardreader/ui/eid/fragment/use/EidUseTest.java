/*
 * Exercises the eID use screens and the app-login Messenger service under Robolectric against
 * StandInServer. The consent test starts EidUseActivity, answers its card pick with picked(),
 * chooses scopes and decodes the resulting QR bitmap before checking its 300-second expiry. The
 * app-login tests register caller packages with install(), send requests to
 * AppLoginMessengerService with send() and collect the answers in replies. Waiting reuses
 * EidCardsTest.await, since server calls and service replies land on the main looper from other
 * threads. Each test starts with an empty Realm, while EidEndpoints.CARDS keeps its entries across
 * tests.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mo.gov.dsi.idcardreader.ui.eid.EidCardsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.AppLoginMessengerService;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.realm.RealmManager;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;
import mo.gov.dsi.idcardreader.ui.eid.EIDListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EidEndpoints;
import standin.EidUseEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EidUseTest {
    /**
     * Holds copies of every reply sent to this test's Messenger, in arrival order; tests compare
     * its size before and after each send.
     */
    private final List<Message> replies = new ArrayList<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start();
    }

    @Before
    public void realm() {
        // Configures Realm with a 64-byte key and deletes its file, so each test starts with no
        // stored cards.
        RealmManager.configure(new byte[64]);
        Realm.deleteRealm(RealmManager.getConfig());
    }

    @Test
    public void merchantConsentShowsTheChosenScopesAsAQrCodeUntilItExpires() throws Exception {
        Intent picked = picked("12345678");
        // On start, the activity asks EIDListActivity for a card and keeps apply disabled.
        // Merchants and scopes load from the server, so the test waits until both are filled.
        EidUseActivity activity = Robolectric.buildActivity(EidUseActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.applyButton).isEnabled());
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(EIDListActivity.class.getName(), pick.getComponent().getClassName());
        Spinner merchants = activity.findViewById(R.id.merchantSpinner);
        MultiSelectionSpinner scopes = activity.findViewById(R.id.scopeSpinner);
        await(() -> merchants.getAdapter() != null && scopes.items != null);
        assertEquals(EidUseEndpoints.MERCHANTS.length, merchants.getAdapter().getCount());

        // Result 11 with the picked card shows the name the server returned. Apply stays disabled
        // until scopes are chosen.
        shadowOf(activity).receiveResult(pick, 11, picked);
        await(() -> "CHAN TAI MAN 陳大文".equals(text(activity, R.id.nameText)));
        layout(activity);
        assertFalse(activity.findViewById(R.id.applyButton).isEnabled());
        // performClick opens the scope dialog, and onClick checks items 0 and 2 as the dialog
        // would; dismissing the dialog enables apply.
        scopes.performClick();
        scopes.onClick(ShadowDialog.getLatestDialog(), 0, true);
        scopes.onClick(ShadowDialog.getLatestDialog(), 2, true);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(activity.findViewById(R.id.applyButton).isEnabled());
        activity.findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Submit is enabled only once both agreement boxes are checked.
        View submit = activity.findViewById(R.id.submitButton);
        ((CheckBox) activity.findViewById(R.id.agreeCheckOne)).setChecked(true);
        assertFalse(submit.isEnabled());
        ((CheckBox) activity.findViewById(R.id.agreeCheckTwo)).setChecked(true);
        assertTrue(submit.isEnabled());
        submit.performClick();
        ImageView photo = activity.findViewById(R.id.photoView);
        await(() -> photo.getDrawable() != null);
        // ZXing reads the QR back from the bitmap's ARGB pixels. It carries the merchant id, birth
        // number and name, and the countdown starts at 300.
        Bitmap qr = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        JSONObject code = new JSONObject(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals("{\"merchantId\":\"M01\",\"birNo\":\"12345678\",\"pname\":\"CHAN TAI MAN\"}", code.toString());
        assertEquals(activity.getString(R.string.eid_use_countdown, 300), text(activity, R.id.countdownText));

        // After 299 one-second steps the photo is still shown. The 300th second replaces it with
        // the expired text.
        for (int second = 1; second < 300; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNotNull(activity.findViewById(R.id.photoView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(activity.findViewById(R.id.expiredText));
        assertNull(activity.findViewById(R.id.photoView));
    }

    @Test
    public void anExternalCallerWithNoMerchantSelectedStaysOnTheMerchantStep() throws Exception {
        // A client Messenger extra makes the activity behave as opened by another app. After a
        // card is picked with no merchant chosen, it stays on MerchantFragment.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EidUseActivity.class)
                .putExtra("client", new Messenger(new Handler(Looper.getMainLooper())));
        EidUseActivity activity = Robolectric.buildActivity(EidUseActivity.class, start).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 11, picked("12345678"));
        await(() -> "CHAN TAI MAN 陳大文".equals(text(activity, R.id.nameText)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MerchantFragment);
    }

    @Test
    public void appLoginAnswersTheCallingAppThroughItsMessenger() throws Exception {
        String[] merchant = EidUseEndpoints.MERCHANTS[0];
        // The first app gets the package name and signature from fields 4 and 5 of MERCHANTS[0],
        // and the second an unrelated signature. Uids 10100 and 10101 are what send() stamps as
        // the caller.
        install(merchant[4], 10100, merchant[5]);
        install("mo.example.other", 10101, "3082aa");
        // Binds the service and wraps its binder, so messages reach it as they would from a
        // client.
        Messenger service = new Messenger(Robolectric.buildService(AppLoginMessengerService.class).create().get()
                .onBind(new Intent()));

        // The app that does not match gets a single reply, with what 4.
        send(service, 10101);
        await(() -> replies.size() == 1);
        assertEquals(4, replies.get(0).what);

        // The matching app makes the service start FacialAuthActivity from the application
        // context.
        send(service, 10100);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacialAuthActivity.class.getName(), auth.getComponent().getClassName());
        // Each pair holds a card-list result code and the reply it must produce: 11 with a passed
        // card gives 5, 12 gives 7, and RESULT_CANCELED gives 8. Every pass builds a fresh
        // FacialAuthActivity from the same intent.
        int[][] outcomes = {{11, 5}, {12, 7}, {Activity.RESULT_CANCELED, 8}};
        for (int[] outcome : outcomes) {
            FacialAuthActivity facial = Robolectric.buildActivity(FacialAuthActivity.class, auth).setup().get();
            Intent pick = shadowOf(facial).getNextStartedActivity();
            assertEquals(EIDListActivity.class.getName(), pick.getComponent().getClassName());
            shadowOf(facial).receiveResult(pick, outcome[0], outcome[0] == 11 ? picked("11111111") : new Intent());
            // The reply arrives asynchronously, so count is read right after delivery and the test
            // waits for exactly one more reply.
            int count = replies.size();
            await(() -> replies.size() == count + 1);
            assertEquals(outcome[1], replies.get(count).what);
        }
        // Index 0 holds the refusal, so index 1 is the reply for outcome 11. Its Bundle's data
        // JSON carries the login token, weid, birth number and name.
        JSONObject login = new JSONObject(((Bundle) replies.get(1).obj).getString("data"));
        assertEquals("{\"appLoginToken\":\"login-1\",\"weid\":\"weid-1\",\"birNo\":\"11111111\",\"pname\":\"LEI MEI LENG\"}",
                login.toString());

        // Destroying a FacialAuthActivity before any card result makes it send what 6 as its last
        // reply.
        Robolectric.buildActivity(FacialAuthActivity.class, auth).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, replies.get(replies.size() - 1).what);
    }

    /** A message without payload, or without a reply Messenger, from an app that fails the check is refused. */
    @Test
    public void appLoginRefusesMessagesWithoutPayloadOrReplyMessenger() throws Exception {
        // Only the app that does not match is installed here.
        install("mo.example.other", 10101, "3082aa");
        Messenger service = new Messenger(Robolectric.buildService(AppLoginMessengerService.class).create().get()
                .onBind(new Intent()));

        // A null payload with a reply Messenger still gets the what 4 reply.
        send(service, 10101, null, true);
        await(() -> replies.size() == 1);
        assertEquals(4, replies.get(0).what);

        // With no replyTo the service cannot answer, so the test waits for a second toast and
        // checks that the reply list did not grow.
        send(service, 10101, new Bundle(), false);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, replies.size());
    }

    /** A card registered on the stand-in and stored here, and the card list's answer after its face passed. */
    private static Intent picked(String birNo) throws Exception {
        // Uses the same token-plus-birNo key as EidCardsTest, so the server card and the Realm
        // record match. The face is the single byte 1.
        String token = "token-" + birNo;
        EidEndpoints.CARDS.put(token, new EidEndpoints.Card(birNo, null, new byte[] {1}));
        CardRecord record = new CardRecord();
        record.updateBirNo(birNo);
        record.updateNationality(token);
        CardRecord.insertWithNextId(RealmManager.getRealm(), record);
        // The record's id, looked up by birNo, goes into the result together with a face token the
        // server issued for this card, as the card list would return it.
        long id = RealmManager.getRealm().where(CardRecord.class).equalTo("birNo", birNo).findFirst().getId();
        JSONObject result = new JSONObject().put("passed", true).put("facialToken", EidUseEndpoints.issueFaceToken(token));
        return new Intent().putExtra("id", id).putExtra("result", result.toString());
    }

    private static void install(String packageName, int uid, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // installPackage makes the package and its signature available through the package
        // manager, and setNameForUid lets a lookup by the calling uid find the package name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, packageName);
    }

    /** Sends what=3 as the app with this uid (the binder stamps it as sendingUid), replies going to this test's Messenger. */
    private void send(Messenger service, int uid) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("merchantId", EidUseEndpoints.MERCHANTS[0][0]);
        bundle.putString("appLoginToken", "login-1");
        bundle.putString("weid", "weid-1");
        send(service, uid, bundle, true);
    }

    /** Sends what=3 with this payload, with or without this test's Messenger for replies. */
    private void send(Messenger service, int uid, Object payload, boolean reply) throws Exception {
        // Sends what 3 with the payload as obj.
        Message msg = Message.obtain(null, 3, payload);
        // A copy is kept because the looper recycles each Message after handleMessage returns.
        msg.replyTo = !reply ? null : new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        // Set just before sending, so the service sees this uid as the caller.
        ShadowBinder.setCallingUid(uid);
        service.send(msg);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void layout(Activity activity) {
        // Measures and lays out the window at exactly 480 by 800 pixels, then idles for work the
        // layout posted.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
