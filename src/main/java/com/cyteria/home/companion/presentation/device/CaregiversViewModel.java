/*
 * Loads the user's emergency contacts and saves a reordered list through CompanionRepository,
 * exposing each as LiveData. setUser stores the user and posts it to userInput. The switchMap on
 * userInput then starts a repository load, and the map passes each result through keepCaregivers,
 * which filters the list and caches it in caregivers. postCaregivers posts to saveRequests, whose
 * switchMap calls updateContacts with the stored user field. setUser must therefore have run
 * before any save, or user is null when that switchMap fires. Loads and saves only start while
 * their LiveData is observed, since switchMap subscribes to its source only when active.
 */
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
 * order. getLoadResult delivers loads, getSaveResult the outcome of postCaregivers.
 */
public class CaregiversViewModel extends ViewModel {
    private final AnalyticsTracker analytics;
    private final MutableLiveData<AuthUser> userInput = new MutableLiveData<>();
    private final MutableLiveData<List<ContactInfo>> saveRequests = new MutableLiveData<>();
    private final LiveData<Result<ContactList>> loadResult;
    private final LiveData<Result<ContactList>> saveResult;
    private AuthUser user;
    private ContactList caregivers;
    private boolean fromIntro;

    public CaregiversViewModel(AnalyticsTracker analytics, CompanionRepository repository) {
        this.analytics = analytics;
        // keepCaregivers runs on every value the current load emits, and posting a new user swaps
        // the source to a fresh repository call.
        loadResult = Transformations.map(Transformations.switchMap(userInput,
                u -> repository.getEmergencyContacts(u.getUid(), u.getToken())), this::keepCaregivers);
        // The user field is read when the save fires, not when postCaregivers was called, so a
        // user set in between is the one used.
        saveResult = Transformations.switchMap(saveRequests,
                list -> repository.updateContacts(user.getUid(), user.getToken(), list));
    }

    /**
     * On error the loaded result is returned unchanged and caregivers keeps its previous value. On
     * success the list is iterated, so it must be non-null; contacts of types 1, 2, 1 and 3 give a
     * list of two.
     */
    private Result<ContactList> keepCaregivers(Result<ContactList> loaded) {
        if (loaded.getError() != null) {
            return loaded;
        }
        // A new list on each load, so a list handed out earlier by getCaregivers is not changed by
        // the next load.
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
        // postValue delivers on the main thread later, and of several posts made before delivery
        // only the last one triggers a load.
        userInput.postValue(user);
    }

    public LiveData<Result<ContactList>> getLoadResult() {
        return loadResult;
    }

    public LiveData<Result<ContactList>> getSaveResult() {
        return saveResult;
    }

    /**
     * The last loaded caregivers, null until a load succeeded.
     */
    public ContactList getCaregivers() {
        return caregivers;
    }

    public void postCaregivers(List<ContactInfo> caregivers) {
        // The list is passed to updateContacts as given; as with setUser, only the last of several
        // quick posts is saved.
        saveRequests.postValue(caregivers);
    }

    public boolean isFromIntro() {
        return fromIntro;
    }

    public void setFromIntro(boolean fromIntro) {
        this.fromIntro = fromIntro;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
