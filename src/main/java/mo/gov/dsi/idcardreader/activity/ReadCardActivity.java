/*
 * Waits for an ID card tapped on the phone and runs its authentication. Foreground NFC dispatch is
 * switched on in onResume and off in onPause, so tag intents reach onNewIntent, then handleIntent,
 * and then readCardAsync on the default pool. performRead sets the isReading flag under lock,
 * connects and checks the IsoDep tech, stores it in AppData and calls startCardRead. startCardRead
 * shows a progress dialog and runs CardAuthenticator on the IO pool; a successful result opens
 * TermsActivity as a fresh task. isReading is shared across threads, is only touched under lock,
 * and is cleared on every path that ends a read attempt.
 */
package mo.gov.dsi.idcardreader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.auth.CardAuthenticator;
import mo.gov.dsi.idcardreader.thirdparty.GifImageView;
import mo.gov.dsi.idcardreader.util.Callback;
import mo.gov.dsi.idcardreader.util.StreamUtils;

/**
 * 读卡界面
 */
public class ReadCardActivity extends BaseActivity implements CameraCallback {
    private GifImageView gifView;

    NfcAdapter nfcAdapter;

    ImageView backButton, hiddenIcon;
    TextView titleText, statusText;
    LinearLayout contentLayout;

    ProgressDialog progressDialog;

    /**
     * Guards isReading, which the UI thread, the default pool and the IO pool all read or write.
     */
    private final Object lock = new Object();

    private boolean isReading = false;

