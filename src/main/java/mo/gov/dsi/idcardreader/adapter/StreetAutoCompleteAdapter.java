/*
 * Searches the server for streets of the session's district as the user types. Each street is
 * built together with its buildings, so picking a street also supplies its building list.
 */
package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.model.LocalizedItem;
import mo.gov.dsi.idcardreader.model.Region;
import mo.gov.dsi.idcardreader.util.DelayAutoCompleteTextView;

/**
 * Streets of the chosen region whose name contains the typed text, each with its buildings.
 */
public class StreetAutoCompleteAdapter extends LookupAdapter<Region> {

    public StreetAutoCompleteAdapter(Context context, DelayAutoCompleteTextView input, int layoutRes, List<Region> streets) {
        super(context, layoutRes, streets);
    }

    @Override
    String nameOf(Region street) {
        return street.getLocalizedName();
    }

    @Override
    String link() {
        return AppData.getInstance().getQueryStreet();
    }

    @Override
    Map<String, Object> query(String typed) {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("keyword", typed);
        // Only the district narrows the search. A null district fails inside fetch and comes out
        // as a wrapped exception.
        query.put("region", AppData.getInstance().getDistrict().getRemark());
        return query;
    }

    @Override
    String listKey() {
        return "streets";
    }

    @Override
    Region toItem(Map row) {
        Region street = new Region();
        street.code = text(row, "code");
        street.nameZh = text(row, "nameZh");
        street.namePt = text(row, "namePt");
        street.nameEn = text(row, "nameEn");
        street.items = new ArrayList<LocalizedItem>();
        // Every row needs a buildings list. A missing list fails the whole fetch, while an empty
        // one gives a street with no buildings.
        for (Object building : (List) row.get("buildings")) {
            street.items.add(BuildingAutoCompleteAdapter.building((Map) building));
        }
        return street;
    }
}
