/*
 * Drives DeviceViewModel. onActivityCreated reads the device, user, flow type and room from the
 * arguments, observes the device info, save and unpair results, and then hands the view model a
 * DeviceSelection. setSaving alone sets the progress bar and the enabled state of both buttons.
 * The progress bar's visibility also serves as the busy flag that afterTextChanged reads. A
 * failure in any of the three results shows the same ErrorDialog.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

/**
 * Shows a device's name and room, renames it and unpairs it. Opened from My devices (flow type 0)
 * the new name goes to the target fragment as request 100; opened from pairing (flow type 2)
 * saving goes on to the host's connectDevice. Save stays disabled while the name is blank.
 */
public class DeviceNameFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    private EditText nameInput;
    private TextView roomText;
    private View saveButton;
    private View unpairButton;
    private View progressBar;
    private DeviceViewModel viewModel;
    private DeviceItem deviceItem;
    private PairedDevice device;
    private AuthUser user;
    private RoomType roomType;
    private int flowType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_name, container, false);
        nameInput = view.findViewById(R.id.deviceName);
        roomText = view.findViewById(R.id.roomType);
        saveButton = view.findViewById(R.id.saveBtn);
        unpairButton = view.findViewById(R.id.unpairBtn);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        device = (PairedDevice) getArgs().getSerializable("extra_device");
        user = getArgs().getParcelable("extra_user");
        // Bundle.getInt gives 0 when the key is absent, so missing arguments fall into the My
        // devices flow.
        flowType = getArgs().getInt("EXTRA_FLOW_TYPE");
        roomType = (RoomType) getArgs().getSerializable("EXTRA_SELECTED_ROOM_TYPE");
        // From pairing scoped to the activity, whose room measuring screens read the device this one
        // selects; from My devices to this screen, so that each opening shows its own device.
        viewModel = new ViewModelProvider(flowType == 2 ? getActivity() : this, ((CyteriaHomeCompanionApplication)
                getActivity().getApplication()).getDevicePresenter()).get(DeviceViewModel.class);
        saveButton.setOnClickListener(this);
        unpairButton.setOnClickListener(this);
        nameInput.addTextChangedListener(this);
        unpairButton.setVisibility(flowType == 2 ? View.GONE : View.VISIBLE);
        // Busy until showDevice gets the first device info, so save and unpair stay disabled until
        // it arrives.
        setSaving(true);
        viewModel.getDeviceInfo().observe(getViewLifecycleOwner(), this::showDevice);
        viewModel.getSaveResult().observe(getViewLifecycleOwner(), this::onDeviceSaved);
        viewModel.getUnpairResult().observe(getViewLifecycleOwner(), this::onDeviceUnpaired);
        viewModel.setDeviceSelection(viewModel.new DeviceSelection(device, user, roomType));
    }

    private void showDevice(Result<DeviceItem> result) {
        setSaving(false);
        if (result.isSuccess()) {
            deviceItem = result.getValue();
            // Only an empty field is filled, so a name the user has already typed survives a later
            // emission of device info.
            if (nameInput.getText().length() == 0) {
                nameInput.setText(deviceItem.getDeviceName());
            }
            RoomType room = RoomType.from(deviceItem.getRoomType());
            roomText.setText(room.getLabelRes());
            roomText.setCompoundDrawablesRelativeWithIntrinsicBounds(room.getIconRes(), 0, 0, 0);
        } else {
            showError();
        }
    }

    @Override
    public void onClick(View v) {
        // With deviceItem still null the info has not loaded, and a tap on save does nothing.
        if (v.getId() == R.id.saveBtn && deviceItem != null) {
            setSaving(true);
            // A null connected or active flag counts as false and a null rssi as 0. The room comes
            // from the arguments, not from deviceItem. The name is trimmed, matching the blank
            // check in setSaving.
            viewModel.setSelectionRequest(viewModel.new SelectionRequest(nameInput.getText().toString().trim(),
                    roomType, Boolean.TRUE.equals(deviceItem.getConnected()), Boolean.TRUE.equals(deviceItem.getActive()),
                    deviceItem.getRssi() != null ? deviceItem.getRssi() : 0, device, user));
        } else if (v.getId() == R.id.unpairBtn) {
            setSaving(true);
            viewModel.unpairDevice(device.getId());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the current busy state and only rechecks the name; typing just spaces leaves save
        // disabled, since the trimmed name is empty.
        setSaving(progressBar.getVisibility() == View.VISIBLE);
    }

    private void onDeviceSaved(Result<ContactList> result) {
        setSaving(false);
        if (!result.isSuccess()) {
            showError();
        } else if (flowType == 2) {
            ((DeviceActionsProvider) getActivity()).getActions().connectDevice(user, device, true);
        } else {
            if (getTargetFragment() != null) {
                // The target fragment receives request 100 with the trimmed name before back is
                // pressed to close this screen.
                getTargetFragment().onActivityResult(100, Activity.RESULT_OK,
                        new Intent().putExtra("extra_device_name", nameInput.getText().toString().trim()));
            }
            getActivity().onBackPressed();
        }
    }

    private void onDeviceUnpaired(Result<String> result) {
        setSaving(false);
        if (result.isSuccess()) {
            getActivity().onBackPressed();
        } else {
            showError();
        }
    }

    private void setSaving(boolean saving) {
        progressBar.setVisibility(saving ? View.VISIBLE : View.GONE);
        // Save needs both not busy and a non-blank trimmed name, while unpair needs only not busy.
        saveButton.setEnabled(!saving && !TextUtils.isEmpty(nameInput.getText().toString().trim()));
        unpairButton.setEnabled(!saving);
    }

    private void showError() {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        dialog.setMessageText(getString(R.string.error_occurred));
        dialog.show();
    }
}
