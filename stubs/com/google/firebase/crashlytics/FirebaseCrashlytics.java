// Stand-in for Firebase Crashlytics: takes the exceptions it is given; nothing is sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    public static FirebaseCrashlytics getInstance() {
        return new FirebaseCrashlytics();
    }

    public void recordException(Throwable throwable) {
    }
}
