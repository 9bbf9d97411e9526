/*
 * Builds the app's shared services and view-model factories when the process starts, hands them
 * out through getters, and drops many of them again when no activity is alive. onCreate runs
 * initServices and then registers ActivityTracker. The tracker keeps a set of live activities.
 * Each time an activity is destroyed it schedules a delayed check, and if the set is empty then,
 * releaseOnIdle calls releaseResources. When the next activity is created, ensureInitialized finds
 * serverApi null and calls initServices again. Between a release and that rebuild, getters for the
 * dropped fields return null.
 */
package com.cyteria.home.companion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.UserVerification;
import com.cyteria.home.companion.ble.BleConnection;
import com.cyteria.home.companion.config.RemoteConfigManager;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateTracker;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.diagnostics.DiagnosticInfo;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.fcm.MessageHandler;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.history.HistoryRepository;
import com.cyteria.home.companion.cache.ServerRepository;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.pairing.PairingController;
import com.cyteria.home.companion.pairing.PairingSessionManager;
import com.cyteria.home.companion.pairing.esp.WifiStateMonitor;
import com.cyteria.home.companion.presentation.AppViewModelFactory;
import com.cyteria.home.companion.presentation.CompanionViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountdetails.AccountDetailsViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.EditPasswordViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.EditEmailViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.EditFullNameViewModelFactory;
import com.cyteria.home.companion.presentation.auth.ForgotPasswordViewModelFactory;
import com.cyteria.home.companion.presentation.auth.login.LoginViewModelFactory;
import com.cyteria.home.companion.presentation.auth.signup.SignUpViewModelFactory;
import com.cyteria.home.companion.presentation.calls.CallViewModelFactory;
import com.cyteria.home.companion.presentation.calls.SessionViewModelFactory;
import com.cyteria.home.companion.presentation.device.CaregiverViewModelFactory;
import com.cyteria.home.companion.presentation.device.DeviceViewModelFactory;
import com.cyteria.home.companion.presentation.device.MyDevicesViewModelFactory;
import com.cyteria.home.companion.presentation.device.AddCaregiverViewModelFactory;
import com.cyteria.home.companion.presentation.history.HistoryViewModelFactory;
import com.cyteria.home.companion.presentation.history.HistoryListViewModelFactory;
import com.cyteria.home.companion.presentation.home.DeviceStatusViewModelFactory;
import com.cyteria.home.companion.presentation.house.HomeViewModelFactory;
import com.cyteria.home.companion.presentation.legal.EulaViewModelFactory;
import com.cyteria.home.companion.presentation.main.MainViewModelFactory;
import com.cyteria.home.companion.presentation.menu.MenuViewModelFactory;
import com.cyteria.home.companion.presentation.roomlearning.RoomLearningViewModelFactory;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasuringViewModelFactory;
import com.cyteria.home.companion.presentation.roomoccupancy.RoomOccupancyViewModelFactory;
import com.cyteria.home.companion.presentation.subscription.SubscriptionViewModelFactory;
import com.cyteria.home.companion.presentation.support.SupportViewModelFactory;
import com.cyteria.home.companion.presentation.welcome.IntroViewModelFactory;
import com.cyteria.home.companion.repository.CompanionRepository;
import com.cyteria.home.companion.session.CompanionSettings;
import com.cyteria.home.companion.invite.VoipRegistrar;

import java.util.HashSet;

