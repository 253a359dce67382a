/*
 * Covers the AddressUtils helpers under Robolectric. isPortuguese turns false once Chinese
 * characters appear, and isPresent is false for null or whitespace-only text. canReadCard follows
 * the importance that ActivityManager reports for the app's own process. showMessageDialog puts
 * the stack text on its own line after the message and offers a negative button.
 */
package mo.gov.dsi.idcardreader.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilsTest {

    @Test
    public void addressTextRules() {
        assertTrue(AddressUtils.isPortuguese("Rua de Sé, 10"));
        assertFalse(AddressUtils.isPortuguese("Rua 新馬路 10"));
        assertTrue(AddressUtils.isPresent("A"));
        assertFalse(AddressUtils.isPresent("  "));
        assertFalse(AddressUtils.isPresent(null));
    }

    @Test
    public void cardReadOnlyInForeground() {
        Context context = RuntimeEnvironment.getApplication();
        // With the default process list the app counts as being in the foreground, so reading is
        // allowed.
        assertTrue(AddressUtils.canReadCard(context));
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = context.getPackageName();
        // Listing the app's process as cached moves it out of the foreground, which must make
        // canReadCard refuse.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        assertFalse(AddressUtils.canReadCard(context));
    }

    @Test
    public void messageDialogShowsStackAfterMessage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AddressUtils.showMessageDialog(activity, "T", "failed", "at x");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Message and stack are joined by one newline: "failed" and "at x" give "failed\nat x".
        assertEquals("failed\nat x", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }
}
