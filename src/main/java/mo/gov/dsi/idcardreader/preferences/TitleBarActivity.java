package mo.gov.dsi.idcardreader.preferences;

import android.widget.ImageButton;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.activity.BaseActivity;

/**
 * A screen whose layout has a title bar with a home button and an option button; both are found
 * when the content view is set.
 */
public class TitleBarActivity extends BaseActivity {

    protected ImageButton homeButton;
    protected ImageButton optionButton;

    @Override
    public void setContentView(int layoutResID) {
        // Looked up after the layout is set. A layout without these ids leaves the fields null.
        // The option button is the view with id logo_icon.
        super.setContentView(layoutResID);
        homeButton = findViewById(R.id.home_button);
        optionButton = findViewById(R.id.logo_icon);
    }
}
