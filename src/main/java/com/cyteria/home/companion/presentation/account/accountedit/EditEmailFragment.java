/*
 * Lets the user change the account email: the new address is entered twice along with the current
 * password, checked locally, then sent through EditEmailViewModel. A TextWatcher on all three
 * fields enables Save only when each field is non-blank. A Save click validates the form into a
 * bit mask, and each set bit becomes a field error. The observed result shows either an error
 * dialog or a success dialog, whose OK leaves the screen and signs the user out.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevicesResponse;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.account.MaskedPasswordTransformation;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

/**
 * Displays the email change form
 */

public class EditEmailFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener, Observer<Result<PairedDevicesResponse>> {

    private TextInputLayout emailLayout, passwordLayout, repeatedEmailLayout;
    private EditText passwordField, emailField, repeatedEmailField;
    private View saveButton, progressBar;

    private EditEmailViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_email, container, false);

        emailField = root.findViewById(R.id.etEmail);
        emailField.addTextChangedListener(this);
        emailLayout = root.findViewById(R.id.inputLayoutEmail);

        repeatedEmailField = root.findViewById(R.id.etRepeatedEmail);
        repeatedEmailField.addTextChangedListener(this);
        repeatedEmailLayout = root.findViewById(R.id.inputLayoutRepeatEmail);

        passwordField = root.findViewById(R.id.etCurrentPassword);
        passwordField.addTextChangedListener(this);
        passwordLayout = root.findViewById(R.id.inputLayoutCurrentPassword);

        saveButton = root.findViewById(R.id.btnSave);
        progressBar = root.findViewById(R.id.progressBar);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        saveButton.setOnClickListener(this);
        // Save starts enabled even with empty fields, because afterTextChanged runs only on edits;
        // an empty form then fails validation with mask 3 (invalid email and short password).
        saveButton.setEnabled(true);

        passwordField.setTransformationMethod(new MaskedPasswordTransformation());

        AuthUser user = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }

        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication)
                getActivity().getApplication();
        viewModel = ViewModelProviders.of(this, app.getEditEmailPresenter()).get(EditEmailViewModel.class);

        // Without an "extra_user" argument, no user is handed to the view model.
        if (user != null) viewModel.setCurrentUser(user);

        viewModel.getResult().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onChanged(Result<PairedDevicesResponse> result) {
        handleEmailUpdate(result);
    }

    public void handleEmailUpdate(Result<PairedDevicesResponse> result) {
        // A null result is ignored and leaves the loading state on.
        if (result != null) {
            hideLoading();

            // A missing value is a failure: the error's message is shown if it has one, and
            // otherwise the email_update_error text is shown.
            if (result.getValue() == null) {
                String errorText = getString(R.string.email_update_error);
                String msg = result.getError().getMessage();
                if (msg != null) errorText = msg;
                showErrorDialog(errorText);
                return;
            }

            showEmailUpdatedDialog();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            clearValidationErrors();

            String email = emailField.getText().toString().toLowerCase().trim();
            String repeatEmail = repeatedEmailField.getText().toString().toLowerCase().trim();
            String password = passwordField.getText().toString();

            int errorMask = validateEmailForm(email, repeatEmail, password);
            // Only a zero mask sends the request, and showLoading disables Save until the result
            // arrives.
            if (errorMask == 0) {
                showLoading();
                viewModel.changeEmail(password, email);
            } else {
                showValidationErrors(errorMask);
            }
        }
    }

    // Error mask bits: 1 = invalid email, 8 = email mismatch, 2 = password too short
    private void showValidationErrors(int errorMask) {
        // Each bit is tested on its own, so several fields can show errors at once; for example,
        // mask 9 marks both email fields.
        if ((errorMask & 1) != 0) {
            emailLayout.setError("Invalid email address");
        }

        if ((errorMask & 8) != 0) {
            repeatedEmailLayout.setError("Email address mismatch");
        }

        if ((errorMask & 2) != 0) {
            passwordLayout.setError("Password too short");
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The emails are only trimmed here because only emptiness matters, so a field holding just
        // spaces keeps Save disabled.
        String email = emailField.getText().toString().trim();
        String repeatEmail = repeatedEmailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        saveButton.setEnabled(!TextUtils.isEmpty(email)
                && !TextUtils.isEmpty(repeatEmail) && !TextUtils.isEmpty(password));
    }

    public void showEmailUpdatedDialog() {
        SuccessDialog dialog = new SuccessDialog(getActivity());
        dialog.setHeading(getString(R.string.updated_successfully));
        dialog.setMessageText(getString(R.string.verification_sent_msg));
        dialog.setOkListener(view -> onEmailUpdatedDismissed(view));
        dialog.show();
    }

    /**
     * After an email change the screen is left and the user is signed out: the account screen it
     * returns to needs the user while it is rebuilt. Nothing happens when the fragment is detached.
     */
    private void onEmailUpdatedDismissed(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
            viewModel.signOut();
        }
    }

    private void showErrorDialog(String errorText) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        if (errorText == null) errorText = getString(R.string.error_occurred);
        dialog.setMessageText(errorText);
        dialog.show();
    }

    private void clearValidationErrors() {
        // Errors are cleared on every Save click so that messages from a previous attempt do not
        // linger; a later setError with text turns error display back on.
        emailLayout.setErrorEnabled(false);
        emailLayout.setError(null);
        repeatedEmailLayout.setErrorEnabled(false);
        repeatedEmailLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
    }

    private int validateEmailForm(String email, String repeatEmail, String password) {
        int errorMask = 0;

        // Checked against the lowercased, trimmed address built in onClick.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMask |= 1;
        }

        if (!email.equals(repeatEmail)) {
            errorMask |= 8;
        }

        // Six characters is the minimum, so a five-character password sets bit 2.
        if (password.length() < 6) {
            errorMask |= 2;
        }

        return errorMask;
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        // Re-enables Save after any result, so the user can retry after an error.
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
}
