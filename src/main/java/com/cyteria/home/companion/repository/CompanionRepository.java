package com.cyteria.home.companion.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.data.CachedNetResult;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.net.ServerAPI;

import java.util.List;

/**
 * Wraps ServerAPI calls in LiveData, always passing "home". Cached device status is keyed by email
 * only, so every serial under one email shares one entry.
 */
public class CompanionRepository {
    private final ServerAPI serverApi;
    private final AnalyticsTracker settings;
    private final ResultStore resultStore;

    public CompanionRepository(ServerAPI serverApi, AnalyticsTracker settings) {
        this.serverApi = serverApi;
        this.settings = settings;
        this.resultStore = new ResultStore();
    }

    public LiveData<Result<ContactInfo>> loadEmergencyContacts(String email, String serial, ContactInfo information, boolean isVerification) {
        MutableLiveData<Result<ContactInfo>> data = new MutableLiveData<>();
        serverApi.addEmergencyContact(email, serial, "home", information, isVerification)
                .then(contactInfo -> onRequestSuccess(email, serial, data, contactInfo))
                .exceptionally(throwable -> onRequestError(data, throwable));

        // The mapping runs only while the returned LiveData is observed, and it runs again on each
        // new result, firing a fresh contacts fetch each time.
        return Transformations.map(data, contactInfoResult -> fetchContactsAfter(email, serial, contactInfoResult));
    }

    /**
     * Reloads the cached status, ignoring freshness, before posting, so getDeviceStatus observers
     * also receive the changed list. It returns null because the then callback must yield a value.
     */
    private Object onRequestSuccess(String email, String serial, MutableLiveData<Result<ContactInfo>> data, ContactInfo contactInfo) {
        fetchDeviceStatus(email, serial, true);
        data.postValue(new Result<>(contactInfo));
        return null;
    }

    private static Object onRequestError(MutableLiveData<Result<ContactInfo>> data, Throwable throwable) {
        data.postValue(new Result<>(throwable));
        return null;
    }

    /**
     * The fetch only feeds the analytics event. The result passes through unchanged whatever that
     * fetch returns.
     */
    private Result<ContactInfo> fetchContactsAfter(String email, String serial, Result<ContactInfo> contactInfoResult) {
        serverApi.getEmergencyContacts(email, serial, "home")
                .then(this::notifyContactsUpdated);
        return contactInfoResult;
    }

    /**
     * Logs how many contacts remain after those with type 1 are removed.
     */
    private Object notifyContactsUpdated(ContactList emergencyContacts) {
        Result<ContactList> contacts = filterActiveContacts(emergencyContacts);

        if (contacts.getValue() != null) {
            AnalyticsEvent.AnalyticsEventBuilder onEmergencyContactListUpdateEvent = new AnalyticsEvent.AnalyticsEventBuilder();

            onEmergencyContactListUpdateEvent.setName("onEmergencyContactListUpdated");
            onEmergencyContactListUpdateEvent.addParam("extraEmergencyContactsCount", contacts.getValue().size());

            settings.logEvent(onEmergencyContactListUpdateEvent.build());
        }
        return null;
    }

    /**
     * Same flow as loadEmergencyContacts, but with no follow-up fetch for analytics.
     */
    public LiveData<Result<ContactInfo>> setDeviceConfig(String email, String serial, ContactInfo information) {
        MutableLiveData<Result<ContactInfo>> data = new MutableLiveData<>();
        serverApi.updateEmergencyContact(email, serial, "home", information)
                .then(contactInfo -> onDeviceConfigSuccess(email, serial, data, contactInfo))
                .exceptionally(throwable -> onDeviceConfigError(data, throwable));
        return data;
    }

    private Object onDeviceConfigSuccess(String email, String serial, MutableLiveData<Result<ContactInfo>> data, ContactInfo contactInfo) {
        fetchDeviceStatus(email, serial, true);
        data.postValue(new Result<>(contactInfo));
        return null;
    }

    private static Object onDeviceConfigError(MutableLiveData<Result<ContactInfo>> data, Throwable throwable) {
        data.postValue(new Result<>(throwable));
        return null;
    }

    public LiveData<CachedNetResult> getDeviceStatus(String email, String serial) {
        return fetchDeviceStatus(email, serial, false);
    }

    /**
     * Returns the shared per-email LiveData at once. The network is hit when it has no value, the
     * value is not fresh, or ignoreCache is set. Until that post arrives, observers keep the old
     * value. Errors go into the same LiveData.
     */
    private LiveData<CachedNetResult> fetchDeviceStatus(String email, String serial, boolean ignoreCache) {
        LiveData<CachedNetResult> result = resultStore.getLiveData(email);
        boolean loadFromNetwork = result.getValue() == null || !result.getValue().isFresh() || ignoreCache;

        if (loadFromNetwork) {
            serverApi.getEmergencyContacts(email, serial, "home")
                    .then(emergencyContacts -> postResult(email, emergencyContacts))
                    .exceptionally(throwable -> postError(email, throwable));
        }

        return result;
    }

    private Object postResult(String email, ContactList contacts) {
        resultStore.postResult(email, contacts);
        return null;
    }

    private Object postError(String email, Throwable throwable) {
        resultStore.postError(email, throwable);
        return null;
    }

    /**
     * Unlike the other calls, "home" is passed last here.
     */
    public LiveData<Result<ContactList>> updateContacts(String email, String serial, List<ContactInfo> contactInfo) {
        MutableLiveData<Result<ContactList>> data = new MutableLiveData<>();
        serverApi.updateEmergencyContacts(email, serial, contactInfo, "home")
                .then(updated -> onContactsSuccess(email, serial, data, updated))
                .exceptionally(throwable -> onContactsError(data, throwable));
        return data;
    }

    private Object onContactsSuccess(String email, String serial, MutableLiveData<Result<ContactList>> data, ContactList updated) {
        fetchDeviceStatus(email, serial, true);
        data.postValue(new Result<>(updated));
        return null;
    }

    private static Object onContactsError(MutableLiveData<Result<ContactList>> data, Throwable throwable) {
        data.postValue(new Result<>(throwable));
        return null;
    }

    /**
     * Drops contacts of type 1 and keeps the order of the rest. An empty input gives an empty
     * list, never null. A null input throws NullPointerException in the loop.
     */
    private Result<ContactList> filterActiveContacts(ContactList contacts) {
        ContactList filtered = new ContactList();
        for (ContactInfo contact : contacts) {
            if (contact.getType() != 1) {
                filtered.add(contact);
            }
        }

        return new Result<>(filtered);
    }
}
