/*
 * Main-thread task that applies a fresh update reply. It sets the owning MainActivity's flags and
 * shows the localized upgrade or new-version message.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

import java.util.Map;

import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.util.StringUtils;

class UpdateResultToastTask implements Runnable {
    final UpdateChecker updateChecker;
    final Map map;

    UpdateResultToastTask(UpdateChecker updateChecker, Map map) {
        this.updateChecker = updateChecker;
        this.map = map;
    }

    @Override
    public void run() {
        // Raw values are shown only while connected, and a missing key prints as null.
        if (ReaderFlags.getInstance().isConnected()) {
            Toast.makeText(updateChecker.appContext, "forceUpdate: " + map.get("forceUpdate"), Toast.LENGTH_LONG).show();
            Toast.makeText(updateChecker.appContext, "newVersion: " + map.get("newVersion"), Toast.LENGTH_LONG).show();
        }
        try {
            // A value counts as true only if its string form equals "true" ignoring case:
            // Boolean.TRUE or "TRUE" match, while a missing key gives "null" and falls through. A
            // forced update wins over newVersion, and when neither matches the flags keep their
            // values.
            if (StringUtils.equalsIgnoreCase("true", String.valueOf(map.get("forceUpdate")))) {
                updateChecker.owner.forceUpdate = true;
                updateChecker.owner.updateAvailable = true;
                String msg = updateChecker.owner.getUpgradeMessage(AppData.getLanguageCode(updateChecker.context));
                Toast.makeText(updateChecker.appContext, msg, Toast.LENGTH_LONG).show();
            } else if (StringUtils.equalsIgnoreCase("true", String.valueOf(map.get("newVersion")))) {
                updateChecker.owner.forceUpdate = false;
                updateChecker.owner.updateAvailable = true;
                String msg = updateChecker.owner.getNewVersionMessage(AppData.getLanguageCode(updateChecker.context));
                Toast.makeText(updateChecker.appContext, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            android.util.Log.e(UpdateResultToastTask.class.getName(), e.getMessage(), e);
        }
    }
}
