/*
 * Collects an eight-character ID and an eight-digit yyyyMMdd birth date, asks the keep-alive
 * service for the holder's contact record, and on success adds the result to the item list from
 * the app state, then opens the list screen. onResume loads that list into suserList, which the
 * submit callback later appends to. The birth date field opens the shared DatePickerFragment on a
 * click or on gaining focus. The fragment's callback writes the chosen day back in the yyyyMMdd
 * form that validation and submission expect.
 */
package mo.gov.dsi.idcardreader.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import async.promise.ErrorCallback;
import async.promise.Promise;
import async.promise.ResultCallback;
import android.app.DatePickerDialog.OnDateSetListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.model.NameValuePair;
import mo.gov.dsi.idcardreader.util.StringUtils;

public class AddSuserActivity extends BaseActivity implements ContentMarker, ActivityMarker {

    ImageView backButton;
    ImageView hiddenIcon;
    TextView titleView;
    LinearLayout bottomLayout;

    LinearLayout contentLayout;
    EditText idInput;
    EditText birthDateInput;
    Button cancelButton;
    Button submitButton;

    /**
     * Read from the app state on every resume; a successful submit appends to this list.
     */
    List<NameValuePair> suserList;

    /**
     * One fragment instance serves every picker opened from this screen, so each showPicker call
     * replaces the calendar and listener it holds.
     */
    private DatePickerFragment datePickerFragment = new DatePickerFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_suser);

        this.bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //hide keyboard at begin
        this.idInput.clearFocus();
        this.contentLayout.requestFocus();

        // Read again each time the screen comes back, so the submit callback appends to the list
        // the state holds at that moment.
        suserList = AppContext.getInstance().getState().getItems();
    }

    private void showDatePicker(final View target) {
        final EditText targetText = (EditText) target;
        final Calendar c = Calendar.getInstance();
        // For the birth date field the picker opens nine years before today, on the same month and
        // day: a current year of Y opens on year Y-9.
        if(target == birthDateInput) c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 9);
        // A non-blank field that parses as yyyyMMdd overrides that default, so the picker reopens
        // on the value already entered. A parse failure is caught, and the default stays.
        if(!StringUtils.isBlank(targetText.getText().toString())){
            try{
                SimpleDateFormat postSdf = new SimpleDateFormat("yyyyMMdd");
                c.setTime(postSdf.parse(targetText.getText().toString()));
            } catch (Exception e) {}
        }

        //弹出日期选择框 打开DatePickerDialog
        this.datePickerFragment.showPicker(this, c, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so they pass through
                // unchanged. Year 2001, month 2 and day 5 is written as "20010305".
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                targetText.setText(new SimpleDateFormat("yyyyMMdd").format(c.getTime()));
            }

        });
    }

    /**
     * Checks the birth date in three steps and shows its own toast on the first failure. An empty
     * field gives birthdate_present. Anything that is not exactly eight digits gives
     * error_flower_birthday, and so does a string the yyyyMMdd parser rejects. Returns true only
     * when all three checks pass.
     */
    private boolean validateBirthDate() {

        if (this.birthDateInput.getText().toString().equals("")) {
            Toast.makeText(AddSuserActivity.this, R.string.birthdate_present, Toast.LENGTH_LONG).show();
            return false;
        }

        //Check TextBox value is match to condition
        if (this.birthDateInput.getText().toString().length() != 8 || !org.apache.commons.lang3.StringUtils.isNumeric(this.birthDateInput.getText().toString())) {
            Toast.makeText(AddSuserActivity.this, R.string.error_flower_birthday, Toast.LENGTH_LONG).show();
            return false;
        }

        SimpleDateFormat postSdf = new SimpleDateFormat("yyyyMMdd");

        try {
            postSdf.parse(this.birthDateInput.getText().toString());
        } catch (ParseException e) {
            Toast.makeText(AddSuserActivity.this, R.string.error_flower_birthday, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Checks the ID, then the birth date, and stops at the first failure. An ID failure sets
     * messageId and falls through to the single toast at the end. A birth date failure returns at
     * once, because validateBirthDate has already shown its toast, so each attempt shows at most
     * one message.
     */
    private boolean validateInputs() {

        int messageId;
        if (this.idInput.getText().toString().equals("")) {
            messageId = R.string.id_present;
        } else if(this.idInput.getText().toString().length() != 8){
            messageId = R.string.error_flower_id;
        } else if(!this.validateBirthDate()) {
            return false;
        } else {
            return true;
        }

        Toast.makeText(AddSuserActivity.this, messageId, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Wires the shared top bar: back closes the screen, the extra icon and the footer are hidden,
     * and the title shows the add string.
     */
    private void bindHeader() {
        //binding back button and adding listener
        this.backButton = (ImageView) this.findViewById(R.id.imageBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                // A click within 300 ms of the last accepted click is dropped. lastClickTime moves
                // only on an accepted click, so clicks at 1000, 1200 and 1350 ms fire at 1000 and
                // 1350.
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                AddSuserActivity.this.finish();
            }
        });

        //binding hidden icon and hide it
        this.hiddenIcon = (ImageView) this.findViewById(R.id.imageHiddenIcon);
        this.hiddenIcon.setVisibility(View.GONE);


        //binding title
        this.titleView = (TextView) this.findViewById(R.id.txtTitle);
        this.titleView.setText(R.string.add);

        //hide footer
        this.bottomLayout = (LinearLayout) this.findViewById(R.id.layout_bottom);
        this.bottomLayout.setVisibility(View.GONE);
    }

    private void bindViews() {

        this.bindHeader();

        //binding content layout to clear focus when nothing focused
        this.contentLayout = (LinearLayout) this.findViewById(R.id.contentLayout);

        this.idInput = (EditText) this.findViewById(R.id.idInput);
        this.birthDateInput = (EditText) this.findViewById(R.id.birthDateInput);

        //set date picker dialog
        View.OnClickListener datePickerListener = new View.OnClickListener() {
            // Same 300 ms guard as the buttons, with its own timestamp for this listener.
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                showDatePicker(v);
            }
        };

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Only gaining focus opens the picker; losing focus does nothing.
                if (!hasFocus) return;

                showDatePicker(v);
            }
        };

        this.birthDateInput.setOnClickListener(datePickerListener);
        this.birthDateInput.setOnFocusChangeListener(focusChangeListener);

        //binding cancel button and adding listener
        this.cancelButton = (Button) this.findViewById(R.id.cancelButton);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                AddSuserActivity.this.finish();
            }
        });

        //binding submit button and adding listener
        this.submitButton = (Button) this.findViewById(R.id.submitButton);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) return;
                lastClickTime = System.currentTimeMillis();

                // Both values are read before validation and captured as finals, so the callbacks
                // use what was submitted even if the fields change while the request is pending.
                final String idNumber = AddSuserActivity.this.idInput.getText().toString();
                final String birthDate = AddSuserActivity.this.birthDateInput.getText().toString();

                if (!AddSuserActivity.this.validateInputs()) return;

                // deliverOn(UI) runs the done and fail callbacks on the UI pool, where the toasts
                // and the activity start below are made.
                Promise<Map, Throwable, Void> p =
                        AppContext.getInstance().getKeepAlive().fetchContactInfo(idNumber,birthDate)
                                .deliverOn(AppContext.PoolType.UI);

                p.done(new ResultCallback<Map>() {
                    @Override
                    public void onResult(Map result) {

                        // A null result is reported the same way as a failed request, as
                        // UNEXPECTED_ERROR.
                        if(result == null){
                            Toast.makeText(AppContext.getInstance().getContext(),"UNEXPECTED_ERROR",Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only a "type" of "success" adds the user. Any other value shows the
                        // message stored under "ERROR_MSG_" followed by the current language code.
                        if(StringUtils.equal((String) result.get("type"),"success")){
                            // The entry is built from the ID number and the birth date with any
                            // "/" removed. Validation already demands eight digits, so nothing is
                            // removed in practice. The encoded string from the result is then set
                            // as its value.
                            NameValuePair newUser = new NameValuePair(idNumber, org.apache.commons.lang3.StringUtils.replace(birthDate.toString(), "/", ""));
                            newUser.setValue((String) result.get("encoded"));
                            suserList.add(newUser);

                            final Intent intent = new Intent();
                            intent.setClass(AddSuserActivity.this, SuserlistActivity.class);
                            // This screen is not finished here, so it stays on the back stack
                            // below the list screen.
                            AddSuserActivity.this.startActivity(intent);
                        }else{
                            Toast.makeText(AppContext.getInstance().getContext(),(String) result.get("ERROR_MSG_"+ AppData.instance.language),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                p.fail(new ErrorCallback<Throwable>() {
                    @Override
                    public void onError(Throwable error) {
                        // The stack trace is printed only while ReaderFlags reports a connection;
                        // the toast is shown either way.
                        if (ReaderFlags.getInstance().isConnected()){
                            error.printStackTrace();
                        }
                        Toast.makeText(AppContext.getInstance().getContext(),"UNEXPECTED_ERROR",Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The calendar and listener live only in fields, not in the arguments bundle. A fragment
     * recreated by the system has neither, so its dialog starts on today and a date picked in it
     * is not written back.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Set by showPicker and cleared by onDateSet after its first delivery.
         */
        private OnDateSetListener listener;
        /**
         * Set by showPicker and read by onCreateDialog for the dialog's starting date.
         */
        private Calendar calendar;

        /**
         * 显示date picker的快捷方法
         */
        public void showPicker(FragmentActivity activity, Calendar calendar,
                               OnDateSetListener listener) {
            // A null calendar falls back to the current date.
            if (null == calendar) {
                calendar = Calendar.getInstance();
            }
            this.calendar = calendar;
            this.listener = listener;
            // Both fields are set before show, because onCreateDialog reads calendar when the
            // dialog is built.
            show(activity.getSupportFragmentManager(), "datePicker");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Falls back to today when calendar was never set on this instance.
            final Calendar c = null != calendar ? calendar : Calendar.getInstance();
            //确定显示时各项的默认值
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            //用默认值创建一个日期选择dialog
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * 用户选定了一个日期之后的处理
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {
            // The listener is cleared before it is called, so one showPicker call delivers at most
            // one date. A later date set before the next showPicker reaches no one.
            OnDateSetListener l = listener;
            listener = null;
            if (null != l) {
                l.onDateSet(view, year, month, day);
            }
        }
    }
}
