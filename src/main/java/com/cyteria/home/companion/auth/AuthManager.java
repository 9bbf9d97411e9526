/*
 * Wraps Firebase Authentication for email/password and Google accounts and publishes the signed-in
 * user as an AuthUser through a LiveData. signIn, signInWithGoogle and signUp are Task chains:
 * they delete the messaging push token on the network executor, sign in, fetch the ID token and
 * build an AuthUser carrying it. Separately, the inner listener reacts to Firebase state. On
 * sign-in it reloads the user, fetches the token and publishes, and only then registers for token
 * changes, which update the published AuthUser in place. release detaches the listeners and ends
 * publishing.
 */
package com.cyteria.home.companion.auth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ai.t.network.NetworkManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyteria.home.companion.gen2.R;

public class AuthManager {

    private final Context context;
    private final AuthListener authListener;
    /**
     * Holds null before the first publish and after sign-out. After release the field itself is
     * null.
     */
    private MutableLiveData<AuthUser> userLiveData;


    public AuthManager(Context context){
        this.context = context;
        this.userLiveData = new MutableLiveData<>();
        this.authListener = new AuthListener();
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }


    /**
     * Signs the user out of Firebase and, for Google users, out of the Google client
     */
    public Task<Void> signOut() {
        // Does nothing unless both the published value and Firebase show a signed-in user. In that
        // case the returned task is already complete with null.
        if (userLiveData.getValue() != null &&
            FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Stops messaging from creating a new push token after sign-out. The auth listener
            // turns it back on at the next sign-in.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);

            // Google users are also signed out of the Google client. Firebase sign-out and token
            // deletion run in its continuation, which runs whether or not the Google sign-out
            // succeeded.
            if(isGoogleUser()){
                GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                GoogleSignInClient client = GoogleSignIn.getClient(context, googleSignInOptions);
                return client.signOut().continueWith(this::onSignOutComplete);
            } else {
                clearTokens();
            }
        }
        return Tasks.forResult(null);
    }


    private Void onSignOutComplete(Task<Void> task){
        clearTokens();
        return null;
    }


    private void clearTokens(){
        FirebaseAuth.getInstance().signOut();
        FirebaseMessaging.getInstance().deleteToken();
    }

    public Task<AuthUser> signIn(String email, String password) {
        // Runs push token deletion off the main thread, then email sign-in, ID token fetch and
        // AuthUser build, in that order. continueWithTask ignores the deletion's outcome, so
        // sign-in goes ahead even if it failed.
        return Tasks.call(NetworkManager.getInstance().getExecutor(), AuthManager::clearPushToken)
                .continueWithTask(task -> startEmailSignIn(email, password,  task))
                .continueWithTask(AuthManager::fetchIdToken)
                .continueWith(AuthManager::buildSession);
    }

    private static Object clearPushToken() {
        FirebaseMessaging.getInstance().deleteToken();
        return null;
    }

    private static Task startEmailSignIn(String email, String password, Task task){
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
    }

    /**
     * getIdToken(false) gives the cached token unless it has expired. If sign-in failed, getResult
     * throws here and this step's task fails with that error.
     */
    private static Task fetchIdToken(Task task){
        return ((AuthResult)(task.getResult())).getUser().getIdToken(false);
    }

    /**
     * Rethrows the token fetch failure so the returned Task fails. Otherwise the AuthUser wraps
     * the now current user together with the token string.
     */
    private static AuthUser buildSession(Task task) throws Exception {
        if (!task.isSuccessful()) throw task.getException();
        AuthUser authUser = new AuthUser(FirebaseAuth.getInstance().getCurrentUser());
        authUser.setToken(((GetTokenResult) task.getResult()).getToken());
        return authUser;
    }

