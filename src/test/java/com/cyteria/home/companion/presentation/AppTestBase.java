package com.cyteria.home.companion.presentation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;

import com.google.firebase.auth.FirebaseAuth;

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
     * A new account, signed in on the Firebase stand-in; its uid.
     */
    protected static String signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        until(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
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

    /**
     * The signed-in main screen's More tab, its row of that id clicked.
     */
    protected static MainActivity openFromMore(int rowId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
        main.findViewById(R.id.bottom_bar_more).performClick();
        until(() -> main.findViewById(rowId) != null);
        main.findViewById(rowId).performClick();
        return main;
    }
}
