package com.cyteria.home.companion.presentation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.cyteria.home.companion.fcm.CompanionFirebaseMessagingService;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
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
     * The launcher's activity with a new account signed in, once it shows the main screen.
     */
    protected static MainActivity launchWithNewAccount() {
        signUp("carer" + System.nanoTime() + "@example.com", "secret1");
        MainActivity main = launch();
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
        return main;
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
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
