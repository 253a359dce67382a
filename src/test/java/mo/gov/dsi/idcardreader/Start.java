/*
 * Runs one Robolectric screen outside the test suite. main hands its argument to the Screen test
 * through a system property, because JUnitCore creates the test class itself and cannot pass it
 * arguments. Screen.show builds the chosen activity, prints its visible texts and draws its window
 * into a PNG. main then stops StandInServer and turns the JUnit result into exit status 0 or 1.
 */
package mo.gov.dsi.idcardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: with the web services stand-in running, Robolectric starts the launcher
 * activity of the manifest (or the activity named in the first argument, as the system would),
 * prints the texts on the screen and saves the screen as a PNG (target/screen.png, or -Dstart.png).
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // An empty value selects the manifest's launcher activity; trimming keeps stray spaces out
        // of the class name.
        System.setProperty("start.activity", args.length > 0 ? args[0].trim() : "");
        // Registered before the test runs, so the app's key store lookups can find this provider.
        Security.addProvider(new androidkeystore.AndroidKeyStoreProvider());
        standin.StandInServer.start();
        Result result = JUnitCore.runClasses(Screen.class);
        // Full traces are printed because the exit code alone does not show which step failed.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        standin.StandInServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            String name = System.getProperty("start.activity", "");
            // A name that starts with a dot is taken as relative to the package, as in a manifest:
            // ".activity.MainActivity" becomes the package name followed by
            // ".activity.MainActivity". Any other name is used as a full class name.
            Intent intent = name.isEmpty()
                    ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
            // Throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idled so that work the activity posted during setup has run before the screen is
            // read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + type.getName());
            print(root);
            // The picture takes the decor view's laid-out size; createBitmap throws if either side
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/screen.png"));
            // The absolute form has a parent even for a bare file name, where getParentFile would
            // return null.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG: " + png.getAbsolutePath());
        }

        private static void print(View view) {
            // A hidden view is skipped together with its whole subtree; shown views are visited
            // depth first, in child order.
            if (!view.isShown()) {
                return;
            }
            // An empty text falls through to the content description, so an icon that has only a
            // description is still printed, in brackets.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            } else if (view.getContentDescription() != null) {
                System.out.println("  [" + view.getContentDescription() + "]");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
