package com.cyteria.home.companion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.net.ServerAPI;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.twilio.voice.Voice;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.BackendStandIn;

/**
 * Runs the backend stand-in for a test class and builds the services as
 * CyteriaHomeCompanionApplication.initServices does, pointed at it, with fresh Firebase stand-ins.
 * The host's application is a plain one, so the app's own services don't share the stand-ins.
 */
@Config(application = Application.class)
public abstract class ServiceTestBase {
    protected static BackendStandIn backend;
    protected Application app;
    protected AnalyticsTracker analytics;
    protected ServerAPI serverApi;
    protected AuthManager authManager;
    protected AccountManager accountManager;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = BackendStandIn.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void buildServices() {
        FirebaseAuth.reset();
        FirebaseMessaging.reset();
        FirebaseRemoteConfig.reset();
        Voice.reset();
        app = RuntimeEnvironment.getApplication();
        analytics = new AnalyticsTracker(app);
        serverApi = new ServerAPI(backend.getBaseUrl());
        authManager = new AuthManager(app);
        accountManager = new AccountManager(serverApi, analytics, "companion.example");
    }

    /**
     * A new account, signed in, once the AuthManager has published it with its token.
     */
    protected AuthUser signUp(String email) {
        await(authManager.signUp(email, "secret1", "Ann Lee"));
        return await(authManager.getUserLiveData(), user -> user.getToken() != null);
    }

    protected static <T> T await(Task<T> task) {
        until(task::isComplete);
        if (!task.isSuccessful()) {
            throw new AssertionError(task.getException());
        }
        return task.getResult();
    }

    protected static <T> T await(LiveData<T> data) {
        return await(data, value -> true);
    }

    /**
     * The first value that passes, observed as a screen observes it.
     */
    protected static <T> T await(LiveData<T> data, Predicate<T> done) {
        data.observeForever(value -> { });
        until(() -> data.getValue() != null && done.test(data.getValue()));
        return data.getValue();
    }

    /**
     * Runs the main looper, where tasks and LiveData deliver, until done; the backend answers on
     * other threads.
     */
    protected static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        fail("Timed out");
    }
}
