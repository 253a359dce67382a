package mo.gov.dsi.idcardreader.preferences;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts fragments in the view whose id subclasses put in containerViewId before onCreate; with a
 * toolbarId, that toolbar becomes the action bar, which shows the fragments' titles.
 */
public class BaseAppActivity extends AppCompatActivity {

    /**
     * Tells this class's permission replies apart from any other request codes.
     */
    private static final int PERMISSION_REQUEST = 0x7e;

    protected int containerViewId;
    protected int toolbarId;
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied(int[] grantResults);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Subclasses set toolbarId before calling setContentView. With 0, the theme's own action
        // bar stays.
        if (toolbarId != 0) {
            setSupportActionBar(findViewById(toolbarId));
        }
    }

    /**
     * Shows the fragment in the container; when one is already shown, Back returns to it.
     */
    public void addFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().replace(containerViewId, fragment);
        // The first fragment is not put on the back stack, so Back from it leaves the activity
        // instead of showing an empty container.
        if (manager.findFragmentById(containerViewId) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Shows the fragment in place of the current one, leaving the back stack as it is.
     */
    public void replaceFragment(Fragment fragment) {
        // No back stack entry is made, so Back never returns to the replaced fragment.
        getSupportFragmentManager().beginTransaction().replace(containerViewId, fragment).commit();
    }

    /**
     * Calls back at once when every permission is held; otherwise asks for them first.
     */
    public void checkPermissions(String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            // One missing permission is enough to request the whole array. Only one callback is
            // kept, and a later request replaces it.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCallback = callback;
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
                return;
            }
        }
        callback.onPermissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Replies with other codes, or with no callback waiting, are ignored.
        if (requestCode != PERMISSION_REQUEST || permissionCallback == null) {
            return;
        }
        PermissionCallback callback = permissionCallback;
        // Cleared before calling back, so the callback may start a new check.
        permissionCallback = null;
        // An empty result, as when the request is cancelled, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied(grantResults);
        }
    }
}
