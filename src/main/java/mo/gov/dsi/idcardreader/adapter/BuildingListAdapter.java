/*
 * Lists the buildings already held for a street, one name per row in the current language. It does
 * no server look-up.
 */
package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;

import java.util.List;

import mo.gov.dsi.idcardreader.model.LocalizedItem;

/**
 * The buildings of the chosen street.
 */
public class BuildingListAdapter extends NamedItemAdapter<LocalizedItem> {

    public BuildingListAdapter(Context context, int layoutRes, List<LocalizedItem> buildings) {
        super(context, layoutRes, buildings);
    }

    @Override
    String nameOf(LocalizedItem building) {
        return building.getLocalizedName();
    }
}
