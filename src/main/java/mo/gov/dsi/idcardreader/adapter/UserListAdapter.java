package mo.gov.dsi.idcardreader.adapter;

import android.content.Context;

import java.util.List;

import mo.gov.dsi.idcardreader.model.NameValuePair;

/**
 * The dependants added for this update: id number and birth date.
 */
public class UserListAdapter extends NamedItemAdapter<NameValuePair> {

    public UserListAdapter(Context context, int layoutRes, List<NameValuePair> users) {
        super(context, layoutRes, users);
    }

    /**
     * First and second are joined by two spaces, e.g. id number then birth date.
     */
    @Override
    String nameOf(NameValuePair user) {
        return user.getFirst() + "  " + user.getSecond();
    }
}
