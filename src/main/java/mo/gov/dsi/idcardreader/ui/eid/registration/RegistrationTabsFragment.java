/*
 * Hosts the two registration flows as pages of a ViewPager2. Each page is a
 * SmsVerificationFragment whose "isKiosk" argument picks the flow, and a TabLayoutMediator keeps
 * the TabLayout in step with the pager. The arguments this fragment receives, "phone" and
 * "isOwner", are read directly by the pages through getParentFragment.
 */
package mo.gov.dsi.idcardreader.ui.eid.registration;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.preferences.BaseFragment;

public class RegistrationTabsFragment extends BaseFragment {

    public class TabPagerAdapter extends FragmentStateAdapter {

        /**
         * Built with this fragment rather than the activity, so the pages are child fragments and
         * their getParentFragment returns this fragment.
         */
        public TabPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            // The count stays at 2 because the tab labeller below only tells position 0 apart from
            // every other position.
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = new SmsVerificationFragment();

            Bundle bundle = new Bundle();
            // Page 0 is the SMS flow and page 1 is the kiosk flow. The SMS page loads the child
            // layout and the kiosk page the adult layout, and the tabs are labelled to match.
            bundle.putBoolean("isKiosk", position == 1);
            fragment.setArguments(bundle);

            return fragment;
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        TabPagerAdapter adapter = new TabPagerAdapter(this);

        ViewPager2 viewPager = view.findViewById(R.id.tab_pager);
        viewPager.setAdapter(adapter);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
            (tab, position) -> tab.setText(position == 0 ? R.string.eid_tab_child : R.string.eid_registration_tab_adult));

        // attach comes after setAdapter because the mediator needs the pager's adapter to create
        // its tabs.
        tabLayoutMediator.attach();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = getString(R.string.eid_registration_fragment_create_account_title);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        setContentLayout(R.layout.fragment_eid_registration_tabs);
    }

    @Override
    public void onClick(View v) {

    }
}
