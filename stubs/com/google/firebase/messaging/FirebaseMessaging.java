// Stand-in for the Firebase Cloud Messaging client: gives this install a push token; no server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * A new token is made when there is none, first or after deleteToken. The stand-in tells no
 * service of it: a test delivers onNewToken through FirebaseMessagingService.ACTION_NEW_TOKEN.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Forgets the token, for tests.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public Task<String> getToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return token;
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            token = null;
            return null;
        });
    }

    /**
     * Turned on, it makes a token when there is none; turned off, nothing is made until
     * getToken asks.
     */
    public void setAutoInitEnabled(boolean enabled) {
        if (enabled) {
            getToken();
        }
    }
}
