/*
 * Shows the signed-in user's name and email, and sends taps on each row to the matching edit
 * screen, a verification prompt or a log-out confirmation. Once the activity is created, the
 * fragment observes two LiveData sources from AccountDetailsViewModel. The account result fills in
 * the name and email and ends the loading state. The auth user expands or collapses the
 * unverified-email banner. The user from the "extra_user" argument is handed to the view model,
 * which starts the account load, and the dialog field tracks whichever verification dialog is open
 * so the user observer and dismissDialog can close it.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import android.app.Dialog;
import android.content.Context;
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
import com.cyteria.home.companion.device.AuthUserResult;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevicesResponse;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.auth.EmailUnverifiedDialog;
import com.cyteria.home.companion.presentation.auth.EmailVerificationSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

/**
 * Displays the account details
 */

public class AccountDetailsFragment extends BaseFragment
        implements View.OnClickListener, Observer<Result<PairedDevicesResponse>> {

    private TextView fullNameView, emailView;
    private View fullNameLayout, emailLayout, passwordLayout, progressBar, logOutLayout, verificationLayout;

    private AccountDetailsViewModel viewModel;

    /**
     * Holds the open verification dialog (the unverified prompt or the sent notice), or null; the
     * log-out dialog is a local variable and is not tracked here.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_details, container, false);

        fullNameView = root.findViewById(R.id.tvFullName);
        emailView = root.findViewById(R.id.tvEmail);
        logOutLayout = root.findViewById(R.id.layoutLogOut);
        fullNameLayout = root.findViewById(R.id.layoutFullName);
        emailLayout = root.findViewById(R.id.layoutEmail);
        passwordLayout = root.findViewById(R.id.layoutPassword);
        progressBar = root.findViewById(R.id.progressBar);
        verificationLayout = root.findViewById(R.id.emailVerificationIndication);
        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assign a click listener to the always-clickable elements
        fullNameLayout.setOnClickListener(this);
        logOutLayout.setOnClickListener(this);
        verificationLayout.setOnClickListener(this);

        // Stays null when the argument is missing, and then no user is posted to the view model
        // from this fragment.
        AuthUser user = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }

        // The view model comes from the application's factory and is scoped to this fragment, so a
        // configuration change reuses it along with its current user and loaded result.
        viewModel = ViewModelProviders.of(this,
                ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getAccountDetailsPresenter())
                .get(AccountDetailsViewModel.class);

        // Observers tied to the view lifecycle receive values only once the view is started, which
        // is after the showLoading call at the end of this method, so a result the view model
        // already holds still clears the loading state.
        viewModel.getAccountResult().observe(getViewLifecycleOwner(), this);
        viewModel.getUserLiveData().observe(getViewLifecycleOwner(), new Observer<AuthUser>() {
            @Override
            public void onChanged(AuthUser authUser) {
                // A null user, an absent user or a verified one all collapse the banner, and each
                // of these also closes an open verification dialog; this is how a reload that
                // finds the address confirmed ends the prompt.
                if (authUser != null && authUser.hasUser() && !authUser.isVerified()) {
                    expandVerificationIndication();
                } else {
                    collapseVerificationIndication();
                    if (dialog != null) dismissDialog();
                }
            }
        });

        if (user != null) {
            // setCurrentUser posts the user, and the view model's switchMap then starts loading
            // the account details for that user.
            viewModel.setCurrentUser(user);
        }

        // Google accounts get no password row and no email click listener; hideLoading later
        // re-enables the email row, but it still has no listener set here.
        if (viewModel.isGoogleUser()) {
            passwordLayout.setVisibility(View.GONE);
            emailLayout.setEnabled(false);
        } else {
            emailLayout.setOnClickListener(this);
            passwordLayout.setOnClickListener(this);
        }

        showLoading();
    }

    private void expandVerificationIndication() {
        ViewGroup.LayoutParams params = verificationLayout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        verificationLayout.setLayoutParams(params);
    }

    /**
     * The banner is collapsed to 0 x 0 rather than having its visibility changed.
     * expandVerificationIndication restores the width and the height.
     */
    private void collapseVerificationIndication() {
        ViewGroup.LayoutParams params = verificationLayout.getLayoutParams();
        params.width = 0;
        params.height = 0;
        verificationLayout.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // May be null if no user has been posted yet, or if the post is still pending, since
        // postValue applies its value later.
        AuthUser user = viewModel.getCurrentUser();

        if (activity != null) {
            switch (view.getId()) {
                case R.id.emailVerificationIndication:
                    showVerificationPrompt();
                    break;
                case R.id.layoutFullName:
                    // The name row is enabled again only by a showUserDetails call that received
                    // details, so the nested getValue calls read a loaded response.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).openEditFullName(user,
                                viewModel.getAccountResult().getValue().getValue());
                    break;
                case R.id.layoutEmail:
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).openEditEmail(user);
                    break;
                case R.id.layoutPassword:
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).openEditPassword();
                    break;
                case R.id.layoutLogOut:
                    showLogOutDialog();
                    break;
            }
        }
    }

    private void showVerificationPrompt() {
        dialog = new EmailUnverifiedDialog(getActivity());
        ((EmailUnverifiedDialog) dialog).setListener(new EmailUnverifiedDialog.EmailUnverifiedListener() {
            @Override
            public void onSendClicked() {
                // Each Send tap observes the LiveData that checkVerification returns, with the
                // fragment itself, not its view, as the lifecycle owner.
                viewModel.getVerificationResult().observe(AccountDetailsFragment.this, new Observer<AuthUserResult>() {
                    @Override
                    public void onChanged(AuthUserResult result) {
                        // On success the dialog names the email of the user the mail went to. On
                        // failure the buttons are re-enabled so the user can send again, unless the
                        // reload found the user verified and closed the dialog.
                        if (result != null && result.getException() == null) {
                            showVerificationSentDialog(result.getCredentials().getEmail());
                        } else if (dialog instanceof EmailUnverifiedDialog) {
                            ((EmailUnverifiedDialog) dialog).enableButtons();
                        }
                    }
                });
            }

            @Override
            public void onLaterClicked() {
                dismissDialog();
            }
        });
        dialog.show();
    }

    private void showVerificationSentDialog(String email) {
        // The unverified prompt is closed first so that the field holds only one verification
        // dialog at a time.
        dismissDialog();
        dialog = new EmailVerificationSentDialog(getActivity());
        ((EmailVerificationSentDialog) dialog).setMessage(getString(R.string.msg_account_verification, email));
        ((EmailVerificationSentDialog) dialog).setListener(new EmailVerificationSentDialog.EmailVerificationSentListener() {
            @Override
            public void onOkClicked() {
                // Reloading updates the auth user LiveData, whose observer collapses the banner
                // once the address is verified.
                viewModel.reloadUser();
                dismissDialog();
            }
        });
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even for a dialog that was already closed, so the user observer's
        // null check skips it afterwards.
        dialog = null;
    }

    private void showLogOutDialog() {
        // This local variable shadows the field, so the log-out confirmation is never closed by
        // dismissDialog or by the user observer.
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_log_out, null);

        v.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before logOut, which logs an analytics event and then signs the user
                // out.
                dialog.dismiss();
                viewModel.logOut();
            }
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }

    private void showLoading() {
        // Only the three edit rows are disabled while loading; the verification banner and the
        // log-out row stay clickable.
        progressBar.setVisibility(View.VISIBLE);
        fullNameLayout.setEnabled(false);
        emailLayout.setEnabled(false);
        passwordLayout.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        fullNameLayout.setEnabled(true);
        emailLayout.setEnabled(true);
        passwordLayout.setEnabled(true);
    }

    @Override
    public void onChanged(Result<PairedDevicesResponse> result) {
        showUserDetails(result);
    }

    public void showUserDetails(Result<PairedDevicesResponse> result) {
        // A missing level at any depth, for example a result whose value has null details, counts
        // as a connection error; the rows are disabled again after hideLoading so editing stays
        // blocked while the spinner goes away.
        if (result == null || result.getValue() == null || result.getValue().getDetails() == null) {
            hideLoading();
            fullNameLayout.setEnabled(false);
            emailLayout.setEnabled(false);
            passwordLayout.setEnabled(false);

            showErrorDialog(getString(R.string.connection_error));
            return;
        }

        UserProfile profile = result.getValue().getDetails();

        hideLoading();
        fullNameView.setText(profile.getName());
        emailView.setText(profile.getEmail());
    }

    private void showErrorDialog(String errorText) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        // A null message falls back to the generic error text.
        if (errorText == null) errorText = getString(R.string.error_occurred);
        dialog.setMessageText(errorText);
        dialog.show();
    }
}
