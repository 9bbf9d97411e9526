/*
 * Turns the account calls of ServerAPI, Firebase Auth and Firebase Messaging into Play Services
 * Tasks and hands their results to callers as LiveData. Loading user details goes through a
 * retrying fetch and posts into a per-uid LiveData kept in ResultRegistry, so every load for one
 * uid reaches the same observers. Every profile write goes through sendUserDetails, which on
 * success logs an analytics event and reloads the details, refreshing that shared LiveData.
 * Multi-step flows chain Tasks with continueWithTask and pass an earlier failure forward with
 * Tasks.forException, so later steps are skipped.
 */
package com.cyteria.home.companion.device;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ai.t.network.NetworkManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.Function;
import com.cyteria.home.companion.net.PairedDevicesResponse;
import com.cyteria.home.companion.net.ServerAPI;

import java.util.concurrent.TimeUnit;

public class AccountManager {

    private final ServerAPI serverApi;
    private final AnalyticsTracker tracker;
    /**
     * Created per instance, so only loads made through this manager share LiveData objects.
     */
    private final ResultRegistry registry;
    /**
     * Host name used to build the https links in password-reset and verification emails.
     */
    private final String domain;

    public AccountManager(ServerAPI serverApi,
                          AnalyticsTracker tracker,
                          String domain) {
        this.serverApi = serverApi;
        this.tracker = tracker;
        this.registry = new ResultRegistry();
        this.domain = domain;
    }

    public void clear() {
    }

    /**
     * Returns the uid's shared LiveData at once; the fetch result or error arrives later through
     * postValue. Starting with 3 tries allows the first attempt plus up to three retries, four
     * attempts in all.
     */
    public LiveData<AccountResult> loadUserDetails(AuthUser user) {
        MutableLiveData<AccountResult> result = registry.liveDataFor(user.getUid());
        tracker.setUserId(user.getUid());
        fetchUserDetailsWithRetry(user, 3).addOnCompleteListener(new OnCompleteListener<PairedDevicesResponse>() {
            @Override
            public void onComplete(Task<PairedDevicesResponse> task) {
                if (task.isSuccessful()) {
                    registry.postResult(user.getUid(), task.getResult());
                } else {
                    registry.postError(user.getUid(), task.getException());
                }
            }
        });
        return result;
    }

