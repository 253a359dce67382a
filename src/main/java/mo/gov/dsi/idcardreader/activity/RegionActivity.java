/*
 * Lets the user pick an address district from four fixed regions. Choosing any region except the
 * one with remark "O" stores it in AppData as the district and opens BuildingActivity. The "O"
 * entry instead opens a dialog of countries loaded through CountryDao, filtered by the text typed
 * in its search box. Picking a country stores it in AppData and opens OtherAddressActivity.
 * onCreate must load regions and addresses before initRegionList builds the list adapter from
 * them.
 */
package mo.gov.dsi.idcardreader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.adapter.FilterableRegionAdapter;
import mo.gov.dsi.idcardreader.adapter.RegionAdapter;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.countrydb.CountryDao;
import mo.gov.dsi.idcardreader.model.Country;
import mo.gov.dsi.idcardreader.model.LocalizedRemark;

public class RegionActivity extends BaseActivity implements ActivityMarker {

    ListView regionListView;
    RegionAdapter regionAdapter;
    /**
     * Recreated each time the country dialog opens; the filter watcher and the dialog click
     * listener read this field when they fire, so they act on the latest dialog's adapter.
     */
    FilterableRegionAdapter filterAdapter;
    /**
     * Fixed entries from buildRegions; the main list adapter is built from this list.
     */
    List<LocalizedRemark> regions;
    /**
     * Every country read from the database in loadAddresses; it backs the dialog list.
     */
    List<Country> addresses;

    ImageView leftIcon, rightIcon;
    TextView titleView;
    View headerBar;
    TextView userInfoView;
    Button nextButton;

    /**
     * Each text change reruns the adapter's filter with the whole current text. The watcher reads
     * filterAdapter only when it fires, so it can be attached before showOtherRegionDialog assigns
     * the adapter.
     */
    private void addFilterWatcher(View dialogView) {
        EditText filterInput = (EditText) dialogView.findViewById(R.id.code_search_input);
        filterInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                filterAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showOtherRegionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // A null parent is passed because the dialog gives the view its own container; the lint
        // warning for that is suppressed above.
        View dialogView = inflater.inflate(R.layout.country_selection_dialog, null);
        builder.setView(dialogView);

        builder.setTitle(getText(R.string.txt_select_address));
        ListView listView = (ListView) dialogView.findViewById(R.id.address_selection_list);
        addFilterWatcher(dialogView);

        filterAdapter = new FilterableRegionAdapter(this, R.layout.region_list_item, addresses);

        final AlertDialog dialog = builder.create();
        listView.setAdapter(filterAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                // The dialog is closed before the next screen starts, and the chosen country is
                // taken from the adapter at the clicked position.
                dialog.dismiss();

                final Country country = filterAdapter.getItem(position);
                AppData.instance.setCountry(country);

                Intent it = new Intent();
                it.setClass(RegionActivity.this, OtherAddressActivity.class);
                startActivity(it);
            }
        });

        dialog.show();
    }

    /**
     * Builds the fixed regions, then reads all countries; the finally block closes the database
     * whether or not the open or the read succeeds.
     */
    private void loadAddresses() {
        buildRegions();
        CountryDao ds = new CountryDao(this);
        try {
            ds.open();
            addresses = ds.getAllCountries();
        } finally {
            ds.closeDatabase();
        }
    }

    /**
     * Hides both header icons, sets the title and colours the header bar for this screen.
     */
    private void initHeader() {
        leftIcon = (ImageView) findViewById(R.id.header_left_icon);
        leftIcon.setVisibility(View.GONE);

        rightIcon = (ImageView) findViewById(R.id.header_right_icon);
        rightIcon.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(R.string.reader_id);

        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        headerBar = findViewById(R.id.header_bar);
        headerBar.setBackgroundColor(getResources().getColor(R.color.header_bar_home));
        headerBar.invalidate();
    }

    /**
     * Builds four entries in display order, each named in Chinese, English and Portuguese. The
     * remark is the code the list click handler checks, and only "O" leads to the country dialog.
     */
    private void buildRegions() {
        regions = new ArrayList<LocalizedRemark>();
        LocalizedRemark lc = new LocalizedRemark();
        lc.setTid(1);
        lc.setNameZh("澳門");
        lc.setNameEn("Macao");
        lc.setNamePt("Macau");
        lc.setRemark("M");
        regions.add(lc);

        lc = new LocalizedRemark();
        lc.setTid(2);
        lc.setNameZh("氹仔");
        lc.setNameEn("Tapia");
        lc.setNamePt("Tapia");
        lc.setRemark("T");
        regions.add(lc);

        lc = new LocalizedRemark();
        lc.setTid(1);
        lc.setNameZh("路環");
        lc.setNameEn("Coloane");
        lc.setNamePt("Coloane");
        lc.setRemark("C");
        regions.add(lc);

        lc = new LocalizedRemark();
        lc.setTid(1);
        lc.setNameZh("其他");
        lc.setNameEn("Other");
        lc.setNamePt("Outro");
        lc.setRemark("O");
        regions.add(lc);

    }

    /**
     * Needs regions built first because the RegionAdapter is created from that list. It also sets
     * the greeting, which is joined with the user's name from AppData, and wires the debounced
     * footer button.
     */
    private void initRegionList() {
        initHeader();
        userInfoView = (TextView) findViewById(R.id.user_info);
        Typeface face = AppContext.getInstance().loadTypeface(this.getApplicationContext());
        userInfoView.setTypeface(face);
        userInfoView.setText(AddressUtils.getGreeting(this) + ", " + AppData.instance.getUserName());

        nextButton = (Button) findViewById(R.id.footer_bar_button);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Reject duplicated clicks
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                // Only accepted taps reset the time. With lastClickTime at 1000, a tap at 1200 is
                // ignored and a tap at 1300 passes. The initial 0 lets the first tap through.
                lastClickTime = System.currentTimeMillis();
                onFooterButtonClicked();
            }
        };

        nextButton.setOnClickListener(buttonListener);

        regionListView = (ListView) findViewById(R.id.region_list);
        regionAdapter = new RegionAdapter(this, R.layout.region_list_item, regions);
        regionListView.setAdapter(regionAdapter);

        regionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                LocalizedRemark region = regionAdapter.getItem(position);
                // Remark "O" marks the Other entry; every other region is saved as the district
                // before building selection opens.
                if (!region.remark.equals("O")) {
                    AppData.instance.setDistrict(region);
                    Intent it = new Intent();
                    it.setClass(RegionActivity.this, BuildingActivity.class);
                    startActivity(it);
                } else {
                    showOtherRegionDialog();
                }

            }
        });

    }

    /**
     * Back goes to the shared BaseActivity handler; super is not called, so the default back
     * action does not run here.
     */
    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /**
     * The content view is set first so the later findViewById calls find their views; the country
     * query runs synchronously here on the UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.region_selection_main);
        loadAddresses();
        initRegionList();
    }

}
