// Stand-in for the Firebase Auth client: accounts held in memory; mails recorded, not sent.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.UnsignedJwt;

/**
 * Every task completes later on the main looper, as the real client's do, and listeners hear of
 * changes there too.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;
    /** Accounts by email in lower case. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<Mail> mails = new ArrayList<>();
    private final Set<AuthStateListener> authStateListeners = new CopyOnWriteArraySet<>();
    private final Set<IdTokenListener> idTokenListeners = new CopyOnWriteArraySet<>();
    private volatile FirebaseUser currentUser;
    private volatile boolean offline;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(@NonNull FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Forgets every account, mail, listener and the signed-in user, for tests.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * A listener hears the current state as soon as it is added.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
        notify(listener);
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> signIn(passwordAccount(email, password)));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            // Any address not already in use is accepted here, even a malformed one, whereas
            // Firebase Auth fails the task with FirebaseAuthInvalidCredentialsException for a
            // badly formatted email.
            checkUnused(email);
            checkStrength(password);
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), email, EmailAuthProvider.PROVIDER_ID);
            user.password = password;
            accounts.put(key(email), user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> signIn(GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)
                ? googleAccount(credential.idToken) : passwordAccount(credential.email, credential.password)));
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            mails.add(new Mail(Mail.RESET_PASSWORD, account(email), settings.url));
            return null;
        });
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * The mails recorded in place of sending them, oldest first.
     */
    public List<Mail> getSentMails() {
        return new ArrayList<>(mails);
    }

    /**
     * Cuts off (or restores) the network: then every call that looks an account up fails with
     * FirebaseNetworkException.
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Disables the account with this email, as an administrator does in the console.
     */
    public void disableUser(String email) {
        accounts.get(key(email)).disabled = true;
    }

    private AuthResult signIn(FirebaseUser user) {
        if (currentUser != user) {
            currentUser = user;
            notifyListeners();
        } else {
            notifyIdTokenListeners();
        }
        return () -> user;
    }

    private FirebaseUser passwordAccount(String email, String password) throws FirebaseException {
        FirebaseUser user = account(email);
        if (user.password == null || !user.password.equals(password)) {
            throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user has no password");
        }
        return user;
    }

    /**
     * Signs in the Google account that the ID token names, creating it on first use.
     */
    private FirebaseUser googleAccount(String idToken) throws FirebaseException {
        JSONObject claims;
        String email;
        try {
            claims = new JSONObject(UnsignedJwt.claims(idToken));
            email = claims.getString("email");
        } catch (RuntimeException | JSONException e) {
            throw new FirebaseAuthInvalidCredentialsException("The Google ID token can't be read");
        }
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString(), email, GoogleAuthProvider.PROVIDER_ID);
            user.displayName = claims.optString("name", null);
            accounts.put(key(email), user);
        }
        checkEnabled(user);
        user.provider = GoogleAuthProvider.PROVIDER_ID;
        user.emailVerified = true;
        return user;
    }

    /**
     * The enabled account with this email.
     */
    private FirebaseUser account(String email) throws FirebaseException {
        if (offline) {
            throw new FirebaseNetworkException("The network can't be reached");
        }
        FirebaseUser user = email == null ? null : accounts.get(key(email));
        if (user == null) {
            throw new FirebaseAuthInvalidUserException("There is no user with this email");
        }
        checkEnabled(user);
        return user;
    }

    FirebaseUser user(String uid) {
        for (FirebaseUser user : accounts.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    void changeEmail(FirebaseUser user, String email) throws FirebaseException {
        checkUnused(email);
        accounts.remove(key(user.email));
        user.email = email;
        user.emailVerified = false;
        accounts.put(key(email), user);
        // The ID token carries the email, so it changes with it.
        if (user == currentUser) {
            notifyIdTokenListeners();
        }
    }

    void record(Mail mail) {
        mails.add(mail);
    }

    static void checkEnabled(FirebaseUser user) throws FirebaseException {
        if (user.disabled) {
            throw new FirebaseAuthInvalidUserException("The user account has been disabled");
        }
    }

    static void checkStrength(String password) throws FirebaseException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The password must have at least 6 characters");
        }
    }

    private void checkUnused(String email) throws FirebaseException {
        if (accounts.containsKey(key(email))) {
            throw new FirebaseAuthUserCollisionException("The email address is already in use by another account");
        }
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : authStateListeners) {
            notify(listener);
        }
        notifyIdTokenListeners();
    }

    private void notifyIdTokenListeners() {
        for (IdTokenListener listener : idTokenListeners) {
            notify(listener);
        }
    }

    private void notify(AuthStateListener listener) {
        TaskExecutors.MAIN_THREAD.execute(() -> {
            if (authStateListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private void notify(IdTokenListener listener) {
        TaskExecutors.MAIN_THREAD.execute(() -> {
            if (idTokenListeners.contains(listener)) {
                listener.onIdTokenChanged(this);
            }
        });
    }

    /**
     * A verification or password reset mail, recorded in place of sending it.
     */
    public static class Mail {

        public static final String VERIFY_EMAIL = "verifyEmail";
        public static final String RESET_PASSWORD = "resetPassword";

        public final String mode;
        public final String email;
        public final String url;
        private final FirebaseUser user;

        Mail(String mode, FirebaseUser user, String url) {
            this.mode = mode;
            this.email = user.email;
            this.url = url;
            this.user = user;
        }

        /**
         * Does what the mail's link does: confirms the address it was sent to, or sets the new
         * password (null for a verification mail).
         */
        public void follow(String newPassword) {
            if (RESET_PASSWORD.equals(mode)) {
                user.password = newPassword;
            } else if (email.equals(user.email)) {
                user.emailVerified = true;
            }
        }
    }
}
