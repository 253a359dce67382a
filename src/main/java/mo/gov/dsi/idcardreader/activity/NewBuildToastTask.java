/*
 * Main-thread task that shows the build value UpdateChecker just stored; string concatenation
 * prints a null as "null".
 */
package mo.gov.dsi.idcardreader.activity;

import android.widget.Toast;

class NewBuildToastTask implements Runnable {
    final UpdateChecker updateChecker;
    final Object newBuild;

    NewBuildToastTask(UpdateChecker updateChecker, Object newBuild) {
        this.updateChecker = updateChecker;
        this.newBuild = newBuild;
    }

    @Override
    public void run() {
        Toast.makeText(updateChecker.appContext, "newBuild: " + newBuild, Toast.LENGTH_LONG).show();
    }
}
