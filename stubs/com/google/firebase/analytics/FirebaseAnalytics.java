// Stand-in for Firebase Analytics: takes the events, user properties, user id and screen it is given; nothing is sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

public class FirebaseAnalytics {

    /**
     * The context is handed on to FirebaseApp, which the other Firebase stand-ins read it from.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        return new FirebaseAnalytics();
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserProperty(String name, String value) {
    }

    public void setUserId(String id) {
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    public void logEvent(String name, Bundle params) {
    }
}
