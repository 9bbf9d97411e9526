/*
 * Shows the user's devices as a list driven by the view model's device-state map, and opens
 * per-device screens as child fragments in a container above the list. Each map change goes
 * through showDevices. It refills the list shared with the adapter, and it may close open child
 * screens or auto-open the single idle device when the arguments ask for that. Card taps are
 * routed by status to the room occupancy, room learning or home screen through showChildFragment,
 * which uses the fragment's simple class name as both tag and back-stack name. Back press,
 * onBackToFront and onResume keep the toolbar logo and the up arrow in step with whether any child
 * screen is stacked.
 */
package com.cyteria.home.companion.presentation.multipledevices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.DeviceGroupList;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.SnackBarBehaviorProvider;
import com.cyteria.home.companion.presentation.CyteriaViewModel;
import com.cyteria.home.companion.presentation.customsnackbar.CustomSnackBarBehaviorMainGone;
import com.cyteria.home.companion.presentation.home.HomeFragment;
import com.cyteria.home.companion.presentation.roomlearning.RoomLearningFragment;
import com.cyteria.home.companion.presentation.roomoccupancy.RoomOccupancyFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MultipleDevicesFragment extends BaseFragment implements View.OnClickListener, Observer<Map<String, DeviceStatusHolder>>, SnackBarBehaviorProvider, MultipleDevicesAdapter.DeviceClickListener {

    /**
     * Argument key that asks for a one-time jump to the only idle device; it is removed once
     * handled, either in showDevices or in onBackToFront.
     */
    private static final String KEY_NOT_MONITORING_DEVICE = "OPEN_NOT_MONITORING_SCREEN";

    private RecyclerView devicesList;

    private CyteriaViewModel viewModel;

    private MultipleDevicesAdapter adapter;
    private View childContainer;
    private View addDeviceButton, myHomeLayout;
    private View emptyStateLayout;
    private View addDeviceEmptyStateButton;
    private View homeIcon;

    /**
     * The same list instance is handed to the adapter, so refilling it here changes the rows once
     * the adapter is notified.
     */
    private List<DeviceStatusHolder> devices;
    private TextView groupNameText;
    private Observer<Result<DeviceGroupList>> groupNameObserver;
    /**
     * Kept alongside the adapter's own copy of the flag; onDeviceClick reads this one.
     */
    private boolean targetsViewEnabled = false; // Enables the targets view; switched on by tapping the home icon ten times
    @Override
    public void onChanged(Map<String, DeviceStatusHolder> updatedDevices) {
        // Each new device map from the view model is rendered in full.
        showDevices(updatedDevices);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_devices, container, false);
        devicesList = view.findViewById(R.id.list);
        childContainer = view.findViewById(com.google.android.material.R.id.container);
        myHomeLayout = view.findViewById(R.id.myHomeLayout);
        addDeviceButton = view.findViewById(R.id.addDeviceBtn);
        groupNameText = view.findViewById(R.id.groupName);
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);
        addDeviceEmptyStateButton = view.findViewById(R.id.addDeviceEmptyStateBtn);
        homeIcon = view.findViewById(R.id.homeIcon);
        // Created here so the list already exists when the observers registered later in
        // onActivityCreated first deliver data.
        devices = new ArrayList<>();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any child screens already on the stack when the view is rebuilt are dropped, so the list
        // starts uncovered.
        if (hasChildFragments()) {
            clearChildBackStack();
        }

        addDeviceButton.setOnClickListener(this);
        addDeviceEmptyStateButton.setOnClickListener(this);

        AuthUser user = null;

        if (getArgs() != null) {
            user = getArgs().getParcelable("extra_user");
        }

        adapter = new MultipleDevicesAdapter(this);

        devicesList.setAdapter(adapter);

        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The view model is scoped to the activity, so the activity's other fragments share the
        // same device and group data; the application's controller acts as the factory.
        viewModel = new ViewModelProvider(getActivity(), ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getAppController())
                .get(CyteriaViewModel.class);

        if (getUserVisibleHint())
            viewModel.getAnalytics().trackScreen(getActivity(), MultipleDevicesFragment.class.getSimpleName());

        groupNameObserver = new Observer<Result<DeviceGroupList>>() {
            @Override
            public void onChanged(Result<DeviceGroupList> result) {
                updateGroupName(result);
            }

            public void updateGroupName(Result<DeviceGroupList> result) {
                // A null result, a null value or an empty list leaves the group name as it was;
                // otherwise the first group's name is shown.
                if(result != null && result.getValue() != null) {
                    DeviceGroupList groupList = result.getValue();
                    if (groupList != null && groupList.size() > 0) {
                        groupNameText.setText(groupList.get(0).getName());
                    }
                }
            }
        };

        // Both observers are bound to the view lifecycle, so they stop when this view is destroyed
        // and are registered again for the next one.
        viewModel.getGroupsResult().observe(getViewLifecycleOwner(), groupNameObserver);

        viewModel.getDeviceStates().observe(getViewLifecycleOwner(), this);

        // Ten quick taps on the home icon enable the targets view
        homeIcon.setOnClickListener(new View.OnClickListener() {
            private int tapCount;
            private long lastTapTime;
            @Override
            public void onClick(View v) {
                // A gap of more than 700 ms restarts the count, and the very first tap always
                // does, because lastTapTime starts at 0. For example, taps at 0, 500 and 1000 ms
                // count 1, 2 and 3, but a tap at 1800 ms starts again at 1.
                if (System.currentTimeMillis() - lastTapTime > 700) tapCount = 0;
                lastTapTime = System.currentTimeMillis();
                // Only the tenth tap fires. Further quick taps push the count past 10, so the
                // toast shows again only after a pause and ten new taps.
                if (++tapCount == 10) {
                    targetsViewEnabled = true;
                    adapter.setTargetsViewEnabled(true);
                    Toast.makeText(getActivity(), getString(R.string.targets_view_enabled), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Runs only while the fragment is visible. When a child is on the stack, that child is reset
     * instead, so it must implement Resettable or the cast throws. The logo is set only when no
     * child is shown.
     */
    private void updateToolbarLogo() {
        if (getUserVisibleHint()) {
            boolean shouldChangeToolbarLogo = true;
            if (hasChildFragments()) {
                Fragment fragment = getTopChildFragment();
                if (fragment != null) {
                    ((Resettable) fragment).reset();
                    shouldChangeToolbarLogo = false;
                }
            }
            if (shouldChangeToolbarLogo) {
                ((MainActivity) getActivity()).setActionBarTitleResAndIcon(0, R.drawable.cyteria_logo_toolbar);
            }
        }
    }

    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        // A new behavior instance is returned on every call.
        return new CustomSnackBarBehaviorMainGone();
    }
    /**
     * The up arrow appears only when it is requested and the fragment is visible to the user.
     */
    private void setHomeAsUpEnabled(boolean enabled) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled && getUserVisibleHint());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen on every resume, in addition to the visible-hint check made in
        // onActivityCreated.
        viewModel.getAnalytics().trackScreen(getActivity(), MultipleDevicesFragment.class.getSimpleName());
        updateToolbarLogo();
        setHomeAsUpEnabled(hasChildFragments());
    }

    @Override
    public void onDeviceClick(PairedDevice device, DeviceState state) {

        // A monitoring row is clickable only when the targets view is on and detail info exists,
        // and the home-icon taps set both flags together. The inner check still guards against
        // missing detail info. Learning opens room learning, and any other status, such as
        // disconnected or error, opens the home screen.
        if(state.getStatus().equals("monitoring") && targetsViewEnabled) {
            // Open room occupancy only if detailed info is available
            if(state.getDetailInfo() != null)
                openRoomOccupancyScreen(viewModel.getCurrentUserData().getValue(), device);
        } else if(state.getStatus().equals("learning")) {
            // Open room learning if device is in learning status
            openRoomLearningScreen(viewModel.getCurrentUserData().getValue(), device);
        } else {
            // For other statuses open home screen
            openHomeScreen(viewModel.getCurrentUserData().getValue(), device);
        }

        setHomeAsUpEnabled(true);
    }

    public void showDevices(Map<String, DeviceStatusHolder> devicesData) {
        // A null or empty map shows the empty state and returns before the list, the adapter or
        // the child screens are touched.
        if(devicesData == null || devicesData.isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            return;
        }else {
            emptyStateLayout.setVisibility(View.GONE);
        }


        // Must be computed before the list is cleared, because it compares the new count with the
        // previous contents.
        boolean hasNewDevices = hasNewDevices(devicesData.values());
        devices.clear();
        devices.addAll(devicesData.values());
        adapter.setDevices(devices);
        adapter.notifyDataSetChanged();

        // When a device has been added, any open child screen is closed so that the list with the
        // new device is shown.
        if (hasNewDevices && hasChildFragments()) {
            clearChildBackStack();
        }

        if (getUserVisibleHint()) {
            setHomeAsUpEnabled(hasChildFragments());
        }

        // The redirect runs only once per argument. The key is removed before the device is looked
        // up, so later updates do not try again, even when no single idle device was found.
        if (getArgs() != null && getArgs().containsKey(KEY_NOT_MONITORING_DEVICE)) {
            getArgs().remove(KEY_NOT_MONITORING_DEVICE);
            PairedDevice deviceToAutoRedirectTo = adapter.getSingleIdleDevice();
            if (deviceToAutoRedirectTo != null) {
                openHomeScreen(viewModel.getCurrentUserData().getValue(), deviceToAutoRedirectTo);
                setHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * True only when a non-empty list was already shown and the new map is larger. For example,
     * going from 2 to 3 rows gives true, while the first load from 0 to 2 rows and a change from 3
     * to 3 give false.
     */
    private boolean hasNewDevices(Collection<DeviceStatusHolder> deviceList) {
        return devices != null && devices.size() > 0 && deviceList.size() > devices.size();
    }

    private boolean hasChildFragments() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Pops back to and including the bottom entry, which empties the whole child stack
     * immediately, and then hides the container even if nothing was stacked.
     */
    private void clearChildBackStack() {
        if (hasChildFragments()) {
            getChildFragmentManager().popBackStackImmediate(getChildFragmentManager().getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        childContainer.setVisibility(View.GONE);
    }


    private void openHomeScreen(AuthUser user, PairedDevice pairedDevice) {
        Bundle args = new Bundle();
        args.putParcelable("extra_user", user);
        args.putSerializable("extra_device", pairedDevice);

        showChildFragment(args, HomeFragment.class);
        childContainer.setVisibility(View.VISIBLE);
    }

    private void openRoomLearningScreen(AuthUser user, PairedDevice pairedDevice) {
        Bundle args = new Bundle();
        args.putParcelable("extra_user", user);
        args.putSerializable("extra_device", pairedDevice);

        showChildFragment(args, RoomLearningFragment.class);
        childContainer.setVisibility(View.VISIBLE);
    }

    private void openRoomOccupancyScreen(AuthUser user, PairedDevice pairedDevice) {
        Bundle args = new Bundle();
        args.putParcelable("extra_user", user);
        args.putSerializable("extra_device", pairedDevice);

        showChildFragment(args, RoomOccupancyFragment.class);
        childContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses a fragment found by its simple class name unless it is being removed; otherwise it
     * creates one through the no-argument constructor, and new arguments are set either way. The
     * replace and the back-stack entry are skipped when the top entry already has that name, so
     * repeated taps do not stack duplicates, but the transaction is still committed.
     * commitAllowingStateLoss lets this run after state has been saved. Failures are printed, and
     * the fragment found so far, possibly null, is returned.
     */
    private <T extends BaseFragment> BaseFragment showChildFragment(Bundle args, Class<T> clazz) {
        BaseFragment fragment = null;

        viewModel.getAnalytics().trackScreen(getActivity(), clazz.getSimpleName());

        try {
            // check if fragment already exists (clearing)
            fragment = (BaseFragment) getChildFragmentManager().findFragmentByTag(clazz.getSimpleName());

            if (fragment != null && fragment.isRemoving()) {
                fragment = null;
            }

            if (fragment == null) {
                // create a new one
                fragment = clazz.newInstance();
            }

            fragment.setArgs(args);


            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            // check if this Fragment already at the top of the stack
            if (getChildFragmentManager().getBackStackEntryCount() <= 0 || !getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1).getName().equals(fragment.getClass().getSimpleName())) {
                // The tag and the back-stack name are both the simple class name, and
                // getTopChildFragment and the duplicate check above depend on that.
                transaction.replace(com.google.android.material.R.id.container, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName());
            }

            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onBackToFront() {
        // With a child on top, the child receives the event and the up arrow stays on. Otherwise a
        // pending redirect is handled as in showDevices, or, if none is pending, the toolbar is
        // restored with no up arrow.
        super.onBackToFront();

        BaseFragment fragment = (BaseFragment) getTopChildFragment();
        if (fragment != null) {
            fragment.onBackToFront();
            setHomeAsUpEnabled(true);
        } else if (getArgs() != null && getArgs().containsKey(KEY_NOT_MONITORING_DEVICE)) {
            getArgs().remove(KEY_NOT_MONITORING_DEVICE);
            PairedDevice deviceToAutoRedirectTo = adapter.getSingleIdleDevice();
            if (deviceToAutoRedirectTo != null) {
                openHomeScreen(viewModel.getCurrentUserData().getValue(), deviceToAutoRedirectTo);
                setHomeAsUpEnabled(true);
            }
        } else {
            updateToolbarLogo();
            setHomeAsUpEnabled(false);
        }
    }

    /**
     * Finds the topmost child by using the name of the last back-stack entry as a fragment tag;
     * returns null when the stack is empty.
     */
    private Fragment getTopChildFragment() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            String topFragmentName = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1).getName();
            return (BaseFragment) getChildFragmentManager().findFragmentByTag(topFragmentName);
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Handles back by closing every child screen at once rather than one level at a time.
        // Returns false, so the caller handles back, when no child is stacked or the view was
        // never created.
        if (devicesList != null && hasChildFragments()) {
            clearChildBackStack();
            updateToolbarLogo();
            setHomeAsUpEnabled(false);

            return true;
        }

        return false;
    }

    /**
     * Public entry point for closing all child screens from outside this fragment.
     */
    public void clearChildScreens() {
        clearChildBackStack();
    }

    @Override
    public void onClick(View v) {
        // Both add-device buttons, the one in the header and the one in the empty state, start the
        // activity's pairing flow.
        switch (v.getId()) {
            case R.id.addDeviceBtn:
            case R.id.addDeviceEmptyStateBtn:
                ((MainActivity) getActivity()).openPairingFlow();
                break;
        }
    }


}
