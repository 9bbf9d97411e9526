/*
 * Hosts the app's main tabbed screen: a ViewPager of five child fragments kept in step with a
 * bottom navigation bar, plus a badge on the caregivers item that reflects the user's contact
 * list. The tabs array is the single ordering source: pager positions, bottom bar item ids and
 * action bar titles are all looked up by index into it. Taps on the bar move the pager, and each
 * page change selects the matching bar item and applies that child's snackbar behaviour to the
 * container. Args carry the signed-in user to MainViewModel and are forwarded to every live child
 * fragment; back presses and "back to front" events go to the current child first.
 */
package com.cyteria.home.companion.presentation.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.SnackBarBehaviorProvider;
import com.cyteria.home.companion.presentation.device.CaregiversFragment;
import com.cyteria.home.companion.presentation.history.HistoryFragment;
import com.cyteria.home.companion.presentation.menu.MenuFragment;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.cyteria.home.companion.presentation.support.SupportFragment;

import java.util.HashMap;
import java.util.Map;

public class MainScreenFragment extends BaseFragment
        implements BottomNavigationView.OnNavigationItemReselectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Array order is the pager order, so index 0 is the first page shown; the monitoring tab has
     * titleRes 0, which notifyActivityTab reads as "leave the action bar title alone".
     */
    private TabInfo[] tabs = {
            new TabInfo(MultipleDevicesFragment.class, R.id.bottom_bar_monitoring, 0),
            new TabInfo(CaregiversFragment.class, R.id.bottom_bar_caregivers,
                    R.string.bottom_bar_caregivers),
            new TabInfo(HistoryFragment.class, R.id.bottom_bar_history,
                    R.string.bottom_bar_history),
            new TabInfo(SupportFragment.class, R.id.bottom_bar_support,
                    R.string.bottom_bar_support),
            new TabInfo(MenuFragment.class, R.id.bottom_bar_more,
                    R.string.bottom_bar_more)
    };
    private ViewPager pager;
    private BottomNavigationView bottomBar;
    private TabPagerAdapter pagerAdapter;
    /**
     * Created together with pagerAdapter and reused across view recreations, so it keeps referring
     * to the same adapter's fragment map.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private View container;
    private MainViewModel viewModel;
    /**
     * Maps a bottom bar menu item id to its index in tabs, e.g. R.id.bottom_bar_support to 3; it
     * must contain every item id the bar can report, because lookups unbox the result.
     */
    private Map<Integer, Integer> tabIndexByItemId = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        pager = view.findViewById(R.id.pager);
        bottomBar = view.findViewById(R.id.bottomBar);
        this.container = view.findViewById(R.id.mainFragmentContainer);
        return view;
    }

    @Override
    public void setArgs(Bundle args) {
        super.setArgs(args);
        // Before onActivityCreated the view model does not exist yet, so the user is pushed later
        // from onActivityCreated instead of here.
        if (viewModel != null && getArgs() != null) {
            AuthUser user = getArgs().getParcelable("extra_user");
            viewModel.setUser(user);
        }

        // Pass the args to cached fragments.
        if (pagerAdapter != null) {
            for (BaseFragment fragment : pagerAdapter.fragments.values()) {
                fragment.setArgs(args);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bottomBar.setOnNavigationItemSelectedListener(this);
        bottomBar.setOnNavigationItemReselectedListener(this);

        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        // The application's main presenter is the factory, and scoping to this fragment keeps one
        // MainViewModel for the fragment's lifetime.
        viewModel = new ViewModelProvider(this, app.getMainPresenter()).get(MainViewModel.class);
        viewModel.getContacts().observe(getViewLifecycleOwner(),
                this::handleContactsResult);

        if (getArgs() != null) {
            AuthUser user = getArgs().getParcelable("extra_user");
            viewModel.setUser(user);
        }

        // Rebuilt on each view creation so the map matches the tabs array before any bar tap is
        // handled.
        buildTabIndex();

        // The adapter survives view recreation in this field; only the first pass creates it, so
        // its cached fragments and the listener are not duplicated.
        if (pagerAdapter == null) {
            createPageListener();
        }

        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);

        // Apply the selection state of the current page once the pager is ready.
        pager.post(this::dispatchPageSelected);
    }

    private void dispatchPageSelected() {
        pageChangeListener.onPageSelected(pager.getCurrentItem());
    }

    /**
     * Failed results leave the badge as it was; only a successful load updates it.
     */
    private void handleContactsResult(Result<ContactList> result) {
        if (result.isSuccess()) {
            setCaregiversBadge(!result.getValue().isEmpty());
        }
    }

    private void buildTabIndex() {
        tabIndexByItemId.clear();
        for (int i = 0; i < tabs.length; i++) {
            tabIndexByItemId.put(tabs[i].viewId, i);
        }
    }

    /**
     * The badge is shown when the list is empty and removed once there is at least one contact,
     * e.g. an empty successful list yields a badge on the caregivers item.
     */
    private void setCaregiversBadge(boolean hasContacts) {
        if (!hasContacts) {
            bottomBar.getOrCreateBadge(R.id.bottom_bar_caregivers);
        } else {
            bottomBar.removeBadge(R.id.bottom_bar_caregivers);
        }
    }

    private void createPageListener() {
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Selecting the bar item fires onNavigationItemSelected, which finds the pager
                // already on this index and does not move it, so the two do not loop.
                bottomBar.setSelectedItemId(tabs[i].viewId);
                BaseFragment fragment = pagerAdapter.fragments.get(i);
                if (fragment != null) {
                    // Every tab fragment is cast to SnackBarBehaviorProvider, so each class in
                    // tabs is expected to implement it; a page not yet in the map is skipped.
                    SnackBarBehaviorProvider snackBarBehaviourProvider =
                            (SnackBarBehaviorProvider) fragment;

                    CoordinatorLayout.Behavior behavior = snackBarBehaviourProvider.getBehavior();
                    ((CoordinatorLayout.LayoutParams) container.getLayoutParams())
                            .setBehavior(behavior);
                    container.requestLayout();
                }

                // Assumes the bar's first child holds one item view per menu entry in the same
                // order as tabs, so index i reaches the selected item's view.
                BottomNavigationMenuView bottomNavigationMenuView =
                        (BottomNavigationMenuView) bottomBar.getChildAt(0);

                if (bottomNavigationMenuView != null) {
                    View view = bottomNavigationMenuView.getChildAt(i);
                    if (view != null) {
                        View largeLabel = view.findViewById(R.id.largeLabel);
                        if (largeLabel instanceof TextView) {
                            ((TextView) largeLabel).setPadding(0, 0, 0, 0);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();

        // The title comes from the tab currently shown, so coming back to this screen restores
        // that tab's title.
        notifyActivityTab();

        if (pagerAdapter != null) {
            // Only the visible child is told it came to the front; other cached pages are not
            // notified.
            BaseFragment f = pagerAdapter.fragments.get(pager.getCurrentItem());
            if (f != null) {
                f.onBackToFront();
            }
        }
    }

    private void notifyActivityTab() {
        if (tabs != null) {
            int titleRes = tabs[pager.getCurrentItem()].titleRes;
            if (titleRes != 0) {
                ((MainActivity) getActivity()).setActionBarTitleRes(titleRes);
            }
        }
    }

    /**
     * Requires args to be present when the flag is set; the flag goes into the same bundle this
     * fragment hands to its children.
     */
    public void showNotMonitoringScreen(boolean fromMonitoringScreen) {
        if (fromMonitoringScreen) {
            getArgs().putBoolean("OPEN_NOT_MONITORING_SCREEN", true);
        }
        // Posted so the switch happens after any pending layout or state change on the pager.
        pager.post(this::selectFirstTab);
    }

    private void selectFirstTab() {
        pager.setCurrentItem(0);
        // Re-running onBackToFront updates the title and lets the now current first tab react,
        // including to the flag just stored.
        onBackToFront();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int index = tabIndexByItemId.get(item.getItemId());
        if (pager.getCurrentItem() != index) {
            pager.setCurrentItem(index);
        }
        // Returning true keeps the tapped item shown as selected.
        return true;
    }

    /**
     * Left empty so tapping the already selected item does nothing; with this listener set,
     * reselection does not reach onNavigationItemSelected.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {

    }

    private void selectSupportTab() {
        pager.setCurrentItem(tabIndexByItemId.get(R.id.bottom_bar_support));
    }

    public void showSupportTab() {
        pager.post(this::selectSupportTab);
    }

    @Override
    public boolean onBackPressed() {
        // The current child gets the first chance to consume back; the base handling runs only
        // when it declines or no child is cached.
        BaseFragment current = pagerAdapter.fragments.get(pager.getCurrentItem());
        boolean handled = false;
        if (current != null) {
            handled = current.onBackPressed();
        }

        if (!handled) {
            handled = super.onBackPressed();
        }
        return handled;
    }

    /**
     * Tracks the live fragment for each position in fragments so the host can reach the current
     * child; entries are added when a page is instantiated and dropped when it is destroyed.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        Map<Integer, BaseFragment> fragments;

        public TabPagerAdapter(@NonNull FragmentManager fm) {
            // With this behaviour only the page on screen is resumed; neighbouring pages stay at
            // most started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragments = new HashMap<>(tabs.length);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the tab's fragment by reflection, so each tab class needs an accessible
            // no-argument constructor; if reflection fails, null is returned and the map is left
            // unchanged.
            BaseFragment fragment = null;
            Class<? extends BaseFragment> cls = tabs[position].fragmentClass;
            if (cls != null) {
                try {
                    fragment = cls.newInstance();
                    if (fragment != null) {
                        fragment.setArgs(getArgs());
                    }

                    fragments.put(position, fragment);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may hand back a fragment the FragmentManager already holds, without
            // calling getItem, so the map is refreshed here to point at the instance actually
            // used.
            Object obj = super.instantiateItem(container, position);
            fragments.put(position, (BaseFragment) obj);
            return obj;
        }

        @Override
        public Object instantiateItem(@NonNull View container, int position) {
            Object obj = super.instantiateItem(container, position);
            fragments.put(position, (BaseFragment) obj);
            return obj;
        }

        /**
         * The pager uses this id to tag fragments; with five tabs, positions 0 to 4 give ids 50 to
         * 54.
         */
        @Override
        public long getItemId(int position) {
            // Item IDs are offset by ten times the tab count, plus the position.
            return tabs.length * 10 + position;
        }

        /**
         * Reports every page as changed, so whenever the data set is notified each page is
         * destroyed and instantiated again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * One tab entry: the child fragment class, its bottom bar item id and its title resource (0
     * means none).
     */
    class TabInfo {
        Class<? extends BaseFragment> fragmentClass;
        int viewId;
        int titleRes;

        TabInfo(Class<? extends BaseFragment> c, int id, int titleRes) {
            fragmentClass = c;
            viewId = id;
            this.titleRes = titleRes;
        }
    }
}
