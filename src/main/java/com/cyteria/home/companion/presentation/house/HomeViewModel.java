/*
 * Loads the signed-in user's first device group and sends edits to its name and comments back
 * through the ServerRepository, exposing both flows as LiveData. Posting a user through setUser
 * triggers loadGroups, and each StateEntry it yields then triggers loadGroup for the first group
 * in the list. saveDetails edits the group currently held by deviceEntry and posts it to
 * groupUpdates, which drives updateGroup and emits into result. Both loadGroup and updateGroup
 * read the uid and token from userInput's current value, so a user must have been set first.
 * Nothing loads until deviceEntry is observed, because switchMap only follows its source while it
 * has active observers.
 */
package com.cyteria.home.companion.presentation.house;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.cache.DeviceEntry;
import com.cyteria.home.companion.cache.ServerRepository;
import com.cyteria.home.companion.cache.StateEntry;
import com.cyteria.home.companion.net.DeviceGroup;
import com.cyteria.home.companion.net.DeviceGroupList;

public class HomeViewModel extends AndroidViewModel {

    /**
     * Holds the signed-in user; besides starting the load, its current value supplies uid and
     * token to every later repository call.
     */
    private final MutableLiveData<AuthUser> userInput;
    private final MutableLiveData<DeviceGroup> deviceInput;
    /**
     * Each value posted here, including null, becomes one updateGroup request whose outcome
     * appears in result.
     */
    private final MutableLiveData<DeviceGroup> groupUpdates;
    private final LiveData<Result<DeviceGroup>> result;
    private final ServerRepository repository;
    private final LiveData<DeviceEntry> deviceEntry;

    public HomeViewModel(@NonNull Application application, ServerRepository repository) {
        super(application);
        this.userInput = new MutableLiveData<>();
        this.deviceInput = new MutableLiveData<>();
        this.groupUpdates = new MutableLiveData<>();
        this.repository = repository;

        // User to group-list state to first-group details; a new user replaces both inner sources,
        // so only the latest load reaches observers.
        deviceEntry = Transformations.switchMap(
                Transformations.switchMap(userInput,
                        (user) -> stateForUser(user)), (state) -> deviceForState(state));

        // Each value posted to groupUpdates starts a new updateGroup call, and result emits its
        // outcome.
        result = Transformations.switchMap(groupUpdates, (deviceGroup)-> updateGroup(deviceGroup));
    }

    private LiveData<StateEntry> stateForUser(AuthUser user){
        return repository.loadGroups(user.getUid(), user.getToken());
    }

    /**
     * Maps one group-list state to a LiveData of the device entry that the screen shows.
     */
    private LiveData<DeviceEntry> deviceForState(StateEntry state){

        // in case of error
        if(state == null || state.getGroups() == null){
            // Returns a LiveData that already holds a value, so an observer receives the error
            // entry as soon as it subscribes.
            MutableLiveData<DeviceEntry> data = new MutableLiveData<>();
            data.setValue(new DeviceEntry(new Exception("")));
            return data;
        }

        DeviceGroupList groups = state.getGroups();
        // Only the first group is used: with three groups in the list, the details of
        // groups.get(0) are loaded.
        if(groups.size() > 0){
            DeviceGroup deviceGroup = groups.get(0);
            return repository.loadGroup(userInput.getValue().getUid(), userInput.getValue().getToken(), deviceGroup.getGroupId());
        }

        // An empty list gives an entry with a null group, which the fragment reports as having no
        // home info.
        MutableLiveData<DeviceEntry> data = new MutableLiveData<>();
        data.postValue(new DeviceEntry((DeviceGroup) null));
        return data;
    }

    private LiveData<Result<DeviceGroup>> updateGroup(DeviceGroup deviceGroup){
        // A null group skips the server and emits null, which the fragment treats as done and
        // leaves the screen.
        if (deviceGroup == null) {
            return new MutableLiveData<>(null);
        }
        return repository.updateGroup(userInput.getValue().getUid(), userInput.getValue().getToken(), deviceGroup);
    }

    public void setUser(AuthUser user){
        userInput.postValue(user);
    }

    /**
     * Expects deviceEntry to hold a loaded entry already; it edits that same group object in place
     * before posting it for upload.
     */
    public void saveDetails(String name, String comments){

        // update only name and comments
        DeviceEntry deviceEntry = this.deviceEntry.getValue();
        DeviceGroup deviceGroup = deviceEntry.getGroup();

        if(deviceGroup != null){
            deviceGroup.setName(name);
            deviceGroup.setComments(comments);
            groupUpdates.postValue(deviceGroup);
        }

        else {
            // Nothing to update: a null result, which ends the screen.
            groupUpdates.postValue(null);
        }
    }

    public LiveData<Result<DeviceGroup>> getResult() {
        return result;
    }

    public LiveData<DeviceEntry> getDeviceEntry(){
        return deviceEntry;
    }
}
