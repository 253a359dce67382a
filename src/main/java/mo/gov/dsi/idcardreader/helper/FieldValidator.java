/*
 * Marks a required text field invalid on its enclosing TextInputLayout, found as the EditText's
 * grandparent, and hides the keyboard when the check fails.
 */
package mo.gov.dsi.idcardreader.helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class FieldValidator {

    private Context context;

    public FieldValidator(Context context) {
        this.context = context;
    }

    private void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The value is trimmed, so whitespace-only input counts as empty. On success the error is
     * disabled rather than just cleared, which also drops its reserved space. Fails with a
     * ClassCastException if the grandparent is not a TextInputLayout.
     */
    public Boolean validateRequired(EditText editText, String errorString) {
        TextInputLayout parent = (TextInputLayout) editText.getParent().getParent();
        String value = editText.getText().toString().trim();
        if (value.isEmpty()) {
            parent.setError(errorString);
            hideKeyboard(editText);
            return false;
        } else {
            parent.setErrorEnabled(false);
            return true;
        }
    }

}
