/*
 * Builds one REST call per server endpoint and returns it as a NetFuture that is already in
 * flight. Each public method fills a RestRequest builder with the shared base URL, the resource
 * path, the HTTP verb and a bearer Authorization header, plus a JSON body and Content-Type for
 * writes. The NetFuture constructor then adds the Api-Version header, registers itself as the
 * callback and hands the request to the NetworkManager singleton. Replies arrive through
 * onNetFinished or onNetError. There a mapping function or a NetException completes or fails the
 * future, and callers chain on it with then or exceptionally.
 */
package com.cyteria.home.companion.net;

import com.ai.t.network.NetworkCallback;
import com.ai.t.network.NetworkManager;
import com.ai.t.network.RestError;
import com.ai.t.network.RestRequest;
import com.ai.t.network.RestResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.cyteria.home.companion.config.DeviceConfig;
import com.cyteria.home.companion.config.DeviceConfigResult;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.presence.PresenceEventList;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.diagnostics.FeedbackForm;

import java.util.List;

public class ServerAPI {
    /**
     * Prefix that every resource path below is appended to.
     */
    private final String baseUrl;

    public ServerAPI(String baseUrl) {
        this.baseUrl = baseUrl;
        // Switches off debugging on the shared NetworkManager, which affects every request it
        // sends, not only those from this instance.
        NetworkManager.getInstance().setEnableDebug(false);
    }

    /**
     * POST voip/token/ with the client registration as JSON. The reply body is taken as a plain
     * String.
     */
    public NetFuture<String,String> requestToken(final ClientRegistration client, final String authToken) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl("voip/token/")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(client);

        RestRequest<String> req = builder.build();

