package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mo.gov.dsi.idcardreader.model.Country;

/**
 * The countries of the "Other" dialog; the filter keeps those whose Chinese or Portuguese name
 * contains the typed text.
 */
public class FilterableRegionAdapter extends NamedItemAdapter<Country> {

    private final List<Country> allCountries;

    public FilterableRegionAdapter(Context context, int layoutRes, List<Country> countries) {
        super(context, layoutRes, new ArrayList<Country>(countries));
        this.allCountries = countries;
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
                String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Country> matches = new ArrayList<Country>();
                for (Country country : allCountries) {
                    if (contains(country.getNameZh(), typed) || contains(country.getNamePt(), typed)) {
                        matches.add(country);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setNotifyOnChange(false);
                clear();
                addAll((List<Country>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String name, String typed) {
        return name != null && name.toLowerCase(Locale.ROOT).contains(typed);
    }
}
