/*
 * Turns a posted signed-in user into a LiveData of that user's emergency contacts. Each new user
 * switches the source to a fresh repository request, and every successful result is passed through
 * a filter before observers see it. MainScreenFragment posts the user from its args and observes
 * the filtered result to drive the caregivers badge.
 */
package com.cyteria.home.companion.presentation.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.repository.CompanionRepository;

/**
 * Exposes the signed-in user's emergency contacts, reloaded each time a user is posted.
 */
public class MainViewModel extends ViewModel {

    /**
     * Holds the latest posted user and drives switchMap; nothing loads until a user is posted.
     */
    private final MutableLiveData<AuthUser> userInput = new MutableLiveData<>();
    private final LiveData<Result<ContactList>> contacts;

    public MainViewModel(CompanionRepository repository) {
        LiveData<Result<ContactList>> allContacts =
                Transformations.switchMap(userInput, user -> fetchContacts(repository, user));
        // Drops entries of type 1 from successful results.
        contacts = Transformations.map(allContacts, this::filterActive);
    }

    private static LiveData<Result<ContactList>> fetchContacts(CompanionRepository repository,
                                                              AuthUser user) {
        // The repository's LiveData is cast raw to the Result type observers expect.
        return (LiveData) repository.getEmergencyContacts(user.getUid(), user.getToken());
    }

    public void setUser(AuthUser user) {
        // postValue can be called from any thread and delivers on the main thread later; several
        // posts before delivery keep only the last user.
        userInput.postValue(user);
    }

    public LiveData<Result<ContactList>> getContacts() {
        return contacts;
    }

    private Result<ContactList> filterActive(Result<ContactList> result) {
        if (result.getError() != null) {
            // Error results pass through untouched, so observers still see the failure.
            return result;
        }

        // Builds a new list, e.g. contacts of types 0, 1 and 2 become a list of types 0 and 2.
        ContactList activeContacts = new ContactList();
        for (ContactInfo info : result.getValue()) {
            if (info.getType() == 1) {
                continue;
            }
            activeContacts.add(info);
        }

        return new Result<>(activeContacts);
    }
}
