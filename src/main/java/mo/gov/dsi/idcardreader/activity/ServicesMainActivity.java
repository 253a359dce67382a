/*
 * Gets a scanned code and starts a card fetch for it, then finishes. If launched with a "contents"
 * extra, the fetch starts at once. Otherwise it opens BarcodeCaptureActivity with request code 0,
 * reads SCAN_RESULT from the result, and reopens the scanner whenever the scan does not return
 * RESULT_OK.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;

public class ServicesMainActivity extends BaseActivity {

    private void handleScanResult(String contents) {
        CardFetcher cardFetcher = new CardFetcher(this, contents);
        // The fetcher keeps a reference to this activity, and its success callback uses that
        // reference to start the capture screen even though finish is called next.
        cardFetcher.run();
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no result data there is nothing to read, so the screen closes without scanning
        // again.
        if (intent == null) {
            finish();
            return;
        }

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                handleScanResult(contents);
            } else {
                startScanner();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contents = getIntent().getStringExtra("contents");
        if (contents != null) {
            handleScanResult(contents);
        } else {
            startScanner();
        }
    }


    /**
     * Start the qr scanner.
     */
    public void startScanner() {
        // If the scanner activity cannot be found, the exception is caught and nothing else
        // happens, so no scan result arrives.
        try {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException anfe) {
        }
    }


}
