package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.data.ContactSelection;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.device.AccountResult;
import com.cyteria.home.companion.repository.CompanionRepository;

/**
 * The ViewModel works with the {@link CompanionRepository} to get the data.
 */
public class DevicesViewModel extends ViewModel {

    private final MutableLiveData<ContactSelection> saveRequests;
    private final MutableLiveData<ContactInfo> updateRequests;
    private final MediatorLiveData<Result<ContactInfo>> results;

    private AuthUser user;

    private AccountManager repository;

    private final CompanionRepository dataSource;

    private int deviceType;
    private ContactInfo device;

    private LiveData<AccountResult> networkState;

    private MutableLiveData<AuthUser> userRequests;

    public DevicesViewModel(CompanionRepository dataSource, AccountManager repository) {
        this.repository = repository;
        this.dataSource = dataSource;

        saveRequests = new MutableLiveData<>();
        updateRequests = new MutableLiveData<>();
        // switchMap follows only the newest request, so a still-pending earlier save is dropped
        // once a new one is posted.
        LiveData<Result<ContactInfo>> saveResults = Transformations.switchMap(saveRequests,
                input -> loadDevice(input));
        LiveData<Result<ContactInfo>> updateResults = Transformations.switchMap(updateRequests,
                input -> fetchDevice(input));
        // Save and update results share one stream, so observers of getResults cannot tell which
        // kind produced a value.
        results = new MediatorLiveData<>();
        results.addSource(saveResults, result -> publishResult(result));
        results.addSource(updateResults, result -> publishUpdate(result));

        userRequests = new MutableLiveData<>();
        // Nothing loads until refresh posts a user; before that networkState emits no value.
        networkState = Transformations.switchMap(userRequests, user -> fetchUserDevices(user));
    }

    private LiveData<Result<ContactInfo>> loadDevice(ContactSelection contactSelection) {
        // Reads the user field when the switchMap runs, not when the request was posted.
        return dataSource.addEmergencyContact(user.getUid(), user.getToken(),
                contactSelection.getContact(), contactSelection.isSelected());
    }

    private LiveData<Result<ContactInfo>> fetchDevice(ContactInfo contact) {
        return dataSource.updateEmergencyContact(user.getUid(), user.getToken(), contact);
    }

    private void publishResult(Result<ContactInfo> result) {
        // postValue can coalesce: if several results arrive before the main thread runs, only the
        // last one is delivered.
        results.postValue(result);
    }

    private void publishUpdate(Result<ContactInfo> update) {
        results.postValue(update);
    }

    private LiveData<AccountResult> fetchUserDevices(AuthUser user) {
        return repository.loadUserDetails(user);
    }

    public LiveData<AccountResult> getNetworkState() {
        return networkState;
    }

    /**
     * Reloads the account details of the current user, if one is set.
     */
    public void refresh() {
        if (user != null) {
            userRequests.setValue(user);
        }

    }

    public LiveData<Result<ContactInfo>> getResults() {
        return results;
    }

    /**
     * Does nothing until setUser has been called. With a device set, that object is edited in
     * place and sent as an update, and the selected flag is not used; otherwise a new contact of
     * the current deviceType is saved together with the flag.
     */
    public void saveDevice(String deviceName, String phoneNumber, boolean selected) {
        if (user != null) {
            if (device != null) {
                device.setName(deviceName);
                device.setPhoneNumber(phoneNumber);
                updateRequests.postValue(device);
            } else {
                // No existing contact: create a new one of the current type.
                ContactInfo deviceContact = new ContactInfo(deviceName, phoneNumber, deviceType);
                saveRequests.postValue(new ContactSelection(deviceContact, selected));
            }
        }
    }

    public void setUser(AuthUser user) {
        this.user = user;

    }

    public void setDevice(ContactInfo device) {
        this.device = device;
    }

    public ContactInfo getDevice() {
        return device;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
