/*
 * Collects an eight-character numeric password from an on-screen keypad of ten image keys, stores
 * it in the AppData singleton and opens ReadCardActivity. onCreate creates the empty key list
 * before initViews fills it, because bindDigitTouch types each key's position in that list. The
 * text field is disabled, so the keypad is the only way to enter digits, and onResume clears it
 * each time the screen returns. Header, link and button listeners each ignore taps that come less
 * than 300 ms apart.
 */
package mo.gov.dsi.idcardreader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.AppData;

@SuppressLint("ClickableViewAccessibility")
public class InputPasswordActivity extends BaseActivity implements CameraCallback {

    /**
     * Keys are held in digit order 0 to 9, and a key's index here is the digit it types, so the
     * add order in initDigitViews must stay as it is.
     */
    List<ImageView> digitViews;

    ImageView backButton;

    ImageView logoIcon;

    TextView titleView;

    LinearLayout keypadLayout;

    EditText passwordInput;

    TextView descPwdLink;

    Button cancelButton;

    Button confirmButton;

    Button forgotPwdButton;

    ImageView helpIcon;


    // pressing a digit key appends its position in the list to the password
    private void bindDigitTouch(ImageView digitView) {
        // Returning true consumes every event, so the key goes on to receive its UP or CANCEL and
        // no click handling runs on it.
        digitView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    // The digit is appended on press rather than on release, so one touch adds
                    // exactly one digit however long the key is held, while a colour filter tints
                    // the key.
                    case MotionEvent.ACTION_DOWN:
                        ImageView iv = (ImageView) view;
                        Drawable drawable = iv.getDrawable();
                        drawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        iv.invalidate();
                        // For example, the view found as R.id.digit7 was added eighth, sits at
                        // index 7, and appends "7".
                        int index = digitViews.indexOf(digitView);
                        passwordInput.append(String.valueOf(index));
                        break;

                    // Release or cancel removes the tint so the key looks unpressed again.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        iv = (ImageView) view;
                        iv.getDrawable().clearColorFilter();
                        iv.invalidate();
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    private void initDigitList() {
        digitViews = new ArrayList<ImageView>();
    }

    private void initHeader() {
        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own timestamp, so every button debounces on its own.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // ignore repeated taps within 300 ms
                if ((System.currentTimeMillis() - lastClickTime) < 300) return;
                lastClickTime = System.currentTimeMillis();
                InputPasswordActivity.this.finish();
            }
        });

        // On this screen the shared header's logo and the keypad background are hidden, and the
        // title is set to the password prompt.
        logoIcon = (ImageView) findViewById(R.id.logo_icon);
        logoIcon.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.app_title_textview);
        titleView.setText(R.string.title_input_psw);

        keypadLayout = (LinearLayout) findViewById(R.id.keyboard_bg);
        keypadLayout.setVisibility(View.GONE);

    }

    private void initDigitViews() {
        ImageView digit0 = (ImageView) findViewById(R.id.digit0);
        digitViews.add(digit0);

        ImageView digit1 = (ImageView) findViewById(R.id.digit1);
        digitViews.add(digit1);

        ImageView digit2 = (ImageView) findViewById(R.id.digit2);
        digitViews.add(digit2);

        ImageView digit3 = (ImageView) findViewById(R.id.digit3);
        digitViews.add(digit3);

        ImageView digit4 = (ImageView) findViewById(R.id.digit4);
        digitViews.add(digit4);

        ImageView digit5 = (ImageView) findViewById(R.id.digit5);
        digitViews.add(digit5);

        ImageView digit6 = (ImageView) findViewById(R.id.digit6);
        digitViews.add(digit6);

        ImageView digit7 = (ImageView) findViewById(R.id.digit7);
        digitViews.add(digit7);

        ImageView digit8 = (ImageView) findViewById(R.id.digit8);
        digitViews.add(digit8);

        ImageView digit9 = (ImageView) findViewById(R.id.digit9);
        digitViews.add(digit9);

        for (ImageView kv : digitViews) {
            bindDigitTouch(kv);
        }
    }

    private void initViews() {
        initHeader();

        passwordInput = (EditText) findViewById(R.id.password);
        // Disabled so the system keyboard cannot edit it, while append from the keypad still
        // changes its text.
        passwordInput.setEnabled(false);

        descPwdLink = (TextView) findViewById(R.id.descpwd_link);
        // This link and helpIcon both open DescpwdActivity.
        descPwdLink.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if ((System.currentTimeMillis() - lastClickTime) < 300) return;
                lastClickTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setClass(InputPasswordActivity.this, DescpwdActivity.class);
                startActivity(intent);
            }
        });

        confirmButton = (Button) findViewById(R.id.confirm_button);
        // Confirm hands off to submitPassword, while cancel and the back button just finish this
        // activity.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                if ((System.currentTimeMillis() - lastClickTime) < 300) return;
                lastClickTime = System.currentTimeMillis();
                submitPassword();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if ((System.currentTimeMillis() - lastClickTime) < 300) return;
                lastClickTime = System.currentTimeMillis();
                InputPasswordActivity.this.finish();
            }
        });

        forgotPwdButton = (Button) findViewById(R.id.forget_psw_button);
        forgotPwdButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                if ((System.currentTimeMillis() - lastClickTime) < 300) return;
                lastClickTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setClass(InputPasswordActivity.this, ForgotpwdActivity.class);
                startActivity(intent);
            }
        });

        helpIcon = (ImageView) findViewById(R.id.help_icon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if ((System.currentTimeMillis() - lastClickTime) < 300) return;
                lastClickTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setClass(InputPasswordActivity.this, DescpwdActivity.class);
                startActivity(intent);
            }
        });


        initDigitViews();
    }


    /**
     * An empty or wrong-length entry, such as 7 digits, shows password_error and keeps this
     * screen. Exactly 8 digits are saved to AppData and ReadCardActivity is started, with this
     * activity left underneath it.
     */
    private void submitPassword() {
        String password = passwordInput.getText().toString();
        if (password.equals("") || password.length() != 8) {
            Toast.makeText(InputPasswordActivity.this, R.string.password_error, Toast.LENGTH_LONG).show();
        } else {
            AppData appData = AppData.getInstance();
            appData.setPassword(password);
            Intent intent = new Intent();
            intent.setClass(InputPasswordActivity.this, ReadCardActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_card_password);

        // Order matters: the list must exist before initViews adds keys to it.
        initDigitList();
        initViews();
    }


    @Override
    protected void onResume() {
        // Cleared on every resume, including the return from ReadCardActivity or the help screens,
        // so earlier input is not kept.
        passwordInput.setText("");
        super.onResume();
    }


}
