/*
 * Shows the user's paired devices in a list and hands taps to the hosting activity. After the view
 * is inflated, onActivityCreated wires the adapter, gets the view model from the application's
 * factory and subscribes this fragment to its device-status map, and each emission of that map
 * refills the adapter's list. A user passed in the arguments goes to the view model. Selecting a
 * device or pressing add passes control to MainActivity.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MyDevicesFragment extends BaseFragment implements View.OnClickListener, Observer<Map<String, DeviceStatusHolder>>, DeviceListAdapter.DeviceSelectionListener {

    private ListView deviceList;
    private View addDeviceButton;
    private DeviceListAdapter adapter;

    private Dialog dialog;
    private MyDevicesViewModel viewModel;

    @Override
    public void onChanged(Map<String, DeviceStatusHolder> devices) {
        updateDevices(devices);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // deviceList and addDeviceButton are set here because onActivityCreated uses both and
        // throws NullPointerException if the layout lacks either id.
        View view = inflater.inflate(R.layout.fragment_my_devices, container, false);
        deviceList = view.findViewById(R.id.list);
        addDeviceButton = view.findViewById(R.id.addDevice);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AuthUser user = null;
        // The user is optional, and without an extra_user argument the view model is given none.
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }
        adapter = new DeviceListAdapter(this);
        deviceList.setAdapter(adapter);
        CyteriaHomeCompanionApplication application = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        //noinspection ConstantConditions
        viewModel = ViewModelProviders.of(this, application.getMyDevicesPresenter()).get(MyDevicesViewModel.class);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, while
        // the fragment and its view model can outlive that view.
        viewModel.getDevices().observe(getViewLifecycleOwner(), this);
        addDeviceButton.setOnClickListener(this);
        if(user != null) {
            viewModel.setUser(user);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("extra_device_name")) {
            data.getStringExtra("extra_device_name");
        }
    }

    public void updateDevices(Map<String, DeviceStatusHolder> devices) {
        // A null or empty map leaves the adapter's previous list on screen, and rows follow the
        // map's value iteration order.
        if(devices != null && !devices.isEmpty()) {
            Collection<DeviceStatusHolder> values = devices.values();
            ArrayList<DeviceStatusHolder> holders = new ArrayList<>(values);
            adapter.setDevices(holders);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The host must be a MainActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onDeviceSelected(PairedDevice device) {
        ((MainActivity) getActivity()).openDeviceName(this, 0, device, viewModel.getUser());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.addDevice) {
            ((MainActivity)getActivity()).openPairingFlow();
        }
    }

    @Override
    public void onDestroy() {
        if(dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
