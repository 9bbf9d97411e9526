/*
 * Lists nearby BLE devices found by the BleScanner shared through the application object. On
 * startup it checks runtime permissions (request 66); once they are granted it makes sure
 * Bluetooth is enabled (request 67), then that location services are on, using a dialog that opens
 * the location settings. Turning the switch on clears the list and starts a ten-second scan, and
 * each result is added to the DeviceListAdapter. When a scan fails or finishes, the switch is
 * turned off without firing its listener. Tapping a row stops the scan and hands the device to
 * MainActivity, and onDestroy also stops the scan.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.ble.BleDevice;
import com.cyteria.home.companion.ble.BleScanListener;
import com.cyteria.home.companion.ble.BleScanner;
import com.cyteria.home.companion.ble.PermissionHelper;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class BLEScanFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, BleScanListener {

    /**
     * Programmatic changes to this switch detach its listener first, so only the user's taps run
     * onCheckedChanged.
     */
    private Switch scanSwitch;
    private RecyclerView deviceList;
    private HashSet<BleDevice> foundDevices;
    private List<BleDevice> devices;
    private Handler handler;
    private PermissionHelper permissionHelper;
    private BleScanner bleScanner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_scan, container, false);
        scanSwitch = view.findViewById(R.id.scanSwitch);
        deviceList = view.findViewById(R.id.deviceList);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scanner comes from the application's BLE connection and is not created here, which
        // is why this fragment stops it in onDestroy and on a row tap.
        bleScanner = ((CyteriaHomeCompanionApplication)getActivity().getApplication()).getBleConnection().getBleScanner();
        foundDevices = new HashSet<>();
        devices = new ArrayList<>();
        handler = new Handler();
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        final DeviceListAdapter adapter = new DeviceListAdapter(getActivity());
        adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the scan before leaving; the cast requires the host activity to be
                // MainActivity.
                bleScanner.stopScan();
                ((MainActivity) getActivity()).openBleDevice(adapter.getDevice(position));
            }
        });
        deviceList.setAdapter(adapter);
        scanSwitch.setOnCheckedChangeListener(this);

        permissionHelper = new PermissionHelper(getContext());
        // The adapter checks run now only if nothing is missing; otherwise they wait for
        // onRequestPermissionsResult.
        List<String> missingPermissions = missingPermissions();
        if (missingPermissions.isEmpty()) {
            checkAdapters();
        } else {
            requestMissingPermissions(missingPermissions);
        }
    }

    private ArrayList<String> missingPermissions() {
        ArrayList<String> missingPermissions = new ArrayList<>();
        // Below API 23, permissions are granted at install time, so the list stays empty and
        // startup goes straight to checkAdapters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] requiredPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN};
            for (String permission : requiredPermissions) {
                int check = ContextCompat.checkSelfPermission(getContext(), permission);
                // Only PERMISSION_DENIED adds an entry, so a granted permission is never requested
                // again.
                if (check == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions;
    }

    private void requestMissingPermissions(List<String> ungrantedPermissions) {
        String[] permissionArray = new String[ungrantedPermissions.size()];
        // toArray fills the pre-sized array; code 66 is what onRequestPermissionsResult matches.
        permissionArray = ungrantedPermissions.toArray(permissionArray);
        requestPermissions(permissionArray, 66);
    }

    // Bluetooth must be on first, then location services
    private void checkAdapters() {
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth, so this branch is skipped and only the
        // location check remains.
        if(bluetoothManager.getAdapter() != null && !bluetoothManager.getAdapter().isEnabled()) {
            requestEnableBluetooth();
        } else if (getActivity().getSystemService(Context.LOCATION_SERVICE) != null && !isLocationEnabled()) {
            showLocationDialog();
        }
    }

    private void requestEnableBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 67);
    }

    @Override
    public void onDestroy() {
        // Ends any scan still running, so results stop arriving once the fragment is gone.
        bleScanner.stopScan();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 67) {
            // Only after Bluetooth was actually enabled does the flow go on to the
            // location check. If the user declines, nothing more happens.
            if (resultCode == Activity.RESULT_OK) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // With no location service available, no dialog is shown.
                if (locationManager != null) {
                    if (!isLocationEnabled()) {
                        showLocationDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 66) {
            // Only the first result is read, and it belongs to the first missing permission; for
            // example, if fine location and Bluetooth admin were requested, granting location
            // alone is enough to go on to checkAdapters.
            if ((permissions.length > 0) && (grantResults.length > 0)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAdapters();
                }
            }
        }
    }

    @Override
    public void onScanResult(BleDevice device, Collection<BleDevice> deviceCollection) {
        // The cast relies on the DeviceListAdapter set in onActivityCreated.
        DeviceListAdapter deviceAdapter = (DeviceListAdapter) deviceList.getAdapter();
        deviceAdapter.addDevice(device);
        deviceList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Detaching the listener stops setChecked(false) from running the unchecked branch, which
        // would stop the scan and clear the list, so the devices already found stay visible.
        scanSwitch.setOnCheckedChangeListener(null);
        scanSwitch.setChecked(false);
        scanSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onScanFinished() {
        // Same unchecking as a failure, so the results of a finished scan remain listed.
        scanSwitch.setOnCheckedChangeListener(null);
        scanSwitch.setChecked(false);
        scanSwitch.setOnCheckedChangeListener(this);
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as location enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            DeviceListAdapter deviceAdapter = (DeviceListAdapter) deviceList.getAdapter();
            // Each new scan starts from an empty list.
            deviceAdapter.clear();
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            // Same order as checkAdapters: Bluetooth first, then location, and only then the scan.
            // While one is off no scan starts, so the switch goes back off as when a scan ends.
            if(bluetoothManager.getAdapter() != null && !bluetoothManager.getAdapter().isEnabled()) {
                requestEnableBluetooth();
                onScanFinished();
            } else if (getActivity().getSystemService(Context.LOCATION_SERVICE) != null && !isLocationEnabled()) {
                showLocationDialog();
                onScanFinished();
            } else {
                // Scan runs for 10 seconds
                boolean startScanResult = bleScanner.startScan(10 * 1000, this);
                // A scan that could not start puts the switch back off without running the
                // listener, and the result is logged.
                if(!startScanResult) {
                    scanSwitch.setOnCheckedChangeListener(null);
                    scanSwitch.setChecked(false);
                    scanSwitch.setOnCheckedChangeListener(this);
                    Log.i(BLEScanFragment.class.getSimpleName(), "startScanResult " + startScanResult);
                }
            }
        } else {
            // Only the user turning the switch off reaches this branch, which stops the scan and
            // clears the list.
            bleScanner.stopScan();
            DeviceListAdapter deviceAdapter = (DeviceListAdapter) deviceList.getAdapter();
            deviceAdapter.clear();
        }
    }

    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogRed);
        builder.setTitle(getString(R.string.location_permission));
        builder.setMessage(getString(R.string.location_permission_text));
        // Cancel only closes the dialog; nothing asks again until the switch is next turned on.
        builder.setNegativeButton(R.string.cancel, (d, w) -> dismissDialog(d, w));
        // OK opens the system location settings with request 68. onActivityResult has no branch
        // for 68, so coming back from settings triggers no recheck.
        builder.setPositiveButton(R.string.ok, (d, w) -> openLocationSettings(d, w));
        builder.show();
    }

    /**
     * Static because it needs only the dialog it is given.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openLocationSettings(DialogInterface d, int w) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 68);
    }
}
