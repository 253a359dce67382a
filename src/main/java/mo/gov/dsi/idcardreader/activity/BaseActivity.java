package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;

/**
 * Base of the app's screens: the steps of a service share the user's session data in AppData,
 * which resetSession clears whenever a service starts or ends.
 */
public class BaseActivity extends BaseAppActivity {

    /**
     * Each screen has its own guard.
     */
    private final BackPressHandler backGuard = new BackPressHandler();

    /**
     * Clears the card, password, server reply and form data of the current service.
     */
    public static void resetSession() {
        AppData.getInstance().initialize();
    }

    /**
     * Declining ends the app: every screen of this task closes and the session is cleared.
     */
    protected void quit() {
        // The session is cleared before the screens close, so nothing from it outlives the app.
        resetSession();
        // finishAffinity closes this screen and the ones below it in the task that share its
        // affinity.
        finishAffinity();
    }

    /**
     * Back closes this screen, except that an ExitAwareActivity asks for a second press first.
     */
    protected void handleBackPressed() {
        if (backGuard.handleBackPress(this)) {
            // The default Back runs only when the guard allows it.
            super.onBackPressed();
        }
    }

    /**
     * Abandons the service: the session is cleared and the home screen replaces every step.
     */
    protected void cancelProcess() {
        resetSession();
        goHome();
    }

    /**
     * The footer button of a step leaves the service, as cancelling does.
     */
    protected void onFooterButtonClicked() {
        cancelProcess();
    }

    /**
     * Shows what the address fields of the service expect.
     */
    protected void showInfo() {
        AddressUtils.showMessageDialog(this, getString(R.string.info_title), getString(R.string.address_info), null);
    }

    /**
     * Confirms the choice made on this step and returns to the step that opened it.
     */
    protected void onConfirm() {
        // RESULT_OK reaches the opening step's onActivityResult.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The last step leads on to the home screen; the data stays until home resets the session.
     */
    protected void goNext() {
        goHome();
    }

    /**
     * Takes the current language for the names and messages the step shows.
     */
    protected void afterCreate() {
        AppData.prepare(getApplicationContext());
    }

    /**
     * The card has been read: the update flow's state becomes active, with an empty list of
     * dependants.
     */
    protected void markCardRead() {
        AppContext.getInstance().getState().setActive(true);
    }

    private void goHome() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TASK only works together with NEW_TASK. The home screen then starts a fresh task
        // with no steps below it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Also finishes this screen explicitly, after starting home.
        finish();
    }
}
