/*
 * Bundles dialog and form helpers for one screen, built from either an activity or a fragment. The
 * static methods stand alone. The instance methods first call ensureRoot, which lazily resolves a
 * root view (the activity's content_main view or the fragment's view) and a context, then look
 * views up by id under that root. validateView and validateNotEmpty return 1 for an invalid field
 * and 0 otherwise, so results can be summed to count errors. On the fragment path, resolving the
 * root also wires click listeners through the fragment.
 */
package mo.gov.dsi.idcardreader.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.regex.Pattern;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.util.StringUtils;

public class DialogHelper {

    /**
     * rootView and context are resolved lazily by initRoot and then cached; only an explicit
     * container replaces the root.
     */
    private androidx.appcompat.app.AppCompatActivity activity;
    private Fragment fragment;
    private Context context;
    private View rootView;

    public DialogHelper(androidx.appcompat.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    public DialogHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Null title or message and button ids of 0 are left out. A negative button is always added:
     * it reads OK when neither a positive nor a neutral id is given, so both ids 0 yields a single
     * OK dialog, and Cancel otherwise.
     */
    public static void showAlertDialog(Context context,
                                       String title,
                                       String message,
                                       int positiveButtonResId,
                                       int neutralButtonResId,
                                       final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.MyAlertDialog);

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButtonResId != 0) {
            builder.setPositiveButton(positiveButtonResId,
                    listener);
        }
        if (neutralButtonResId != 0) {
            builder.setNeutralButton(neutralButtonResId,
                    listener);
        }

        builder.setNegativeButton(positiveButtonResId == 0
                        && neutralButtonResId == 0
                        ? android.R.string.ok : android.R.string.cancel,
                listener);

        // Back press or touching outside is reported to the listener as BUTTON_NEGATIVE, so a
        // cancel looks the same as pressing the negative button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });


        builder.show();
    }

    /**
     * Disables the view for 500 ms to absorb repeated taps; the no-argument Handler binds to the
     * calling thread's looper, so call this from the UI thread.
     */
    public static void disableBriefly(View widget) {
        widget.setEnabled(false);
        new Handler().postDelayed(() -> widget.setEnabled(true), 500L);
    }

    /**
     * With no pattern, blank text is invalid. Otherwise the pattern is compiled MULTILINE and
     * searched with find, so one matching line is enough: "^\\d+$" accepts "abc\n123" because its
     * second line matches. The error is shown on the TextView itself.
     */
    public int validateView(int viewId, int errorMsg, String pattern) {
        ensureRoot();
        TextView textView = rootView
                .findViewById(viewId);
        boolean invalid =
                pattern != null ? !Pattern
                        .compile(pattern, Pattern.MULTILINE)
                        .matcher(textView.getText().toString())
                        .find() : StringUtils.isBlank(textView.getText().toString());


        if (invalid) {
            // Uses the context that ensureRoot set, so an instance built from an activity works
            // too.
            textView.setError(
                    context.getString(errorMsg));
            return 1;
        }
        return 0;
    }

    public EditText findEditText(int viewId) {
        ensureRoot();
        return rootView.findViewById(viewId);
    }

    public void ensureRoot() {
        initRoot(null);
    }

    public void setTextFromResource(int fieldId, int resId) {
        ensureRoot();
        setText(fieldId, context.getString(resId));
    }

    /**
     * Null text is ignored and leaves the field's current text.
     */
    public void setText(int fieldId, String text) {
        if (text == null) {
            return;
        }
        if (rootView == null) {
            ensureRoot();
        }
        ((TextView) rootView
                .findViewById(fieldId)).setText(text);
    }

    /**
     * Walks every descendant recursively. A child gets the fragment as its click listener if it is
     * a Button or has no click listener yet; below API 15 that test calls performClick, which
     * fires any existing listener. Any exception in this step, such as from the cast, is swallowed
     * and the walk continues.
     */
    public void setupClickListeners(ViewGroup container) {

        for (int i = 0, count = container.getChildCount(); i < count; ++i) {

            final View child = container.getChildAt(i);
            try {
                if (child instanceof Button || (Build
                        .VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ?
                        !child.performClick() :
                        !child.hasOnClickListeners())) {
                    child.setOnClickListener((View.OnClickListener) this.fragment);
                }
            } catch (Exception ignored) {

            }


            if (child instanceof ViewGroup) {

                setupClickListeners((ViewGroup) child);
            }
        }
    }

    public void hideKeyboard(EditText editText) {
        ensureRoot();
        InputMethodManager in = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public int validateNotEmpty(int viewId, int errorMsg) {
        return validateView(viewId, errorMsg, null);
    }

    /**
     * Returns null rather than an empty string for an empty field.
     */
    public String getText(int viewId) {
        ensureRoot();
        TextView textView = rootView.findViewById(viewId);
        return textView.getText().length() == 0 ? null :
                textView.getText().toString();
    }

    /**
     * A non-null container always becomes the root; otherwise the root is resolved only while
     * still null. Click listeners are wired only on the fragment path of that lookup, so a
     * supplied container skips the wiring.
     */
    public void initRoot(ViewGroup container) {
        if (container != null) {
            this.rootView = container;
        }
        if (rootView == null) {
            if (fragment == null) {
                rootView = activity
                        .findViewById(R.id.content_main);
            } else {
                rootView = fragment.getView();
                setupClickListeners((ViewGroup) rootView);
            }
        }
        if (context == null) {
            context = (fragment == null ? activity : fragment.getActivity()).getBaseContext();
        }
    }

}
