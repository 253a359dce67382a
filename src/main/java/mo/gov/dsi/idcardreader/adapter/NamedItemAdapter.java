package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List rows that are a single TextView showing each item's name in the current language.
 */
abstract class NamedItemAdapter<T> extends ArrayAdapter<T> {

    NamedItemAdapter(Context context, int layoutRes, List<T> items) {
        super(context, layoutRes, items);
    }

    abstract String nameOf(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView or the cast fails. The text super sets from
        // toString is replaced by the name.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(nameOf(getItem(position)));
        return view;
    }
}
