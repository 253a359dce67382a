/*
 * Robolectric tests for the home, settings and text pages. Each test builds activities from
 * explicit intents, clicks views by id and reads the intent that the click started. ExitTrap is
 * installed as the JVM security manager before each test and removed after it. A System.exit call
 * made by the app therefore throws instead of ending the run, and its status is left in
 * exit.status for the test to check.
 */
package mo.gov.dsi.idcardreader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import mo.gov.dsi.idcardreader.activity.MainActivity;
import mo.gov.dsi.idcardreader.activity.PrivateActivity;
import mo.gov.dsi.idcardreader.activity.ServicesMainActivity;
import mo.gov.dsi.idcardreader.activity.SettingActivity;
import mo.gov.dsi.idcardreader.activity.UsageActivity;
import mo.gov.dsi.idcardreader.preferences.LanguageStore;
import mo.gov.dsi.idcardreader.ui.activity.WebAppActivity;
import mo.gov.dsi.idcardreader.util.StreamUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Records System.exit instead of ending the test JVM. */
    static class ExitTrap extends SecurityManager {
        /**
         * Stays null until checkExit runs, then holds the status of the latest exit attempt; tests
         * reset it to null themselves.
         */
        Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            // The throw is what stops the exit: the SecurityException comes out of the app's
            // System.exit call after the status has been stored.
            throw new SecurityException("exit " + status);
        }

        /**
         * Left empty so that every other permission check passes; the inherited check would refuse
         * permissions that the test run needs once this manager is installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    private final ExitTrap exit = new ExitTrap();

    @Before
    public void trapExit() {
        // Must be in place before anything can call System.exit, or an exit would end the whole
        // test JVM.
        System.setSecurityManager(exit);
    }

    @After
    public void releaseExit() {
        System.setSecurityManager(null);
    }

    /**
     * Builds from an intent that names the activity class, and setup takes it through create,
     * start and resume so that its views exist.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Returns the intent the click started, or null if it started none. Reading it also takes it
     * off the shadow's queue, so each call sees only its own click's intent.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeShowsVersionOpensServicesFeedbackSettingsAndExitsOnDoubleBack() {
        MainActivity home = start(MainActivity.class);
        assertEquals("ID Card Reader v1.0", ((TextView) home.findViewById(R.id.version_info)).getText().toString());
        assertEquals(ServicesMainActivity.class.getName(), click(home, R.id.btn_services).getComponent().getClassName());
        Intent feedback = click(home, R.id.btn_feedback);
        assertEquals(WebAppActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra("app", 0));
        assertEquals(SettingActivity.class.getName(), click(home, R.id.logo_icon).getComponent().getClassName());

        // The first back press only warns with a toast; the looper is idled so the toast is posted
        // before it is read.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.exit_app_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertNull(exit.status);
        // The second back press finishes the activity, and the trap records exit status 0.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertEquals(Integer.valueOf(0), exit.status);
    }

    @Test
    public void forcedUpdateFoundAfterStartClosesServicesAndFeedback() {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(
                MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // The flag is set after setup, so only the following pause and resume see it; after that,
        // both clicks must start nothing.
        org.robolectric.util.ReflectionHelpers.setField(c.get(), "forceUpdate", true);
        c.pause().resume();
        assertNull(click(c.get(), R.id.btn_services));
        assertNull(click(c.get(), R.id.btn_feedback));
    }

    @Test
    public void eachLanguageIsStoredAndTheRestartedHomeShowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Each row pairs a stored language code with the Services label expected in that language;
        // views holds the radio button and the label for the same row.
        String[][] options = {{"zh", "服務"}, {"en", "Services"}, {"pt", "Serviços"}};
        int[][] views = {{R.id.zh_radio, R.id.zh}, {R.id.en_radio, R.id.en}, {R.id.pt_radio, R.id.pt}};
        for (int i = 0; i < options.length; i++) {
            Intent restart = null;
            for (int view : views[i]) {
                // Before each click the store is set to the next row's code, so every click is a
                // real change: for i = 0 ("zh") the store first holds "en", and for i = 2 ("pt")
                // it holds "zh".
                LanguageStore.setLanguage(options[(i + 1) % 3][0]);
                SettingActivity settings = start(SettingActivity.class);
                // Cleared before each click so the assertion checks only the exit made by this
                // click.
                exit.status = null;
                try {
                    // The trap's SecurityException is a RuntimeException and can come out of the
                    // click; it is swallowed here, and the recorded status is what gets checked.
                    settings.findViewById(view).performClick();
                } catch (RuntimeException exited) {
                }
                assertEquals(Integer.valueOf(0), exit.status);
                assertEquals(options[i][0], LanguageStore.getLanguage());
                restart = shadowOf(settings).getNextStartedActivity();
                assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
                // The restart must clear the task, so no screen in the old language stays behind
                // it.
                assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
            // The current configuration is passed to the application before the home is rebuilt
            // from the restart intent.
            app.onConfigurationChanged(app.getResources().getConfiguration());
            MainActivity home = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            assertEquals(options[i][1], ((Button) home.findViewById(R.id.btn_services)).getText().toString());
        }
    }

    @Test
    public void settingsOpenTermsAndPrivacyAsHtmlAndBackReturns() {
        SettingActivity settings = start(SettingActivity.class);
        // The arrays run in step: index 0 is the terms of use and index 1 the privacy statement,
        // each with its link id and its raw HTML resource.
        Class<?>[] screens = {UsageActivity.class, PrivateActivity.class};
        int[] links = {R.id.terms_of_use, R.id.private_policy};
        int[] pages = {R.raw.usage_content, R.raw.private_statement};
        for (int i = 0; i < 2; i++) {
            Intent intent = click(settings, links[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            WebView web = (WebView) page.findViewById(R.id.usage_content);
            // Both pages keep their WebView under usage_content, and the data loaded into it must
            // equal the raw resource read as UTF-8.
            assertEquals(StreamUtils.readUtf8(page.getResources().openRawResource(pages[i])), shadowOf(web).getLastLoadData().data);
            assertEquals(View.VISIBLE, web.getVisibility());
            page.onBackPressed();
            assertTrue(page.isFinishing());
        }
    }
}
