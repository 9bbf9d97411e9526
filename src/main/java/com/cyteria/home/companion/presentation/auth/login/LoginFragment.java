/*
 * Runs the sign-in screen: email/password login, Google sign-in, and navigation to IntroActivity's
 * sign-up and forgot-password screens. Text edits toggle the sign-in button. A sign-in click
 * validates the input into a bit mask and either shows inline errors or swaps in the loader and
 * hands the credentials to LoginViewModel. Google sign-in starts the account picker and passes the
 * returned task to the same view model. Both paths end in the observed login result: a value marks
 * first setup done and calls IntroActivity.finishWithLogin, while an error restores the form and
 * shows a dialog chosen by exception type.
 */
package com.cyteria.home.companion.presentation.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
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

public class LoginFragment extends BaseFragment implements TextWatcher, View.OnClickListener, Observer<Result<AuthUser>> {
    private EditText emailInput;
    private EditText passwordInput;
    private View signInButton;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private LoginViewModel viewModel;
    private View signUpButton;
    private View googleSignInButton;
    private View forgotPasswordButton;
    private View loaderView;
    private View signInView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_log_in, container, false);
        emailInput = v.findViewById(R.id.etEmail);
        // The fragment itself watches both fields, so a change to either one re-evaluates the
        // sign-in button.
        emailInput.addTextChangedListener(this);
        emailLayout = v.findViewById(R.id.inputLayoutEmail);
        passwordInput = v.findViewById(R.id.etPassword);
        passwordInput.addTextChangedListener(this);
        passwordLayout = v.findViewById(R.id.inputLayoutPassword);
        signInButton = v.findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);
        signUpButton = v.findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(this);
        forgotPasswordButton = v.findViewById(R.id.tvForgotPassword);
        forgotPasswordButton.setOnClickListener(this);
        googleSignInButton = v.findViewById(R.id.btnSignInWithGoogle);
        googleSignInButton.setOnClickListener(this);
        loaderView = v.findViewById(R.id.loaderView);
        signInView = v.findViewById(R.id.signInView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The cast requires an AppCompatActivity host. The action bar is hidden only when one
            // exists.
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        }
        // The cast requires the application class to be CyteriaHomeCompanionApplication; its login
        // presenter acts as the view model factory.
        ViewModelProvider.Factory viewModelFactory = ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getLoginPresenter();
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LoginViewModel.class);
        viewModel.getLoginResult().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Email is trimmed and password is not, so an email of "  " keeps the button disabled
        // while a password of " " counts as filled in.
        signInButton.setEnabled(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                hideKeyboard();
                clearErrors();
                // The host must be IntroActivity or the cast throws. When detached, nothing
                // happens beyond clearing errors and hiding the keyboard.
                IntroActivity activity = (IntroActivity) getActivity();
                if (activity != null) {
                    String email = emailInput.getText().toString().trim();
                    String password = passwordInput.getText().toString();
                    // 0 means both checks passed. For example, "bad" with "abc" gives 0x01 | 0x02
                    // = 3, and both layouts show an error.
                    int result = validateInput(email, password);
                    if (result == 0) {
                        //result is valid input
                        setLoading(true);
                        viewModel.loginWithEmail(email, password);
                    } else {
                        showErrors(result);
                    }

                }
                break;
            case R.id.sign_up_btn:
                if (getActivity() != null) {
                    ((IntroActivity) getActivity()).showSignUpScreen();
                }
                break;
            case R.id.tvForgotPassword:
                if (getActivity() != null) {
                    ((IntroActivity) getActivity()).showForgotPasswordScreen();
                }
                break;
            case R.id.btnSignInWithGoogle:
                hideKeyboard();
                startGoogleSignIn();
                break;
        }
    }

    private void hideKeyboard() {
        // Assumes the fragment is attached; a null activity would throw here.
        View view = getActivity().getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void clearErrors() {
        emailLayout.setErrorEnabled(false);
        emailLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
    }

    /**
     * Each bit is tested separately: 0x01 marks the email field and 0x02 the password field, so
     * both can show at once.
     */
    private void showErrors(int errorMask) {
        if ((errorMask & 0x01) != 0) {
            emailLayout.setError(getString(R.string.invalid_email_error_text));
        }
        if ((errorMask & 0x02) != 0) {
            passwordLayout.setError(getString(R.string.password_short_error_text));
        }
    }

    private int validateInput(String email, String password) {
        int result = 0;

        //validate email
        if (!isValidEmail(email)) {
            result |= 0x01;
        }

        //validate password
        if (password.length() < 6) {
            result |= 0x02;
        }
        return result;
    }

    public void onLoginResult(Result<AuthUser> result) {
        // A null result is ignored. Success is judged by a non-null value, and any other result is
        // treated as an error.
        if (result != null) {
            if (result.getValue() != null) {
                Log.i(LoginFragment.class.getSimpleName(), "SUCCESS");
                // The first-setup flag is flipped once; later logins find it already done.
                if (viewModel.getPreferences().isFirstSetup()) {
                    viewModel.getPreferences().setFirstSetupDone();
                }

                ((IntroActivity) getActivity()).finishWithLogin(result.getValue());

            } else {
                setLoading(false);
                showAuthError(result.getError());
            }
        }
    }

    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        // TextUtils.isEmpty covers both null and "" before the full-match pattern runs on the
        // trimmed text.
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private void setLoading(boolean isLoading) {
        // The loader and the sign-in form are always shown one at a time.
        loaderView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        signInView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void startGoogleSignIn() {
        if (getContext() != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // Request code 200 must match the check in onActivityResult, or the result is ignored.
            startActivityForResult(signInIntent, 200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code does nothing, so the form stays as it was.
        // The task carries either the chosen account or the picker's failure for the view model to
        // resolve.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            FragmentActivity activity = getActivity();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            setLoading(true);
            if (activity != null) {
                viewModel.loginWithGoogle(task);
            }
        }
    }

    private void showAuthError(Throwable error) {
        // The default text covers any error type not matched below. The checks run in order and
        // the first match wins. FirebaseAuthWeakPasswordException is a subclass of
        // FirebaseAuthInvalidCredentialsException in Firebase Auth, so it must be tested before
        // the generic credentials case. Network errors show the raw exception message.
        String message = getString(R.string.failed_to_sign_up);
        if (error instanceof FirebaseAuthUserCollisionException) {
            message = getString(R.string.email_already_used_error_text);
        } else if (error instanceof FirebaseAuthEmailException) {
            message = getString(R.string.invalid_email_error_text);
        } else if (error instanceof FirebaseAuthWeakPasswordException) {
            message = getString(R.string.password_short_error_text);
        } else if (error instanceof FirebaseAuthInvalidUserException) {
            message = getString(R.string.user_not_found_error_text);
        } else if (error instanceof FirebaseNetworkException) {
            message = error.getMessage();
        } else if (error instanceof FirebaseAuthInvalidCredentialsException) {
            message = getString(R.string.invalid_email_or_password);
        }
        ErrorDialog errorDialog = new ErrorDialog(getActivity());
        errorDialog.setHeading(getString(R.string.sign_in_error));
        errorDialog.setMessageText(message);
        errorDialog.show();
    }

    @Override
    public void onChanged(Result<AuthUser> userAuthResult) {
        onLoginResult(userAuthResult);
    }
}
