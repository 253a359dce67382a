/*
 * Relays between a caller fragment and SampleLivenessActivity. The static starters pack the mode
 * extras (id or registration flag, token, package-only query, birNo) and launch this screen for a
 * result. It then makes sure storage and camera permissions are granted and forwards all its
 * extras to the detection screen. When that screen returns, its result code and data are passed
 * back to the caller unchanged. If the data carries a failure reason tag, a FailedReasonFragment
 * is shown in the container instead of finishing at once.
 */
package com.cytalin.liveness.sample.liveness;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseAppActivity;
import mo.gov.dsi.idcardreader.web.FailedReasonFragment;

public class PreLivenessActivity extends BaseAppActivity implements View.OnClickListener {
    public PreLivenessActivity() {
        // view that hosts fragments shown by this activity
        containerViewId = R.id.fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pre_liveness);
        // With both permissions already granted, detection starts at once; otherwise they are
        // requested and flow continues in onRequestPermissionsResult under request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onClick(null);
        } else {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.CAMERA}, 1);
        }
    }


    /**
     * A null id marks a registration flow (isReg), which makes the detection screen post to the
     * registration endpoint instead of login.
     */
    public static void startLiveness(Fragment fragment, Long id, String token) {
        Intent intent = new Intent(fragment.getActivity(), PreLivenessActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (id != null) {
            intent.putExtra("id", id);
        } else {
            intent.putExtra("isReg", true);
        }
        intent.putExtra("token", token);
        // All three starters use request code 12439, so the caller can tell them apart only by the
        // returned data.
        fragment.startActivityForResult(intent, 12439);
    }

    public static void startQueryByBirNo(Fragment fragment, String birNo) {
        Intent intent = new Intent(fragment.getActivity(), PreLivenessActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Package-only mode makes the detection screen return the raw liveness package instead of
        // uploading it.
        intent.putExtra("queryPackageOnly", true);
        intent.putExtra("birNo", birNo);
        fragment.startActivityForResult(intent, 12439);
    }

    public static void startQueryPackageOnly(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), PreLivenessActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("queryPackageOnly", true);
        fragment.startActivityForResult(intent, 12439);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result is copied before the branch, so the caller receives it whether this
        // activity finishes now or after the failure fragment.
        setResult(resultCode, data);
        // A missing tag reads as the default -1, meaning there is no failure to show.
        if (data == null || data.getIntExtra("FAILED_REASON_TAG", -1) == -1) {
            finish();
            return;
        }
        Fragment fragment = new FailedReasonFragment();
        fragment.setArguments(data.getExtras());
        addFragment(fragment);
    }

    /**
     * Also called directly with a null view once permissions are granted; the view is never read.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SampleLivenessActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copies this activity's intent extras so the detection screen sees the mode flags set by
        // the starters.
        intent.putExtras(getIntent());
        // Request code 0 is not checked in onActivityResult, so any child result is relayed.
        startActivityForResult(intent, 0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Both permissions must be granted, in the order requested; a shorter results array,
            // as from a cancelled request, also finishes, leaving the caller Android's default
            // cancelled result.
            if (grantResults.length >= 2 && grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED) {
                onClick(null);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
