/*
 * Builds an address preview from four user inputs and the district, street and building names held
 * in AppData. The next button saves the preview and the inputs into AppData's address map, then
 * opens the contact screen. Every edit to an input calls refreshAddressLang, which picks a
 * language code and stores it in the same map. It then redraws the preview with either the
 * Portuguese-named or the Chinese-named fields. setupViews binds the inputs and the preview before
 * the first refresh, because refreshAddressLang reads all of them.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AddressFormatter;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;

public class AddressActivity extends BaseActivity implements ActivityMarker {

    ImageView backButton;
    ImageView hiddenIcon;
    TextView titleView;

    TextView headerView;
    Button infoButton;
    Button nextButton;

    EditText doorInput;
    EditText floorInput;
    EditText apartmentInput;
    EditText othersInput;

    TextView fullAddressView;
    View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        this.checkLocale();

        this.setupViews();
    }

    private void checkLocale() {
        AppData.instance.language.equals("zh");
    }

    /**
     * Each of the four inputs gets the same watcher. It reacts only after the text has changed and
     * leaves the other two callbacks empty.
     */
    private void bindInputWatchers() {
        //binding door text box and adding key listener
        this.doorInput = (EditText) this.findViewById(R.id.doorInput);
        this.doorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                AddressActivity.this.refreshAddressLang();
            }
        });

        //binding floor text box and adding key listener
        this.floorInput = (EditText) this.findViewById(R.id.floorInput);
        this.floorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                AddressActivity.this.refreshAddressLang();
            }
        });

        //binding room text box and adding key listener
        this.apartmentInput = (EditText) this.findViewById(R.id.apartmentInput);
        // The apartment field uppercases typed letters before its watcher runs, so both the
        // preview and the saved value hold the uppercase form.
        this.apartmentInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        this.apartmentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                AddressActivity.this.refreshAddressLang();
            }
        });

        //binding others text box and adding key listener
        this.othersInput = (EditText) this.findViewById(R.id.othersInput);
        this.othersInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                AddressActivity.this.refreshAddressLang();
            }
        });

    }

    /**
     * Shows a greeting and the user name from AppData in the typeface the app loads, and wires the
     * info button.
     */
    private void bindHeader() {

        //User name
        this.headerView = (TextView) this.findViewById(R.id.txtAddressTitle);
        Typeface typeface = AppContext.getInstance().loadTypeface(this.getApplicationContext());
        this.headerView.setTypeface(typeface);
        this.headerView.setText(AddressUtils.getGreeting(this) + ", " + AppData.instance.getUserName());

        //setup info button
        this.infoButton = (Button) this.findViewById(R.id.infoButton);
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                // A click within 300 ms of the last accepted one is dropped, and lastClickTime
                // moves only on accepted clicks. Every button on this screen uses this same guard.
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                AddressActivity.this.showInfo();
            }
        });
    }

    private void bindTopBar(){

        //binding back button and adding listener
        this.backButton = (ImageView) this.findViewById(R.id.imageBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                AddressActivity.this.finish();
            }
        });

        //binding hidden icon and hide it
        this.hiddenIcon = (ImageView) this.findViewById(R.id.imageHiddenIcon);
        this.hiddenIcon.setVisibility(View.GONE);

        //binding title
        this.titleView = (TextView) this.findViewById(R.id.txtTitle);
        this.titleView.setText(R.string.add);

        LinearLayout footer = (LinearLayout) this.findViewById(R.id.layout_bottom);

        //setup divider line
        this.divider = this.findViewById(R.id.divider);
        // The divider colour is set in code, and invalidate makes the view redraw with it.
        this.divider.setBackgroundColor(this.getResources().getColor(R.color.gainsboro));
        this.divider.invalidate();
    }

    /**
     * refreshAddressLang reads the four inputs and the preview, so both are bound before the
     * explicit refresh below draws the first preview.
     */
    private void setupViews() {

        //setup top bar
        this.bindTopBar();

        //setup header
        this.bindHeader();

        //setup inputs
        this.bindInputWatchers();

        //setup address review
        this.fullAddressView = (TextView) this.findViewById(R.id.addressAppendBox);
        // The preview is still empty here, so this first refresh takes the branch that reads the
        // street_building intent extra.
        this.refreshAddressLang();

        //setup check address button
        this.nextButton = (Button) this.findViewById(R.id.buttonCheckAddress);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                // The preview text goes in under both fullAddress and fullAddressRendered, next to
                // the four raw inputs. These entries sit in the map beside the addressLang written
                // by the last refresh.
                AppData.instance.getAddress().put("fullAddress", AddressActivity.this.fullAddressView.getText().toString());
                AppData.instance.getAddress().put("fullAddressRendered", AddressActivity.this.fullAddressView.getText().toString());
                AppData.instance.getAddress().put("door", AddressActivity.this.doorInput.getText().toString());
                AppData.instance.getAddress().put("floor", AddressActivity.this.floorInput.getText().toString());
                AppData.instance.getAddress().put("apartment", AddressActivity.this.apartmentInput.getText().toString());
                AppData.instance.getAddress().put("others", AddressActivity.this.othersInput.getText().toString());

                final Intent intent = new Intent();
                intent.setClass(AddressActivity.this, ContactActivity.class);
                AddressActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Passes the getNamePt district, street and building names with the inputs to
     * formatAddressLine, in door, building, floor, apartment, others order, with an empty first
     * argument. The result replaces the preview text.
     */
    private void buildPrimaryAddress() {
        String addrString = AddressFormatter.formatAddressLine(
                "",
                AppData.instance.getDistrict().getNamePt(),
                AppData.instance.getStreet().getNamePt(),
                this.doorInput.getText().toString(),
                AppData.instance.getBuilding().getNamePt(),
                this.floorInput.getText().toString(),
                this.apartmentInput.getText().toString(),
                this.othersInput.getText().toString()
        );
        this.fullAddressView.setText(addrString);
    }

    /**
     * Takes the same inputs in the same order as buildPrimaryAddress, but uses the getNameZh names
     * and formatAddress.
     */
    private void buildSecondaryAddress() {
        String addrString = AddressFormatter.formatAddress(
                "",
                AppData.instance.getDistrict().getNameZh(),
                AppData.instance.getStreet().getNameZh(),
                this.doorInput.getText().toString(),
                AppData.instance.getBuilding().getNameZh(),
                this.floorInput.getText().toString(),
                this.apartmentInput.getText().toString(),
                this.othersInput.getText().toString()
        );
        this.fullAddressView.setText(addrString);
    }

    /**
     * Picks a language code, records it and redraws the preview. Setting the preview text does not
     * call back into this method, because the watchers sit only on the four inputs.
     */
    private void refreshAddressLang(){

        String addressLang;
        // After the first render the preview is never empty, so the extra is read only once. From
        // then the language chosen by the extra is kept: the preview stays "P" while the four
        // inputs and the preview hold no Chinese text, and a Chinese preview stays "C".
        if(this.fullAddressView.getText().toString().equals("")){//nothing rendered yet, decide by the street/building extra
            // An extra that passes AddressUtils.isPresent gives "P" for the first render; a
            // missing or failing extra gives "C".
            addressLang = AddressUtils.isPresent(getIntent().getStringExtra("street_building")) ? "P" : "C";
        }else{
            if(AddressUtils.isPortuguese(doorInput.getText().toString())
                    && AddressUtils.isPortuguese(floorInput.getText().toString())
                    && AddressUtils.isPortuguese(apartmentInput.getText().toString())
                    && AddressUtils.isPortuguese(othersInput.getText().toString())
                    && AddressUtils.isPortuguese(fullAddressView.getText().toString())){
                addressLang = "P";
            }else{
                addressLang = "C";
            }
        }

        //refresh current address
        AppData.instance.getAddress().put("addressLang",addressLang);
        // "P" draws with buildPrimaryAddress and "C" with buildSecondaryAddress, so the stored
        // code always matches the form shown in the preview.
        if(addressLang.equals("P"))
            this.buildPrimaryAddress();
        else
            this.buildSecondaryAddress();
    }
}
