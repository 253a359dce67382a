/*
 * Scans an ID card and returns three recognised fields to the caller. onCreate asks for the camera
 * permission if needed and inflates an overlay whose quad view is linked back to this activity. It
 * then starts the scanner with that view as the receiver of its events. The quad view ends the
 * flow by calling returnCardInfo or returnCancelled, and each sets a result and finishes. The
 * license checker is attached in onCreate and detached in onDestroy.
 */
package mo.gov.dsi.idcardreader.ui.eid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dalravex.cardrec.ScanManager;
import dalravex.exocrengine.RecognitionResult;

import mo.gov.dsi.idcardreader.R;

import app.license.LicenseChecker;

public class EIDOCRActivity extends AppCompatActivity  {

    private View overlayView;
    private OCRCustomQuadView quadView;


    private void configureScanner() {
        ScanManager.getInstance().setImageMode(ScanManager.ImageMode.IMAGEMODE_HIGH, 10);
        ScanManager.getInstance().setPreviewView(overlayView);
        ScanManager.getInstance().setImageMode(ScanManager.ImageMode.IMAGEMODE_HIGH, 10);

        // The quad view given to start is the listener that receives every scan event.
        ScanManager.getInstance().start(quadView, this, ScanManager.CardType.DALRAVEXCardTypeIDCARDAOMEN);
    }

    /**
     * Copies the values of items whose names match the three labels into birNo, dob and
     * lastIssueDate; a later match overwrites an earlier one, and a missing label leaves "".
     * Brackets are removed from the number and dashes in the dates become slashes. For example,
     * "1234567(8)" becomes "12345678" and "1990-01-31" becomes "1990/01/31".
     */
    public void returnCardInfo(RecognitionResult recognitionResult)
    {
        String birNo="", dob="", lastIssueDate="";

        for (int i = 0; i < recognitionResult.items.size(); i++) {
            if (recognitionResult.items.get(i).name.equals("出生日期"))
                dob = recognitionResult.items.get(i).value;
            if (recognitionResult.items.get(i).name.equals("证件号码"))
                birNo = recognitionResult.items.get(i).value;
            if (recognitionResult.items.get(i).name.equals("本次发证日期"))
                lastIssueDate = recognitionResult.items.get(i).value;
        }

        birNo=birNo.replace("(","");
        birNo=birNo.replace(")","");
        dob=dob.replace('-','/');
        lastIssueDate=lastIssueDate.replace('-','/');

        Intent returnIntent = new Intent();
        returnIntent.putExtra("birNo",birNo);
        returnIntent.putExtra("dob",dob);
        returnIntent.putExtra("lastIssueDate",lastIssueDate);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();

    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fragment_host);

        // The request is asynchronous, so scanning is configured before
        // the user answers; a refusal reaches the quad view through onScanDenied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        LicenseChecker.getInstance().attach(this);

        overlayView = getLayoutInflater().inflate(R.layout.eid_ocr_overlay, null);
        quadView = overlayView.findViewById(R.id.customquad);
        // Linked before configureScanner, because the view's callbacks call back into this
        // activity.
        quadView.setOCRActivity(this);
        configureScanner();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LicenseChecker.getInstance().detach();
    }

    /**
     * Returns RESULT_CANCELED with an intent carrying the clear-top, clear-task and forward-result
     * flags, then finishes.
     */
    public void returnCancelled() {

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);



        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
