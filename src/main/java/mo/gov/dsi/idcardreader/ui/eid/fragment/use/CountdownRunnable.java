/*
 * Runs the once-a-second countdown shown under the QR code in FaceVerifyFragment by reposting
 * itself on the fragment's handler. At zero it swaps the QR area for the expired layout, clears
 * the fragment's countdownTask and gives brightness back to the system setting.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import android.view.ViewGroup;
import android.view.WindowManager;

import mo.gov.dsi.idcardreader.R;

class CountdownRunnable implements Runnable {
    private int countdown = 300;
    final FaceVerifyFragment owner;

    CountdownRunnable(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Ends the chain once the fragment has left its activity, so its views and getString are
        // not used afterwards.
        if (!owner.isAdded()) {
            return;
        }

        owner.countdownText.setText(owner.getString(R.string.eid_use_countdown, countdown));

        // Post-decrement: the text shows 300 down to 0, which is 301 ticks about a second apart,
        // and the tick that shows 0 takes the else branch.
        if (countdown-- > 0) {
            owner.handler.postDelayed(this, 1000);
        } else {
            ViewGroup group = (ViewGroup) owner.findViewById(R.id.noPhotoLayout);
            group.removeAllViewsInLayout();
            owner.getLayoutInflater().inflate(R.layout.eid_use_qr_expired, group, true);
            owner.handler.removeCallbacks(owner.countdownTask);
            owner.countdownTask = null;
            owner.setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }
}
