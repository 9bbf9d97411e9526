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
public class AddCaregiverViewModel extends ViewModel {

    private final MutableLiveData<ContactSelection> saveRequests;
    private final MutableLiveData<ContactInfo> updateRequests;
    private final MediatorLiveData<Result<ContactInfo>> results;

    private AuthUser user;

    private AccountManager accountManager;

    private final CompanionRepository dataSource;

    private int priority;
    private ContactInfo caregiver;

    private LiveData<AccountResult> userDetails;

    private MutableLiveData<AuthUser> userRequests;

    public AddCaregiverViewModel(CompanionRepository dataSource, AccountManager accountManager) {
        this.accountManager = accountManager;
        this.dataSource = dataSource;

        saveRequests = new MutableLiveData<>();
        updateRequests = new MutableLiveData<>();
        // switchMap follows only the newest request, so a still-pending earlier save is dropped
        // once a new one is posted.
        LiveData<Result<ContactInfo>> saveResults = Transformations.switchMap(saveRequests,
                input -> addContact(input));
        LiveData<Result<ContactInfo>> updateResults = Transformations.switchMap(updateRequests,
                input -> updateContact(input));
        // Save and update results share one stream, so observers of getResults cannot tell which
        // kind produced a value.
        results = new MediatorLiveData<>();
        results.addSource(saveResults, result -> publishResult(result));
        results.addSource(updateResults, result -> publishUpdate(result));

        userRequests = new MutableLiveData<>();
        // Nothing loads until refresh posts a user; before that userDetails emits no value.
        userDetails = Transformations.switchMap(userRequests, user -> loadUserDetails(user));
    }

    private LiveData<Result<ContactInfo>> addContact(ContactSelection contactSelection) {
        // Reads the user field when the switchMap runs, not when the request was posted.
        return dataSource.addEmergencyContact(user.getUid(), user.getToken(),
                contactSelection.getContact(), contactSelection.isSelected());
    }

    private LiveData<Result<ContactInfo>> updateContact(ContactInfo contact) {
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

    private LiveData<AccountResult> loadUserDetails(AuthUser user) {
        return accountManager.loadUserDetails(user);
    }

    public LiveData<AccountResult> getUserDetails() {
        return userDetails;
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
     * Does nothing until setUser has been called. With a caregiver set, that object is edited in
     * place and sent as an update, and the sendSms flag is not used; otherwise a new contact of
     * the current priority is saved together with the flag.
     */
    public void saveCaregiver(String name, String phoneNumber, boolean sendSms) {
        if (user != null) {
            if (caregiver != null) {
                caregiver.setName(name);
                caregiver.setPhoneNumber(phoneNumber);
                updateRequests.postValue(caregiver);
            } else {
                // No existing contact: create a new one at the current priority.
                ContactInfo contact = new ContactInfo(name, phoneNumber, priority);
                saveRequests.postValue(new ContactSelection(contact, sendSms));
            }
        }
    }

    public void setUser(AuthUser user) {
        this.user = user;

    }

    public void setCaregiver(ContactInfo caregiver) {
        this.caregiver = caregiver;
    }

    public ContactInfo getCaregiver() {
        return caregiver;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
