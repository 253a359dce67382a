/*
 * A spinner that opens a checkbox dialog over a JSONArray of items instead of a dropdown, keeping
 * one checked flag per item. Its own adapter holds a single summary string of the ticked labels,
 * rebuilt on each tick. Each tick also calls the OnItemSelectedListener so the owner can read
 * getSelectedItems. setItems must run before the spinner is clicked or queried, since items and
 * checked start as null.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.Arrays;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.helper.LanguageHelper;

import org.json.JSONArray;

public class MultiSelectionSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener {
    private boolean multiSelect;
    JSONArray items = null;
    /**
     * Parallel to items: checked[i] is true when items[i] is ticked. setItems reallocates it to
     * the new length.
     */
    boolean[] checked = null;
    /**
     * Holds exactly one entry, the summary text shown in the closed spinner.
     */
    ArrayAdapter adapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context,
                R.layout.multi_selection_spinner_item);
        super.setAdapter(adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<String>(context,
                R.layout.multi_selection_spinner_item);
        super.setAdapter(adapter);
    }

    private String getItemLabel(int index) {
        return LanguageHelper.getLocalizedName(items.optJSONObject(index));
    }

    /**
     * Ticks on items 0 and 2, labelled A and C, give "A, C"; the flag puts ", " only between
     * labels.
     */
    private String getSelectedText() {
        StringBuilder message = new StringBuilder();
        boolean delimiter = false;
        for (int i = 0; i < items.length(); i++) {
            if (checked[i]) {
                if (delimiter) {
                    message.append(", ");
                }
                delimiter = true;
                message.append(getItemLabel(i));
            }
        }
        return message.toString();
    }

    public void setItems(JSONArray items, boolean multiSelect) {
        this.items = items;
        this.multiSelect = multiSelect;
        checked = new boolean[this.items.length()];
        adapter.clear();
        // A blank single entry makes the closed spinner show nothing until the first tick.
        adapter.add("");
        Arrays.fill(checked, false);
    }

    public JSONArray getSelectedItems() {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (checked[i]) {
                result.put(items.optJSONObject(i));
            }
        }
        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Rejects a tick before setItems or beyond the current item count.
        if (checked == null || which >= checked.length) {
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");
        }
        checked[which] = isChecked;
        adapter.clear();
        adapter.add(getSelectedText());
        // The single adapter entry keeps the selection at position 0, so the spinner would not
        // report a change itself. The listener is called directly instead, with position 0.
        getOnItemSelectedListener().onItemSelected(this, getSelectedView(), 0, 0);
    }

    @Override
    public boolean performClick() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        String[] labels = new String[this.items.length()];
        for (int i = 0; i < this.items.length(); i++) {
            labels[i] = getItemLabel(i);
        }
        if (multiSelect) {
            // Passing checked makes the dialog open with the current ticks, and each click arrives
            // at onClick above.
            builder.setMultiChoiceItems(labels, checked, this);
        } else {
            // Single mode clears every flag before ticking the chosen item, so at most one stays
            // ticked. The dialog opens with item 0 marked.
            builder.setSingleChoiceItems(labels, 0, (dialog, which) -> {
                Arrays.fill(checked, false);
                onClick(dialog, which, true);
            });
        }
        // OK only closes the dialog, because each click has already been applied.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Refuses outside adapters so the summary adapter stays in use. The constructors call
        // super.setAdapter to bypass this.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

}
