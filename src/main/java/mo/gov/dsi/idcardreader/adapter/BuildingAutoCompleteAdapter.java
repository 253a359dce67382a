/*
 * Turns the typed text into a building search limited to the session's district and street. Each
 * returned row becomes a LocalizedItem that carries a code and its three names.
 */
package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.model.LocalizedItem;
import mo.gov.dsi.idcardreader.model.Region;
import mo.gov.dsi.idcardreader.util.DelayAutoCompleteTextView;

/**
 * Buildings of the chosen region (and street, when it has a code) whose name contains the typed
 * text.
 */
public class BuildingAutoCompleteAdapter extends LookupAdapter<LocalizedItem> {

    public BuildingAutoCompleteAdapter(Context context, DelayAutoCompleteTextView input, int layoutRes, List<LocalizedItem> buildings) {
        super(context, layoutRes, buildings);
    }

    /**
     * StreetAutoCompleteAdapter also uses this mapping for the buildings nested in each street
     * row. Any missing field becomes an empty string through text.
     */
    static LocalizedItem building(Map row) {
        LocalizedItem building = new LocalizedItem();
        building.code = text(row, "code");
        building.nameZh = text(row, "nameZh");
        building.namePt = text(row, "namePt");
        building.nameEn = text(row, "nameEn");
        return building;
    }

    @Override
    String nameOf(LocalizedItem building) {
        return building.getLocalizedName();
    }

    @Override
    String link() {
        return AppData.getInstance().getQueryBuilding();
    }

    @Override
    Map<String, Object> query(String typed) {
        Region street = AppData.getInstance().getStreet();
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("keyword", typed);
        // The district has to be chosen before typing. A null district fails here, inside fetch's
        // try block, and comes out as the wrapped runtime exception.
        query.put("region", AppData.getInstance().getDistrict().getRemark());
        // If no street is set, or the street has no code, the request sends an empty string rather
        // than leaving the field out.
        query.put("street", street == null || street.getCode() == null ? "" : street.getCode());
        return query;
    }

    @Override
    String listKey() {
        return "buildings";
    }

    @Override
    LocalizedItem toItem(Map row) {
        return building(row);
    }
}
