/*
 * Shows countries and narrows them through the local country database as the user types. Each
 * search's matches replace the whole list.
 */
package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.countrydb.CountryDao;
import mo.gov.dsi.idcardreader.model.Country;

/**
 * The countries of the "Other" dialog; the filter asks the country database for those whose
 * Chinese or Portuguese name contains the typed text.
 */
public class FilterableRegionAdapter extends NamedItemAdapter<Country> {

    public FilterableRegionAdapter(Context context, int layoutRes, List<Country> countries) {
        // The list is copied because the filter clears and refills the adapter's backing list.
        // This leaves the caller's list untouched.
        super(context, layoutRes, new ArrayList<Country>(countries));
    }

    @Override
    String nameOf(Country country) {
        return country.getLocalizedName();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // This runs on the filter's worker thread. A fresh DAO is opened for each search,
                // and the finally block closes it even when the search throws.
                CountryDao dao = new CountryDao(getContext());
                List<Country> matches;
                try {
                    dao.open();
                    // A null constraint becomes an empty string, and surrounding spaces are
                    // trimmed, so "  Ma " searches for "Ma".
                    matches = dao.searchCountries(constraint == null ? "" : constraint.toString().trim());
                } finally {
                    dao.closeDatabase();
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Change notices are held back while the list is cleared and refilled, so the view
                // redraws only once, at notifyDataSetChanged.
                setNotifyOnChange(false);
                clear();
                addAll((List<Country>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
