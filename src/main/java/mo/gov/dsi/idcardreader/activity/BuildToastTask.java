/*
 * Shows two long toasts on the main thread. The first is the stored build string, cut to 80
 * characters with "...". The second is the time of the last update query, taken from
 * MainActivity.lastQueryTime.
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

import mo.gov.dsi.idcardreader.util.StringUtils;

class BuildToastTask implements Runnable {
    final UpdateChecker updateChecker;
    final String build;

    BuildToastTask(UpdateChecker updateChecker, String build) {
        this.updateChecker = updateChecker;
        this.build = build;
    }

    @Override
    public void run() {
        Toast.makeText(updateChecker.appContext, "build: " + StringUtils.truncate(build, 80, "..."), Toast.LENGTH_LONG).show();
        Toast.makeText(updateChecker.appContext,
                "LAST_QUERY_UDPATE: " + new java.util.Date(MainActivity.lastQueryTime),
                Toast.LENGTH_LONG).show();
    }
}
