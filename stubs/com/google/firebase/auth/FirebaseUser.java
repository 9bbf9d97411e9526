// Stand-in for a Firebase Auth user: one account that the FirebaseAuth stand-in holds in memory.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

import standin.UnsignedJwt;

/**
 * Changes show at once in every reference to the user; its tasks complete later on the main
 * looper. A parcel carries the uid, and reading it back finds the same account.
 */
public class FirebaseUser implements UserInfo, Parcelable {

    public static final Parcelable.Creator<FirebaseUser> CREATOR = new Parcelable.Creator<FirebaseUser>() {
        @Override
        public FirebaseUser createFromParcel(Parcel source) {
            return FirebaseAuth.getInstance().user(source.readString());
        }

        @Override
        public FirebaseUser[] newArray(int size) {
            return new FirebaseUser[size];
        }
    };

    final String uid;
    String email;
    String password;
    String displayName;
    String provider;
    boolean emailVerified;
    boolean disabled;

    FirebaseUser(String uid, String email, String provider) {
        this.uid = uid;
        this.email = email;
        this.provider = provider;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * This returns the provider the user signed in with, whereas Firebase Auth's FirebaseUser
     * always gives "firebase" and lists each provider in getProviderData.
     */
    @Override
    public String getProviderId() {
        return provider;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    /**
     * The token is the unsigned JWT that the backend stand-in reads: uid and email.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> new GetTokenResult(
                UnsignedJwt.of(new JSONObject().put("uid", uid).put("email", email).toString())));
    }

    public Task<Void> reload() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            FirebaseAuth.checkEnabled(this);
            return null;
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            displayName = request.displayName;
            return null;
        });
    }

    /**
     * Any sign-in counts as recent enough here, whereas Firebase Auth can fail this, like
     * updatePassword, with FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> updateEmail(String email) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            FirebaseAuth.getInstance().changeEmail(this, email);
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            FirebaseAuth.checkStrength(password);
            this.password = password;
            return null;
        });
    }

    public Task<Void> sendEmailVerification(ActionCodeSettings settings) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            FirebaseAuth.getInstance().record(new FirebaseAuth.Mail(FirebaseAuth.Mail.VERIFY_EMAIL, this, settings.url));
            return null;
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            // Only an email and password credential can pass, since a Google one carries neither,
            // whereas Firebase Auth also accepts the user's Google credential.
            if (!email.equalsIgnoreCase(credential.email) || password == null || !password.equals(credential.password)) {
                throw new FirebaseAuthInvalidCredentialsException("The email or password is invalid");
            }
            return null;
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
    }
}
