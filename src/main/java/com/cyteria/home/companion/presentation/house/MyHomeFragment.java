/*
 * Screen for editing the home's name and note. On start it passes the user from the fragment
 * arguments to HomeViewModel, shows a loading dialog and fills both fields from the loaded group.
 * Saving posts the edited text and waits for the update result. An anonymous observer handles the
 * load and the fragment itself handles the save result. A single progressDialog serves both
 * phases: showProgress does nothing while one is showing, and hideProgress dismisses it and clears
 * the field.
 */
package com.cyteria.home.companion.presentation.house;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.DeviceGroup;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class MyHomeFragment extends BaseFragment implements
        TextWatcher, View.OnClickListener, Observer<Result<DeviceGroup>> {

    private EditText homeNameInput;
    private TextView homeCounter;
    private EditText noteInput;
    private TextView noteCounter;
    private View saveButton;
    private HomeViewModel viewModel;
    private ProgressDialog progressDialog;

    /**
     * Receives each save outcome from HomeViewModel.getResult.
     */
    @Override
    public void onChanged(Result<DeviceGroup> result) {
        handleResult(result);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_home, container, false);

        homeNameInput = view.findViewById(R.id.homeName);
        homeCounter = view.findViewById(R.id.homeCounter);
        noteInput = view.findViewById(R.id.note);
        noteCounter = view.findViewById(R.id.noteCounter);
        saveButton = view.findViewById(R.id.saveBtn);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners are attached before the loaded text is set, so setText also refreshes the
        // counters and the save button.
        homeNameInput.addTextChangedListener(this);
        noteInput.addTextChangedListener(this);
        saveButton.setOnClickListener(this);
        // Stays disabled until the name holds at least one non-blank character.
        saveButton.setEnabled(false);

        // The factory comes from the application's getHouseManager; scoping the model to this
        // fragment keeps it alive across configuration changes.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity()
                .getApplication())
                .getHouseManager())
                .get(HomeViewModel.class);

        // The user is posted only when the arguments carry "extra_user" with a non-null value;
        // otherwise no load starts.
        if(getArgs() != null && getArgs().containsKey("extra_user")){
            AuthUser user = getArgs().getParcelable("extra_user");
            if(user != null){
                viewModel.setUser(user);
            }
        }

        // This dialog is dismissed by the first deviceEntry emission in handleResult below.
        showProgress(getString(R.string.loading));

        // Tied to the view lifecycle, so the observer is removed when the view is destroyed.
        viewModel.getDeviceEntry().observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object deviceEntry) {
                handleResult((Result<DeviceGroup>) deviceEntry);
            }

            public void handleResult(Result<DeviceGroup> deviceEntryResult) {

                hideProgress();

                // A null entry or one with an error shows a connection error, then leaves the
                // screen once the user presses OK.
                if (deviceEntryResult == null || deviceEntryResult.getError() != null) {
                    showErrorThenBack(getString(R.string.connection_error));
                    return;
                }

                if(deviceEntryResult.getValue() != null){
                    DeviceGroup group = deviceEntryResult.getValue();

                    ((BaseActivity)getActivity()).getSupportActionBar().setTitle(group.getName());
                    homeNameInput.setText(group.getName());
                    noteInput.setText(group.getComments());
                }

                else{
                    // A loaded entry without a group, as produced for an empty group list, ends
                    // the screen with the no-info message.
                    showErrorThenBack(getString(R.string.my_home_no_info));
                }
            }

        });

        // The fragment's own onChanged handles the save outcome.
        viewModel.getResult().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialog so it does not outlive the fragment.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSaveButton();
        // Shows the characters left: with a limit of 30 and the name "Home", the counter reads 26.
        homeCounter.setText(""+ (getResources().getInteger(R.integer.device_name_chars_limit) - homeNameInput.getText().length()));
        noteCounter.setText(""+ (getResources().getInteger(R.integer.notes_chars_limit) - noteInput.getText().length()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveBtn) {
            saveHome();
        }
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View v = activity.getCurrentFocus();
        // Returns quietly when there is no activity, no focused view or no input service.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (v == null || imm == null) {
            return;
        }

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shows the saving dialog and hides the keyboard before the edit is handed to the view model.
     */
    private void saveHome(){

        showProgress(getString(R.string.details_saving));
        hideKeyboard();

        String name = homeNameInput.getText().toString();
        String note = noteInput.getText().toString();

        viewModel.saveDetails(name, note);
    }

    private void showProgress(String msg) {
        // Keeps a single dialog: a second request while one is showing is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(null);
        progressDialog.setMessage(msg);
        // The user cannot dismiss the dialog while a request is running.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * On an error the screen stays open so the user can try again; on success or a null result it
     * goes back.
     */
    public void handleResult(Result<DeviceGroup> result) {
        hideProgress();

        if (result != null && result.getError() != null) {
            showError(result.getError().getMessage());
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void showError(String errorMessage) {
        final ErrorDialog errDialog = new ErrorDialog(getActivity());
        errDialog.setHeading(getString(R.string.error));
        // Falls back to a generic message when the exception carries none.
        if (errorMessage == null) {
            errorMessage = getString(R.string.error_occurred);
        }
        errDialog.setMessageText(errorMessage);
        errDialog.show();
    }

    private void showErrorThenBack(String message){

        final ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error_occurred));
        dialog.setMessageText(message);
        // Leaving happens only after the user confirms the dialog.
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goBack();
            }
        });
        dialog.show();
    }

    private void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void updateSaveButton(){
        // Trimming makes a name of only spaces count as empty.
        String name = homeNameInput.getText().toString().trim();
        saveButton.setEnabled(!TextUtils.isEmpty(name));
    }
}
