/*
 * Lets the user edit the display name. The form is prefilled from the "extra_user_details"
 * argument, Save is enabled only while the trimmed text is non-blank, and a click sends the
 * trimmed name through EditFullNameViewModel. The result observer hides the spinner and shows
 * either a success dialog, whose OK returns to the previous screen, or an error dialog with the
 * failure message.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevicesResponse;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

/**
 * Displays the name editing form
 */

public class EditFullNameFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener {

    /**
     * Built in onActivityCreated and registered against the view lifecycle, so it stops receiving
     * results along with the view.
     */
    private Observer<Result<PairedDevicesResponse>> userDetailsObserver;
    private EditText fullNameField;
    private View saveButton, progressBar;

    private EditFullNameViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_full_name, container, false);

        fullNameField = root.findViewById(R.id.etFullName);
        fullNameField.addTextChangedListener(this);
        saveButton = root.findViewById(R.id.btnSave);
        // Save gets its listener here, before onActivityCreated disables it until a name is
        // present.
        saveButton.setOnClickListener(this);
        progressBar = root.findViewById(R.id.progressBar);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication)
                getActivity().getApplication();
        viewModel = ViewModelProviders.of(this, app.getEditFullNamePresenter()).get(EditFullNameViewModel.class);
        // Save stays disabled until a non-blank name is prefilled from "extra_user_details" or
        // typed.
        saveButton.setEnabled(false);

        AuthUser user = null;
        PairedDevicesResponse details = null;
        if (getArgs() != null) {
            // Either argument may be absent: a missing user sends nothing to the view model, and
            // missing details leave the field empty with Save off.
            user = getArgs().containsKey("extra_user")
                    ? getArgs().getParcelable("extra_user") : null;
            details = getArgs().containsKey("extra_user_details")
                    ? getArgs().getParcelable("extra_user_details") : null;
        }
        if (user != null) viewModel.setCurrentUser(user);
        if (details != null) {
            // setText fires afterTextChanged synchronously, before save is enabled on the next
            // line for a non-blank name. This requires the parcel to hold non-null details.
            fullNameField.setText(details.getDetails().getName());
            saveButton.setEnabled(!TextUtils.isEmpty(fullNameField.getText().toString().trim()));
        }

        userDetailsObserver = new Observer<Result<PairedDevicesResponse>>() {
            @Override
            public void onChanged(Result<PairedDevicesResponse> result) {
                handleUserDetails(result);
            }

            public void handleUserDetails(Result<PairedDevicesResponse> result) {
                // A null result is ignored, which leaves the spinner showing.
                if (result != null) {
                    if (result.getValue() != null) {
                        // hideLoading re-enables Save in both branches, so after an error the same
                        // name can be sent again.
                        hideLoading();
                        showSuccessDialog();
                    } else {
                        hideLoading();
                        // If the error has a null message, showErrorDialog falls back to
                        // error_occurred.
                        showErrorDialog(result.getError().getMessage());
                    }
                }
            }
        };

        viewModel.getResult().observe(getViewLifecycleOwner(), userDetailsObserver);
    }

    private void showErrorDialog(String errorText) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        if (errorText == null) errorText = getString(R.string.error_occurred);
        dialog.setMessageText(errorText);
        dialog.show();
    }

    private void showSuccessDialog() {
        SuccessDialog dialog = new SuccessDialog(getActivity());
        dialog.setHeading(getString(R.string.updated_successfully));
        dialog.setMessageText(getString(R.string.name_updated_successfully));
        dialog.setOkListener(view -> onSuccessDismissed(view));
        dialog.show();
    }

    private void onSuccessDismissed(View view) {
        // Runs from the success dialog's OK and returns to the previous screen.
        getActivity().onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            showLoading();
            hideKeyboard();
            // The name is trimmed before it is sent, matching the check in afterTextChanged.
            viewModel.changeName(fullNameField.getText().toString().trim());
        }
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            // The keyboard is hidden through the focused view's window token; with no focused view
            // or no input service, nothing happens.
            View view = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // no-op
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // no-op
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Trimming means a name made only of spaces keeps Save disabled; this also runs when
        // setText prefills the field.
        String fullName = fullNameField.getText().toString().trim();
        saveButton.setEnabled(!TextUtils.isEmpty(fullName));
    }
}