public class CyteriaHomeCompanionApplication extends MultiDexApplication {
    /**
     * These fields hold the single instances built by initServices. Each getter returns the field
     * itself, so every caller shares the same object until the next rebuild.
     */
    private AddCaregiverViewModelFactory deviceController;
    private ServerAPI serverApi;
    private AccountManager accountManager;
    private WifiStateMonitor espPairing;
    private AuthManager authManager;
    private CompanionViewModelFactory appController;
    private LoginViewModelFactory loginPresenter;
    private SignUpViewModelFactory signupPresenter;
    private AppViewModelFactory appPresenter;
    private DeviceStatusViewModelFactory homePresenter;
    private HistoryViewModelFactory historyPresenter;
    private SupportViewModelFactory supportPresenter;
    private MenuViewModelFactory menuPresenter;
    private EditEmailViewModelFactory editEmailPresenter;
    private EditFullNameViewModelFactory editFullNamePresenter;
    private EditPasswordViewModelFactory editPasswordPresenter;
    private ForgotPasswordViewModelFactory forgotPasswordPresenter;
    private AccountDetailsViewModelFactory accountDetailsPresenter;
    private EulaViewModelFactory legalPresenter;
    private DeviceViewModelFactory devicePresenter;
    private CallViewModelFactory callsPresenter;
    private SessionViewModelFactory callsManager;
    private MyDevicesViewModelFactory myDevicesPresenter;
    private CaregiverViewModelFactory deviceSetup;
    private RoomLearningViewModelFactory roomLearningPresenter;
    private CompanionRepository companionRepository;
    private RoomMeasuringViewModelFactory roomMeasuringManager;
    private ServerRepository houseRepository;
    private HomeViewModelFactory houseManager;
    private DeviceRepository deviceRepository;
    private MainViewModelFactory mainPresenter;
    private IntroViewModelFactory welcomePresenter;
    private PairingController pairingManager;
    private RoomOccupancyViewModelFactory roomOccupancyManager;
    private HistoryListViewModelFactory historyLoader;
    private SubscriptionViewModelFactory subscriptionManager;
    private BleConnection bleConnection;
    private DeviceStateManager deviceStateManager;
    private DeviceStateTracker deviceStateTracker;
    private PairingSessionManager pairingSession;
    private HistoryRepository historyRepository;

