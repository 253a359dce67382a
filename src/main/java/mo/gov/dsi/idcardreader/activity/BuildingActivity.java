/*
 * Lets the user choose a street from an autocomplete field, then pick a building either from that
 * street's list or by typing it, and opens AddressActivity with the choice. onCreate creates the
 * backing lists, and bindViews looks up the views and runs the setup methods that attach adapters
 * and listeners. Picking a street stores it in the shared AppData instance and calls
 * updateBuildingList, which switches between the building list and the manual-entry panel. Both
 * navigation paths store the building, swap in a code-less street if the street text no longer
 * matches the stored street, and then start AddressActivity.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.adapter.BuildingAutoCompleteAdapter;
import mo.gov.dsi.idcardreader.adapter.BuildingListAdapter;
import mo.gov.dsi.idcardreader.adapter.StreetAutoCompleteAdapter;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.model.LocalizedItem;
import mo.gov.dsi.idcardreader.model.Region;
import mo.gov.dsi.idcardreader.util.DelayAutoCompleteTextView;
import mo.gov.dsi.idcardreader.util.StringUtils;

public class BuildingActivity extends BaseActivity implements ActivityMarker {

    /**
     * Holds the activity itself so the Runnable in updateBuildingList can read string resources.
     */
    private Context context;
    private TextView addressView;
    private TextView districtView;

    private TextView clearButton;

    private DelayAutoCompleteTextView streetInput;
    private ImageView streetDropdownButton;

    private ImageView buildingDropdownButton;
    private DelayAutoCompleteTextView buildingInput;
    private FrameLayout buildingPanel;

    private ListView resultList;
    private Button confirmButton;
    private Button addBuildingButton;

    private ImageView backButton;
    private ImageView logoView;
    private TextView titleView;
    private View headerBar;

    private StreetAutoCompleteAdapter streetAdapter;
    private BuildingAutoCompleteAdapter buildingInputAdapter;

    /**
     * These lists are handed to the adapters at setup time; updateBuildingList later points
     * buildings at a new list and builds a new list adapter for it.
     */
    private ArrayList<Region> streets;
    private ArrayList<LocalizedItem> buildings;

    private BuildingListAdapter buildingAdapter;

    public BuildingActivity() {
        this.context = this;
    }

    /**
     * Runs on the UI thread. A street whose code equals the empty string gets the manual-entry
     * panel. Any other street gets a list of its items with a trailing "type it by hand" row.
     */
    private void updateBuildingList(final Region street) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears and invalidates first so the previous street's buildings disappear
                // whichever branch follows.
                buildings.clear();
                if(buildingAdapter != null)
                buildingAdapter.notifyDataSetInvalidated();
                // With no code there is no list to offer, so focus moves to the building input and
                // the add button and panel are shown in place of the list.
                if (street.code.equals("")) {
                    buildingInput.requestFocus();
                    addBuildingButton.setVisibility(View.VISIBLE);
                    buildingPanel.setVisibility(View.VISIBLE);
                    buildingDropdownButton.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                } else {
                    addBuildingButton.setVisibility(View.GONE);
                    buildingPanel.setVisibility(View.GONE);
                    buildingDropdownButton.setVisibility(View.GONE);
                    resultList.setVisibility(View.VISIBLE);
                    // Copies street.items so that appending the option row below does not change
                    // the street's own item list.
                    buildings = new ArrayList<>(street.items);
                    // extra entry that lets the user type a building by hand
                    final LocalizedItem inputBuildingOption = new LocalizedItem();
                    inputBuildingOption.nameZh = context.getString(R.string.input_building_option);
                    inputBuildingOption.namePt = context.getString(R.string.input_building_option);
                    inputBuildingOption.nameEn = context.getString(R.string.input_building_option);
                    inputBuildingOption.code = "";
                    buildings.add(inputBuildingOption);
                    // A new adapter is needed because buildings now refers to a new list; the
                    // earlier adapter still wraps the previous list.
                    buildingAdapter = new BuildingListAdapter(
                            BuildingActivity.this,
                            R.layout.item_popup,
                            buildings);
                    resultList.setAdapter(buildingAdapter);
                }
            }
        });
    }

    private void initLists() {
        streets = new ArrayList<>();
        buildings = new ArrayList<>();
    }

    /**
     * Shows the greeting and user name in the header font and wires the confirm button to
     * onConfirm.
     */
    private void setupHeader() {
        final AppContext appContext = AppContext.getInstance();
        final Typeface typeface = appContext.loadTypeface(getApplicationContext());

        addressView.setTypeface(typeface);
        addressView.setText(AddressUtils.getGreeting(this) + ", " + AppData.getInstance().getUserName());

        confirmButton.setOnClickListener(new View.OnClickListener() {

            // Each listener keeps its own lastClickTime, so every button is debounced
            // independently.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Debounce: accepted clicks at 1000 ms then 1200 ms means the second is ignored
                // (200 < 300); one at 1400 ms passes (400 ≥ 300), because only accepted clicks
                // update lastClickTime.
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                onConfirm();
            }
        });
    }

    /**
     * Shows the district and wires the two ways to leave: the add button for typed buildings and
     * item clicks on the result list.
     */
    private void setupBuildingList() {
        districtView.setText(AppData.getInstance().getDistrict().getLocalizedName());

        setupBuildingInput();

        addBuildingButton.setVisibility(View.GONE);
        addBuildingButton.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                // The typed text fills all three names and the code is left empty, since no list
                // entry backs it.
                final LocalizedItem building = new LocalizedItem();
                building.nameZh = buildingInput.getText().toString();
                building.nameEn = buildingInput.getText().toString();
                building.namePt = buildingInput.getText().toString();
                building.code = "";
                AppData.getInstance().setBuilding(building);

                final Intent intent = new Intent();
                intent.setClass(BuildingActivity.this, AddressActivity.class);
                final String street = streetInput.getText().toString();
                // The extra is the building name directly followed by the street text with no
                // separator, e.g. "A" and "B" give "AB".
                intent.putExtra("street_building", building.getLocalizedName() + street);
                Region storedStreet = AppData.getInstance().getStreet();
                // If the street text was edited by hand and no longer matches the stored street's
                // name as shown, a code-less Region is built from the text. This keeps
                // AddressActivity consistent with what is on screen.
                if (!StringUtils.equal(street, storedStreet != null ? storedStreet.getLocalizedName() : "")) {
                    storedStreet = new Region();
                    storedStreet.nameZh = street;
                    storedStreet.nameEn = street;
                    storedStreet.namePt = street;
                    AppData.getInstance().setStreet(storedStreet);
                }
                startActivity(intent);
            }
        });
        buildingAdapter = new BuildingListAdapter(
                BuildingActivity.this,
                R.layout.item_popup,
                buildings);
        resultList.setAdapter(buildingAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a stored street, tapping a row only shows a toast and stays on this
                // screen.
                if (AppData.getInstance().getStreet() == null) {
                    Toast.makeText(BuildingActivity.this, "Find building first", Toast.LENGTH_LONG).show();
                } else {
                    final LocalizedItem building = buildingAdapter.getItem(position);
                    // The option row is recognised by comparing its Chinese name with the option
                    // string, not by its position in the list.
                    if (building.getNameZh().equals(getString(R.string.input_building_option))) {
                        buildingInput.requestFocus();
                        addBuildingButton.setVisibility(View.VISIBLE);
                        buildingPanel.setVisibility(View.VISIBLE);
                        buildingDropdownButton.setVisibility(View.VISIBLE);
                        resultList.setVisibility(View.GONE);
                    } else {
                        // A real building follows the same path as the add button: store it,
                        // reconcile the street text with the stored street, then open
                        // AddressActivity.
                        AppData.getInstance().setBuilding(building);
                        final Intent intent = new Intent();
                        intent.setClass(BuildingActivity.this, AddressActivity.class);
                        final String street = streetInput.getText().toString();
                        intent.putExtra("street_building", building.getLocalizedName() + street);
                        Region storedStreet = AppData.getInstance().getStreet();
                        if (!StringUtils.equal(street, storedStreet != null ? storedStreet.getLocalizedName() : "")) {
                            storedStreet = new Region();
                            storedStreet.nameZh = street;
                            storedStreet.nameEn = street;
                            storedStreet.namePt = street;
                            AppData.getInstance().setStreet(storedStreet);
                        }
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Back finishes this activity after the usual 300 ms debounce; the rest restyles the shared
     * header with this screen's title and yellow background.
     */
    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                finish();
            }
        });
        logoView.setVisibility(View.GONE);
        titleView.setText(R.string.building);
        headerBar.setBackgroundColor(getResources().getColor(R.color.button_yellow));
        headerBar.invalidate();
    }

    /**
     * Wires the clear button, the street autocomplete and its dropdown arrow.
     */
    private void setupStreetInput() {
        clearButton.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // Clearing stores a fresh Region and empties the street text, then shows the
                // manual building panel, because no street list is left to choose from.
                AppData.getInstance().setStreet(new Region());
                streetInput.setText("");
                buildingInput.requestFocus();
                addBuildingButton.setVisibility(View.VISIBLE);
                buildingPanel.setVisibility(View.VISIBLE);
                buildingDropdownButton.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
            }
        });

        streetAdapter = new StreetAutoCompleteAdapter(
                this,
                streetInput,
                R.layout.item_popup,
                streets);
        streetInput.setAdapter(streetAdapter);
        // Suggestions start after the first typed character.
        streetInput.setThreshold(1);
        streetInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard using the window token of whichever view currently has focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

                final Region street = streetAdapter.getItem(position);

                // The old building is dropped and its text emptied before the new street is
                // stored, so a building from the previous street does not carry over.
                AppData.getInstance().setBuilding(null);
                buildingInput.setText("");
                AppData.getInstance().setStreet(street);
                final String streetText = street.getLocalizedName();
                // The text is set to the street's localized name so that it matches
                // storedStreet.getLocalizedName() later, letting the building handlers keep this
                // street instead of building a code-less one.
                streetInput.setText(streetText);
                streetInput.dismissDropDown();
                updateBuildingList(street);
            }
        });
        streetInput.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_street_loading));
        streetDropdownButton.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                streetInput.showDropDown();
            }
        });
    }

    /**
     * Sets up the building autocomplete over the buildings list and hides the panel and dropdown
     * arrow until a street without a list, or the option row, shows them.
     */
    private void setupBuildingInput() {
        buildingInputAdapter = new BuildingAutoCompleteAdapter(
                this,
                buildingInput,
                R.layout.item_popup,
                buildings);
        buildingInput.setAdapter(buildingInputAdapter);
        buildingInput.setThreshold(1);
        buildingInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

                final LocalizedItem building = buildingInputAdapter.getItem(position);

                // Choosing a suggestion only stores it and fills the field; navigation happens
                // through the add button, which then stores a new code-less building made from the
                // field's text.
                AppData.getInstance().setBuilding(building);
                final String buildingText = building.getLocalizedName();
                buildingInput.setText(buildingText);
                buildingInput.dismissDropDown();
            }
        });
        buildingInput.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_building_loading));
        buildingPanel.setVisibility(View.GONE);
        buildingDropdownButton.setVisibility(View.GONE);
        buildingDropdownButton.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                buildingInput.showDropDown();
            }
        });
    }

    /**
     * All views must be bound before the setup methods run, since those methods read the fields
     * directly.
     */
    private void bindViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_main);
        addressView = (TextView) findViewById(R.id.tv_address_header);
        districtView = (TextView) findViewById(R.id.tv_district);
        clearButton = (TextView) findViewById(R.id.tv_clear_address);
        streetInput = (DelayAutoCompleteTextView) findViewById(R.id.et_street);
        streetDropdownButton = (ImageView) findViewById(R.id.iv_street_dropdown_button);
        buildingDropdownButton = (ImageView) findViewById(R.id.iv_building_dropdown_button);
        buildingInput = (DelayAutoCompleteTextView) findViewById(R.id.et_building);
        buildingPanel = (FrameLayout) findViewById(R.id.fl_add_building);
        resultList = (ListView) findViewById(R.id.lv_search_result);
        confirmButton = (Button) findViewById(R.id.b_confirm_address);
        addBuildingButton = (Button) findViewById(R.id.b_add_building);
        backButton = (ImageView) findViewById(R.id.iv_back_button);
        logoView = (ImageView) findViewById(R.id.iv_header_logo);
        titleView = (TextView) findViewById(R.id.tv_header_hint);
        headerBar = findViewById(R.id.hb_header_bar);
        setupBackButton();
        setupHeader();
        setupStreetInput();
        setupBuildingInput();
        setupBuildingList();
    }

    /**
     * setContentView must run before bindViews so findViewById finds the inflated views, and
     * initLists must run before it so the adapters are created with non-null lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_building);
        initLists();
        bindViews();
    }
}
