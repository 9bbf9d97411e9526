/*
 * Runs the sign-up screen: it collects a name, an email and two password fields, checks them
 * locally, and hands either the valid input or a Google sign-in task to SignUpViewModel.
 * onCreateView binds the views and registers this fragment as text watcher and click listener;
 * onActivityCreated then gets the view model from the application's factory and observes its two
 * result streams, so the view model exists only from that point on. While a request is pending,
 * setLoading swaps the form for a progress bar; success ends in completeSignIn on the host
 * IntroActivity, and failure restores the form and shows an ErrorDialog.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class SignUpFragment extends BaseFragment implements TextWatcher, View.OnClickListener {


    /**
     * Tags the Google sign-in intent so onActivityResult can tell its result apart from other
     * activity results.
     */
    private static final int GOOGLE_SIGN_IN_RC = 200; //request code
    private EditText etFullName, etEmail, etPassword, etRepeatPassword;
    private TextInputLayout inputLayoutName, inputLayoutEmail, inputLayoutPassword, inputLayoutRepeatPassword;
    private View signUpButton;
    private ScrollView scrollView;
    private View progressBar;
    private SignUpViewModel viewModel;
    private View signInButton;
    private View googleSignInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);

        etFullName = v.findViewById(R.id.etFullName);
        etFullName.addTextChangedListener(this);

        inputLayoutName = v.findViewById(R.id.inputLayoutName);

        etEmail = v.findViewById(R.id.etEmail);
        etEmail.addTextChangedListener(this);

        inputLayoutEmail = v.findViewById(R.id.inputLayoutEmail);

        etPassword = v.findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(this);

        inputLayoutPassword = v.findViewById(R.id.inputLayoutPassword);

        etRepeatPassword = v.findViewById(R.id.etRepeatPassword);
        etRepeatPassword.addTextChangedListener(this);

        inputLayoutRepeatPassword = v.findViewById(R.id.inputLayoutRepeatPassword);

        signUpButton = v.findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(this);

        signInButton = v.findViewById(R.id.sign_in_btn);
        signInButton.setOnClickListener(this);

        googleSignInButton = v.findViewById(R.id.btnSignInWithGoogle);
        googleSignInButton.setOnClickListener(this);

        scrollView = v.findViewById(R.id.scrollViewSignUp);

        progressBar = v.findViewById(R.id.signUpProgressBar);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is an AppCompatActivity; the action bar is hidden only when it
        // exists.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        // The factory comes from the application, so the host activity's Application must be
        // CyteriaHomeCompanionApplication.
        viewModel = ViewModelProviders
                .of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getSignupPresenter())
                .get(SignUpViewModel.class);

        // Observing with the view lifecycle owner drops the observer when the fragment's view is
        // destroyed, so it cannot touch views that no longer exist.
        viewModel.getSignUpResult().observe(getViewLifecycleOwner(), new Observer<Result<AuthUser>>() {
            @Override
            public void onChanged(Result<AuthUser> authUserResult) {
                handleResult(authUserResult);
            }

            private void handleResult(Result<AuthUser> result) {
                if (result != null) {
                    if (result.getValue() != null) {
                        // This marks first setup done before the dialog opens; completeSignIn
                        // repeats the check later and then finds nothing left to do.
                        if (getActivity() != null && viewModel.getSettings().isFirstSetup()) {
                            viewModel.getSettings().setFirstSetupDone();
                        }
                        // Loading stays on after success. The dialog shows the email as it is in
                        // the field at this moment, trimmed, and the user can leave it only
                        // through its OK button.
                        showSuccessDialog(result.getValue(), etEmail.getText().toString().trim());
                        return;
                    }

                    // A failed result puts the form back so the user can edit it and submit again.
                    setLoading(false);

                    showSignUpError(result.getError());
                }
            }
        });

        // Unlike sign-up, a successful Google sign-in skips the confirmation dialog and goes
        // straight to completeSignIn.
        viewModel.getSignInResult().observe(getViewLifecycleOwner(), new Observer<Result<AuthUser>>() {
            @Override
            public void onChanged(Result<AuthUser> authUserResult) {
                handleResult(authUserResult);
            }

            private void handleResult(Result<AuthUser> result) {
                if (result != null) {
                    if (result.getValue() != null) {
                        completeSignIn(result.getValue());
                    } else {
                        setLoading(false);
                        showSignUpError(result.getError());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.sign_up_btn:

                // The keyboard is hidden and old field errors are cleared before the new input is
                // checked, so only the current problems are shown.
                hideKeyboard();

                clearErrors();

                // These values are read untrimmed; only the email is trimmed, and only for the
                // pattern check inside isValidEmail.
                String name = etFullName.getText().toString();
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();
                String repeatPassword = etRepeatPassword.getText().toString();

                // The result is a bit mask of Error flags, and zero means every check passed.
                int error = validateInput(name, email, password, repeatPassword);

                if (error == 0) {
                    setLoading(true);
                    // The email and name go to the view model as typed, with no trimming.
                    viewModel.requestSignUp(email, password, name);
                } else {
                    showFieldErrors(error);
                }
                break;

            case R.id.sign_in_btn:
                // go back to sign in screen
                ((IntroActivity) getActivity()).showLoginScreen();
                break;

            case R.id.btnSignInWithGoogle:

                hideKeyboard();
                // There is no break here, so control falls into default, which only breaks.
                startGoogleSignIn();

            default:
                break;
        }
    }

    private void showFieldErrors(int error) {
        // The form scrolls back to the top over 400 ms so the messages are in view. Several flags
        // can be set at once: a mask of 6 (2 | 4) marks both the password length and the repeat
        // field.
        ObjectAnimator.ofInt(scrollView, "scrollY", 0).setDuration(400).start();
        if ((error & Error.EMAIL_ERROR) != 0) {
            inputLayoutEmail.setError(getString(R.string.invalid_email_error_text));
        }
        if ((error & Error.PASSWORD_LENGTH_ERROR) != 0) {
            inputLayoutPassword.setError(getString(R.string.password_short_error_text));
        }
        if ((error & Error.PASSWORD_MISMATCH_ERROR) != 0) {
            inputLayoutRepeatPassword.setError(getString(R.string.password_mismatch_error));
        }
    }

    private void hideKeyboard() {
        // Nothing is hidden when no view has focus or the input service is unavailable.
        View view = getActivity().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showSignUpError(Throwable error) {
        // The Firebase exception type picks the message, tested in this order, and any other error
        // or null falls back to a generic failure text. A weak password from the server reuses the
        // same text as the local length check.
        String message;
        if (error instanceof FirebaseAuthUserCollisionException) {
            message = getString(R.string.email_already_used_error_text);
        } else if (error instanceof FirebaseAuthEmailException) {
            message = getString(R.string.invalid_email_error_text);
        } else if (error instanceof FirebaseAuthWeakPasswordException) {
            message = getString(R.string.password_short_error_text);
        } else if (error instanceof FirebaseAuthInvalidUserException) {
            message = getString(R.string.account_is_disabled);
        } else {
            message = getString(R.string.failed_to_sign_up);
        }

        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.sign_up_error));
        dialog.setMessageText(message);
        dialog.show();
    }

    private int validateInput(String name, String email, String password, String repeatPassword) {
        // Example: a valid email, password "abc" and repeat "abd" give 2 | 4 = 6. The name is
        // never checked here; only the button enabling in afterTextChanged requires it to be
        // non-blank.
        int errors = 0;
        if (!isValidEmail(email)) {
            errors |= Error.EMAIL_ERROR;
        }
        // The length counts characters, spaces included, so "12345" fails and " 2345 " passes.
        if (password.length() < 6) {
            errors |= Error.PASSWORD_LENGTH_ERROR;
        }
        if (!password.equals(repeatPassword)) {
            errors |= Error.PASSWORD_MISMATCH_ERROR;
        }
        return errors;
    }

    private boolean isValidEmail(String target) {
        // isEmpty is tested before trimming, so a whitespace-only entry gets through that test and
        // then fails the pattern as an empty string.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target.trim()).matches();
    }

    private void startGoogleSignIn() {
        // When the fragment is detached, getContext is null and the click does nothing.
        if (getContext() != null) {
            // The ID token is requested for the client id in the default_web_client_id resource,
            // and the email is requested alongside it; the account task built from the returned
            // intent goes to the view model in onActivityResult.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .build();

            GoogleSignInClient googleAuthClient = GoogleSignIn.getClient(getContext(), signInOptions);
            Intent signIntent = googleAuthClient.getSignInIntent();
            startActivityForResult(signIntent, GOOGLE_SIGN_IN_RC);
        }
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled flows and results for other request codes are ignored, and the form stays
        // visible because loading is never turned on.
        if (resultCode == Activity.RESULT_OK && requestCode == GOOGLE_SIGN_IN_RC) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            setLoading(true);
            viewModel.submitGoogleTask(task);
        }
    }

    private void clearErrors() {
        // Turning error mode off as well as clearing the text also removes the space
        // TextInputLayout keeps for an error line.
        inputLayoutName.setErrorEnabled(false);
        inputLayoutName.setError(null);
        inputLayoutEmail.setErrorEnabled(false);
        inputLayoutEmail.setError(null);
        inputLayoutPassword.setErrorEnabled(false);
        inputLayoutPassword.setError(null);
        inputLayoutRepeatPassword.setErrorEnabled(false);
        inputLayoutRepeatPassword.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = etFullName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        String repeatPassword = etRepeatPassword.getText().toString();

        // Disable the sign up button if required field missing.
        signUpButton.setEnabled(
                !TextUtils.isEmpty(name) &&
                        !TextUtils.isEmpty(email) &&
                        !TextUtils.isEmpty(password) &&
                        !TextUtils.isEmpty(repeatPassword)
        );

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Unused
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Unused
    }

    private void showSuccessDialog(final AuthUser authUser, String email) {
        // The dialog has no title bar and a transparent window background, so only the look of the
        // inflated layout shows.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The layout is inflated with no parent because setContentView attaches it to the dialog
        // below.
        View inflatedLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_successful_signup, null);
        ((TextView) inflatedLayout.findViewById(R.id.sentMsg)).setText(email);

        inflatedLayout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in is completed before the dialog is dismissed; this callback is the
                // only way out of the dialog because it cannot be cancelled.
                completeSignIn(authUser);
                dialog.dismiss();
            }
        });

        dialog.setContentView(inflatedLayout);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The setup flag is marked done in case the caller has not already done so, and the host is
     * then cast to IntroActivity, so the fragment must live in that activity.
     */
    private void completeSignIn(@NonNull AuthUser authUser) {
        if (viewModel.getSettings().isFirstSetup()) {
            viewModel.getSettings().setFirstSetupDone();
        }

        ((IntroActivity) getActivity()).finishWithLogin(authUser);
    }

    /**
     * Each flag is a distinct power of two, so validateInput can OR them together and
     * showFieldErrors can test each one with AND.
     */
    private interface Error {

        int EMAIL_ERROR = 1;
        int PASSWORD_LENGTH_ERROR = 2;
        int PASSWORD_MISMATCH_ERROR = 4;
    }

}
