package mo.gov.dsi.idcardreader.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

import mo.gov.dsi.idcardreader.helper.DialogHelper;
import mo.gov.dsi.idcardreader.util.network.VolleyManager;

/**
 * A screen shown in a BaseAppActivity: its view is the layout the subclass sets in onInitViews
 * (or earlier, in onCreate); every click in it reaches onClick unless a view has its own
 * listener, and the host shows title (or titleResId) while it is resumed.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Names the runtime subclass, not BaseFragment.
     */
    protected final String TAG = getClass().getSimpleName();
    protected String title;
    protected int titleResId;
    protected View rootView;
    protected DialogHelper formHelper = new DialogHelper(this);

    /**
     * Subclasses set their layout here with setContentLayout and look up their views.
     */
    protected void onInitViews(Bundle savedInstanceState) {
    }

    /**
     * Runs once the host activity has been created.
     */
    public void onPostCreate(Bundle savedInstanceState) {
    }

    protected void setContentLayout(int layoutResId) {
        // Inflated without a parent, so the root's own layout_ attributes are dropped and the
        // container decides its size.
        rootView = getLayoutInflater().inflate(layoutResId, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unless a layout is set here or earlier, rootView stays null and the fragment has no
        // view.
        onInitViews(savedInstanceState);
        // Only a ViewGroup root gets the helper and click wiring. A single-view root is returned
        // as it is.
        if (rootView instanceof ViewGroup) {
            formHelper.initRoot((ViewGroup) rootView);
            formHelper.setupClickListeners((ViewGroup) rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // title wins over titleResId. With neither set, the activity keeps its current title.
        if (title != null) {
            getActivity().setTitle(title);
        } else if (titleResId != 0) {
            getActivity().setTitle(titleResId);
        }
    }

    /**
     * The layout's view is given while onInitViews runs too, before the fragment holds it.
     */
    @Override
    public View getView() {
        View view = super.getView();
        return view != null ? view : rootView;
    }

    public View getLayoutView() {
        return rootView;
    }

    public View findViewById(int id) {
        // Works only after setContentLayout; before that rootView is null.
        return rootView.findViewById(id);
    }

    public BaseAppActivity getHostActivity() {
        return (BaseAppActivity) getActivity();
    }

    public VolleyManager getVolleyManager() {
        return VolleyManager.getInstance(getActivity());
    }

    public void putArgument(String key, Serializable value) {
        Bundle arguments = getArguments();
        // Arguments are created on first use. setArguments is accepted only before the fragment's
        // state is saved, so put arguments before showing it.
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putSerializable(key, value);
    }

    public Object getArgument(String key) {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.get(key);
    }

    /**
     * The id of the card record this screen works on, kept in the arguments as "id".
     */
    public long getRecordId() {
        Bundle arguments = getArguments();
        // -1 means no record id was set.
        return arguments == null ? -1 : arguments.getLong("id", -1);
    }

    public void setRecordId(long id) {
        // Stored as a boxed Long, which getLong still reads back.
        putArgument("id", id);
    }
}
