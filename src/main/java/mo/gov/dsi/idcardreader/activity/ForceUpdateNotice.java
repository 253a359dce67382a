/*
 * Main-thread task that UpdateChecker posts when it reuses cached flags instead of querying. It
 * reads forceUpdate and updateAvailable from the owning MainActivity and shows the matching
 * localized message.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.auth.AppData;

class ForceUpdateNotice implements Runnable {
    final UpdateChecker updateChecker;

    ForceUpdateNotice(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void run() {
        // Raw flag values are shown only while connected, tagged "(0)" to set them apart from the
        // fresh-query toasts in UpdateResultToastTask.
        if (ReaderFlags.getInstance().isConnected()) {
            Toast.makeText(updateChecker.appContext, "forceUpdate(0): " + updateChecker.owner.forceUpdate, Toast.LENGTH_LONG).show();
            Toast.makeText(updateChecker.appContext, "newVersion(0): " + updateChecker.owner.updateAvailable, Toast.LENGTH_LONG).show();
        }
        try {
            // A forced update takes precedence over a plain new version, and when neither flag is
            // set nothing is shown. Any exception while building or showing the message is logged
            // rather than propagated.
            if (updateChecker.owner.forceUpdate) {
                String msg = updateChecker.owner.getUpgradeMessage(AppData.getLanguageCode(updateChecker.context));
                Toast.makeText(updateChecker.appContext, msg, Toast.LENGTH_LONG).show();
            } else if (updateChecker.owner.updateAvailable) {
                String msg = updateChecker.owner.getNewVersionMessage(AppData.getLanguageCode(updateChecker.context));
                Toast.makeText(updateChecker.appContext, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            android.util.Log.e(ForceUpdateNotice.class.getName(), e.getMessage(), e);
        }
    }
}
