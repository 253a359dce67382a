/*
 * Checks UpdateChecker against the StandInServer in two runs. The first run queries the update
 * endpoint once. It writes the font bytes to "dsiccc" in the app's files directory and records the
 * version, the update flags and the build JSON in the "SFPF" preferences. A second run straight
 * afterwards sends no new query and takes its flags from those preferences. The query count is
 * read before the first run, so the assertions hold whatever earlier tests already sent to the
 * server.
 */
package mo.gov.dsi.idcardreader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The server starts once for the class, before any test sends an update query.
        StandInServer.start();
    }

    @Test
    public void asksServerSavesFontThenUsesCachedAnswerWithinTheHour() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity owner = Robolectric.buildActivity(MainActivity.class).get();
        int queries = AppEndpoints.updateQueries.get();

        new UpdateChecker(owner, app).run();
        // The run hands its results to the main looper, so idling it lets the fetch, the file
        // write and the flag updates finish before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(queries + 1, AppEndpoints.updateQueries.get());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/fonts/dsiccc.ttf")),
                Files.readAllBytes(new File(app.getFilesDir(), "dsiccc").toPath()));
        assertTrue(owner.updateAvailable);
        assertFalse(owner.forceUpdate);
        SharedPreferences prefs = app.getSharedPreferences("SFPF", Context.MODE_PRIVATE);
        assertEquals("3", prefs.getString("versionLastSave", null));
        assertTrue(prefs.getBoolean("updateAvailable", false));
        assertFalse(prefs.getBoolean("forceUpdate", true));
        assertEquals("2", new JSONObject(prefs.getString("app_build", "{}")).getString("fontVersion"));

        // The server answered false, so owner.forceUpdate turning true below can only come from
        // this stored value, which proves the second run read the cache.
        prefs.edit().putBoolean("forceUpdate", true).commit();
        new UpdateChecker(owner, app).run();
        // The count is still queries + 1, so the second run did not ask the server.
        assertEquals(queries + 1, AppEndpoints.updateQueries.get());
        assertTrue(owner.forceUpdate);
    }
}
