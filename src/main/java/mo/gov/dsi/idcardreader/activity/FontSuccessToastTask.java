/*
 * Main-thread task that shows a long toast saying whether UpdateChecker decoded and wrote the
 * downloaded font file without an exception.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

class FontSuccessToastTask implements Runnable {
    final UpdateChecker updateChecker;
    final boolean fontUpdateSuccess;

    FontSuccessToastTask(UpdateChecker updateChecker, boolean fontUpdateSuccess) {
        this.updateChecker = updateChecker;
        this.fontUpdateSuccess = fontUpdateSuccess;
    }

    @Override
    public void run() {
        Toast.makeText(updateChecker.appContext, "fontUpdateSuccess: " + fontUpdateSuccess, Toast.LENGTH_LONG).show();
    }
}
