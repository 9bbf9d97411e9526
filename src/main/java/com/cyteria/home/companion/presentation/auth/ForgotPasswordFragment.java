/*
 * Runs the password-reset screen. Typing toggles the send button, and a send click validates the
 * lowercased email against Android's email pattern, shows a progress bar and posts the address to
 * ForgotPasswordViewModel. The view model's result LiveData, observed with the view lifecycle
 * owner, feeds showResetResult, which hides the progress bar and opens either a success dialog
 * naming the address or an error dialog with the exception's message. onActivityCreated wires
 * listeners to the views bound in onCreateView, so it depends on that call having run first.
 */
package com.cyteria.home.companion.presentation.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.device.AuthUserResult;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener, Observer<AuthUserResult> {
    private EditText emailInput;
    private TextInputLayout emailInputLayout;
    private View sendButton;
    private View progressBar;
    private View backButton;
    private ForgotPasswordViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        emailInput = v.findViewById(R.id.etEmail);
        emailInputLayout = v.findViewById(R.id.inputLayoutEmail);
        sendButton = v.findViewById(R.id.btnSend);
        progressBar = v.findViewById(R.id.progressBar);
        backButton = v.findViewById(R.id.backBtn);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(!emailInput.getText().toString().trim().isEmpty());
            }
        });
        // The application's auth presenter serves as the view model factory. The cast requires the
        // application class to be CyteriaHomeCompanionApplication.
        ViewModelProvider.Factory viewModelFactory = ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getForgotPasswordPresenter();
        // The view model is scoped to this fragment. Observing with the view lifecycle owner
        // detaches the observer when the view is destroyed; a recreated view receives the last
        // stored result again as soon as it observes.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ForgotPasswordViewModel.class);
        viewModel.getResultLiveData().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                // Any previous error is cleared first, so a corrected address does not keep
                // showing the old message.
                clearEmailError();
                hideKeyboard();
                String email = emailInput.getText().toString().toLowerCase();
                IntroActivity activity = (IntroActivity) getActivity();
                if (isValidEmail(email) && activity != null) {
                    showLoading();
                    viewModel.requestReset(email);
                } else {
                    showEmailError();
                }
                break;
            case R.id.backBtn:
                // Assumes the fragment is attached; a null activity here would throw.
                getActivity().onBackPressed();
                break;
        }
    }

    private void showEmailError() {
        emailInputLayout.setError(getString(R.string.invalid_email_error_text));
    }

    private void clearEmailError() {
        emailInputLayout.setError(null);
        // Disabling the error as well as nulling it removes the error row from the layout, not
        // just its text.
        emailInputLayout.setErrorEnabled(false);
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && inputManager != null) {
                // Nothing happens when no view holds focus, since there is then no window token to
                // hide the keyboard from.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private boolean isValidEmail(String email) {
        // matches() needs the whole string to fit the pattern, so any leading or trailing space
        // fails.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //show and hide the loading screen
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabling send while loading stops a second request from going out before the first
        // result comes back.
        sendButton.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        sendButton.setEnabled(true);
    }

    public void showResetResult(AuthUserResult resetResult) {
        // The address in the success text is re-read from the field and lowercased the same way as
        // the request.
        String email = emailInput.getText().toString().toLowerCase();
        // A null exception counts as success. On failure, an exception without a message produces
        // an error dialog with an empty body.
        if (resetResult.getException() == null) {
            //show success if task succeeded
            hideLoading();
            SuccessDialog successDialog = new SuccessDialog(getActivity());
            successDialog.setHeading(getString(R.string.email_sent));
            successDialog.setMessageText(getString(R.string.we_sent_email, email));
            successDialog.show();
        } else {
            hideLoading();
            //display a failure message
            String message = "";
            if (resetResult.getException().getMessage() != null) {
                message = resetResult.getException().getMessage();
            }
            ErrorDialog errorDialog = new ErrorDialog(getActivity());
            errorDialog.setHeading(getString(R.string.error_occurred));
            errorDialog.setMessageText(message);
            errorDialog.show();
        }
    }

    @Override
    public void onChanged(AuthUserResult authResult) {
        showResetResult(authResult);
    }
}