    public Task<AuthUser> signInWithGoogle(Task<GoogleSignInAccount> task) {
        // Follows the same order as signIn, with the Google account task as the sign-in input.
        return Tasks.call(NetworkManager.getInstance().getExecutor(), AuthManager::clearPushTokenBeforeGoogle)
                .continueWithTask(task1 -> passThrough(task, task1))
                .continueWithTask(AuthManager::signInWithGoogleCredential)
                .continueWithTask(AuthManager::fetchGoogleIdToken)
                .continueWith(AuthManager::buildGoogleSession);
    }

    private static Object clearPushTokenBeforeGoogle() {
        FirebaseMessaging.getInstance().deleteToken();
        return null;
    }

    /**
     * Returns the given Google account task and drops the push token step's result, so the
     * credential step receives the account.
     */
    private static Task passThrough(Task task, Task task1){
        return task;
    }

    private static Task signInWithGoogleCredential(Task task){
        // The credential uses only the account's ID token; the access token is passed as null.
        // getResult throws if the Google account task failed, which fails the chain.
        AuthCredential authCredential = GoogleAuthProvider.getCredential(
                ((GoogleSignInAccount) (task.getResult())).getIdToken(),
                null);
        return FirebaseAuth.getInstance().signInWithCredential(authCredential);
    }

    private static Task fetchGoogleIdToken(Task task){
        return ((AuthResult)(task.getResult())).getUser().getIdToken(false);
    }

    private static AuthUser buildGoogleSession(Task task) throws Exception {
        if (!task.isSuccessful()) throw task.getException();
        AuthUser authUser = new AuthUser(FirebaseAuth.getInstance().getCurrentUser());
        authUser.setToken(((GetTokenResult) task.getResult()).getToken());
        return authUser;
    }

