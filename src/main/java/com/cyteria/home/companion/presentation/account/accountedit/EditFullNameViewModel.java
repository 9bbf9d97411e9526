/*
 * Changes the display name through the auth service and, once that succeeds, stores a profile
 * carrying the name in the account repository. changeName feeds nameRequest, and two nested
 * switchMaps carry each name through updateDisplayName and onDisplayNameUpdated. The repository
 * result or the wrapped auth error comes out of getResult. currentUser is set with postValue, so
 * it must have landed before the update succeeds or the repository receives a null user.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.net.PairedDevicesResponse;

/**
 * Calls authService.updateDisplayName with the name, then on success stores a profile with that
 * name.
 */
public class EditFullNameViewModel extends ViewModel {

    private AccountManager repository;
    private AuthManager authService;
    /**
     * Held as LiveData and set with postValue, so getValue stays null until the main thread has
     * applied the posted user.
     */
    private MutableLiveData<AuthUser> currentUser;
    private MutableLiveData<String> nameRequest;
    private LiveData<Result<PairedDevicesResponse>> resultLiveData;

    public EditFullNameViewModel(AccountManager repository, AuthManager authService) {
        this.repository = repository;
        this.authService = authService;
        this.currentUser = new MutableLiveData<>();
        this.nameRequest = new MutableLiveData<>();
        // switchMap keeps only the latest name's result, and nothing runs until getResult is
        // observed.
        this.resultLiveData = Transformations.switchMap(nameRequest, this::onNameRequest);
    }

    private LiveData onNameRequest(String name) {
        // Waits for the auth task's outcome, then switches to either the repository update or an
        // error LiveData for the same name.
        return Transformations.switchMap(updateDisplayName(name), result -> onDisplayNameUpdated(name, result));
    }

    private LiveData<UpdateResult> updateDisplayName(String name) {
        MutableLiveData<UpdateResult> data = new MutableLiveData<>();
        // The task outcome becomes an UpdateResult whose null error means success.
        authService.updateDisplayName(name).addOnCompleteListener(task -> onUpdateComplete(data, task));
        return data;
    }

    /**
     * Called on task completion. postValue makes it valid from any thread, and the result reaches
     * observers on the main thread.
     */
    private void onUpdateComplete(MutableLiveData<UpdateResult> data, Task task) {
        if (task.isSuccessful()) {
            data.postValue(new UpdateResult(null));
        } else {
            data.postValue(new UpdateResult(task.getException()));
        }
    }

    /**
     * On success the profile is built from the name alone and passed with the current user to
     * updateUserDetails. On failure the exception is wrapped in a Result so getResult reports both
     * outcomes the same way.
     */
    private LiveData onDisplayNameUpdated(String name, UpdateResult result) {
        if (result.getError() == null) {
            UserProfile profile = new UserProfile.UserProfileBuilder().withName(name).build();
            profile.setName(name);
            return repository.updateUserDetails(currentUser.getValue(), profile);
        } else {
            MutableLiveData<Result<PairedDevicesResponse>> liveData = new MutableLiveData<>();
            liveData.postValue(new Result<>(result.getError()));
            return liveData;
        }
    }

    public LiveData<Result<PairedDevicesResponse>> getResult() {
        return resultLiveData;
    }

    public void changeName(String name) {
        // Several names posted before the main thread runs collapse into the last one.
        nameRequest.postValue(name);
    }

    public void setCurrentUser(AuthUser user) {
        this.currentUser.postValue(user);
    }

    /**
     * Carries the auth task's outcome between the two switchMap steps.
     */
    private class UpdateResult {
        private Exception error;

        public UpdateResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }

}
