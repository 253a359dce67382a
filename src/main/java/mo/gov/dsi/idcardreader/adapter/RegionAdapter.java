/*
 * Lists the given regions one per row, each shown by its name in the current language.
 */
package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;

import java.util.List;

import mo.gov.dsi.idcardreader.model.LocalizedRemark;

/**
 * The fixed regions of the region screen.
 */
public class RegionAdapter extends NamedItemAdapter<LocalizedRemark> {

    public RegionAdapter(Context context, int layoutRes, List<LocalizedRemark> regions) {
        super(context, layoutRes, regions);
    }

    @Override
    String nameOf(LocalizedRemark region) {
        return region.getLocalizedName();
    }
}