    private IsoDep connectIsoDep(Tag tag) throws IOException {
        // IsoDep.get returns null for a tag without ISO-DEP support, and checkIsoDep treats that
        // as "not an ID card".
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null && !isoDep.isConnected()) {
            isoDep.connect();
            // The 5000 ms timeout is set only when this call opens the connection; a tag that is
            // already connected keeps its existing timeout.
            isoDep.setTimeout(5000);
        }
        return isoDep;
    }

    public static void enableNfcDispatch(Activity activity, NfcAdapter nfcAdapter) {
        // create an intent with tag data and deliver to this activity
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // set an intent filter for all MIME based dispatches
        IntentFilter ndef = createNdefFilter();
        IntentFilter tech = createTechFilter();

        // include the Intent filters
        IntentFilter[] intentFiltersArray = new IntentFilter[]{ndef, tech};

        // include the desired tech-lists
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        // Each inner array is a separate alternative, so a tag that exposes any one of these four
        // techs matches.
        String[][] techFilter = new String[][]{new String[]{IsoDep.class.getName()},
                new String[]{NfcA.class.getName()},
                new String[]{NfcB.class.getName()},
                new String[]{NfcF.class.getName()}
        };

        // enable this activity to be the first to respond
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techFilter);
    }

    private void showToast(Context context, String msg) {
        // Posted to the UI thread because callers run on pool threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showErrorDialog(final Context context, final String title, final String msg, final String stack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddressUtils.showMessageDialog(context, title, msg, stack);
            }
        });
    }

    /**
     * Reading runs off the main thread; any exception from performRead is shown as a toast after
     * the reading flag has been cleared.
     */
    private void readCardAsync(final Intent intent) {
        AppContext.getInstance().runDefault(new Runnable() {
            @Override
            public void run() {
                try {
                    performRead(intent);
                } catch (Exception ex) {
                    showToast(ReadCardActivity.this, ex.toString());
                }
            }
        });
    }

    private boolean checkIsoDep(IsoDep isoDep) {
        if (isoDep == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ReadCardActivity.this, getString(R.string.not_chinese_id_card) + "(not IsoDep tag)", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        } else {
            // 0x105 is 261 bytes. A tag limited to that or less is refused, because as the toast
            // says it cannot take extended-length APDUs.
            if (isoDep != null && isoDep.getMaxTransceiveLength() <= 0x105) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReadCardActivity.this, getString(R.string.not_chinese_id_card) + "(extended length apdu not supported)", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    public static void disableNfcDispatch(Activity activity, NfcAdapter nfcAdapter) {
        nfcAdapter.disableForegroundDispatch(activity);
    }

    private void performRead(Intent intent) throws IOException {
        // The check and the set happen together under the lock, so if two tag intents arrive close
        // together, the second returns here without reading.
        synchronized (lock) {
            if (isReading) {
                return;
            }
            isReading = true;
        }

        try {
            // Tag is obtained from intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            IsoDep isoDep = connectIsoDep(tag);

            if (checkIsoDep(isoDep)) {
                AppData.getInstance().setIsoDep(isoDep);

                // the reading flag stays set here; the started read resets it when done
                if (AddressUtils.canReadCard(this)) {
                    startCardRead();
                    return;
                } else {
                    showErrorDialog(this, "", getString(R.string.other_app_nfc_reading), "");
                }
            } else if (isoDep != null) {
                // A refused tag is closed so its connection is not left open.
                isoDep.close();
            }
        } catch (Throwable e) {
            // Any failure clears the flag before rethrowing, so a later tap can start a new read;
            // readCardAsync turns the exception into a toast.
            synchronized (lock) {
                isReading = false;
            }
            throw e;
        }
        // Reached when checkIsoDep refused the tag or another app holds NFC reading.
        synchronized (lock) {
            isReading = false;
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        try {
            // Only NDEF- or tech-discovered intents start a read; any other action just shows the
            // "not an ID card" toast.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                readCardAsync(intent);
            } else {
                Toast.makeText(this, getText(R.string.not_chinese_id_card), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void startCardRead() {
        showProgressDialog();

        AppContext.getInstance().runOn(new Runnable() {
            @Override
            public void run() {
                try {
                    // A one-element array lets the callback read the start time, which is set
                    // after the callback is built.
                    final long[] startTimeHolder = new long[]{0};

                    Callback cb = new Callback() {
                        @Override
                        public void onError(String message, String retry) {

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            showErrorDialog(ReadCardActivity.this, getString(R.string.nfc_card_reading), message, retry);
                        }

                        @Override
                        public void onResult(Object result) {
                            // For example, a start at 1000 ms and a result at 4200 ms gives 3200
                            // ms, which is toasted only when ReaderFlags reports connected.
                            final long readingTime = System.currentTimeMillis() - startTimeHolder[0];

                            if (ReaderFlags.getInstance().isConnected()) {
                                showToast(ReadCardActivity.this, "read card take: " + readingTime);
                            }

                            markCardRead();

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.setClass(ReadCardActivity.this, TermsActivity.class);
                            // These flags make TermsActivity the root of a new task, clearing this
                            // screen from the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    };

                    startTimeHolder[0] = System.currentTimeMillis();

                    CardAuthenticator authenticator = new CardAuthenticator(cb, ReadCardActivity.this) {
                        @Override
                        public void onProgress(final int progress) {
                            super.onProgress(progress);
                            // Progress updates are posted to the main thread because the dialog
                            // may only be touched there; a failing setProgress is logged and
                            // dropped.
                            AppContext.getInstance().postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.setProgress(progress);
                                    } catch (Exception ex) {
                                        Log.e(ReadCardActivity.class.getName(), ex.getMessage(), ex);
                                    }
                                }
                            });
                        }
                    };

                    authenticator.authenticate();
                } catch (Throwable e) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintStream(bout));

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(ReadCardActivity.this, getString(R.string.nfc_card_reading), getString(R.string.card_auth_failed), "");
                } finally {
                    // When authenticate returns or throws, the flag is cleared here; this is the
                    // release that performRead leaves to the started read.
                    synchronized (lock) {
                        isReading = false;
                    }
                }
            }
        }, AppContext.PoolType.IO);
    }

    private static IntentFilter createNdefFilter() {
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked exception is rethrown unchecked, so the static caller needs no throws
            // clause.
            throw new RuntimeException("Check your mime type.");
        }
        return ndef;
    }

    private static IntentFilter createTechFilter() {
        return new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
    }

    @SuppressLint("InlinedApi")
    private void initNfcAdapter() {
        // This is null on devices without NFC, which onResume and onPause both allow for.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            private long lastClick = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClick < 300L) {
                    return;
                }
                lastClick = System.currentTimeMillis();
                ReadCardActivity.this.finish();
            }
        });

        hiddenIcon = (ImageView) findViewById(R.id.hidden_icon);
        hiddenIcon.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.activate_nfc_read_card);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        // The content area is hidden on this screen; only the title, status text and animation
        // remain.
        contentLayout.setVisibility(View.GONE);
    }

    private void initLayout() {
        bindViews();
        statusText = (TextView) findViewById(R.id.reading_status_text);
        gifView = (GifImageView) findViewById(R.id.nfc_gif);
        // The animation is read into memory in full from a raw resource and handed to the GIF view
        // as bytes.
        byte[] blob = StreamUtils.readBytes(getResources().openRawResource(R.raw.nfc_lighting));
        gifView.setBytes(blob);
    }

    //Show progress dialog
    private void showProgressDialog() {
        AppContext.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // A fresh dialog is made for each read; it cannot be cancelled and shows progress
                // out of 100.
                progressDialog = new ProgressDialog(ReadCardActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getText(R.string.please_do_not_move_card));
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_card);

        initNfcAdapter();
        initLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Dispatch has to be turned off while paused; a null adapter raises an exception here,
            // which is ignored.
            disableNfcDispatch(this, nfcAdapter);
        } catch (Exception e) {
            //ignore
        }
        try {
            gifView.stopAnimation();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onResume() {
        super.onResume();
        gifView.startAnimation();

        // When NFC is missing or switched off, the NFC settings screen is opened after the toast.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            Toast.makeText(this, getText(R.string.nfc_disabled), Toast.LENGTH_LONG).show();
            startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
        }

        synchronized (lock) {
            // The prompt is reset only when no read is running, so the status of a read in
            // progress is not overwritten.
            if (!isReading) {
                statusText.setText(R.string.please_put_the_card_on);
            }
        }

        if (nfcAdapter != null) {
            enableNfcDispatch(this, nfcAdapter);
        }
    }
}
