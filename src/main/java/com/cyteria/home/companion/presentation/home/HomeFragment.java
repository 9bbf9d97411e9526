/*
 * Shows one paired device's monitoring status on the home screen. The arguments carry the device
 * and user, and onActivityCreated and setArgs push them into DeviceStatusViewModel, user first,
 * because the device fetch reads the stored user. When the device result carries a Device, it sets
 * the action-bar title and triggers the status lookup. Each status then hides the progress bar and
 * shows either monitoring text or a not-monitoring message with a learn-more button. View changes
 * are posted to the root or status layout, and the title is re-applied from the view model's
 * current device on resume and when the screen returns to the front.
 */
package com.cyteria.home.companion.presentation.home;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.multipledevices.Resettable;

public class HomeFragment extends BaseFragment implements View.OnClickListener, Observer<DeviceState>, Resettable {

    private View root;
    private View statusLayout;
    private TextView statusText;
    private View progressBar;
    private View learnMoreButton;
    private DeviceStatusViewModel viewModel;

    /**
     * Status updates arrive here because the fragment itself observes getStatusLiveData.
     */
    @Override
    public void onChanged(DeviceState deviceState) {
        onStatusReceived(deviceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.root = inflater.inflate(R.layout.fragment_home, container, false);

        statusLayout = root.findViewById(R.id.statusLayout);
        statusText = root.findViewById(R.id.statusText);
        progressBar = root.findViewById(R.id.progressBar);
        learnMoreButton = root.findViewById(R.id.btnLearnMore);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root starts selected, matching what showStatusText sets; hideStatusText unselects
        // it.
        root.setSelected(true);
        // The spinner stays until either a device result without a Device or a first status
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        learnMoreButton.setOnClickListener(this);

        AuthUser user = null;
        PairedDevice device = null;
        // Each value is read only when its key is present; a missing key leaves it null and skips
        // the matching setter below.
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            device = (PairedDevice) getArgs().getSerializable("extra_device");
        }
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }

        // The factory comes from the application object, so the view model is built with the
        // application's repositories and scoped to this fragment.
        viewModel = ViewModelProviders.of(this,((CyteriaHomeCompanionApplication) getActivity().getApplication()).getHomePresenter()).get(DeviceStatusViewModel.class);

        // setUser stores the user synchronously, so it is already in place when the posted device
        // is processed.
        if (user != null){
            viewModel.setUser(user);
        }
        if (device != null){
            viewModel.setDevice(device);
        }

        // First stage of a chain: the device result supplies a Device, and setStatus feeds it
        // into the status LiveData observed below.
        viewModel.getDeviceResult().observe(getViewLifecycleOwner(), new Observer<Result<Device>>() {
            @Override
            public void onChanged(Result<Device> deviceResult) {
                onResultReceived(deviceResult);
            }

            public void onResultReceived(Result<Device> result) {
                if (result != null){
                    // A result with no Device is shown as no connection: the spinner is hidden and
                    // the learn-more button appears.
                    Device device = result.getValue();
                    if (device != null){
                        viewModel.setStatus(device);
                        showTitle(device.getName());
                    }
                    else{
                        hideProgress();
                        hideStatusText(R.string.no_internet_connection);
                    }

                }
            }
        });
        // Registered after the device observer; both observers are tied to the view lifecycle and
        // stop when the view is destroyed.
        viewModel.getStatusLiveData().observe(getViewLifecycleOwner(),this);
    }

    private String getDeviceName() {
        Device currentDevice = viewModel.getCurrentDevice();
        return currentDevice != null ? currentDevice.getName() : null;
    }

    @Override
    public void reset() {
        // Re-applies the action-bar title when the screen returns to the front; before the first
        // device result the title is set to null.
        showTitle(getDeviceName());
    }

    /**
     * Requires the host activity to be MainActivity.
     */
    private void showTitle(String title) {
        ((MainActivity) getActivity()).setActionBarTitle(title);
    }


    @Override
    public void setArgs(Bundle args) {
        super.setArgs(args);
        // Before onActivityCreated there is no view model yet, and the arguments are read there
        // instead. Here, null values are passed through, so a missing device switches the lookup
        // to a source that never emits.
        if (viewModel != null){
            PairedDevice device = (getArgs() != null && getArgs().containsKey("extra_device")) ? (PairedDevice)getArgs().getSerializable("extra_device") : null;
            AuthUser user = (getArgs() != null && getArgs().containsKey("extra_user")) ? (AuthUser)getArgs().getParcelable("extra_user") : null;

            viewModel.setUser(user);
            viewModel.setDevice(device);
        }
    }

    public void onStatusReceived(DeviceState status) {
        // The spinner is hidden for every status, including null.
        hideProgress();
        if (status != null) {
            updateStatus(status.getStatus());
        } else {
            hideStatusText(R.string.no_internet_connection);
        }
    }

    private void hideProgress() {
        statusLayout.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateStatus(String status) {
        final int CASE_MONITORING = 0;
        final int CASE_CONNECTED = 1;
        final int CASE_DISCONNECTED = 2;
        final int CASE_ERROR = 3;
        final int CASE_CALIBRATING = 4;
        final int CASE_UNPAIRED = 5;
        // Strings that match no case keep -1 and fall through both switches, leaving the screen
        // unchanged; "unpair" maps to CASE_UNPAIRED, which the second switch has no branch for.
        int caseId = -1;
        switch (status) {
            case "monitoring" : {
                caseId = CASE_MONITORING;
                break;
            }
            case "connected" : {
                caseId = CASE_CONNECTED;
                break;
            }
            case "disconnected" : {
                caseId = CASE_DISCONNECTED;
                break;
            }
            case "error" : {
                caseId = CASE_ERROR;
                break;
            }
            case "calibrating" : {
                caseId = CASE_CALIBRATING;
                break;
            }
            case "unpair" : {
                caseId = CASE_UNPAIRED;
                break;
            }
        }

        switch(caseId){
            case CASE_MONITORING:
                showStatusText(R.string.home_status_monitoring);
                break;
            case CASE_CONNECTED:
            // Connected, disconnected and error all count as not monitoring and reveal the
            // learn-more button.
            case CASE_DISCONNECTED:
            case CASE_ERROR:
                hideStatusText(R.string.status_not_monitoring);
                break;
            case CASE_CALIBRATING:
                showStatusText(R.string.calibrating_status);
                break;
        }

    }

    private void showStatusText(final int textRes) {
        // View.post runs the change on the UI thread through the root's message queue.
        root.post(new Runnable() {
            @Override
            public void run() {
                root.setSelected(true);
                learnMoreButton.setVisibility(View.INVISIBLE);
                // A zero resource id keeps the current text.
                if (textRes != 0) {
                    statusText.setText(getString(textRes));
                }
            }
        });
    }

    private void hideStatusText(final int textRes) {
        root.post(new Runnable() {
            @Override
            public void run() {
                root.setSelected(false);
                learnMoreButton.setVisibility(View.VISIBLE);
                if (textRes != 0) {
                    statusText.setText(getString(textRes));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnLearnMore) {
            showLearnMoreDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset runs on every resume, so the title follows whichever device the view model holds
        // at that moment.
        reset();
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();
        reset();
    }

    private void showLearnMoreDialog() {
        // A new dialog is built on each tap; because it is not cancelable, only its two buttons
        // close it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_learn_more, null);
        view.findViewById(R.id.supportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the main activity is asked to return to its main
                // screen and refresh.
                dialog.dismiss();
                ((MainActivity)getActivity()).returnToMainScreenAndRefresh();
            }
        });
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