    /**
     * Fails at once with "No User" when nobody is signed in. Otherwise Firebase checks the given
     * email credential against the current user.
     */
    public Task<Void> reauthenticate(String email, String password) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Tasks.forException(new RuntimeException("No User"));
        }
        else {
            return user.reauthenticate(EmailAuthProvider.getCredential(email, password));
        }
    }

    public Task<AuthUser> signUp(String email, String password, String name) {
        // Uses the same chain as signIn, with account creation plus a display name in place of the
        // sign-in step.
        return Tasks.call(NetworkManager.getInstance().getExecutor(), AuthManager::clearPushTokenBeforeSignUp)
                .continueWithTask(task -> createAccount(email, password, name, task))
                .continueWithTask(AuthManager::fetchSignUpIdToken)
                .continueWith(AuthManager::buildSignUpSession);
    }

    private static Object clearPushTokenBeforeSignUp() {
        FirebaseMessaging.getInstance().deleteToken();
        return null;
    }

    private static Task createAccount(String email, String password, String displayName, Task task){
        return FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(email, password)
                .continueWith(task1 -> applyDisplayName(displayName, task1));
    }

    /**
     * Starts the profile update without waiting for it and hands the AuthResult on at once. The
     * token fetch and the returned AuthUser therefore do not depend on the name having been saved.
     */
    private static AuthResult applyDisplayName(String name, Task task){
        AuthResult authResult = ((AuthResult) task.getResult());
        UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder().setDisplayName(name).build();
        authResult.getUser().updateProfile(profileUpdate);
        return authResult;
    }

    private static Task fetchSignUpIdToken(Task task){
        return ((AuthResult) task.getResult()).getUser().getIdToken(false);
    }

    private static AuthUser buildSignUpSession(Task task) throws Exception {
        if (!task.isSuccessful()) throw task.getException();
        AuthUser authUser = new AuthUser(FirebaseAuth.getInstance().getCurrentUser());
        authUser.setToken(((GetTokenResult) task.getResult()).getToken());
        return authUser;
    }


    /**
     * With a user, reloads it and then refreshes the published value; that continuation runs
     * whether or not the reload succeeded. Without a user, publishes null and returns a failed
     * task.
     */
    public Task<AuthUser> reloadUser() {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if(u != null) {
            return u.reload().continueWith(task -> storeReloadedUser(u, task));
        }
        userLiveData.postValue(null);
        return Tasks.forException(new Exception("No Logged in user"));
    }

    /**
     * Puts the reloaded user into the current live data value and publishes it again
     */
    private AuthUser storeReloadedUser(FirebaseUser u, Task<Void> task){
        // Keeps the published AuthUser, and with it its token, replacing only the FirebaseUser.
        // Before the first publish there is none, and the auth listener publishes this user.
        AuthUser value = userLiveData.getValue();
        if (value == null) {
            return null;
        }
        value.setUser(u);
        userLiveData.postValue(value);
        return value;
    }

    public LiveData<AuthUser> getUserLiveData() {
        return userLiveData;
    }

    /**
     * After this, getUserLiveData returns null. publishUser and the token update callback check
     * for that null before posting.
     */
    public void release(){
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        FirebaseAuth.getInstance().removeIdTokenListener(authListener);
        userLiveData = null;
    }


    /**
     * Update a users display name
     */
    public Task<Void> updateDisplayName(String name) {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if(u != null){
            return u.updateProfile(new UserProfileChangeRequest.Builder()
                    .setDisplayName(name)
                    .build());
        }
        return Tasks.forException(new RuntimeException("No User"));
    }

    /**
     * Precondition: a user must be signed in, and signOut checks this before calling. Returns true
     * if any linked provider is Google.
     */
    public boolean isGoogleUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        for (UserInfo provider : user.getProviderData()) {
            if (provider.getProviderId().equals(GoogleAuthProvider.PROVIDER_ID)) {
                return true;
            }
        }
        return false;
    }


    /**
     * One object serves as both listeners, so the same reference removes either registration.
     */
    private class AuthListener implements FirebaseAuth.AuthStateListener, FirebaseAuth.IdTokenListener {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // Turns back on the automatic push-token creation that signOut turned off.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                // The token is fetched in the reload's continuation, which runs even if the reload
                // failed.
                FirebaseAuth.getInstance().getCurrentUser().reload()
                        .continueWith(task -> fetchToken(user, task));
            } else {
                // Signed out: publishes null and stops token updates until the next publish adds
                // the listener again.
                userLiveData.postValue(null);
                FirebaseAuth.getInstance().removeIdTokenListener(authListener);
            }
        }

        private Task fetchToken(FirebaseUser user, Task task){
            return FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                    .addOnCompleteListener(task1 -> publishUser(user, task1));
        }

        /**
         * Publishes even when the token fetch failed, in which case the token is null. The token
         * listener is added only after publishing, so onIdTokenChanged finds an AuthUser to
         * update.
         */
        private void publishUser(FirebaseUser user, Task task){
            // Released meanwhile: there is nothing left to publish to.
            if (userLiveData == null) {
                return;
            }
            AuthUser authUser = new AuthUser(user);
            if(task.isSuccessful()) {
                authUser.setToken(((GetTokenResult) task.getResult()).getToken());
            }
            userLiveData.postValue(authUser);
            FirebaseAuth.getInstance().addIdTokenListener(authListener);
        }

        @Override
        public void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth) {
            // Fetches the new user token and publishes it if it changed
            if (firebaseAuth.getCurrentUser() != null) {
                // Nothing is done when the token fetch fails.
                firebaseAuth.getCurrentUser().getIdToken(false).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult getTokenResult) {
                        updateToken(getTokenResult);
                    }

                    public void updateToken(GetTokenResult getTokenResult) {
                        AuthUser authUser = userLiveData != null ? userLiveData.getValue() : null;
                        if (authUser != null) {
                            String newToken = getTokenResult.getToken();
                            // Only a null or different token leads to a change; an equal token
                            // posts nothing. The change is made on the AuthUser already published,
                            // and that same object is posted again.
                            if(authUser.getToken() == null || !authUser.getToken().equals(newToken)) {
                                authUser.setToken(newToken);
                                userLiveData.postValue(authUser);
                            }
                        }
                    }
                });
            }
        }
    }
}
