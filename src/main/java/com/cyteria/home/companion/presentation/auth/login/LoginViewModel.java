/*
 * Carries both login paths to a single result LiveData. loginWithEmail and loginWithGoogle post a
 * LoginInput. The first switchMap starts the matching AuthManager sign-in, and each completion
 * posts a Result and logs an analytics event. A second switchMap runs that Result through
 * AuthRepository.wrapResult, so on success the profile and push token are sent before the fragment
 * sees the user. The CompanionSettings are exposed so the fragment can mark first setup done.
 */
package com.cyteria.home.companion.presentation.auth.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.presentation.auth.AuthRepository;
import com.cyteria.home.companion.session.CompanionSettings;

public class LoginViewModel extends ViewModel {
    private CompanionSettings preferences;
    private AuthManager authService;
    private AnalyticsTracker analytics;
    private UserVerification userVerification;
    private MutableLiveData<LoginInput> credentialsLiveData;
    private LiveData<Result<AuthUser>> loginResultLiveData;
    private AccountManager accountManager;

    public LoginViewModel(AuthManager authService, AnalyticsTracker analytics,
                          UserVerification userVerification, CompanionSettings preferences, AccountManager accountManager) {
        this.authService = authService;
        this.analytics = analytics;
        this.userVerification = userVerification;
        this.preferences = preferences;
        this.accountManager = accountManager;
        // The repository shares this view model's AccountManager and lives as long as the view
        // model does.
        AuthRepository authRepository = new AuthRepository(accountManager);
        credentialsLiveData = new MutableLiveData<>();
        // The chain runs credentials, then performLogin, then wrapResult. A newer login replaces
        // the previous chain, so late results from an earlier attempt no longer reach the output.
        // Nothing runs until the fragment observes getLoginResult.
        loginResultLiveData = Transformations.switchMap(loginRequests(), authRepository::wrapResult);
    }

    private LiveData<Result<AuthUser>> loginRequests() {
        return Transformations.switchMap(credentialsLiveData, this::performLogin);
    }

    /**
     * A LoginInput holds either credentials or a Google task. Null credentials select the Google
     * path.
     */
    private LiveData performLogin(LoginInput input) {
        MutableLiveData<Result<AuthUser>> loginResult = new MutableLiveData<>();
        if (input.getCredentials() != null) {
            authService.signIn(input.getCredentials().getEmail(), input.getCredentials().getPassword())
                    .addOnCompleteListener(task -> onEmailLoginComplete(loginResult, task));
        } else {
            authService.signInWithGoogle(input.getGoogleTask())
                    .addOnCompleteListener(task -> onGoogleLoginComplete(loginResult, task));
        }
        return loginResult;
    }

    /**
     * Success wraps the signed-in user and failure wraps the exception, so exactly one of value or
     * error is set. postValue lets the completion listener run on any thread.
     */
    private void onEmailLoginComplete(MutableLiveData<Result<AuthUser>> loginResult, Task<AuthUser> task) {
        if (task.isSuccessful()) {
            logUserEvent("onUserSignedInWithMailAndPassword", task.getResult().getEmail());
            loginResult.postValue(new Result<>(task.getResult()));
        } else {
            logLoginFailure(task.getException());
            loginResult.postValue(new Result<>(task.getException()));
        }
    }

    /**
     * Same result shape as the email path; only the analytics event name differs.
     */
    private void onGoogleLoginComplete(MutableLiveData<Result<AuthUser>> loginResult, Task<AuthUser> task) {
        if (task.isSuccessful()) {
            logUserEvent("onUserSignedInWithGoogle", task.getResult().getEmail());
            loginResult.postValue(new Result<>(task.getResult()));
        } else {
            logLoginFailure(task.getException());
            loginResult.postValue(new Result<>(task.getException()));
        }
    }

    public LiveData<Result<AuthUser>> getLoginResult() {
        return loginResultLiveData;
    }

    public CompanionSettings getPreferences() {
        return preferences;
    }

    //endpoints for view
    public void loginWithEmail(String email, String password) {
        // The verification counter is reset before every email login; the Google path leaves it as
        // it was.
        userVerification.resetCount();
        credentialsLiveData.postValue(new LoginInput(new LoginCredentials(email, password)));
    }

    public void loginWithGoogle(Task<GoogleSignInAccount> googleTask) {
        // Posted like an email login, so it also replaces any chain still in flight.
        credentialsLiveData.postValue(new LoginInput(googleTask));
    }

    private void logLoginFailure(Exception error) {
        AnalyticsEvent.AnalyticsEventBuilder eventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        eventBuilder.setName("onLoginFailed");
        // The exception object itself is passed as the event parameter, not its message.
        eventBuilder.addParam("extraAuthError", error);
        analytics.logEvent(eventBuilder.build());
    }

    private void logUserEvent(String event, String email) {
        AnalyticsEvent.AnalyticsEventBuilder eventBuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        eventBuilder.setName(event);
        eventBuilder.addParam("extraUserEmail", email);
        analytics.logEvent(eventBuilder.build());
    }

    /**
     * Filled by exactly one constructor, so only one of its two fields is non-null; performLogin
     * relies on this to pick the sign-in path.
     */
    class LoginInput {

        private Task<GoogleSignInAccount> googleTask;
        private LoginCredentials credentials;

        LoginInput(LoginCredentials credentials) {
            this.credentials = credentials;
        }

        LoginInput(Task<GoogleSignInAccount> googleTask) {
            this.googleTask = googleTask;
        }

        LoginCredentials getCredentials() {
            return credentials;
        }

        Task<GoogleSignInAccount> getGoogleTask() {
            return googleTask;
        }
    }

    /**
     * Holds the email (already trimmed by the fragment) and the password as typed, for
     * AuthManager.signIn.
     */
    class LoginCredentials {
        private String email;
        private String password;

        LoginCredentials(String email, String password) {
            this.email = email;
            this.password = password;
        }

        String getEmail() {
            return email;
        }

        String getPassword() {
            return password;
        }
    }
}
