// Stand-in for a Firebase Cloud Messaging push: its data map and sender, read from a Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    /**
     * Every string in the bundle but "from" is the message's data.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (!key.equals("from") && value != null) {
                data.put(key, value);
            }
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }
}
