/*
 * Turns an email change into two chained asynchronous steps: it checks the current password, then
 * updates the email. changeEmail posts a request, the first switchMap hands it to submitRequest,
 * and the inner switchMap waits for the password check before calling onVerified. The password
 * check uses the email held in the auth service's user LiveData. The email update uses the user
 * stored by setCurrentUser, so that method must be called before a request is verified. Both
 * outcomes arrive through getResult as a Result, and nothing runs until getResult has an active
 * observer.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.net.PairedDevicesResponse;

public class EditEmailViewModel extends ViewModel {

    /**
     * Source of the signed-in user's email for the password check and the target of signOut.
     */
    private AuthManager authService;
    /**
     * Plain field with no synchronisation; onVerified reads it on the main thread when the update
     * starts.
     */
    private AuthUser currentUser;
    private AccountManager repository;
    private MutableLiveData<EmailChangeRequest> requestLiveData;
    private LiveData<Result<PairedDevicesResponse>> resultLiveData;


    public EditEmailViewModel(AuthManager authService, AccountManager repository) {
        this.authService = authService;
        this.repository = repository;
        requestLiveData = new MutableLiveData<>();
        // switchMap drops the chain of an earlier request once a newer one arrives, so only the
        // latest request's result reaches getResult.
        resultLiveData = Transformations.switchMap(requestLiveData, request -> submitRequest(request));
    }

    /**
     * The outer switchMap maps the request to a LiveData of the password check; the inner one maps
     * that check's outcome to the update result.
     */
    private LiveData submitRequest(EmailChangeRequest request) {
        // Check current password
        return Transformations.switchMap(verifyCurrentPassword(request.getCurrentPassword()), result-> onVerified(request, result));

    }

    /**
     * A null error means reauthentication succeeded. Otherwise the exception is wrapped in a
     * Result on a fresh LiveData, so observers see the failure through the same channel as an
     * update result.
     */
    private LiveData onVerified(EmailChangeRequest request, VerificationResult result) {
        if (result.getError() == null) {
            return repository.updateEmail(currentUser, request.getNewEmail());
        } else {
            MutableLiveData<Result<PairedDevicesResponse>> liveData = new MutableLiveData<>();
            liveData.postValue(new Result<>(result.getError()));
            return liveData;
        }

    }

    /**
     * The user LiveData must already hold a user, because its email is read without a null check.
     * postValue is used because the completion listener is not guaranteed to run on the main
     * thread.
     */
    private LiveData<VerificationResult> verifyCurrentPassword(String password) {
        MutableLiveData<VerificationResult> result = new MutableLiveData<>();
        authService.reauthenticate(authService.getUserLiveData().getValue().getEmail(), password).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    result.postValue(new VerificationResult(null));
                } else {
                    Exception exception = task.getException();
                    result.postValue(new VerificationResult(exception));
                }
            }
        });
        return result;
    }

    public void setCurrentUser(AuthUser user) {
        currentUser = user;
    }

    public LiveData<Result<PairedDevicesResponse>> getResult() {
        return resultLiveData;
    }

    public void signOut() {
        authService.signOut();
    }

    /**
     * postValue is asynchronous, so several calls made before the main thread runs collapse into
     * the last request.
     */
    public void changeEmail(String currentPassword, String newEmail) {
        requestLiveData.postValue(new EmailChangeRequest(currentPassword, newEmail));
    }

    /**
     * Immutable pair carried from changeEmail through both steps of the chain.
     */
    private class EmailChangeRequest {
        private String currentPassword;
        private String newEmail;

        public EmailChangeRequest(String currentPassword, String newEmail) {
            this.currentPassword = currentPassword;
            this.newEmail = newEmail;
        }

        public String getCurrentPassword() {
            return currentPassword;
        }

        public String getNewEmail() {
            return newEmail;
        }
    }

    /**
     * Outcome of the password check; a null error stands for success.
     */
    private class VerificationResult {
        private Exception error;

        public VerificationResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }

}
