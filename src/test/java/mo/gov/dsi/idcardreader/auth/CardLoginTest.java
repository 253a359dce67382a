/*
 * Drives card login and session traffic against the StandInServer, with a shadowed IsoDep whose
 * queued responses play the card. cardLogin stores the IsoDep and the PIN in AppData. outcome then
 * runs a CardAuthenticator or a ChallengeTask and blocks until its Callback reports. Each test
 * starts from a freshly initialized AppData. Language tests set LanguageStore and then call
 * AppData.prepare, so error texts come out in that language. The session test logs in first, so
 * SessionKeeper and WebFetcher work with the codec that the login leaves.
 */
package mo.gov.dsi.idcardreader.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import com.dsi.meid.authen.CodecUtil;
import com.dsi.meid.authen.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import mo.gov.dsi.idcardreader.SessionKeeper;
import mo.gov.dsi.idcardreader.preferences.LanguageStore;
import mo.gov.dsi.idcardreader.util.Callback;
import mo.gov.dsi.idcardreader.util.WebFetcher;
import standin.CoreEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CardLoginTest {
    /**
     * Status word 9000, the card's success answer.
     */
    private static final byte[] OK = {(byte) 0x90, 0};
    /**
     * The Chinese name holds a full-width space, which the login removes: cardLoginFillsAppData
     * expects 陳大文.
     */
    private static final String HOLDER = "{\"id_number\":\"12345678\",\"cname\":\"陳　大文\",\"pname\":\"CHAN TAI MAN\"}";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void freshSession() {
        // Resets the AppData singleton so that no card, PIN or session carries over between tests.
        AppData.getInstance().initialize();
    }

    /** Runs start with a listener and gives "ok" or the error message it reported. */
    private static String outcome(Consumer<Callback> start) throws Exception {
        // The array and latch let a callback running on another thread hand its result back. The
        // 20-second wait fails the test, rather than hanging, if neither callback method is
        // called.
        final String[] got = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        start.accept(new Callback() {
            @Override
            public void onResult(Object result) {
                got[0] = "ok";
                done.countDown();
            }

            @Override
            public void onError(String message, String retry) {
                got[0] = message;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got[0];
    }

    /** The card answers select, PIN and read with 9000 and the holder record. */
    private static String cardLogin() throws Exception {
        // Widens the record by two bytes and sets the first to 0x90, leaving the last at 0, so the
        // read answer ends in status word 9000.
        byte[] record = Arrays.copyOf(HOLDER.getBytes(UTF_8), HOLDER.getBytes(UTF_8).length + 2);
        record[record.length - 2] = (byte) 0x90;
        return cardLogin("12345678", OK, OK, record);
    }

    /** A null answer is a card taken away (IOException). */
    private static String cardLogin(String pin, byte[]... answers) throws Exception {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ((ShadowIsoDep) Shadow.extract(isoDep)).setTransceiveResponseQueue(new LinkedList<>(Arrays.asList(answers)));
        AppData.getInstance().setIsoDep(isoDep);
        AppData.getInstance().setPassword(pin);
        return outcome(cb -> new CardAuthenticator(cb, RuntimeEnvironment.getApplication()).authenticate());
    }

    /** Card login: the exchange fills AppData and leaves WebFetcher the session's codec. */
    @Test
    public void cardLoginFillsAppData() throws Exception {
        LanguageStore.setLanguage("zh");
        AppData.prepare(RuntimeEnvironment.getApplication());

        assertEquals("ok", cardLogin());
        assertEquals("陳大文", AppData.getInstance().getUserName());
        assertEquals(CoreEndpoints.SUBMIT, AppData.getInstance().getSubmitUrl());
        assertEquals("60", AppData.getInstance().getConfig().get("keepAliveInSec"));
        assertEquals("hello", WebFetcher.codec.decode(CoreEndpoints.session().encode("hello")));
    }

    /** A refused login reaches onError with the server's message in the current language. */
    @Test
    public void refusedLoginReportsMessageInCurrentLanguage() throws Exception {
        LanguageStore.setLanguage("pt");
        AppData.prepare(RuntimeEnvironment.getApplication());
        // A hex token whose data and challenge the server cannot accept, so the login is refused.
        final String token = CodecUtil.toHex("{\"data\":\"forged\",\"challenge\":\"none\"}".getBytes(UTF_8));

        // Runs ChallengeTask directly with the forged token, skipping the card exchange.
        String got = outcome(cb -> new ChallengeTask(new CardAuthenticator(cb, RuntimeEnvironment.getApplication()),
                "{\"authenToken\":\"" + token + "\"}", 0, new boolean[1], "RETRY_AGAIN").run());
        assertEquals("A autenticação do BIR não é válida.", got);
    }

    /** A server that cannot be reached reaches onError too, with no message of its own. */
    @Test
    public void unreachableServerReportsError() throws Exception {
        // Stopping the server makes the request fail; the finally block restarts it for the tests
        // that follow, since it was started only once for the class.
        StandInServer.stop();
        try {
            // With no server message to show, onError receives the code UNEXPECTED_ERROR(1).
            assertEquals("UNEXPECTED_ERROR(1)", outcome(cb -> new ChallengeTask(
                    new CardAuthenticator(cb, RuntimeEnvironment.getApplication()), "{}", 0, new boolean[1], "RETRY_AGAIN").run()));
        } finally {
            StandInServer.start();
        }
    }

    /** The authentication service's empty JSON object reads as an empty map. */
    @Test
    public void emptyJsonObjectIsAnEmptyMap() {
        // JsonUtil comes from the authentication library; the test confirms that an empty object
        // yields an empty map whose lookups give null.
        Map map = JsonUtil.parseJson("{}");
        assertTrue(map.isEmpty());
        assertEquals(null, map.get("code"));
    }

    /** Card errors reach onError in the current language: wrong PIN, card taken away, no PIN. */
    @Test
    public void cardErrorsReportInCurrentLanguage() throws Exception {
        LanguageStore.setLanguage("en");
        AppData.prepare(RuntimeEnvironment.getApplication());
        // After select, the card answers 63 C2; the low nibble 2 becomes "2 tries left".
        assertEquals("Wrong password, 2 tries left.", cardLogin("12345679", OK, new byte[] {0x63, (byte) 0xc2}));

        LanguageStore.setLanguage("pt");
        AppData.prepare(RuntimeEnvironment.getApplication());
        // A null second answer means the card went away during the PIN check, reported in
        // Portuguese.
        assertEquals("Em processo de leitura, não remover o BIR", cardLogin("12345678", OK, null));
        // An empty PIN is refused with "missing password", a text that stays the same in
        // Portuguese.
        assertEquals("missing password", cardLogin(""));
    }

    /** Session: the check and the dependant query go through WebFetcher and the session codec. */
    @Test
    public void sessionAnswersThroughTheCodec() throws Exception {
        assertEquals("ok", cardLogin());
        SessionKeeper keeper = new SessionKeeper();
        // After the login the session check succeeds.
        assertTrue(keeper.checkAuthenticated());

        // 5 × 365 days of milliseconds back from now, formatted as yyyyMMdd, gives a birth date of
        // about five years ago, which is under 18; 19800101 below is an adult.
        String child = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 5 * 365 * 86400000L));
        Map kid = await(keeper, "87654321", child);
        assertEquals("success", kid.get("type"));
        // The encoded answer opens with the server's session codec and carries the queried id.
        assertEquals("87654321", new JSONObject(CoreEndpoints.session().decode((String) kid.get("encoded"))).get("id"));

        Map adult = await(keeper, "87654321", "19800101");
        // The adult is refused, and the answer map holds the English message under ERROR_MSG_en.
        assertEquals("This person is not a dependant under 18.", adult.get("ERROR_MSG_en"));
    }

    private static Map await(SessionKeeper keeper, String id, String dob) throws Exception {
        final Map[] got = new Map[1];
        final CountDownLatch done = new CountDownLatch(1);
        // always runs on success and on failure alike, so both the child and the adult answers
        // reach the map.
        keeper.fetchContactInfo(id, dob).always((state, result, error) -> {
            got[0] = result;
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got[0];
    }
}