        return new NetFuture<String,String>(req, new Function<RestResponse<String>, String>() {
            @Override
            public String invoke(RestResponse<String> response) {
                return response.getResponseObj();
            }
        });
    }

    /**
     * PUT pairing/{pairingId} with no body. The server's reply is parsed as a DeviceIdResponse.
     */
    public NetFuture<DeviceIdResponse,DeviceIdResponse> pairDevice(final String authToken, final String pairingId) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceIdResponse.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("pairing/" + pairingId)
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Content-Type", "application/json");

        RestRequest<DeviceIdResponse> req = builder.build();
        return new NetFuture<DeviceIdResponse,DeviceIdResponse>(req, new Function<RestResponse<DeviceIdResponse>, DeviceIdResponse>() {
            @Override
            public DeviceIdResponse invoke(RestResponse<DeviceIdResponse> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * GET careGiver/{userId}. The reply lists the user's paired devices as a
     * PairedDevicesResponse.
     */
    public NetFuture<PairedDevicesResponse,PairedDevicesResponse> getCareGiver(final String userId, final String authToken) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(PairedDevicesResponse.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("careGiver/" + userId)
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Content-Type", "application/json");

        RestRequest<PairedDevicesResponse> req = builder.build();
        return new NetFuture<PairedDevicesResponse,PairedDevicesResponse>(req, new Function<RestResponse<PairedDevicesResponse>, PairedDevicesResponse>() {
            @Override
            public PairedDevicesResponse invoke(RestResponse<PairedDevicesResponse> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * PUT careGiver/{userId} with the user profile as the JSON body. The reply is parsed as a
     * PairedDevicesResponse.
     */
    @SuppressWarnings("unchecked")
    public NetFuture<PairedDevicesResponse,PairedDevicesResponse> updateCareGiver(final String userId, final String authToken, final UserProfile profile) {
        // The body is set between the two addHeader calls. The builder collects them
        // independently, so this order does not matter.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(PairedDevicesResponse.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("careGiver/" + userId)
                .addHeader("Authorization", "Bearer " + authToken)
                .setJsonObjectBody(profile)
                .addHeader("Content-Type", "application/json");

        RestRequest<PairedDevicesResponse> req = builder.build();
        return new NetFuture<PairedDevicesResponse,PairedDevicesResponse>(req, new Function<RestResponse<PairedDevicesResponse>, PairedDevicesResponse>() {
            @Override
            public PairedDevicesResponse invoke(RestResponse<PairedDevicesResponse> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * GET device/{deviceId}. The reply is parsed into a Device.
     */
    public NetFuture<Device,Device> getDevice(final String authToken, final String deviceId) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(Device.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("device/" + deviceId)
                .addHeader("Authorization", "Bearer " + authToken);

        RestRequest<Device> req = builder.build();
        return new NetFuture<Device,Device>(req, new Function<RestResponse<Device>, Device>() {
            @Override
            public Device invoke(RestResponse<Device> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * GET device/ with no parameters. The whole reply is parsed as one ApiResponse.
     */
    public NetFuture<ApiResponse,ApiResponse> listDevices(final String authToken) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(ApiResponse.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("device/")
                .addHeader("Authorization", "Bearer " + authToken);

        RestRequest<ApiResponse> req = builder.build();
        return new NetFuture<ApiResponse,ApiResponse>(req, new Function<RestResponse<ApiResponse>, ApiResponse>() {
            @Override
            public ApiResponse invoke(RestResponse<ApiResponse> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * GET deviceGroups/. The reply is parsed as a DeviceGroupList.
     */
    public NetFuture<DeviceGroupList,DeviceGroupList> listDeviceGroups(final String authToken) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceGroupList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("deviceGroups/")
                .addHeader("Authorization", "Bearer " + authToken);

        RestRequest<DeviceGroupList> req = builder.build();
        return new NetFuture<DeviceGroupList,DeviceGroupList>(req, new Function<RestResponse<DeviceGroupList>, DeviceGroupList>() {
            @Override
            public DeviceGroupList invoke(RestResponse<DeviceGroupList> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * GET deviceGroups/{groupId}. The reply is parsed into a single DeviceGroup.
     */
    public NetFuture<DeviceGroup,DeviceGroup> getDeviceGroup(final String authToken, final String groupId) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceGroup.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("deviceGroups/" + groupId)
                .addHeader("Authorization", "Bearer " + authToken);

        RestRequest<DeviceGroup> req = builder.build();
        return new NetFuture<DeviceGroup,DeviceGroup>(req, new Function<RestResponse<DeviceGroup>, DeviceGroup>() {
            @Override
            public DeviceGroup invoke(RestResponse<DeviceGroup> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * PUT deviceGroups/{groupId} with the update as JSON. The server's updated group is parsed
     * back into a DeviceGroup.
     */
    public NetFuture<DeviceGroup,DeviceGroup> updateDeviceGroup(final String authToken, String groupId, final DeviceGroupUpdate deviceGroupUpdate) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceGroup.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("deviceGroups/" + groupId)
                .addHeader("Authorization", "Bearer " + authToken)
                .setJsonObjectBody(deviceGroupUpdate)
                .addHeader("Content-Type", "application/json");

        RestRequest<DeviceGroup> req = builder.build();
        return new NetFuture<DeviceGroup,DeviceGroup>(req, new Function<RestResponse<DeviceGroup>, DeviceGroup>() {
            @Override
            public DeviceGroup invoke(RestResponse<DeviceGroup> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * DELETE careGiver/{userId}/{compositeId}. The reply body is returned as a String.
     */
    public NetFuture<String,String> deleteCareGiver(final String userId, final String token, String compositeId) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("DELETE")
                .setResUrl("careGiver/" + userId + "/" + compositeId)
                .addHeader("Authorization", "Bearer " + token);

        RestRequest<String> request = builder.build();
        // The 60 second timeout is set on the built request rather than on the builder. The effect
        // is the same because the request is not yet sent.
        request.setRequestTimeoutMilis(60000);
        return new NetFuture<String,String>(request, new Function<RestResponse<String>, String>() {
            @Override
            public String invoke(RestResponse<String> stringRestResponse) {
                return stringRestResponse.getResponseObj();
            }
        });
    }

    // GET device/deviceId/state
    public NetFuture<DeviceState,DeviceState> getDeviceState(final String token, final String deviceId) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceState.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("device/" + deviceId + "/state")
                .addHeader("Authorization", "Bearer " + token);

        RestRequest<DeviceState> req = builder.build();
        return new NetFuture<DeviceState,DeviceState>(req, new Function<RestResponse<DeviceState>, DeviceState>() {
            @Override
            public DeviceState invoke(RestResponse<DeviceState> response) {
                return response.getResponseObj() ;
            }
        });
    }

    /**
     * GET deviceAdmin/{deviceId}/config. maxCount is sent as the limit parameter in decimal
     * without any check, so 5 becomes limit=5 and -1 becomes limit=-1.
     */
    public NetFuture<DeviceConfig,DeviceConfig> getDeviceConfig(final String token, final String deviceId, int maxCount) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceConfig.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("deviceAdmin/" + deviceId + "/config")
                .addHeader("Authorization", "Bearer " + token);
        builder.addParam("limit", "" + maxCount);
        RestRequest<DeviceConfig> req = builder.build();

        return new NetFuture<DeviceConfig,DeviceConfig>(req, new Function<RestResponse<DeviceConfig>, DeviceConfig>() {
            @Override
            public DeviceConfig invoke(RestResponse<DeviceConfig> deviceConfigRestResponse) {
                return deviceConfigRestResponse.getResponseObj();
            }
        });
    }

    // POST deviceAdmin/deviceId/config
    public NetFuture<DeviceConfigResult,DeviceConfigResult> updateDeviceConfig(final String token, final String deviceId, final DeviceConfigUpdate param) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(DeviceConfigResult.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl("deviceAdmin/" + deviceId + "/config")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(param);

        // Returns the same kind of future as the anonymous-class endpoints. The lambda delegates
        // the cast to a static helper.
        return new NetFuture<DeviceConfigResult,DeviceConfigResult>(builder.build(), response -> toDeviceConfigResult(response));
    }

    /**
     * A raw RestResponse is cast. If the parsed object is of another type, the ClassCastException
     * is caught in onComplete and fails the future through onError.
     */
    private static DeviceConfigResult toDeviceConfigResult(RestResponse response) {
        return (DeviceConfigResult) response.getResponseObj();
    }

    // GET history/deviceId?limit=1&type=presence
    public NetFuture<PresenceEventList,PresenceEventList> getPresenceEvent(final String token, final String deviceId) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(PresenceEventList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("history/" + deviceId)
                .addHeader("Authorization", "Bearer " + token);

        // Asks for only the latest presence entry.
        builder.addParam("limit", "1");
        builder.addParam("type", "presence");

        return new NetFuture<PresenceEventList,PresenceEventList>(builder.build(), response -> toPresenceEvent(response));
    }

    /**
     * A null response object passes the cast and completes the future with null.
     */
    private static PresenceEventList toPresenceEvent(RestResponse response) {
        return (PresenceEventList) response.getResponseObj();
    }

    /**
     * GET history/{deviceId}. Each filter is added only when it is set: start, end and limit only
     * when greater than zero, and type=fall only when fallsOnly is true. With start=0, end=0,
     * limit=20 and fallsOnly=false, the request carries only limit=20. It has a 60 second timeout.
     */
    public NetFuture<EventHistory,EventHistory> getEventHistory(final String token, final String deviceId, long start, long end, int limit, boolean fallsOnly) {
        RestRequest.Builder builder = RestRequest.createRequestBuilder(EventHistory.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("history/" + deviceId)
                .addHeader("Authorization", "Bearer " + token);

        if (start > 0)
            builder.addParam("startTimestamp", "" + start);
        if (end > 0)
            builder.addParam("endTimestamp", "" + end);
        if (limit > 0)
            builder.addParam("limit", "" + limit);
        if (fallsOnly)
            builder.addParam("type", "fall");

        RestRequest<EventHistory> request = builder.build();
        request.setRequestTimeoutMilis(60000);

        return new NetFuture<EventHistory,EventHistory>(request, response -> toEventHistory(response));
    }

    /**
     * Cast of the parsed body. The request builder was created for EventHistory, so a mismatch
     * here fails the future rather than returning a wrong type.
     */
    private static EventHistory toEventHistory(RestResponse response) {
        return (EventHistory) response.getResponseObj();
    }

    @SuppressWarnings("unchecked")
    public NetFuture<HistoryEvent,HistoryEvent> updateHistoryEvent(final HistoryEvent event, final String authToken) {
        // The path comes from the event's own device id and event id, and the whole event,
        // including those ids, is sent as the body. An event with a null id still builds a
        // request, and the id appears in the path as the text null.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(HistoryEvent.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("history/" + event.getDeviceId() + "/" + event.getEventId())
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(event);

        RestRequest<HistoryEvent> req = builder.build();
        return new NetFuture<HistoryEvent,HistoryEvent>(req, new Function<RestResponse<HistoryEvent>, HistoryEvent>() {
            @Override
            public HistoryEvent invoke(RestResponse<HistoryEvent> response) {
                return response.getResponseObj() ;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public NetFuture<HistoryEvent,HistoryEvent> updateCallEvent(final String callId, final DeviceReference reference, final String authToken) {
        // PUT history/{deviceId}/{callId} with type=call written into the resource path itself,
        // not added through addParam. The body is just the DeviceReference, meaning its deviceId
        // and resolution.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(HistoryEvent.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("history/" + reference.getDeviceId() + "/" + callId + "?type=call")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(reference);

        RestRequest<HistoryEvent> req = builder.build();
        return new NetFuture<HistoryEvent,HistoryEvent>(req, new Function<RestResponse<HistoryEvent>, HistoryEvent>() {
            @Override
            public HistoryEvent invoke(RestResponse<HistoryEvent> response) {
                return response.getResponseObj() ;
            }
        });
    }

    // PUT careGiver/userId/deviceId/
    public NetFuture<PairedDevice,PairedDevice> linkCareGiver(final String userId, final String deviceId, final CloudDevice cloudDevice, final String authToken) {
        // cloudDevice is the JSON body. The 60 second timeout is set on the builder, so it is in
        // place before build.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(PairedDevice.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("careGiver/" + userId + "/" + deviceId + "/")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(cloudDevice)
                .setRequestTimeoutMilis(60000);

        return new NetFuture<PairedDevice,PairedDevice>(builder.build(), response -> toCareGiverLink(response));
    }

    private static PairedDevice toCareGiverLink(RestResponse response) {
        return (PairedDevice) response.getResponseObj();
    }

    // GET emergencyContacts/deviceId
    public NetFuture<ContactList,ContactList> getEmergencyContacts(final String userId, final String userToken, final String deviceId) {
        // The reply array is parsed into ContactList.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(ContactList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("emergencyContacts/" + deviceId)
                .addHeader("Authorization", "Bearer " + userToken);

        return new NetFuture<ContactList,ContactList>(builder.build(), response -> toContactList(response));
    }

    private static ContactList toContactList(RestResponse response) {
        return (ContactList) response.getResponseObj();
    }

    // POST emergencyContacts/uid
    public NetFuture<ContactInfo,ContactInfo> addEmergencyContact(final String userId, final String userToken, final String uid, final ContactInfo info, final boolean textMessage) {
        // notify=true is written into the path only when textMessage is true. Otherwise the URL
        // has no query.
        String resUrl = "emergencyContacts/" + uid;
        if (textMessage)
            resUrl += "?notify=true";

        // Unlike most endpoints here, this one has a 30 second timeout.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(ContactInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl(resUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + userToken)
                .setJsonObjectBody(info)
                .setRequestTimeoutMilis(30000);

        return new NetFuture<ContactInfo,ContactInfo>(builder.build(), response -> toEmergencyContact(response));
    }

    private static ContactInfo toEmergencyContact(RestResponse response) {
        return (ContactInfo) response.getResponseObj();
    }

    // PUT emergencyContacts/uid/contactId
    public NetFuture<ContactInfo,ContactInfo> updateEmergencyContact(final String userId, final String userToken, final String uid, final ContactInfo info) {
        // The contact id in the path is read from info, so a null info throws NullPointerException
        // before any request is built.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(ContactInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("emergencyContacts/" + uid + "/" + info.getUid())
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + userToken)
                .setJsonObjectBody(info);

        return new NetFuture<ContactInfo,ContactInfo>(builder.build(), response -> toUpdatedEmergencyContact(response));
    }

    private static ContactInfo toUpdatedEmergencyContact(RestResponse response) {
        return (ContactInfo) response.getResponseObj();
    }

    // PUT emergencyContacts/uid
    public NetFuture<ContactList,ContactList> updateEmergencyContacts(final String userId, final String userToken, final List<ContactInfo> list, final String uid) {
        // The whole list is the JSON body, and the server's reply is parsed back as a ContactList.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(ContactList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("emergencyContacts/" + uid)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + userToken)
                .setJsonObjectBody(list);

        return new NetFuture<ContactList,ContactList>(builder.build(), response -> toContactListUpdate(response));
    }

    private static ContactList toContactListUpdate(RestResponse response) {
        return (ContactList) response.getResponseObj();
    }

    public NetFuture<String,String> createSupportTicket(final String userId, final String userToken, final FeedbackForm form) {
        // POST support/tickets/{userId}/ with the feedback form as JSON. The reply body is
        // returned as a String.
        RestRequest.Builder builder = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl("support/tickets/" + userId + "/")
                .addHeader("Authorization", "Bearer " + userToken)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(form);

        return new NetFuture<>(builder.build(), response -> toTicketId(response));
    }

    private static String toTicketId(RestResponse response) {
        return (String) response.getResponseObj();
    }

    /**
     * Bridges NetworkManager callbacks to ResultFuture. T is the parsed body type, and E is what
     * the mapping function produces from the RestResponse. A NetFuture is created only inside
     * ServerAPI, and creating it sends the request.
     */
    public static class NetFuture<T,E> extends ResultFuture<RestResponse<T>,E> implements NetworkCallback<T> {
        /**
         * Limits the token refresh to once per future, so a retried request that fails again is
         * not refreshed a second time.
         */
        private boolean tokenRefreshed;

        NetFuture(RestRequest<T> request, Function<RestResponse<T>, E> function) {
            super(function);
            // The callback is registered and the Api-Version header added before the asynchronous
            // send, so neither can miss the request. Because sending starts here, then or
            // exceptionally may be attached after the reply has arrived, and ResultFuture runs
            // them at once in that case.
            request.addCallback(this);
            request.addHeader("Api-Version", "3");
            NetworkManager.getInstance().sendRequestAsync(request);
        }

        @Override
        public boolean onNetError(final RestError error) {
            // On the first 401 while a user is signed in, the Firebase ID token is force-refreshed
            // with getIdToken(true), the Authorization header is replaced, and the same request is
            // resent on NetworkManager's executor. The future then completes from that retry's
            // callbacks. Any other status, a 401 to the resent request or one with no user fails
            // the future with a NetException wrapping the RestError.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (error.getStatusCode() == 401 && !tokenRefreshed && user != null) {
                tokenRefreshed = true;
                // The continuation runs on NetworkManager's executor, so the blocking
                // sendRequestSync below occupies that executor thread instead of the caller's
                // thread.
                user.getIdToken(true).continueWith(NetworkManager.getInstance().getExecutor(), new Continuation<GetTokenResult, Object>() {
                    @Override
                    public Object then(Task<GetTokenResult> task) {
                        // A failed token refresh fails the future with the Firebase task's own
                        // exception, not with a NetException. Error handlers must allow for both
                        // types.
                        if (task.isSuccessful()) {
                            error.getReq().addCallback(NetFuture.this);
                            String idToken = task.getResult().getToken();
                            // put overwrites the existing Authorization value in the request's
                            // header map, so the retry carries only the new token.
                            error.getReq().getHeaders().put("Authorization", "Bearer " + idToken);
                            // retry request
                            NetworkManager.getInstance().sendRequestSync(error.getReq());
                        } else {
                            // report failure
                            onError(task.getException());
                        }
                        return null;
                    }
                });
            } else
                onError(new NetException(error));

            return false;
        }

        /**
         * The whole RestResponse goes to onComplete, and the mapping function given to the
         * constructor then picks out the response object.
         */
        @Override
        public boolean onNetFinished(RestResponse<T> response) {
            onComplete(response);
            return false;
        }

        /**
         * Carries the RestError to error handlers, so that getError can read the failed request's
         * status and details.
         */
        public static class NetException extends Exception {
            private final RestError error;
            public NetException(final RestError error) {
                this.error = error;
            }

            public RestError getError() {
                return error;
            }
        }
    }
}
