/*
 * Robolectric tests that walk each step of the card and contact-update path: password entry, NFC
 * card reading, terms, region, street and building, address, contact numbers, summary submission
 * and dependants. StandInServer is started once for the class. The Card shadow replaces
 * IsoDep.transceive with a static queue of answers, which a test fills before the card is read.
 * login resets AppData, reruns the application's onCreate and authenticates through
 * CardAuthenticator, so later screens find a signed-in holder. Much of the work finishes off the
 * main thread, so tests poll with until rather than asserting at once.
 */
package mo.gov.dsi.idcardreader.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.auth.CardAuthenticator;
import mo.gov.dsi.idcardreader.model.NameValuePair;
import mo.gov.dsi.idcardreader.model.Region;
import mo.gov.dsi.idcardreader.preferences.LanguageStore;
import mo.gov.dsi.idcardreader.util.Callback;
import standin.CardEndpoints;
import standin.CoreEndpoints;
import standin.StandInServer;

/** Reading the ID card and updating the contact details, each job from its start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactUpdateTest.Card.class)
public class ContactUpdateTest {
    /**
     * The two-byte answer for a command that succeeded; record() ends with the same two bytes.
     */
    private static final byte[] OK = {(byte) 0x90, 0};
    /**
     * The holder data the card returns; its pname is the name the summary greets, and its
     * id_number equals the password that login sets.
     */
    private static final String HOLDER = "{\"id_number\":\"12345678\",\"cname\":\"陳　大文\",\"pname\":\"CHAN TAI MAN\"}";

    /** The identity card on the reader: it gives its answers in turn and takes extended APDUs. */
    @Implements(IsoDep.class)
    public static class Card extends ShadowIsoDep {
        /**
         * Static, so answers queued by a test are seen by every IsoDep shadow made afterwards;
         * each read takes the head of the queue.
         */
        static final Deque<byte[]> answers = new ArrayDeque<>();

        static void answers(byte[]... in) {
            // Cleared first so that answers left over from an earlier, shorter exchange cannot be
            // read in this one.
            answers.clear();
            answers.addAll(Arrays.asList(in));
        }

        static byte[] record() {
            byte[] holder = HOLDER.getBytes(UTF_8);
            // copyOf pads with zero bytes, so only the first extra byte needs setting. For an
            // n-byte holder the record is n + 2 bytes long, with 0x90 at index n and 0 at index n
            // + 1, the same trailer as OK.
            byte[] record = Arrays.copyOf(holder, holder.length + 2);
            record[holder.length] = (byte) 0x90;
            return record;
        }

        @Override
        @Implementation
        protected byte[] transceive(byte[] command) {
            // poll returns null once the queue is empty, so any command beyond the queued answers
            // gets null.
            return answers.poll();
        }

        @Override
        @Implementation
        protected int getMaxTransceiveLength() {
            return 65279;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start();
    }

    /**
     * A mock tag with a fixed four-byte id, a single technology and an empty extras bundle for it.
     * ISO_DEP gives a tag that IsoDep.get accepts; NFC_A gives one that it does not.
     */
    private static Tag tag(int tech) {
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {tech}, new Bundle[] {new Bundle()}, 0);
    }

    /**
     * Runs at most 300 rounds. Each round moves the main looper's clock 50 ms and then sleeps 50
     * ms of real time so background threads can finish; the test fails if the condition is still
     * false at the end.
     */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Returns the short class name of the next started activity, its action when the intent names
     * no component (as with the NFC settings action), or null when nothing was started. The intent
     * is taken off the queue.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
    }

    private static void click(Activity a, int id) throws Exception {
        // Each click first waits 310 ms of real time, so successive clicks in a test are at least
        // that far apart.
        Thread.sleep(310);
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app anew in the chosen language and signs in with the card, as ReadCardActivity does. */
    private void login(String language) throws Exception {
        // The language must be stored before the application's onCreate runs again.
        LanguageStore.setLanguage(language);
        // Dropping the singleton makes getInstance build a fresh AppData, so nothing from an
        // earlier test carries over.
        AppData.instance = null;
        app.onCreate();
        AppData.getInstance().setPassword("12345678");
        // Queued before authentication starts: two OK answers, then the holder record.
        Card.answers(OK, OK, Card.record());
        AppData.getInstance().setIsoDep(IsoDep.get(tag(TagTechnology.ISO_DEP)));
        CountDownLatch done = new CountDownLatch(1);
        // onError is empty, so a failed sign-in shows only as the latch failing to reach zero
        // within 20 s.
        new CardAuthenticator(new Callback() {
            @Override
            public void onResult(Object result) {
                done.countDown();
            }

            @Override
            public void onError(String message, String retry) {
            }
        }, app).authenticate();
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void passwordKeypadChecksLengthAndOpensReadCard() throws Exception {
        // The manifest must list InputPasswordActivity as a launcher entry of this package.
        List<android.content.pm.ResolveInfo> entries = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertTrue(entries.stream().anyMatch(r -> r.activityInfo.name.endsWith(".InputPasswordActivity")));

        InputPasswordActivity a = Robolectric.buildActivity(InputPasswordActivity.class).setup().get();
        // Digits go in as touch events rather than clicks, and each key's id is looked up by name,
        // such as "digit1".
        for (char digit : "1234567".toCharArray()) {
            View key = a.findViewById(a.getResources().getIdentifier("digit" + digit, "id", app.getPackageName()));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertEquals("1234567", text(a, R.id.password));
        // Seven digits are refused: confirm shows password_error and starts nothing.
        click(a, R.id.confirm_button);
        assertEquals(a.getString(R.string.password_error), toast());
        assertNull(next(a));

        // The eighth digit is sent as a press with no release, and the test expects it to count,
        // giving "12345678".
        a.findViewById(R.id.digit8).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        click(a, R.id.confirm_button);
        assertEquals("12345678", AppData.getInstance().getPassword());
        assertEquals(".activity.ReadCardActivity", next(a));
        // Both the link and the help icon open the same explanation screen.
        click(a, R.id.descpwd_link);
        assertEquals(".activity.DescpwdActivity", next(a));
        click(a, R.id.help_icon);
        assertEquals(".activity.DescpwdActivity", next(a));
        click(a, R.id.forget_psw_button);
        assertEquals(".activity.ForgotpwdActivity", next(a));
    }

    @Test
    public void cardReadingAuthenticatesOrShowsWhyNot() throws Exception {
        // NFC is reported present but switched off, so starting ReadCardActivity opens the NFC
        // settings action.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(false);
        ActivityController<ReadCardActivity> c = Robolectric.buildActivity(ReadCardActivity.class).setup();
        assertEquals(Settings.ACTION_NFC_SETTINGS, next(c.get()));
        shadowOf(nfc).setEnabled(true);
        // The process list holds only this app's own process; its importance is changed below to
        // put the app in front or behind.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(me));
        AppData.getInstance().setPassword("12345678");

        // A tag without IsoDep support is refused with a toast that starts with
        // not_chinese_id_card.
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NFC_A)));
        until(() -> toast() != null && toast().startsWith(app.getString(R.string.not_chinese_id_card)));
        // With the app in the background, an ISO-DEP tag brings up the dialog saying another app
        // is reading NFC.
        me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.ISO_DEP)));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.other_app_nfc_reading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        // Back in the foreground with a full set of answers, the read leads to the terms screen
        // and leaves a progress dialog with some progress recorded.
        Card.answers(OK, OK, Card.record());
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.ISO_DEP)));
        until(() -> ".activity.TermsActivity".equals(next(c.get())));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.getProgress() > 0);

        LanguageStore.setLanguage("pt");
        // AppData.prepare runs after Portuguese is stored, and the error message below is expected
        // in Portuguese.
        AppData.prepare(app);
        // The card gives OK and then a status other than OK, and the test expects the
        // wrong-password message with two tries left.
        Card.answers(OK, new byte[] {0x63, (byte) 0xC2});
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.ISO_DEP)));
        // A ProgressDialog is also an AlertDialog, so the wait is for a latest alert that is not
        // the progress dialog.
        until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.startsWith("Senha errada, restam 2 tentativas."));
    }

    @Test
    public void termsAgreeLeadsOnThroughDependantsAndDeclineLeaves() throws Exception {
        TermsActivity t = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertTrue(text(t, R.id.terms_text).length() > 0);
        // Agreeing leads to the dependant list, whose get_covear button leads on to the region
        // screen.
        click(t, R.id.agree_button);
        assertEquals(".activity.SuserlistActivity", next(t));
        SuserlistActivity list = Robolectric.buildActivity(SuserlistActivity.class).setup().get();
        click(list, R.id.get_covear);
        assertEquals(".activity.RegionActivity", next(list));

        // Declining finishes the terms screen, and so does pressing back on a fresh one.
        click(t, R.id.decline_button);
        assertTrue(t.isFinishing());
        TermsActivity back = Robolectric.buildActivity(TermsActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void addressFromStreetAndBuilding() throws Exception {
        login("zh");
        // The first region opens the street and building search.
        RegionActivity r = Robolectric.buildActivity(RegionActivity.class).setup().get();
        ((ListView) r.findViewById(R.id.region_list)).performItemClick(null, 0, 0);
        assertEquals(".activity.BuildingActivity", next(r));

        BuildingActivity b = Robolectric.buildActivity(BuildingActivity.class).setup().get();
        AutoCompleteTextView street = b.findViewById(R.id.et_street);
        // Focus comes first, then the text. The suggestions arrive later, so the test polls until
        // the adapter holds some.
        street.requestFocus();
        street.setText("南灣");
        until(() -> street.getAdapter().getCount() > 0);
        // "南灣" matches exactly one street, and picking that street lists two buildings.
        assertEquals(1, street.getAdapter().getCount());
        assertEquals("南灣大馬路", ((Region) street.getAdapter().getItem(0)).getNameZh());
        street.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ListView buildings = b.findViewById(R.id.lv_search_result);
        assertEquals(2, buildings.getAdapter().getCount());
        buildings.performItemClick(null, 0, 0);

        // The address screen is built from the intent that the building click started, so it gets
        // exactly what the building screen passed on.
        AddressActivity a = Robolectric.buildActivity(AddressActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        // The line is assembled from the parts. Door "12" alone gives the street, "NO.12", the
        // building and ", MACAU". Adding floor "3", apartment "a" and other "x" appends "3-A X",
        // with the letters in upper case.
        type(a, R.id.doorInput, "12");
        assertEquals("AVENIDA DA PRAIA GRANDE NO.12 CENTRO COMERCIAL NAM VAN, MACAU", text(a, R.id.addressAppendBox));
        type(a, R.id.floorInput, "3");
        type(a, R.id.apartmentInput, "a");
        type(a, R.id.othersInput, "x");
        assertEquals("AVENIDA DA PRAIA GRANDE NO.12 CENTRO COMERCIAL NAM VAN 3-A X, MACAU", text(a, R.id.addressAppendBox));
        click(a, R.id.buttonCheckAddress);
        assertEquals(".activity.ContactActivity", next(a));
        // The full address kept for the contact step is exactly the line shown.
        assertEquals(text(a, R.id.addressAppendBox), AppData.getInstance().getAddress().get("fullAddress"));
    }

    @Test
    public void streetPickedInPortugueseKeepsItsCodeWithListedOrTypedBuilding() throws Exception {
        login("pt");
        RegionActivity r = Robolectric.buildActivity(RegionActivity.class).setup().get();
        ((ListView) r.findViewById(R.id.region_list)).performItemClick(null, 0, 0);
        BuildingActivity b = Robolectric.buildActivity(BuildingActivity.class).setup().get();
        AutoCompleteTextView street = b.findViewById(R.id.et_street);
        street.requestFocus();
        // In Portuguese the street is found by "Praia"; its code stays S002 both after a listed
        // building is picked and after a typed building is added.
        street.setText("Praia");
        until(() -> street.getAdapter().getCount() > 0);
        street.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ListView buildings = b.findViewById(R.id.lv_search_result);
        buildings.performItemClick(null, 0, 0);
        assertEquals("S002", AppData.getInstance().getStreet().getCode());
        buildings.performItemClick(null, 1, 0);
        type(b, R.id.et_building, "Bloco A");
        click(b, R.id.b_add_building);
        assertEquals("S002", AppData.getInstance().getStreet().getCode());
    }

    @Test
    public void addressFromAnotherCountryAndContactNumbersAreSubmittedEncrypted() throws Exception {
        login("en");
        // Region item 3 opens a country dialog with eight entries.
        RegionActivity other = Robolectric.buildActivity(RegionActivity.class).setup().get();
        ((ListView) other.findViewById(R.id.region_list)).performItemClick(null, 3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView countries = dialog.findViewById(R.id.address_selection_list);
        assertEquals(8, countries.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.code_search_input)).setText("葡");
        // Typing "葡" in the dialog's search narrows the list to one country.
        until(() -> countries.getAdapter().getCount() == 1);
        countries.performItemClick(null, 0, 0);
        assertEquals(".activity.OtherAddressActivity", next(other));

        OtherAddressActivity o = Robolectric.buildActivity(OtherAddressActivity.class).setup().get();
        // Before any address is typed, the full address shows the country alone.
        assertEquals("Portugal", text(o, R.id.full_address));
        click(o, R.id.confirm_button);
        // Confirming with no address gives the please_enter_address toast and does not move on.
        until(() -> o.getString(R.string.please_enter_address).equals(toast()));
        type(o, R.id.address_input, "Rua Augusta 1");
        assertEquals("Rua Augusta 1, Portugal", text(o, R.id.full_address));
        click(o, R.id.confirm_button);
        until(() -> ".activity.ContactActivity".equals(next(o)));
        // A dependant value encoded with the server session is placed straight into the app state;
        // the submission must carry this exact value in susers.
        String dependant = CoreEndpoints.session().encode("{\"id\":\"87654321\"}");
        NameValuePair kid = new NameValuePair("87654321", "20150301");
        kid.setValue(dependant);
        AppContext.getInstance().getState().getItems().add(kid);

        ContactActivity c = Robolectric.buildActivity(ContactActivity.class).setup().get();
        type(c, R.id.contact_tel_input, "28123456");
        type(c, R.id.contact_mobile_input, "123");
        click(c, R.id.contact_next_button);
        // A mobile number of "123" passes the contact screen and is stored unchanged.
        assertEquals(".activity.SummaryActivity", next(c));
        assertEquals("123", AppData.getInstance().getContact().get("contact_mobile"));

        SummaryActivity refused = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        assertEquals(refused.getString(R.string.greeting) + ", CHAN TAI MAN", text(refused, R.id.summary_name_text));
        assertEquals("28123456", text(refused, R.id.summary_contact_tel_value));
        // With mobile "123" the submission ends in the UNEXPECTED_ERROR toast, starts nothing and
        // shows the submit button again.
        click(refused, R.id.submit_button);
        until(() -> "UNEXPECTED_ERROR".equals(toast()));
        assertNull(next(refused));
        until(() -> refused.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);

        // The mobile number is changed in AppData directly, and a new summary screen reads it.
        AppData.getInstance().getContact().put("contact_mobile", "66123456");
        SummaryActivity s = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        assertEquals("66123456", text(s, R.id.summary_contact_mobile_value));
        click(s, R.id.submit_button);
        // peekNextStartedActivity leaves the intent queued, so its flags can be checked and next
        // can still take it afterwards.
        until(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertTrue((shadowOf(s).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        until(() -> ".activity.DoneActivity".equals(next(s)));
        // The latest submission received by CardEndpoints: the typed address and the rendered
        // address with the country are separate fields.
        JSONObject got = CardEndpoints.submissions.get(CardEndpoints.submissions.size() - 1);
        assertEquals("66123456", got.getString("contact_mobile"));
        assertEquals("Rua Augusta 1", got.getString("fullAddress"));
        assertEquals("Rua Augusta 1, Portugal", got.getString("fullAddressRendered"));
        assertEquals(dependant, got.getJSONArray("susers").getString(0));
        // No view may have been touched from a background thread at any point in the run.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.throwable instanceof ViewRootImpl.CalledFromWrongThreadException));
    }

    @Test
    public void dependantIsCheckedAskedForAndListed() throws Exception {
        login("pt");
        AddSuserActivity a = Robolectric.buildActivity(AddSuserActivity.class).setup().get();
        // Each row gives an id, a birth date and the name of the string resource that the refusal
        // should show. Rows are tried in order; for example, the seven-digit id "1234567" must
        // give error_flower_id.
        String[][] refused = {{"", "", "id_present"}, {"1234567", "", "error_flower_id"},
                {"87654321", "", "birthdate_present"}, {"87654321", "2015031", "error_flower_birthday"}};
        for (String[] input : refused) {
            type(a, R.id.idInput, input[0]);
            type(a, R.id.birthDateInput, input[1]);
            click(a, R.id.submitButton);
            assertEquals(a.getString(a.getResources().getIdentifier(input[2], "string", app.getPackageName())), toast());
        }
        // The id 87654321 from the last row is kept; a 1980 birth date is refused because the
        // person is not a dependant under 18.
        type(a, R.id.birthDateInput, "19800101");
        click(a, R.id.submitButton);
        until(() -> "Esta pessoa não é dependente menor de 18 anos.".equals(toast()));

        // About five years ago, formatted as yyyyMMdd. The long literal keeps 5 × 365 × 86,400,000
        // = 157,680,000,000 ms from overflowing int arithmetic.
        String child = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() - 5 * 365 * 86400000L));
        type(a, R.id.birthDateInput, child);
        click(a, R.id.submitButton);
        until(() -> ".activity.SuserlistActivity".equals(next(a)));
        SuserlistActivity list = Robolectric.buildActivity(SuserlistActivity.class).setup().get();
        // The list screen shows the Portuguese app name, one dependant, and the birth date that
        // was entered.
        assertEquals("Leitor de BIR", text(list, R.id.app_name_display));
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals(child, ((NameValuePair) list.getListAdapter().getItem(0)).getSecond());
    }

    @Test
    public void birthDatePickerSurvivesRotation() throws Exception {
        ActivityController<AddSuserActivity> c = Robolectric.buildActivity(AddSuserActivity.class).setup();
        // Clicking the date field opens the picker; after the activity is recreated, as on
        // rotation, the latest dialog must still be showing.
        click(c.get(), R.id.birthDateInput);
        shadowOf(Looper.getMainLooper()).idle();
        c.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
