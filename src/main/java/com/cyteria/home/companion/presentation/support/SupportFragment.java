/*
 * Support screen where the user picks a device or profile, sees diagnostic data and sends a
 * message through SupportViewModel. onActivityCreated gets the view model through the
 * application's support presenter and posts the user and pre-selected device from the arguments.
 * It then observes three LiveData streams: the device and profile result that fills the spinner,
 * the diagnostic info shown as label rows, and the ticket status that drives progress and dialogs.
 * The send button follows the message text and is turned off by load errors. While the fragment is
 * resumed the window pans for the keyboard, and on pause its earlier soft input mode is restored.
 */
package com.cyteria.home.companion.presentation.support;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.diagnostics.DiagnosticInfo;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.ItemList;
import com.cyteria.home.companion.presentation.ListItem;
import com.cyteria.home.companion.presentation.SnackBarBehaviorProvider;
import com.cyteria.home.companion.presentation.device.DeviceSpinnerAdapter;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupportFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, Observer<SupportTicketResult>,
        SnackBarBehaviorProvider {

    // labels of the support data entries that are shown, in display order
    private final static String[] dataLabels = new String[]{
            "Device ID",
            "App Version",
            "Phone Brand",
            "Phone Name",
            "Phone Model",
            "OS Version",
    };
    private Spinner deviceSpinner;
    private DeviceSpinnerAdapter deviceAdapter;
    private View feedbackTitle;

    /**
     * Read from the window in onActivityCreated, before onResume changes it, so onPause can put
     * the window back as it was.
     */
    private int originalSoftInputMode;
    private View sendButton;
    private LinearLayout dataContainer;
    private EditText messageInput;
    private SupportViewModel viewModel;
    private View progressBar;
    /**
     * Entries behind the spinner, with the profile first when present; onItemSelected indexes this
     * list by spinner position.
     */
    private ItemList supportItems;

    @Override
    public void onChanged(SupportTicketResult result) {
        onSendStatusChanged(result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        sendButton = view.findViewById(R.id.btnSend);
        messageInput = view.findViewById(R.id.etForm);
        dataContainer = view.findViewById(R.id.lvSupportData);
        progressBar = view.findViewById(R.id.progressBar);
        deviceSpinner = view.findViewById(R.id.devicesSpinner);
        feedbackTitle = view.findViewById(R.id.tvFeedbackTitle);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        originalSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        sendButton.setOnClickListener(this);
        supportItems = new ItemList();
        viewModel = ViewModelProviders.of(
                this,
                ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getSupportPresenter()
        ).get(SupportViewModel.class);
        AuthUser user = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }
        if (user != null) {
            // Credentials are posted only when the arguments hold a user.
            viewModel.postAuthCredentials(user);
        }
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            PairedDevice device = (PairedDevice) getArgs().getSerializable("extra_device");
            // Stored before the result observer is attached, so the first result can already
            // select this device in the spinner.
            viewModel.setSelectedDevice(device);
        }
        deviceAdapter = new DeviceSpinnerAdapter(getActivity());
        deviceSpinner.setAdapter(deviceAdapter);
        viewModel.getResultData().observe(getViewLifecycleOwner(), new Observer<SupportDataResult>() {
            @Override
            public void onChanged(SupportDataResult result) {
                onResultChanged(result);
            }

            public void onResultChanged(SupportDataResult result) {
                // A null result is ignored. An error result replaces the data rows with an error
                // view and locks the inputs. Otherwise the spinner is enabled only for a non-empty
                // device list, and the message field is unlocked.
                if (result != null) {
                    if (result.getError() != null) {
                        showDataError();
                    } else {
                        deviceSpinner.setEnabled(!result.getDevices().isEmpty());
                        messageInput.setEnabled(true);
                        populateDeviceSpinner(result);
                        // The selection listener is attached only after a good result, so the
                        // spinner has its items before any selection reaches onItemSelected.
                        deviceSpinner.setOnItemSelectedListener(SupportFragment.this);
                        deviceAdapter.notifyDataSetChanged();
                        // if there is a pre-selected device - set it
                        PairedDevice preSelected = viewModel.getSelectedDevice();
                        // Selecting the stored device again on each new result keeps it chosen
                        // after the spinner's items are rebuilt.
                        if (preSelected != null) {
                            int index = deviceAdapter.indexOfDevice(preSelected);
                            deviceSpinner.setSelection(index);
                        }
                    }
                }

            }
        });
        // When the fragment is visible at creation, the screen is tracked and the action bar is
        // set here; onResume repeats both on every resume.
        if (getUserVisibleHint()) {
            viewModel.getAnalytics().trackScreen(getActivity(), SupportFragment.class.getSimpleName());
            configureActionBar();
        }
        viewModel.getSupportInfoData().observe(getViewLifecycleOwner(),
                (info) -> onDiagnosticInfoLoaded(info)
        );
        // Starts disabled; the watcher below enables it only while the message has at least one
        // character.
        sendButton.setEnabled(false);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text after a successful send runs this with length 0, so the button
                // is disabled again.
                sendButton.setEnabled(s.length() > 0);
            }
        });
        // The fragment itself observes the ticket status, which reaches onSendStatusChanged
        // through onChanged.
        viewModel.getTicketStatusData().observe(getViewLifecycleOwner(), this);
    }

    private void onDiagnosticInfoLoaded(DiagnosticInfo info) {
        // With info, only the labelled entries are shown; with null, sending is blocked and an
        // error dialog says the data couldn't be collected.
        if (info != null) {
            showSupportData(filterSupportData(info.getInfo()));
        } else {
            sendButton.setEnabled(false);
            showErrorDialog(getString(R.string.failed_to_collect_support_data));
        }
    }

    private void populateDeviceSpinner(@NonNull SupportDataResult result) {
        // Cleared first, so a repeated result rebuilds the list instead of appending to it.
        supportItems.clear();
        List<DeviceStatusHolder> items = result.getDevices();
        if (items != null) {
            for (DeviceStatusHolder device : items) {
                // Devices without a latest state or without info are left out, so spinner
                // positions can differ from positions in result.getDevices().
                if (device != null && device.getLatestState() != null && device.getInfo() != null) {
                    supportItems.add(new ListItem(device.getInfo()));
                }
            }
        }
        if (result.getProfile() != null) {
            // The profile goes in front: with a profile and two usable devices, position 0 is the
            // profile and positions 1 and 2 are the devices.
            supportItems.add(0, new ListItem(result.getProfile()));
        }
        deviceAdapter.setItems(supportItems);
    }

    private void configureActionBar() {
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.bottom_bar_support));
        ((BaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.getAnalytics().trackScreen(getActivity(), SupportFragment.class.getSimpleName());
        configureActionBar();
        // Pan mode stops the window from resizing when the keyboard opens; onPause restores the
        // saved mode.
        requireActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        getActivity().getWindow().setSoftInputMode(
                originalSoftInputMode);
        super.onPause();
    }

    private void showSupportData(LinkedHashMap<String, String> supportData) {
        // Old rows are removed first, so each load shows exactly one set of rows.
        dataContainer.removeAllViews();
        for (Map.Entry<String, String> data : supportData.entrySet()) {
            View item = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_support, dataContainer, false);
            ((TextView) item.findViewById(R.id.item_title)).setText(data.getKey());
            ((TextView) item.findViewById(R.id.item_text)).setText(data.getValue());
            dataContainer.addView(item);
        }
    }

    private void showDataError() {
        // Used when the result carries an error; a later good result turns the spinner and message
        // field back on.
        dataContainer.removeAllViews();
        View error = LayoutInflater.from(getActivity()).inflate(R.layout.support_data_error, dataContainer, false);
        dataContainer.addView(error);
        deviceSpinner.setEnabled(false);
        messageInput.setEnabled(false);
        sendButton.setEnabled(false);
    }

    private LinkedHashMap<String, String> filterSupportData(LinkedHashMap<String, String> map) {
        LinkedHashMap<String, String> filtered = new LinkedHashMap<>();
        // Walks dataLabels rather than the map, so output follows dataLabels order and other keys
        // are dropped; a map holding OS Version, Device ID and an unlisted key gives Device ID
        // then OS Version.
        for (String label : dataLabels) {
            // Keys whose value is null are skipped along with missing ones.
            if (map.get(label) != null) {
                filtered.put(label, map.get(label));
            }
        }
        return filtered;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            sendSupportMessage();
        }
    }

    private void sendSupportMessage() {
        String description = messageInput.getText().toString();
        // The text is sent as typed; the button that triggers this is enabled only for a non-empty
        // field.
        viewModel.postDescription(description);
    }

    private void setLoading(boolean isLoading) {
        // The progress bar and send button swap places, so the button can't be pressed while a
        // send is running.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    public void handleSendStatus(SupportTicketResult result) {
        // Status codes other than the three constants are ignored.
        switch (result.getStatusCode()) {
            case SupportTicketResult.STATUS_INITIAL:
                setLoading(true);
                break;

            case SupportTicketResult.STATUS_SUCCESS:
                setLoading(false);
                MessageSentDialogFragment response = new MessageSentDialogFragment();
                // Dismissing the confirmation posts a null description to the view model.
                response.setOnDismissListener(
                        dialog -> onMessageDialogDismissed(dialog)
                );
                response.show(getChildFragmentManager(), MessageSentDialogFragment.class.getSimpleName());
                // Clearing the field also disables the send button through the text watcher.
                clearMessageInput();
                break;

            case SupportTicketResult.STATUS_FAILURE:
                Log.i(SupportFragment.class.getSimpleName(), "failed to send support ticket");
                setLoading(false);
                showErrorDialog(getString(R.string.failed_to_send_support));
                break;
        }
    }

    private void onMessageDialogDismissed(DialogInterface dialog) {
        viewModel.postDescription(null);
    }

    private void showErrorDialog(String messageText) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        String errorMessage = getString(R.string.error_occurred);
        // A null message falls back to the generic error text.
        dialog.setMessageText(messageText == null ? errorMessage : messageText);
        dialog.show();
    }

    private void clearMessageInput() {
        messageInput.setText("");
        View view = getView();
        // getView is null once the view is gone, and then the scroll is skipped.
        if (view != null) {
            view.scrollTo(0, 0);
        }
    }

    public void onSendStatusChanged(SupportTicketResult result) {
        // Null statuses are ignored, so only real status changes reach handleSendStatus.
        if (result != null) {
            handleSendStatus(result);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes supportItems, the same list that was handed to the spinner adapter.
        viewModel.postDevice(supportItems.get(position).getDevice());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