    /**
     * Completes its own source either from the first attempt or, on a retryable failure, from a
     * delayed recursive call with one fewer try. Trace from 3: a 404 waits (3-2)*5=5 s and calls
     * with 2, then 10 s and calls with 1, then 15 s and calls with 0, where isRetryable returns
     * false and that last error is passed on.
     */
    private Task<PairedDevicesResponse> fetchUserDetailsWithRetry(AuthUser user, int tries) {
        final TaskCompletionSource<PairedDevicesResponse> completionSource = new TaskCompletionSource<>();
        requestUserName(user).addOnSuccessListener(new OnSuccessListener<PairedDevicesResponse>() {
            @Override
            public void onSuccess(PairedDevicesResponse response) {
                completionSource.setResult(response);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(AccountManager.class.getSimpleName(), "getUserName onError " + e.getCause());
                // requestUserName wraps the server error in a RuntimeException, so the cause is
                // what carries the HTTP status.
                if (isRetryable(e.getCause(), tries)) {
                    final int retries = tries - 1;
                    Log.i(AccountManager.class.getSimpleName(), "shouldRetry " + tries);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.i(AccountManager.class.getSimpleName(), "getUserName runnable retries " + tries);
                            // The inner attempt's outcome, success or final error, completes the
                            // outer source that the caller is listening to.
                            fetchUserDetailsWithRetry(user, retries).addOnCompleteListener(new OnCompleteListener<PairedDevicesResponse>() {
                                @Override
                                public void onComplete(Task<PairedDevicesResponse> task) {
                                    if (task.isSuccessful()) {
                                        completionSource.setResult(task.getResult());
                                    } else {
                                        completionSource.setException(task.getException());
                                    }
                                }
                            });
                        }
                    };
                    // Matches the 3 that loadUserDetails starts with, so the delay is 5 s times
                    // the number of the retry.
                    final int totalRetries = 3;
                    // The retry runs later on NetworkManager's scheduled executor, and this
                    // failure callback returns right away.
                    NetworkManager.getInstance().getExecutor().schedule(runnable, (totalRetries - retries) * 5, TimeUnit.SECONDS);
                } else {
                    completionSource.setException(e);
                }
            }
        });
        return completionSource.getTask();
    }

    // Only a 404 from the server is retried, and only while attempts remain
    private boolean isRetryable(Throwable throwable, int tries) {
        Log.i(AccountManager.class.getSimpleName(), "shouldRetryGetUserDetails");
        boolean shouldRetry = false;
        // Any other throwable, including a null cause, fails the instanceof check and is not
        // retried.
        if (throwable instanceof ServerAPI.NetFuture.NetException) {
            int code = ((ServerAPI.NetFuture.NetException) throwable).getError().getStatusCode();
            Log.i(AccountManager.class.getSimpleName(), "shouldRetryGetUserDetails code " + code);
            shouldRetry = (code == 404);
        }
        return shouldRetry && tries > 0;
    }

    /**
     * Adapts getCareGiver's then/exceptionally callbacks to a Task; fetchUserDetailsWithRetry
     * reads getCause() to get back the server's own exception.
     */
    private Task<PairedDevicesResponse> requestUserName(AuthUser user) {
        final TaskCompletionSource<PairedDevicesResponse> completionSource = new TaskCompletionSource<>();
        // A failure surfaces as a RuntimeException with the original message and cause.
        serverApi.getCareGiver(user.getUid(), user.getToken())
                 .then(new Function<PairedDevicesResponse, Void>() {
                     @Override
                     public Void invoke(PairedDevicesResponse pairedDevicesResponse) {
                         completionSource.setResult(pairedDevicesResponse);
                         return null;
                     }
                 }).exceptionally(new Function<Throwable, Void>() {
            @Override
            public Void invoke(Throwable throwable) {
                completionSource.setException(new RuntimeException(throwable.getMessage(), throwable));
                return null;
            }
        });
        return completionSource.getTask();
    }

    /**
     * Fetches the current FCM token and writes it to the server as both pushToken and
     * dashboardPushToken. A failure in either step posts a Result holding the exception and logs
     * onUpdatePushTokenFailed with the uid.
     */
    public LiveData<Result<PairedDevicesResponse>> refreshPushToken(final AuthUser user) {
        final MutableLiveData<Result<PairedDevicesResponse>> result = new MutableLiveData<>();
        FirebaseMessaging.getInstance().getToken()
                .continueWithTask(task -> onPushTokenReceived(user, task))
                .addOnCompleteListener(new OnCompleteListener<PairedDevicesResponse>() {
                    @Override
                    public void onComplete(Task<PairedDevicesResponse> task) {
                        if (task.isSuccessful()) {
                            result.postValue(new Result<>(task.getResult()));
                        } else {
                            result.postValue(new Result<>(task.getException()));
                            reportPushTokenFailure(user);
                        }
                    }
                });
        return result;
    }

    /**
     * Skips the server call when the token fetch failed, forwarding that exception.
     */
    private Task<PairedDevicesResponse> onPushTokenReceived(AuthUser user, Task<String> task) {
        if (task.isSuccessful()) {
            return sendUserDetails(user, new UserProfile.UserProfileBuilder().withPushToken(task.getResult()).withDashboardPushToken(task.getResult()).build());
        }
        return Tasks.forException(task.getException());
    }

    /**
     * Each call returns a fresh LiveData that receives exactly one Result.
     */
    public LiveData<Result<PairedDevicesResponse>> updateUserDetails(final AuthUser user, UserProfile profile) {
        final MutableLiveData<Result<PairedDevicesResponse>> result = new MutableLiveData<>();
        sendUserDetails(user, profile).addOnCompleteListener(new OnCompleteListener<PairedDevicesResponse>() {
            @Override
            public void onComplete(Task<PairedDevicesResponse> task) {
                if (task.isSuccessful()) {
                    result.postValue(new Result<>(task.getResult()));
                } else {
                    result.postValue(new Result<>(task.getException()));
                }
            }
        });
        return result;
    }

    /**
     * On success it logs the update, starts a reload of the user details into the shared LiveData,
     * then completes. A failure becomes a RuntimeException carrying only the message, without the
     * cause.
     */
    private Task<PairedDevicesResponse> sendUserDetails(final AuthUser user, UserProfile userProfile) {
        final TaskCompletionSource<PairedDevicesResponse> completionSource = new TaskCompletionSource<>();
        serverApi.updateCareGiver(user.getUid(), user.getToken(), userProfile)
                 .then(new Function<PairedDevicesResponse, Void>() {
                     @Override
                     public Void invoke(PairedDevicesResponse data) {
                         notifyUserDetailsUpdated(data);
                         // The returned LiveData is ignored; the reload reaches observers of the
                         // uid's shared LiveData.
                         loadUserDetails(user);
                         completionSource.setResult(data);
                         return null;
                     }
                 }).exceptionally(new Function<Throwable, Void>() {
            @Override
            public Void invoke(Throwable throwable) {
                completionSource.setException(new RuntimeException(throwable.getMessage()));
                return null;
            }
        });
        return completionSource.getTask();
    }

    private void notifyUserDetailsUpdated(PairedDevicesResponse data) {
        // No event is logged when the response or its details are null.
        if (data != null && data.getDetails() != null) {
            UserProfile details = data.getDetails();
            AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
            builder.setName("onUpdateUserDetails");
            builder.addParam("extraUserEmail", details.getEmail());
            builder.addParam("extraUserId", details.uid);
            builder.addParam("extraUserName", details.getName());
            tracker.logEvent(builder.build());
        }
    }

    /**
     * Logs the Firebase user's email, uid and display name; a null user logs nothing.
     */
    private void notifyFirebaseUserUpdated(FirebaseUser user) {
        if (user != null) {
            AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
            builder.setName("onUpdateFirebasePassword");
            builder.addParam("extraUserEmail", user.getEmail());
            builder.addParam("extraUserId", user.getUid());
            builder.addParam("extraUserName", user.getDisplayName());
            tracker.logEvent(builder.build());
        }
    }

    /**
     * Success and failure both post an AuthUserResult. Success shows as a null exception, and
     * credentials are always null here.
     */
    public LiveData<AuthUserResult> sendPasswordReset(String email) {
        MutableLiveData<AuthUserResult> result = new MutableLiveData<>();
        ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setAndroidPackageName(FirebaseApp.getInstance().getApplicationContext().getPackageName(), true, "0")
                        .setUrl(String.format("https://%s/reset-password", domain))
                        .setHandleCodeInApp(false)
                        .build();
        FirebaseAuth.getInstance()
                .sendPasswordResetEmail(email, actionCodeSettings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // getException() is null on success, which is how the caller tells the two
                        // cases apart.
                        result.postValue(new AuthUserResult(task.getException()));
                    }
                });
        return result;
    }

    /**
     * Three steps run in order: Firebase updateEmail, a verification email, then the server
     * profile update with only the email set. The first failure skips the rest and is posted; the
     * analytics event is logged only when all three succeed.
     */
    public LiveData<Result<PairedDevicesResponse>> updateEmail(AuthUser user, final String email) {
        final MutableLiveData<Result<PairedDevicesResponse>> result = new MutableLiveData<>();
        user.getUser()
                .updateEmail(email)
                .continueWithTask(task -> sendVerificationIfSuccessful(user, task))
                .continueWithTask(task -> updateEmailIfSuccessful(user, email, task))
                .addOnCompleteListener(new OnCompleteListener<PairedDevicesResponse>() {
                    @Override
                    public void onComplete(Task<PairedDevicesResponse> task) {
                        if (task.isSuccessful()) {
                            AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
                            builder.setName("onUpdateFirebaseEmail");
                            tracker.logEvent(builder.build());
                            result.postValue(new Result<>(task.getResult()));
                        } else {
                            result.postValue(new Result<>(task.getException()));
                        }
                    }
                });
        return result;
    }

    /**
     * Forwarding the exception keeps the verification email from being sent after a failed email
     * change.
     */
    private Task<Void> sendVerificationIfSuccessful(AuthUser user, Task<Void> task) {
        if (task.isSuccessful()) {
            return sendVerificationEmail(user.getUser());
        } else {
            return Tasks.forException(task.getException());
        }
    }

    /**
     * The profile carries only the email; the builder leaves every other field null.
     */
    private Task<PairedDevicesResponse> updateEmailIfSuccessful(AuthUser user, String email, Task<Void> task) {
        if (task.isSuccessful()) {
            return sendUserDetails(user, new UserProfile.UserProfileBuilder().withEmail(email).build());
        } else {
            return Tasks.forException(task.getException());
        }
    }

    /**
     * Posts the passed credentials on success and the exception otherwise.
     */
    public LiveData<AuthUserResult> verifyEmail(final AuthUser user) {
        final MutableLiveData<AuthUserResult> result = new MutableLiveData<>();
        sendVerificationEmail(user.getUser())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            result.postValue(new AuthUserResult(user));
                        } else {
                            result.postValue(new AuthUserResult(task.getException()));
                        }
                    }
                });
        return result;
    }

    /**
     * Same link settings as the password reset, pointing at the verify-email path on domain.
     */
    private Task<Void> sendVerificationEmail(FirebaseUser user) {
        ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setAndroidPackageName(FirebaseApp.getInstance().getApplicationContext().getPackageName(), true, "0")
                        .setUrl(String.format("https://%s/verify-email", domain))
                        .setHandleCodeInApp(false)
                        .build();
        return user.sendEmailVerification(actionCodeSettings);
    }

    /**
     * Success is judged by getException() being null; then the Firebase user is logged, the
     * details are reloaded into the shared LiveData and the credentials are posted.
     */
    public LiveData<AuthUserResult> updatePassword(final AuthUser user, final String password) {
        final MutableLiveData<AuthUserResult> result = new MutableLiveData<>();
        user.getUser()
                .updatePassword(password)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.getException() != null) {
                            result.postValue(new AuthUserResult(task.getException()));
                        } else {
                            notifyFirebaseUserUpdated(user.getUser());
                            loadUserDetails(user);
                            result.postValue(new AuthUserResult(user));
                        }
                    }
                });
        return result;
    }

    /**
     * Called only from refreshPushToken's failure branch.
     */
    private void reportPushTokenFailure(AuthUser user) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onUpdatePushTokenFailed");
        builder.addParam("extraUserId", user.getUid());
        tracker.logEvent(builder.build());
    }

}
