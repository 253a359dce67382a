/*
 * Backs an auto-complete box with a server search. Each typed text becomes a request built from
 * the subclass's link and query fields, and each row under the subclass's list key becomes an item
 * through toItem. The filter runs the request on its worker thread and swaps the results into the
 * adapter. When a suggestion is picked, its localized name is written back into the box.
 */
package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;
import android.widget.Filter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mo.gov.dsi.idcardreader.util.JsonUtils;
import mo.gov.dsi.idcardreader.util.RuntimeExceptions;
import mo.gov.dsi.idcardreader.util.StreamUtils;
import mo.gov.dsi.idcardreader.util.WebFetcher;

/**
 * Suggestions fetched from a server link as the user types: the query travels and the answer comes
 * back through the session codec, like the other contact-update requests.
 */
abstract class LookupAdapter<T> extends NamedItemAdapter<T> {

    LookupAdapter(Context context, int layoutRes, List<T> items) {
        super(context, layoutRes, items);
    }

    /** The link the sign-in gave for this look-up. */
    abstract String link();

    /** The fields sent for the typed text. */
    abstract Map<String, Object> query(String typed);

    /** The key of the answer's list. */
    abstract String listKey();

    abstract T toItem(Map row);

    /**
     * The query JSON is encoded with WebFetcher's codec, URL-encoded as form field p and posted.
     * The reply is decoded with the same codec and then parsed. Any failure, including a reply
     * that lacks the list key, is rethrown as a runtime exception.
     */
    List<T> fetch(String typed) {
        try {
            String p = WebFetcher.codec.encode(JsonUtils.toJson(query(typed)));
            Map answer = JsonUtils.parseJson(WebFetcher.codec.decode(StreamUtils.readUtf8(WebFetcher.postRequest(
                    "https://api.example/contactinfo_v2/" + link(), "p=" + URLEncoder.encode(p, "utf-8")))));
            List<T> items = new ArrayList<T>();
            for (Object row : (List) answer.get(listKey())) {
                items.add(toItem((Map) row));
            }
            return items;
        } catch (Exception e) {
            throw RuntimeExceptions.wrap(e);
        }
    }

    /**
     * A missing or null field reads as an empty string; any other value is turned into text with
     * toString.
     */
    static String text(Map row, String key) {
        Object value = row.get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Null or empty text sends no request and leaves values null.
                if (constraint != null && constraint.length() > 0) {
                    List<T> items = fetch(constraint.toString());
                    results.values = items;
                    results.count = items.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When there are no values, the current suggestions are kept rather than cleared.
                if (results.values == null) {
                    return;
                }
                setNotifyOnChange(false);
                clear();
                addAll((List<T>) results.values);
                notifyDataSetChanged();
            }

            @Override
            @SuppressWarnings("unchecked")
            public CharSequence convertResultToString(Object resultValue) {
                return nameOf((T) resultValue);
            }
        };
    }
}
