/*
 * Applies a double-press-to-exit rule to back presses, only for activities implementing
 * ExitAwareActivity. Other activities get true at once. The one field keeps the time of the last
 * counted press between calls.
 */
package mo.gov.dsi.idcardreader.activity;

import android.app.Activity;
import android.widget.Toast;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;

public class BackPressHandler
{
    /**
     * -1 means no press yet, so the first press always falls outside the window.
     */
    private long lastBackPressTime = -1;

    public boolean handleBackPress(final Activity activity)
    {
        if (activity instanceof ExitAwareActivity)
        {
            // Example: presses at 10000 and 11500 ms differ by 1500, so the second one finishes
            // the activity and ends the process. The first press shows the prompt and returns
            // false.
            if (System.currentTimeMillis() - lastBackPressTime > 2000)
            {
                lastBackPressTime = System.currentTimeMillis();
                AppContext.getInstance().postToMain(new Runnable()
                {
                    public void run()
                    {
                        Toast.makeText(activity, R.string.exit_app_prompt, 2000).show();
                    }
                });
                return false;
            }
            else
            {
                AppContext.getInstance().postToMain(new Runnable()
                {
                    public void run()
                    {
                        activity.finish();
                        System.exit(0);
                    }
                });
            }
        }
        return true;
    }
}
