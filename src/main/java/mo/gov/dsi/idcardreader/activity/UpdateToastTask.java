/*
 * Main-thread task that shows the raw update reply, cut to 80 characters with "...", as a long
 * toast.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

import mo.gov.dsi.idcardreader.util.StringUtils;

class UpdateToastTask implements Runnable {
    final UpdateChecker updateChecker;
    final String update;

    UpdateToastTask(UpdateChecker updateChecker, String update) {
        this.updateChecker = updateChecker;
        this.update = update;
    }

    @Override
    public void run() {
        Toast.makeText(updateChecker.appContext, "update: " + StringUtils.truncate(update, 80, "..."), Toast.LENGTH_LONG).show();
    }
}
