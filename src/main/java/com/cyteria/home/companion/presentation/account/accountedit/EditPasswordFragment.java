/*
 * Lets a user change their password through three masked fields: current, new and repeated. The
 * save button is enabled only while all three are non-empty. A click clears old errors and
 * validates the input into a bit mask, then either shows the errors or shows progress and posts
 * the request to EditPasswordViewModel. The fragment observes the view model's result: success
 * hides progress and shows a dialog whose OK button goes back, and failure shows an error dialog
 * only while the fragment is resumed. The view model comes from a factory supplied by the
 * application object.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.device.AuthUserResult;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.account.MaskedPasswordTransformation;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

public class EditPasswordFragment extends BaseFragment implements TextWatcher, View.OnClickListener, Observer<AuthUserResult> {

    /**
     * Distinct bits, so several failures combine into one int. For example, a short new password
     * that also mismatches its repeat gives 0x0002 | 0x0004 = 0x0006.
     */
    public static final int PASSWORD_ERROR = 0x0002;
    public static final int REPEAT_PASSWORD_ERROR = 0x0004;
    public static final int CURRENT_PASSWORD_ERROR = 0x0020;

    private TextInputLayout passwordLayout, repeatedPasswordLayout;
    private TextInputLayout currentPasswordLayout;
    private EditText passwordField;
    private EditText repeatedPasswordField;
    private EditText currentPasswordField;

    private View saveButton;
    private View progressBar;

    private EditPasswordViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All three fields register this fragment as their TextWatcher, so editing any of them
        // re-runs afterTextChanged.
        View view = inflater.inflate(R.layout.fragment_edit_password, container, false);

        currentPasswordField = view.findViewById(R.id.etCurrentPassword);
        currentPasswordField.addTextChangedListener(this);
        currentPasswordLayout = view.findViewById(R.id.inputLayoutCurrentPassword);
        passwordField = view.findViewById(R.id.etPassword);
        passwordField.addTextChangedListener(this);
        passwordLayout = view.findViewById(R.id.inputLayoutPassword);
        repeatedPasswordField = view.findViewById(R.id.etRepeatedPassword);
        repeatedPasswordField.addTextChangedListener(this);
        repeatedPasswordLayout = view.findViewById(R.id.inputLayoutRepeatPassword);
        saveButton = view.findViewById(R.id.btnSave);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        currentPasswordField.setTransformationMethod(new MaskedPasswordTransformation());
        passwordField.setTransformationMethod(new MaskedPasswordTransformation());
        repeatedPasswordField.setTransformationMethod(new MaskedPasswordTransformation());
        currentPasswordField.setEnabled(true);
        passwordField.setEnabled(true);
        repeatedPasswordField.setEnabled(true);
        saveButton.setOnClickListener(this);

        // Scoped to this fragment, so the same view model is returned while the fragment's
        // ViewModelStore lives. The cast requires the application class to be
        // CyteriaHomeCompanionApplication.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getEditPasswordPresenter())
                .get(EditPasswordViewModel.class);
        // Bound to the view lifecycle, so observation stops when the view is destroyed. A new
        // observer is handed the latest stored result straight away.
        viewModel.getResult().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            // Errors from a previous attempt are cleared first, so only the current validation's
            // errors are shown.
            clearErrors();
            String currentPassword = currentPasswordField.getText().toString();
            String password = passwordField.getText().toString();
            String repeatedPassword = repeatedPasswordField.getText().toString();

            int validation = validatePasswords(currentPassword, password, repeatedPassword);

            // Zero means no flag was set, so all three checks passed.
            if (validation == 0) {
                submitPassword(currentPassword, password);
            } else {
                showErrors(validation);
            }
        }
    }

    /**
     * Each flag is tested on its own, so several layouts can show errors at once. The
     * current-password check reuses the minimum-length message.
     */
    private void showErrors(int validation) {
        if ((validation & PASSWORD_ERROR) != 0) {
            passwordLayout.setError("Minimum password length is 6 characters");
        }

        if ((validation & REPEAT_PASSWORD_ERROR) != 0) {
            repeatedPasswordLayout.setError("Passwords mismatch");
        }

        if ((validation & CURRENT_PASSWORD_ERROR) != 0) {
            currentPasswordLayout.setError("Minimum password length is 6 characters");
        }
    }

    /**
     * The request is sent only while the fragment has an activity. The cast requires that activity
     * to be a MainActivity.
     */
    private void submitPassword(String currentPassword, String newPassword) {
        // Update data
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            showProgress();
            viewModel.edit(currentPassword, newPassword);
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Save stays disabled until hideProgress runs from a result callback.
        saveButton.setEnabled(false);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        String currentPassword = currentPasswordField.getText().toString();
        String password = passwordField.getText().toString();
        String repeatedPassword = repeatedPasswordField.getText().toString();

        // This is only a non-empty check. The length and match rules are applied later by
        // validatePasswords when save is clicked.
        saveButton.setEnabled(!TextUtils.isEmpty(currentPassword) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(repeatedPassword));
    }

    /**
     * Worked example: current "abc12", new "secret1" and repeat "secret2" pass the length check
     * for the new password. They set 0x0004 for the mismatch and 0x0020 for the five-character
     * current password, returning 0x0024.
     */
    private int validatePasswords(String currentPassword, String password, String repeatedPassword) {
        int validation = 0;
        if (password.length() < 6) {
            validation |= PASSWORD_ERROR;
        }

        if (!password.equals(repeatedPassword)) {
            validation |= REPEAT_PASSWORD_ERROR;
        }

        if (currentPassword.length() < 6) {
            validation |= CURRENT_PASSWORD_ERROR;
        }

        return validation;
    }

    /**
     * Both error properties are reset for every layout, so an error set by showErrors in an
     * earlier attempt does not linger.
     */
    private void clearErrors() {
        passwordLayout.setErrorEnabled(false);
        passwordLayout.setError(null);

        repeatedPasswordLayout.setErrorEnabled(false);
        repeatedPasswordLayout.setError(null);

        currentPasswordLayout.setErrorEnabled(false);
        currentPasswordLayout.setError(null);
    }

    @Override
    public void onChanged(@Nullable AuthUserResult authUserResult) {
        handleResult(authUserResult);
    }

    /**
     * A null result is ignored. Success always schedules the dialog, but failure does so only
     * while the fragment is resumed. Both paths post to the save button so the UI work runs on its
     * view's message queue. A null exception message falls back to the connection_error string.
     */
    public void handleResult(@Nullable AuthUserResult result) {
        if (result != null) {
            if (result.getException() == null) {
                saveButton.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showSuccessDialog();
                    }
                });
            } else {
                if (isResumed()) {
                    saveButton.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            String errorText = getString(R.string.connection_error);
                            String errorMessage = result.getException().getMessage();
                            if (errorMessage == null) {
                                errorMessage = errorText;
                            }

                            showErrorDialog(errorMessage);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null message falls back to the error_occurred string.
     */
    private void showErrorDialog(String message) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        String dialogMessageText = message != null ? message : getString(R.string.error_occurred);
        dialog.setMessageText(dialogMessageText);
        dialog.show();
    }

    private void showSuccessDialog() {
        SuccessDialog dialog = new SuccessDialog(getActivity());
        dialog.setHeading(getString(R.string.updated_successfully));
        dialog.setMessageText(getString(R.string.password_updated_successfully));
        // Pressing OK runs goBack, which leaves the screen through the activity's back handling.
        dialog.setOkListener(this::goBack);
        dialog.show();
    }

    private void goBack(View view) {
        getActivity().onBackPressed();
    }
}
