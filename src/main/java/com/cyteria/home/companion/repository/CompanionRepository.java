/*
 * Turns ServerAPI futures into LiveData for emergency contacts. Each write call (add, update, bulk
 * update) gets a fresh MutableLiveData carrying a Result, and on success also forces a reload of
 * the per-uid list in ResultStore, the same LiveData getEmergencyContacts hands out and refreshes
 * only when empty or stale. Adding a contact also triggers a separate fetch whose list, minus
 * type-1 contacts, is counted into an analytics event. Values are set with postValue, which
 * callbacks may call from any thread.
 */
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
 * Wraps ServerAPI calls in LiveData, always passing "home". Cached contacts are keyed by uid
 * only, so every token of one uid shares one entry.
 */
public class CompanionRepository {
    private final ServerAPI serverApi;
    private final AnalyticsTracker analytics;
    /**
     * Created per repository, so the per-uid cache is shared only among callers of this instance.
     */
    private final ResultStore resultStore;

    public CompanionRepository(ServerAPI serverApi, AnalyticsTracker analytics) {
        this.serverApi = serverApi;
        this.analytics = analytics;
        this.resultStore = new ResultStore();
    }

    public LiveData<Result<ContactInfo>> addEmergencyContact(String uid, String token, ContactInfo information, boolean isVerification) {
        MutableLiveData<Result<ContactInfo>> data = new MutableLiveData<>();
        serverApi.addEmergencyContact(uid, token, "home", information, isVerification)
                .then(contactInfo -> onRequestSuccess(uid, token, data, contactInfo))
                .exceptionally(throwable -> onRequestError(data, throwable));

        // Transformations.map runs fetchContactsAfter only while the returned LiveData is
        // observed, once per posted Result, success or error alike, on top of the forced reload in
        // onRequestSuccess.
        return Transformations.map(data, contactInfoResult -> fetchContactsAfter(uid, token, contactInfoResult));
    }

    /**
     * Reloads the cached status, ignoring freshness, before posting, so getEmergencyContacts observers
     * also receive the changed list. It returns null because the then callback must yield a value.
     */
    private Object onRequestSuccess(String uid, String token, MutableLiveData<Result<ContactInfo>> data, ContactInfo contactInfo) {
        fetchEmergencyContacts(uid, token, true);
        data.postValue(new Result<>(contactInfo));
        return null;
    }

    private static Object onRequestError(MutableLiveData<Result<ContactInfo>> data, Throwable throwable) {
        data.postValue(new Result<>(throwable));
        return null;
    }

    private Result<ContactInfo> fetchContactsAfter(String uid, String token, Result<ContactInfo> contactInfoResult) {
        // Not awaited: the Result passes through unchanged, and this list feeds only the analytics
        // event.
        serverApi.getEmergencyContacts(uid, token, "home")
                .then(this::notifyContactsUpdated);
        return contactInfoResult;
    }

    private Object notifyContactsUpdated(ContactList emergencyContacts) {
        Result<ContactList> contacts = filterActiveContacts(emergencyContacts);

        // Counts after filtering, e.g. contacts of types 0, 1 and 2 give
        // extraEmergencyContactsCount 2.
        if (contacts.getValue() != null) {
            AnalyticsEvent.AnalyticsEventBuilder onEmergencyContactListUpdateEvent = new AnalyticsEvent.AnalyticsEventBuilder();

            onEmergencyContactListUpdateEvent.setName("onEmergencyContactListUpdated");
            onEmergencyContactListUpdateEvent.addParam("extraEmergencyContactsCount", contacts.getValue().size());

            analytics.logEvent(onEmergencyContactListUpdateEvent.build());
        }
        return null;
    }

    /**
     * Same flow as addEmergencyContact, but with no follow-up fetch for analytics.
     */
    public LiveData<Result<ContactInfo>> updateEmergencyContact(String uid, String token, ContactInfo information) {
        MutableLiveData<Result<ContactInfo>> data = new MutableLiveData<>();
        serverApi.updateEmergencyContact(uid, token, "home", information)
                .then(contactInfo -> onContactUpdated(uid, token, data, contactInfo))
                .exceptionally(throwable -> onContactUpdateError(data, throwable));
        return data;
    }

    /**
     * Like onRequestSuccess: the forced reload keeps the shared per-uid list in step with the
     * edit.
     */
    private Object onContactUpdated(String uid, String token, MutableLiveData<Result<ContactInfo>> data, ContactInfo contactInfo) {
        fetchEmergencyContacts(uid, token, true);
        data.postValue(new Result<>(contactInfo));
        return null;
    }

    private static Object onContactUpdateError(MutableLiveData<Result<ContactInfo>> data, Throwable throwable) {
        data.postValue(new Result<>(throwable));
        return null;
    }

    public LiveData<CachedNetResult> getEmergencyContacts(String uid, String token) {
        return fetchEmergencyContacts(uid, token, false);
    }

    /**
     * Returns the shared per-uid LiveData at once. The network is hit when it has no value, the
     * value is not fresh, or ignoreCache is set. Until that post arrives, observers keep the old
     * value. Errors go into the same LiveData.
     */
    private LiveData<CachedNetResult> fetchEmergencyContacts(String uid, String token, boolean ignoreCache) {
        LiveData<CachedNetResult> result = resultStore.getLiveData(uid);
        // Example: a fresh value with ignoreCache false starts no request; any one of the three
        // conditions starts one. Calls made before the first post is delivered still see null, so
        // each of them starts its own request.
        boolean loadFromNetwork = result.getValue() == null || !result.getValue().isFresh() || ignoreCache;

        if (loadFromNetwork) {
            serverApi.getEmergencyContacts(uid, token, "home")
                    .then(emergencyContacts -> postResult(uid, emergencyContacts))
                    .exceptionally(throwable -> postError(uid, throwable));
        }

        return result;
    }

    /**
     * Success and failure both land in the per-uid LiveData; a later error replaces a previously
     * cached list.
     */
    private Object postResult(String uid, ContactList contacts) {
        resultStore.postResult(uid, contacts);
        return null;
    }

    private Object postError(String uid, Throwable throwable) {
        resultStore.postError(uid, throwable);
        return null;
    }

    /**
     * Bulk replacement; here "home" is passed last. On success the per-uid list reload starts
     * before the returned Result is posted.
     */
    public LiveData<Result<ContactList>> updateContacts(String uid, String token, List<ContactInfo> contactInfo) {
        MutableLiveData<Result<ContactList>> data = new MutableLiveData<>();
        serverApi.updateEmergencyContacts(uid, token, contactInfo, "home")
                .then(updated -> onContactsSuccess(uid, token, data, updated))
                .exceptionally(throwable -> onContactsError(data, throwable));
        return data;
    }

    private Object onContactsSuccess(String uid, String token, MutableLiveData<Result<ContactList>> data, ContactList updated) {
        fetchEmergencyContacts(uid, token, true);
        data.postValue(new Result<>(updated));
        return null;
    }

    private static Object onContactsError(MutableLiveData<Result<ContactList>> data, Throwable throwable) {
        data.postValue(new Result<>(throwable));
        return null;
    }

    /**
     * Copies every contact whose type is not 1, in order, into a new ContactList; the input list
     * is not modified.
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
