/*
 * Collects a free-text address, shows a live preview that joins it with the selected country's
 * name, and stores both when the user confirms. onCreate binds the back button and header, then
 * the preview view, then the input field, whose watcher re-runs refreshFullAddress after each
 * edit. refreshFullAddress also writes a language flag into the shared address map held by
 * AppData. The confirm button copies the current input and preview on the UI thread, stores them
 * on the default pool, and then, back on the UI pool, either opens ContactActivity or asks for an
 * address.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;

public class OtherAddressActivity extends BaseActivity implements ActivityMarker {

    private void loadExtras() {

    }

    /**
     * Holds the input text as last read by refreshFullAddress; it stays empty until the user types
     * and is read by the confirm handler.
     */
    private String fullAddress = "";

    ImageView backButton, hiddenIcon;
    TextView headerText, titleText;
    View headerBar;
    Button cancelButton;

    EditText addressInput;

    TextView fullAddressView;

    private void bindAddressInput() {
        addressInput = (EditText) findViewById(R.id.address_input);
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, deletions included, rebuilds fullAddress and the preview, keeping
                // the preview in step with the field.
                refreshFullAddress();
            }
        });
    }

    private void bindHeader() {

        headerText = (TextView) findViewById(R.id.header_text);
        // The typeface comes from AppContext and is applied only to the header text.
        Typeface typeface = AppContext.getInstance().loadTypeface(getApplicationContext());
        headerText.setTypeface(typeface);

        // The header reads as the greeting, a comma and a space, then the user name stored in
        // AppData.
        headerText.setText(AddressUtils.getGreeting(this) + ", " + AppData.getInstance().getUserName());

        //Cancel button
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelProcess();
            }
        });
    }

    private void bindButtons() {
        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            private long lastClick = 0;

            @Override
            public void onClick(View v) {
                // Taps within 300 ms of the last accepted tap are dropped: a second tap 250 ms
                // later is ignored, one 350 ms later goes through. lastClick starts at 0, so the
                // first tap always passes.
                if (System.currentTimeMillis() - lastClick < 300L) {
                    return;
                }
                lastClick = System.currentTimeMillis();
                OtherAddressActivity.this.finish();
            }
        });

        hiddenIcon = (ImageView) findViewById(R.id.hidden_icon);
        hiddenIcon.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.activate_nfc_read_card);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        headerBar = findViewById(R.id.header_bar);
        // The header bar takes this screen's own colour resource, and invalidate asks for a redraw
        // with it.
        headerBar.setBackgroundColor(getResources().getColor(R.color.other_address_header));
        headerBar.invalidate();
    }

    private void initViews() {

        bindButtons();
        bindHeader();

        // The preview view has to be bound before the first refreshFullAddress call below, because
        // that call writes to it.
        fullAddressView = (TextView) findViewById(R.id.full_address);

        bindAddressInput();
        // Fills the preview once at start; with an empty field it shows only the country's
        // localized name.
        refreshFullAddress();

        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            private long lastClick = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClick < 300L) {
                    return;
                }
                lastClick = System.currentTimeMillis();

                // Captured on the UI thread, because the background job must not read the EditText,
                // the preview or fullAddress itself.
                final String text = addressInput.getText().toString();
                final String typed = fullAddress;
                final String rendered = fullAddressView.getText().toString();

                async.job.Completable.ResultSupplier<Boolean> storeAddress = new async.job.Completable.ResultSupplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        // Only the captured field text decides the outcome. Empty text returns
                        // false, so nothing is stored and the toast is shown instead.
                        if (!text.equals("")) {
                            AppData.getInstance().getAddress().put("fullAddress", typed);
                            AppData.getInstance().getAddress().put("fullAddressRendered", rendered);
                            return true;
                        }
                        return false;
                    }
                };

                async.job.Completable<Boolean> job = async.job.Jobs.create(storeAddress);
                // The store runs on the default pool, away from the UI thread.
                job.runOn(AppContext.PoolType.DEFAULT);

                // The result is delivered on the UI pool, so startActivity and the toast both run
                // on the main thread.
                job.result().deliverOn(AppContext.PoolType.UI).done(new async.promise.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        if (value) {
                            Intent intent = new Intent();
                            intent.setClass(OtherAddressActivity.this, ContactActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(OtherAddressActivity.this, getText(R.string.please_enter_address), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
    }

    Button confirmButton;

    private void refreshFullAddress() {

        // fullAddress always ends up equal to the field's current text, and empty input stays
        // empty.
        fullAddress = addressInput.getText().toString().equals("") ? "" : addressInput.getText().toString();

        boolean portuguese;

        // With no text, the preview shows just the localized country name, and addressLang keeps
        // whatever value it had last.
        if (fullAddress.equals("")) {
            fullAddressView.setText(AppData.getInstance().getCountry().getLocalizedName());
        } else {
            portuguese = AddressUtils.isPortuguese(fullAddress);
            AppData.getInstance().getAddress().put("addressLang", portuguese ? "P" : "C");
            // Example: for input "abc", if isPortuguese returns true, addressLang becomes "P" and
            // the preview reads "abc, " followed by the Portuguese country name. Otherwise
            // addressLang becomes "C" and the Chinese country name comes first, with no separator.
            fullAddressView.setText(portuguese ? fullAddress + ", " + AppData.getInstance().getCountry().getNamePt() : AppData.getInstance().getCountry().getNameZh() + fullAddress);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_address_step);
        loadExtras();

        initViews();
    }
}
