/*
 * Turns sign-up requests and Google sign-in tasks into LiveData results for the sign-up screen.
 * requestSignUp and submitGoogleTask post into two MutableLiveData triggers, and switchMap chains
 * react to each new input: they call AuthManager, log an analytics event, post a Result holding
 * either the AuthUser or the exception, and then pass that through AuthRepository.wrapResult. Like
 * any switchMap chain, these run only while the exposed result is observed. A successful sign-up
 * is also held back until userVerification.checkVerification emits.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AuthUserResult;
import com.cyteria.home.companion.presentation.auth.AuthRepository;
import com.cyteria.home.companion.session.CompanionSettings;

public class SignUpViewModel extends ViewModel {

    private CompanionSettings settings;
    private LiveData<Result<AuthUser>> signInResult;
    private LiveData<Result<AuthUser>> signUpResult;
    private MutableLiveData<Task<GoogleSignInAccount>> googleSignInTask;
    private MutableLiveData<SignUpRequest> signUpRequest;
    private AnalyticsTracker analytics;
    private AuthManager authRepository;
    private UserVerification userVerification;
    private AccountManager accountManager;

    public SignUpViewModel(AuthManager authRepository,
                           AnalyticsTracker analytics,
                           UserVerification userVerification,
                           CompanionSettings settings,
                           AccountManager accountManager) {
        this.authRepository = authRepository;
        this.analytics = analytics;
        this.userVerification = userVerification;
        this.settings = settings;
        this.accountManager = accountManager;

        // A single wrapper built from accountManager post-processes both result streams.
        AuthRepository wrapper = new AuthRepository(accountManager);

        googleSignInTask = new MutableLiveData<>();
        signUpRequest = new MutableLiveData<>();

        // Because of switchMap, a newer Google task replaces the stream of the one before it, so
        // only the latest task's result reaches observers.
        signInResult = Transformations.switchMap(createGoogleSignInResults(), wrapper::wrapResult);
        signUpResult = Transformations.switchMap(createSignUpResults(), wrapper::wrapResult);
    }

    private LiveData<Result<AuthUser>> createGoogleSignInResults() {
        return Transformations.switchMap(googleSignInTask, this::signInWithGoogle);
    }

    private LiveData<Result<AuthUser>> signInWithGoogle(Task<GoogleSignInAccount> task) {
        final MutableLiveData<Result<AuthUser>> data = new MutableLiveData<>();
        // The completion listener can fire off the main thread, which is why postSignInResult uses
        // postValue rather than setValue.
        authRepository.signInWithGoogle(task).addOnCompleteListener((Task<AuthUser> t) -> postSignInResult(data, t));
        return data;
    }

    private void postSignInResult(MutableLiveData<Result<AuthUser>> data, Task<AuthUser> t) {
        if (t.isSuccessful()) {
            logEvent("onUserSignedInWithGoogle", t.getResult().getEmail());
            data.postValue(new Result<>(t.getResult()));
        } else {
            logError("onLoginFailed", t.getException());
            data.postValue(new Result<>(t.getException()));
        }
    }

    private LiveData<Result<AuthUser>> createSignUpResults() {
        LiveData<Result<AuthUser>> signUpTask = Transformations.switchMap(signUpRequest, this::signUp);
        // Both stages watch the same signUpTask. On success the output waits for verification; on
        // failure it becomes a new LiveData that posts the failed Result unchanged.
        return Transformations.switchMap(signUpTask, (result) -> resolveWithRetry(signUpTask, result));
    }

    private LiveData<Result<AuthUser>> signUp(SignUpRequest data) {
        final MutableLiveData<Result<AuthUser>> signUpData = new MutableLiveData<>();
        authRepository.signUp(data.getEmail(), data.getPassword(), data.getName())
                .addOnCompleteListener(t -> postSignUpResult(data, signUpData, t));
        return signUpData;
    }

    private void postSignUpResult(SignUpRequest data, MutableLiveData<Result<AuthUser>> signUpData, Task<AuthUser> t) {
        if (t.isSuccessful()) {
            logEvent("onUserSignedUp", data.getEmail());
            signUpData.postValue(new Result<>(t.getResult()));
        } else {
            logError("onSignUpFailed", t.getException());
            signUpData.postValue(new Result<>(t.getException()));
        }
    }

    private LiveData<Result<AuthUser>> resolveWithRetry(LiveData data, Result<AuthUser> r) {
        if (r.getValue() != null) {
            // Each emission from checkVerification switches the output back to the original
            // sign-up LiveData, whatever the AuthUserResult holds, so the stored success is
            // delivered again only once verification reports.
            return Transformations.switchMap(userVerification.checkVerification(), (result) -> keepData(data, result));
        }
        MutableLiveData<Result<AuthUser>> resolved = new MutableLiveData<>();
        resolved.postValue(r);
        return resolved;
    }

    private static LiveData keepData(LiveData data, AuthUserResult result) {
        return data;
    }

    public CompanionSettings getSettings() {
        return settings;
    }

    public LiveData<Result<AuthUser>> getSignInResult() {
        return signInResult;
    }

    public LiveData<Result<AuthUser>> getSignUpResult() {
        return signUpResult;
    }

    public void requestSignUp(String email, String password, String name) {
        // The verification count is reset before every new request, so an earlier attempt does not
        // carry over into this one.
        userVerification.resetCount();
        // The request, password included, is kept in signUpRequest as a plain string until the
        // next request replaces it.
        signUpRequest.postValue(new SignUpRequest(name, email, password));
    }

    public void submitGoogleTask(Task<GoogleSignInAccount> task) {
        googleSignInTask.postValue(task);
    }

    private void logEvent(@NonNull String name, String extraEmail) {
        AnalyticsEventBuilder builder = new AnalyticsEventBuilder();
        builder.setName(name);
        builder.addParam("extraUserEmail", extraEmail);

        analytics.logEvent(builder.build());
    }

    private void logError(@NonNull String name, Exception error) {
        AnalyticsEventBuilder builder = new AnalyticsEventBuilder();
        builder.setName(name);
        // The exception object itself is passed as the parameter, and it may be null when the task
        // failed with none.
        builder.addParam("extraAuthError", error);

        analytics.logEvent(builder.build());
    }

    /**
     * The class holds one submitted form as three fields that are set in the constructor and only
     * read afterwards.
     */
    class SignUpRequest {
        private String name;

        private String email;
        private String password;

        SignUpRequest(String name, String email, String password) {
            this.name = name;
            this.email = email;
            this.password = password;
        }

        String getName() {
            return name;
        }

        String getEmail() {
            return email;
        }

        String getPassword() {
            return password;
        }
    }
}
