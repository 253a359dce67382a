package mo.gov.dsi.idcardreader.activity;

import mo.gov.dsi.idcardreader.R;

/**
 * The end of a successful contact update; its button ends the service and returns home.
 */
public class DoneActivity extends InfoActivity {

    @Override
    int textRes() {
        // Unlike the other info screens, this button ends the whole service.
        return R.string.update_done;
    }

    @Override
    void onButton() {
        // Clears the session and replaces every step with the home screen.
        cancelProcess();
    }
}
