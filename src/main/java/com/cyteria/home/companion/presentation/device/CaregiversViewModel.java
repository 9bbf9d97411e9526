package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.repository.CompanionRepository;

import java.util.List;

/**
 * The user's caregivers (emergency contacts without those of type 1) and the saving of their
 * order. getResult delivers loads, getContacts the outcome of postCaregivers.
 */
public class CaregiversViewModel extends ViewModel {
    private final AnalyticsTracker analytics;
    private final MutableLiveData<AuthUser> userInput = new MutableLiveData<>();
    private final MutableLiveData<List<ContactInfo>> saveRequests = new MutableLiveData<>();
    private final LiveData<Result<ContactList>> result;
    private final LiveData<Result<ContactList>> contacts;
    private AuthUser user;
    private ContactList caregivers;
    private boolean contactsLoaded;

    public CaregiversViewModel(AnalyticsTracker analytics, CompanionRepository repository) {
        this.analytics = analytics;
        result = Transformations.map(Transformations.switchMap(userInput,
                u -> repository.getEmergencyContacts(u.getUid(), u.getToken())), this::keepCaregivers);
        contacts = Transformations.switchMap(saveRequests,
                list -> repository.updateContacts(user.getUid(), user.getToken(), list));
    }

    private Result<ContactList> keepCaregivers(Result<ContactList> loaded) {
        if (loaded.getError() != null) {
            return loaded;
        }
        caregivers = new ContactList();
        for (ContactInfo contact : loaded.getValue()) {
            if (contact.getType() != 1) {
                caregivers.add(contact);
            }
        }
        return new Result<>(caregivers);
    }

    public void setUser(AuthUser user) {
        this.user = user;
        userInput.postValue(user);
    }

    public LiveData<Result<ContactList>> getResult() {
        return result;
    }

    public LiveData<Result<ContactList>> getContacts() {
        return contacts;
    }

    /**
     * The last loaded caregivers, null until a load succeeded.
     */
    public ContactList getCaregivers() {
        return caregivers;
    }

    public void postCaregivers(List<ContactInfo> caregivers) {
        saveRequests.postValue(caregivers);
    }

    public boolean isContactsLoaded() {
        return contactsLoaded;
    }

    public void setContactsLoaded(boolean contactsLoaded) {
        this.contactsLoaded = contactsLoaded;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
