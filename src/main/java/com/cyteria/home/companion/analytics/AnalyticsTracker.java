/*
 * Turns AnalyticsEvent objects into Firebase Analytics events. The constructor gets the shared
 * instance, enables collection and sets an app-name user property. logEvent hands the event's name
 * and parameters to sendEvent, which flattens the parameters into a Bundle before logging. Screen
 * names and the user id are passed straight to Firebase.
 */
package com.cyteria.home.companion.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsTracker {

    private final FirebaseAnalytics analytics;

    public AnalyticsTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setAnalyticsCollectionEnabled(true);

        if (analytics != null) {
            // Sets the user property.
            analytics.setUserProperty("app_name", "CyteriaHomeCompanionAndroid");
        }
    }


    public void trackScreen(Activity act, String tag) {
        analytics.setCurrentScreen(act, tag, null);
    }


    /**
     * Stores the id both as Firebase's user id and as a "userId" user property.
     */
    public void setUserId(String userId){
        analytics.setUserId(userId);
        analytics.setUserProperty("userId", userId);
    }


    public void logEvent(AnalyticsEvent event) {
        Log.i(AnalyticsTracker.class.getSimpleName(), "logEvent "+event.getName());
        sendEvent(event.getName(), event.getParams());
    }


    /**
     * Long, Integer and Double values keep their Bundle type, while strings of 100 or more
     * characters are split into two pieces. A null map still logs the event, with an empty bundle.
     */
    private void sendEvent(String action, Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {

                if (entry.getValue() instanceof String) {
                    String value = (String)entry.getValue();
                    // Example: a 250-character value stores characters 0–99 under the key and
                    // 100–199 under key + "_2", and the rest is dropped. A value of exactly 100
                    // characters gets an empty "_2" string.
                    if(value.length() >= 100){
                        int end = Math.min(200, value.length());
                        String v2 = value.substring(100, end);
                        value = value.substring(0, 100);
                        bundle.putString(entry.getKey()+"_2", v2);
                    }

                    bundle.putString(entry.getKey(), value);
                } else if (entry.getValue() instanceof Long) {
                    bundle.putLong(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    String key = entry.getKey();

                    bundle.putInt(key, (Integer) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                } else {
                    // Any other type, null included, is stored as the string form of the whole map
                    // entry and split the same way.
                    String value = entry.toString();
                    if(value.length() >= 100){
                        int end = Math.min(200, value.length());
                        String v2 = value.substring(100, end);
                        value = value.substring(0, 100);
                        bundle.putString(entry.getKey()+"_2", v2);
                    }

                    bundle.putString(entry.getKey(), value);
                }
            }

            try {
                // Also sends the whole map as JSON under "json_value", cut to its first 100
                // characters. A JSON failure is printed and the event is still logged without it.
                String json = new JSONObject(map).toString();
                if(json.length() >= 100){
                    json = json.substring(0, 100);
                }

                bundle.putString("json_value",  json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        analytics.logEvent(action, bundle);
    }
}
