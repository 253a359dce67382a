/*
 * Shows the text for a failure-reason code: onCreate fills a map from codes 0 to 5 and -1 to
 * string resources, then puts the text for the integer argument "FAILED_REASON_TAG" into the
 * tv_reason view. A click goes back through the host activity.
 */
package mo.gov.dsi.idcardreader.web;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;

public class FailedReasonFragment extends BaseFragment {

    private HashMap<Object, String> reasonTexts;

    public FailedReasonFragment() {
        titleResId = R.string.title_fragment_focr_failed_reason;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(R.layout.fragment_focr_failed_reason);
        reasonTexts = new HashMap<>();
        reasonTexts.put(0, getString(R.string.ocr_failed_reason0));
        reasonTexts.put(1, getString(R.string.ocr_failed_reason1));
        reasonTexts.put(2, getString(R.string.ocr_failed_reason2));
        reasonTexts.put(3, getString(R.string.ocr_failed_reason3));
        reasonTexts.put(4, getString(R.string.ocr_failed_reason4));
        reasonTexts.put(5, getString(R.string.ocr_failed_reason5));
        reasonTexts.put(-1, getString(R.string.ocr_failed_reason_unknown));

        TextView textView = (TextView) findViewById(R.id.tv_reason);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, so the reason0 text shows. A code
            // with no entry, such as 7, makes get return null and the view is set to null. The int
            // is boxed to an Integer, which matches the Integer keys put above.
            textView.setText(reasonTexts.get(getArguments().getInt("FAILED_REASON_TAG")));
        }
    }

    @Override
    public void onClick(View v) {
        getHostActivity().onBackPressed();
    }

}
