/*
 * Wi-Fi entry step of the pairing flow: it shows the SSID of the current network, takes its
 * password and toggles the HTTP pairing mode. Continue with an empty password asks for
 * confirmation first. attemptPairing then checks location permission, the location service and the
 * Wi-Fi connection, showing a failure dialog for the first one that fails. After that it makes
 * sure Bluetooth is on, asking through BluetoothPermissionFragment if needed, before posting the
 * password to the ViewModel. The ViewModel combines the password with the current network into
 * credentials, and the observer here passes each non-null result to the flow. While the step is
 * resumed the window uses the adjust-pan keyboard mode, and on pause the previous mode is
 * restored.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.pairing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;
import com.cyteria.home.companion.presentation.pairing.StepIndication;
import com.cyteria.home.companion.presentation.pairing.StepsIndicationToolbar;
import com.cyteria.home.companion.presentation.pairing.WifiCredentials;
import com.cyteria.home.companion.presentation.pairing.gen2.BluetoothPermissionFragment;

public class PairingGen2Fragment extends BaseFragment implements View.OnClickListener, Observer<WifiCredentials> {
    private View continueButton;
    private View selectDifferentWifiButton;
    private TextView ssidText;
    private PairingGen2ViewModel viewModel;
    private EditText passwordField;
    /**
     * The activity's keyboard mode as found in onActivityCreated, restored on each pause.
     */
    private int savedSoftInputMode;
    private StepsIndicationToolbar stepsToolbar;
    private Switch httpPairingSwitch;
    private StepIndication stepIndication;

    @Override
    public void onChanged(WifiCredentials credentials) {
        // Null while the network is unknown: nothing to submit until it is known.
        if (credentials != null) submitCredentials(credentials);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cyteria2_pairing, container, false);
        ssidText = view.findViewById(R.id.ap_ssid_text);
        continueButton = view.findViewById(R.id.continue_btn);
        selectDifferentWifiButton = view.findViewById(R.id.select_different_wifi_btn);
        passwordField = view.findViewById(R.id.etPassword);
        httpPairingSwitch = view.findViewById(R.id.switch_http_pairing);
        stepsToolbar = view.findViewById(R.id.stepsIndicatorToolbar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArgs() != null) {
            if (getArgs().containsKey("extra_step_indication")) {
                stepIndication = (StepIndication) getArgs().getSerializable("extra_step_indication");
                stepsToolbar.setProgress(stepIndication.getCurrentStep(), stepIndication.getTotalSteps());
                // Back clicks on the toolbar are delivered to onClick.
                stepsToolbar.setOnBackClickedListener(this);
            }
        }

        // Captured before onResume replaces it with adjust-pan.
        savedSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        continueButton.setOnClickListener(this);
        selectDifferentWifiButton.setOnClickListener(this);
        viewModel = new ViewModelProvider(this, requireActivity().getDefaultViewModelProviderFactory()).get(PairingGen2ViewModel.class);
        // Credentials only arrive after a password has been posted; each value is passed to
        // onChanged.
        viewModel.getWifiCredentials().observe(getViewLifecycleOwner(), this);
        viewModel.getSsid().observe(getViewLifecycleOwner(), this::showSsid);
        // The listener is removed while the saved mode is applied, so restoring the switch does
        // not call setHttpPairing again.
        httpPairingSwitch.setOnCheckedChangeListener(null);
        httpPairingSwitch.setChecked(viewModel.isHttpPairing());
        httpPairingSwitch.setOnCheckedChangeListener(this::onHttpPairingToggled);
    }

    private void onHttpPairingToggled(CompoundButton switchBtn, boolean isChecked) {
        viewModel.setHttpPairing(isChecked);
    }

    private void showSsid(String ssid) {
        ssidText.setText(ssid);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backButton) {
            getActivity().onBackPressed();
        } else if (id == R.id.continue_btn) {
            // Trimming only decides whether the password counts as empty; the untrimmed text is
            // what is sent.
            String wifiPassword = passwordField.getText().toString().trim();
            if (TextUtils.isEmpty(wifiPassword)) {
                showNoPasswordDialog();
            } else {
                attemptPairing();
            }
        } else if (id == R.id.select_different_wifi_btn) {
            openWifiSettings();
        }
    }

    private void showNoPasswordDialog() {
        Dialog dialog = new Dialog(getActivity());
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_no_password_entered, null);
        // Continuing without a password runs the same checks and sends the field's text unchanged.
        root.findViewById(R.id.continueButton).setOnClickListener(v -> onContinueWithoutPassword(dialog, v));
        root.findViewById(R.id.backButton).setOnClickListener(v -> closeDialog(dialog, v));

        dialog.setContentView(root);
        dialog.show();
    }

    private void onContinueWithoutPassword(Dialog dialog, View v) {
        dialog.dismiss();
        attemptPairing();
    }

    private static void closeDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void openWifiSettings() {
        Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(settings);
    }

    private void attemptPairing() {
        // The checks run in this order, and only the first one that fails is reported.
        if (viewModel.isLocationPermissionMissing()) {
            showPairingFailed(R.string.error, R.string.pairing_gen2_error_location_permission_text);
        } else {
            if (viewModel.isLocationDisabled()) {
                showPairingFailed(R.string.error, R.string.pairing_gen2_error_location_disabled_text);
            } else {
                if (viewModel.isWifiDisconnected()) {
                    showPairingFailed(R.string.error, R.string.pairing_gen2_error_wifi_disconnected_text);
                } else {
                    if (!isBluetoothEnabled()) {
                        // Bluetooth being off is not reported as a failure; the user is asked to
                        // turn it on instead.
                        requestBluetoothPermission();
                    } else {
                        // The credentials built from this password come back through onChanged.
                        viewModel.setPassword(passwordField.getText().toString());
                    }
                }
            }
        }
    }

    private void requestBluetoothPermission() {
        BluetoothPermissionFragment bluetoothDialog = new BluetoothPermissionFragment();
        // The listener runs however the dialog is closed, and proceeds only if Bluetooth is now
        // on.
        bluetoothDialog.setDismissListener(this::onBluetoothPermissionResult);
        bluetoothDialog.show(getChildFragmentManager(), BluetoothPermissionFragment.class.getSimpleName());
    }

    private void onBluetoothPermissionResult(DialogInterface dialog) {
        if (isBluetoothEnabled()) {
            viewModel.setPassword(passwordField.getText().toString());
        }
    }

    private boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    private Dialog currentDialog;

    private void dismissFailureDialog() {
        if (currentDialog != null) currentDialog.dismiss();
        currentDialog = null;
    }
    @SuppressLint("InflateParams")
    private void showPairingFailed(int title, int text) {
        // Keeps at most one failure dialog open.
        dismissFailureDialog();
        currentDialog = new Dialog(getActivity());
        if (currentDialog.getWindow() != null)
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gen2_pairing_failed, null);
        ((TextView)root.findViewById(R.id.title)).setText(title);
        ((TextView)root.findViewById(R.id.text)).setText(text);
        root.findViewById(R.id.btnRetry).setOnClickListener(this::onRetryPairing);
        root.findViewById(R.id.btnClose).setOnClickListener(this::onClosePairingFailed);

        currentDialog.setContentView(root);
        // Only Retry and Close can dismiss it.
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    private void onRetryPairing(View v) {
        currentDialog.dismiss();
        // Retry runs every check again from the start.
        attemptPairing();
    }

    private void onClosePairingFailed(View v) {
        // Close ends the whole pairing flow.
        currentDialog.dismiss();
        ((PairingActivity) getActivity()).getFlow().finishFlow();
    }

    public void submitCredentials(WifiCredentials captured) {
        ((PairingActivity)getActivity()).getFlow().submitCredentials(captured);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Adjust-pan moves the window so that the focused password field stays visible above the
        // keyboard.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        // Restored before super.onPause, so the next screen starts with the activity's own
        // keyboard mode.
        getActivity().getWindow().setSoftInputMode(savedSoftInputMode);
        super.onPause();
    }
}
