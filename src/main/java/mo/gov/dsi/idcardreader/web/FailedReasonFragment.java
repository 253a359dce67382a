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
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(R.layout.fragment_focr_failed_reason);
        reasonTexts = new HashMap<>();
        reasonTexts.put(0, a(R.string.ocr_failed_reason0));
        reasonTexts.put(1, a(R.string.ocr_failed_reason1));
        reasonTexts.put(2, a(R.string.ocr_failed_reason2));
        reasonTexts.put(3, a(R.string.ocr_failed_reason3));
        reasonTexts.put(4, a(R.string.ocr_failed_reason4));
        reasonTexts.put(5, a(R.string.ocr_failed_reason5));
        reasonTexts.put(-1, a(R.string.ocr_failed_reason_unknown));

        TextView textView = (TextView) findView(R.id.tv_reason);

        if (k() != null) {
            textView.setText(reasonTexts.get(k().getInt("FAILED_REASON_TAG")));
        }
    }

    @Override
    public void onClick(View v) {
        getBaseActivity().onBackPressed();
    }

}
