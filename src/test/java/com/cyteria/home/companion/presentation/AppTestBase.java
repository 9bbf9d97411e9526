package com.cyteria.home.companion.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.fcm.CompanionFirebaseMessagingService;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/**
 * The app as its host runs it, from the launcher, against the backend stand-in started for the test
 * class and the Firebase stand-in, reset after each test.
 */
public abstract class AppTestBase {
    protected static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // Before the first test's Application takes the stand-in: no account left by other tests.
        FirebaseAuth.reset();
        backend = BackendStandIn.start(0);
        System.setProperty("companion.backend.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void forgetAccounts() {
        FirebaseAuth.reset();
    }

    protected static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * The launcher's activity of the signed-in user, the microphone allowed, once it shows the main
     * screen.
     */
    protected static MainActivity launchSignedIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
        return main;
    }

    /**
     * The launcher's activity with a new account signed in, once it shows the main screen.
     */
    protected static MainActivity launchWithNewAccount() {
        signUp("carer" + System.nanoTime() + "@example.com", "secret1");
        return launchSignedIn();
    }

    /**
     * The IntroActivity that a signed-out MainActivity started for its result.
     */
    protected static IntroActivity intro(MainActivity main) {
        idle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    /**
     * The intro walked from the EULA through the welcome screens to the sign in / sign up choice,
     * where choice (R.id.btnSignIn or R.id.btnSignUp) is clicked.
     */
    protected static IntroActivity intro(MainActivity main, int choice) {
        IntroActivity intro = intro(main);
        for (int button : new int[]{R.id.btnAgree, R.id.btnContinue, R.id.btnConnect, choice}) {
            intro.findViewById(button).performClick();
        }
        return intro;
    }

    /**
     * Hands the finished IntroActivity's result to MainActivity, as the system does.
     */
    protected static void finishIntro(MainActivity main, IntroActivity intro) {
        assertTrue(intro.isFinishing());
        shadowOf(main).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), null);
    }

    /**
     * The signed-in main screen's More tab, its row of that id clicked.
     */
    protected static MainActivity openFromMore(int rowId) {
        MainActivity main = launchSignedIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_more);
        idle();
        until(() -> main.findViewById(rowId) != null);
        main.findViewById(rowId).performClick();
        return main;
    }

    protected static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * The dialog that shows a view with this id, once it shows.
     */
    protected static Dialog dialog(int viewId) {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    protected static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    protected static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The error a form's field shows.
     */
    protected static String error(Activity activity, int inputLayout) {
        return String.valueOf(((TextInputLayout) activity.findViewById(inputLayout)).getError());
    }

    /**
     * The signed-in user's profile on the backend.
     */
    protected static UserProfile profile() {
        AuthUser user = signedIn();
        return new ServerAPI(backend.getBaseUrl()).getCareGiver(user.getUid(), user.getToken()).join().getDetails();
    }

    /**
     * Stores the signed-in user's profile on the backend, as signing up does.
     */
    protected static void saveProfile(String name) {
        AuthUser user = signedIn();
        UserProfile profile = new UserProfile.UserProfileBuilder().withName(name).withEmail(user.getEmail()).build();
        new ServerAPI(backend.getBaseUrl()).updateCareGiver(user.getUid(), user.getToken(), profile).join();
    }

    private static AuthUser signedIn() {
        LiveData<AuthUser> user = ((CyteriaHomeCompanionApplication) RuntimeEnvironment.getApplication()).getAuthManager().getUserLiveData();
        until(() -> user.getValue() != null && user.getValue().getToken() != null);
        return user.getValue();
    }

    /**
     * A new account, signed in on the Firebase stand-in; its uid.
     */
    protected static String signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        until(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * The main screen's tab behind the bottom bar's item, tapped.
     */
    protected static <T extends Fragment> T openTab(MainActivity main, int itemId, Class<T> tabClass) {
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
        main.findViewById(itemId).performClick();
        until(() -> tab(main, tabClass) != null);
        return tab(main, tabClass);
    }

    /**
     * The tab, once its view is made.
     */
    protected static <T extends Fragment> T tab(MainActivity main, Class<T> tabClass) {
        for (Fragment tab : main.fetchTopFragment().getChildFragmentManager().getFragments()) {
            if (tabClass.isInstance(tab) && tab.getView() != null) {
                return tabClass.cast(tab);
            }
        }
        return null;
    }

    /**
     * The signed-in user's ID token, for a test to prepare the backend as the app would.
     */
    protected static String token() {
        Task<GetTokenResult> token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false);
        until(token::isComplete);
        return token.getResult().getToken();
    }

    /**
     * A push as the host delivers it to the app's messaging service: data keys and values.
     */
    protected static void push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(CompanionFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper until done; the backend answers on other threads.
     */
    protected static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper's tasks one at a time until done, leaving the later ones queued.
     */
    protected static void runTasksUntil(BooleanSupplier done) {
        for (int task = 0; !done.getAsBoolean(); task++) {
            assertTrue(task < 1000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * The device's latest state as the app holds it, null until its first state arrives.
     */
    protected static DeviceState deviceState(Activity activity, String deviceId) {
        Map<String, DeviceStatusHolder> states = ((CyteriaHomeCompanionApplication) activity.getApplication()).getDeviceStateManager().getStates().getValue();
        DeviceStatusHolder holder = states != null ? states.get(deviceId) : null;
        return holder != null ? holder.getLatestState() : null;
    }
}
