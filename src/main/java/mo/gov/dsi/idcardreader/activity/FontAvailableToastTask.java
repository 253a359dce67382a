/*
 * Main-thread task that shows a long toast with the font flag UpdateChecker computed from whether
 * the update reply had a "font" entry.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

class FontAvailableToastTask implements Runnable {
    final UpdateChecker updateChecker;
    final boolean fontUpdateAvailable;

    FontAvailableToastTask(UpdateChecker updateChecker, boolean fontUpdateAvailable) {
        this.updateChecker = updateChecker;
        this.fontUpdateAvailable = fontUpdateAvailable;
    }

    @Override
    public void run() {
        Toast.makeText(updateChecker.appContext, "fontUpdateAvailable: " + fontUpdateAvailable, Toast.LENGTH_LONG).show();
    }
}