    @Override
    public void onCreate() {
        // The platform requires the superclass onCreate to run first, so this call must stay ahead
        // of the service setup.
        super.onCreate();

        // Services are built before the callbacks are registered. When the first activity is
        // created, ensureInitialized finds serverApi already set and does not build a second copy.
        initServices();

        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Each object is built after everything it takes. For example, analytics comes first
     * because accountManager, companionRepository and most factories need it. pushMessaging needs
     * voipRegistrar, deviceStateTracker needs pushMessaging and pairingSession, and deviceStateManager
     * needs deviceStateTracker. Every field is reassigned on each call, so a rebuild also replaces
     * the objects releaseResources kept.
     */
    private void initServices() {
        // analytics, remoteConfig, settings and the others are declared below this method; Java
        // field order does not matter here.
        analytics = new AnalyticsTracker(this);
        // The backend base URL comes from the companion.backend.url system property, with a
        // built-in default when that property is unset.
        serverApi = new ServerAPI(System.getProperty("companion.backend.url", "https://cloud-functions.example"));
        remoteConfig = new RemoteConfigManager();
        authManager = new AuthManager(this);
        // accountManager also receives a host name read from a string resource, so this line needs
        // the application's resources to be available.
        accountManager = new AccountManager(serverApi, analytics, getString(R.string.dlink_host));
        historyRepository = new HistoryRepository(serverApi);
        houseRepository = new ServerRepository(serverApi);
        companionRepository = new CompanionRepository(serverApi, analytics);
        deviceRepository = new DeviceRepository(serverApi);
        pairingSession = new PairingSessionManager(authManager, deviceRepository);
        settings = new CompanionSettings(getApplicationContext());
        userVerification = new UserVerification(authManager, accountManager, settings, remoteConfig);
        voipRegistrar = new VoipRegistrar(this, authManager, serverApi);
        pushMessaging = new MessageHandler(authManager, voipRegistrar, accountManager, deviceRepository, analytics);
        deviceStateTracker = new DeviceStateTracker(analytics, authManager, pushMessaging, serverApi, pairingSession, deviceRepository);
        deviceStateManager = new DeviceStateManager(deviceStateTracker);
        bleConnection = new BleConnection(this);
        pairingManager = new PairingController(this, bleConnection, authManager, pairingSession);
        espPairing = new WifiStateMonitor(this);

        // The factories come after every service because each one only takes already-built
        // services. Moving a factory above its inputs would pass it null fields.
        appPresenter = new AppViewModelFactory(analytics, authManager, accountManager, deviceRepository, settings, userVerification);
        appController = new CompanionViewModelFactory(analytics, authManager, accountManager, deviceRepository, settings, userVerification, pairingSession, deviceStateTracker, deviceStateManager, houseRepository);
        loginPresenter = new LoginViewModelFactory(authManager, analytics, userVerification, settings, accountManager);
        signupPresenter = new SignUpViewModelFactory(authManager, analytics, userVerification, settings, accountManager);
        homePresenter = new DeviceStatusViewModelFactory(deviceRepository, deviceStateTracker);
        historyLoader = new HistoryListViewModelFactory(historyRepository, analytics, authManager, deviceStateManager);
        historyPresenter = new HistoryViewModelFactory(historyRepository, analytics, authManager);
        editEmailPresenter = new EditEmailViewModelFactory(authManager, accountManager);
        editFullNamePresenter = new EditFullNameViewModelFactory(accountManager, authManager);
        editPasswordPresenter = new EditPasswordViewModelFactory(analytics, accountManager, authManager);
        forgotPasswordPresenter = new ForgotPasswordViewModelFactory(analytics, accountManager);
        accountDetailsPresenter = new AccountDetailsViewModelFactory(analytics, authManager, accountManager, userVerification);
        devicePresenter = new DeviceViewModelFactory(analytics, deviceRepository, companionRepository, pushMessaging, settings);
        menuPresenter = new MenuViewModelFactory(analytics);
        legalPresenter = new EulaViewModelFactory(settings);
        welcomePresenter = new IntroViewModelFactory(settings);
        // DiagnosticInfo gets the version name and version code as strings. Either one is an empty
        // string when the package lookup throws.
        supportPresenter = new SupportViewModelFactory(new DiagnosticInfo(getVersionName(this), getVersionCode(this)), serverApi, authManager, deviceRepository, accountManager, analytics, deviceStateManager);
        callsPresenter = new CallViewModelFactory(historyRepository, analytics, authManager);
        callsManager = new SessionViewModelFactory(deviceRepository, analytics);
        myDevicesPresenter = new MyDevicesViewModelFactory(deviceStateManager);
        roomLearningPresenter = new RoomLearningViewModelFactory(deviceStateTracker);
        deviceController = new AddCaregiverViewModelFactory(companionRepository, accountManager);
        deviceSetup = new CaregiverViewModelFactory(analytics, companionRepository);
        houseManager = new HomeViewModelFactory(this, houseRepository);
        subscriptionManager = new SubscriptionViewModelFactory(deviceStateManager);
        roomMeasuringManager = new RoomMeasuringViewModelFactory(deviceRepository, settings);
        mainPresenter = new MainViewModelFactory(companionRepository);
        roomOccupancyManager = new RoomOccupancyViewModelFactory(deviceStateManager, deviceRepository);
    }

    /**
     * These fields are assigned in initServices like the rest. On release, settings and
     * voipRegistrar are set to null, while remoteConfig, analytics, userVerification and
     * pushMessaging keep their references.
     */
    private RemoteConfigManager remoteConfig;
    private AnalyticsTracker analytics;
    private VoipRegistrar voipRegistrar;
    private UserVerification userVerification;
    private CompanionSettings settings;
    private MessageHandler pushMessaging;

    /**
     * None of the getters checks for null. A getter for a field that releaseResources nulls
     * returns null after an idle release until an activity is created again.
     */
    public DeviceRepository getDeviceRepository() {
        return deviceRepository;
    }

    public WifiStateMonitor getEspPairing() {
        return espPairing;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public DeviceStateManager getDeviceStateManager() {
        return deviceStateManager;
    }

    public com.cyteria.home.companion.presentation.AppViewModelFactory getAppPresenter() {
        return appPresenter;
    }

    public CompanionViewModelFactory getAppController() {
        return appController;
    }

    public com.cyteria.home.companion.presentation.auth.login.LoginViewModelFactory getLoginPresenter() {
        return loginPresenter;
    }

    public com.cyteria.home.companion.presentation.auth.signup.SignUpViewModelFactory getSignupPresenter() {
        return signupPresenter;
    }

    public IntroViewModelFactory getWelcomePresenter() {
        return welcomePresenter;
    }

    public com.cyteria.home.companion.presentation.home.DeviceStatusViewModelFactory getHomePresenter() {
        return homePresenter;
    }

    public HistoryListViewModelFactory getHistoryLoader() {
        return historyLoader;
    }

    public HistoryViewModelFactory getHistoryPresenter() {
        return historyPresenter;
    }

    public SupportViewModelFactory getSupportPresenter() {
        return supportPresenter;
    }

    public MenuViewModelFactory getMenuPresenter() {
        return menuPresenter;
    }

    public EditEmailViewModelFactory getEditEmailPresenter() {
        return editEmailPresenter;
    }

    public AccountDetailsViewModelFactory getAccountDetailsPresenter() {
        return accountDetailsPresenter;
    }

    public EditFullNameViewModelFactory getEditFullNamePresenter() {
        return editFullNamePresenter;
    }

    public EditPasswordViewModelFactory getEditPasswordPresenter() {
        return editPasswordPresenter;
    }

    public ForgotPasswordViewModelFactory getForgotPasswordPresenter() {
        return forgotPasswordPresenter;
    }

    public EulaViewModelFactory getLegalPresenter() {
        return legalPresenter;
    }

    public DeviceViewModelFactory getDevicePresenter() {
        return devicePresenter;
    }

    public CallViewModelFactory getCallsPresenter() {
        return callsPresenter;
    }

    public SessionViewModelFactory getCallsManager() {
        return callsManager;
    }

    public MyDevicesViewModelFactory getMyDevicesPresenter() {
        return myDevicesPresenter;
    }

    public RoomLearningViewModelFactory getRoomLearningPresenter() {
        return roomLearningPresenter;
    }

    public AddCaregiverViewModelFactory getDeviceController() {
        return deviceController;
    }

    public CaregiverViewModelFactory getDeviceSetup() {
        return deviceSetup;
    }

    public HomeViewModelFactory getHouseManager() {
        return houseManager;
    }

    public SubscriptionViewModelFactory getSubscriptionManager() {
        return subscriptionManager;
    }

    public MainViewModelFactory getMainPresenter() {
        return mainPresenter;
    }

    public RoomOccupancyViewModelFactory getRoomOccupancyManager() {
        return roomOccupancyManager;
    }

    public BleConnection getBleConnection() {
        return bleConnection;
    }

    public PairingController getPairingManager() {
        return pairingManager;
    }

    /**
     * analytics is assigned only in initServices and releaseResources never nulls it, so this
     * getter returns non-null once onCreate has run.
     */
    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * The string starts out empty, so if getPackageInfo throws, the method logs the stack trace
     * and returns an empty string instead of failing.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private static String getVersionCode(Context context) {
        try {
            // Concatenating with an empty string turns the integer code into its decimal text, for
            // example 42 becomes "42". The empty string after the catch is the result on failure.
            return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Called when no activity is left, in order to release most resources.
     * The holders are recreated when an activity is created again.
     */
    private void releaseOnIdle() {
        // This only delegates. It runs on the tracker's handler after the one-second idle check
        // finds no live activity.
        releaseResources();
    }

    /**
     * Objects with clear, stopObserving, release or unregisterListeners get that call before their
     * reference is dropped. deviceStateTracker and pushMessaging are cleared but stay referenced.
     * espPairing, bleConnection, pairingManager, deviceStateManager, the repositories, analytics,
     * appController, houseManager, subscriptionManager and roomOccupancyManager are kept as they
     * are until initServices replaces them.
     */
    private void releaseResources() {
        // serverApi is the marker that ensureInitialized checks. Setting it to null here is what
        // makes the next activity creation rebuild everything.
        serverApi = null;

        // Each dropped object is null-checked because this method can run twice. Two destroys less
        // than a second apart post two checks, and both may find the set empty. The second pass
        // skips the nulled objects but calls deviceStateTracker.clear and
        // pushMessaging.unregisterListeners again.
        if (accountManager != null) {
            accountManager.clear();
            accountManager = null;
        }

        if (deviceRepository != null) {
            deviceRepository.clear();
            deviceRepository = null;
        }

        if (pairingSession != null) {
            pairingSession.clear();
            pairingSession = null;
        }

        // settings is dropped with no cleanup call, unlike the objects above it.
        settings = null;

        if (voipRegistrar != null) {
            voipRegistrar.stopObserving();
            voipRegistrar = null;
        }

        if (authManager != null) {
            authManager.release();
            authManager = null;
        }

        if (deviceStateTracker != null) {
            deviceStateTracker.clear();
        }

        if (pushMessaging != null) {
            pushMessaging.unregisterListeners();
        }

        // The factories are dropped without any cleanup call. The next initServices builds new
        // ones wired to fresh services.
        appPresenter = null;
        callsPresenter = null;
        callsManager = null;
        supportPresenter = null;
        loginPresenter = null;
        signupPresenter = null;
        homePresenter = null;
        historyPresenter = null;
        historyLoader = null;
        editEmailPresenter = null;
        accountDetailsPresenter = null;
        editFullNamePresenter = null;
        forgotPasswordPresenter = null;
        devicePresenter = null;
        menuPresenter = null;
        legalPresenter = null;
        welcomePresenter = null;
        myDevicesPresenter = null;
        roomLearningPresenter = null;
        deviceController = null;
        deviceSetup = null;
        roomMeasuringManager = null;
        mainPresenter = null;
    }

    /**
     * Tracks live activities so that resources are released only after the last one goes away, and
     * rebuilt when one appears again.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        HashSet<Activity> activities = new HashSet<>();
        /**
         * A Handler built with no arguments binds to the looper of the creating thread. The
         * tracker is built in onCreate, so the delayed checks run on the main thread, which is
         * also where the lifecycle callbacks arrive.
         */
        Handler handler = new Handler();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The activity is added before ensureInitialized runs. A check still pending from an
            // earlier destroy will then see a non-empty set and skip the release.
            activities.add(activity);
            ensureInitialized();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);

            // Release only if no activity is left a second later
            handler.postDelayed(() -> cleanupIfIdle(), 1000);
        }

        /**
         * Example: on rotation the old activity is removed at 0 ms and the new one is added a few
         * milliseconds later. When the check runs at 1000 ms the set holds one activity, so
         * nothing is released. If the app is closed instead, the set is empty and releaseOnIdle
         * runs.
         */
        private void cleanupIfIdle() {
            if (activities.isEmpty()) {
                releaseOnIdle();
            }
        }

        /**
         * Only creation and destruction change the tracked set. Started, stopped, paused, resumed
         * and state-saving events are ignored.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /**
     * Called on activity creation to recreate the services after they were released
     */
    private void ensureInitialized() {
        // serverApi is null only after releaseResources, and initServices sets it again. A rebuild
        // therefore happens once per release, and later activity creations skip it.
        if (serverApi == null) {
            initServices();
        }
    }
}
