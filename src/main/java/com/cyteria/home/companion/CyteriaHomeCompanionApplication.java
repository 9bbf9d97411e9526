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
import com.cyteria.home.companion.presentation.account.accountedit.PasswordChangeViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.PasswordResetViewModelFactory;
import com.cyteria.home.companion.presentation.auth.ForgotPasswordViewModelFactory;
import com.cyteria.home.companion.presentation.auth.login.LoginViewModelFactory;
import com.cyteria.home.companion.presentation.auth.signup.SignUpViewModelFactory;
import com.cyteria.home.companion.presentation.calls.CallViewModelFactory;
import com.cyteria.home.companion.presentation.calls.SessionViewModelFactory;
import com.cyteria.home.companion.presentation.device.CaregiverViewModelFactory;
import com.cyteria.home.companion.presentation.device.DeviceViewModelFactory;
import com.cyteria.home.companion.presentation.device.DeviceViewModelFactory2;
import com.cyteria.home.companion.presentation.device.DevicesViewModelFactory;
import com.cyteria.home.companion.presentation.history.HistoryViewModelFactory;
import com.cyteria.home.companion.presentation.history.HistoryViewModelFactory2;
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

/**
 * Application-wide holder for every service and view-model factory, handed to activities through
 * the getters. Built in onCreate, torn down about a second after the last activity is destroyed,
 * and rebuilt when the next activity is created.
 */
public class CyteriaHomeCompanionApplication extends MultiDexApplication {
    private DevicesViewModelFactory deviceController;
    private ServerAPI serverApi;
    private AccountManager dlinkManager;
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
    private PasswordChangeViewModelFactory accountEditPresenter;
    private PasswordResetViewModelFactory accountEditController;
    private EditPasswordViewModelFactory accountEditHelper;
    private ForgotPasswordViewModelFactory authPresenter;
    private AccountDetailsViewModelFactory accountDetailsPresenter;
    private EulaViewModelFactory legalPresenter;
    private DeviceViewModelFactory devicePresenter;
    private CallViewModelFactory callsPresenter;
    private SessionViewModelFactory callsManager;
    private DeviceViewModelFactory2 deviceStateManager;
    private CaregiverViewModelFactory deviceSetup;
    private RoomLearningViewModelFactory roomLearningPresenter;
    private CompanionRepository deviceRepository;
    private RoomMeasuringViewModelFactory roomMeasuringManager;
    private ServerRepository houseRepository;
    private HomeViewModelFactory houseManager;
    private DeviceRepository deviceRegistry;
    private MainViewModelFactory mainPresenter;
    private IntroViewModelFactory welcomePresenter;
    private PairingController pairingManager;
    private RoomOccupancyViewModelFactory roomOccupancyManager;
    private HistoryViewModelFactory2 historyLoader;
    private SubscriptionViewModelFactory subscriptionManager;
    private BleConnection preferences;
    private DeviceStateManager dataRepository;
    private DeviceStateTracker deviceSyncService;
    private PairingSessionManager pairingSession;
    private HistoryRepository historyRepository;

    @Override
    public void onCreate() {
        super.onCreate();

        // Services exist before the tracker is registered, so the first activity's
        // ensureInitialized finds serverApi set and does nothing.
        initServices();

        // The tracker is created here on the main thread, so its Handler posts to the main looper.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Each object is built after everything it takes. For example, sessionStore comes first
     * because dlinkManager, deviceRepository and most factories need it. pushMessaging needs
     * notifications, deviceSyncService needs pushMessaging and pairingSession, and dataRepository
     * needs deviceSyncService. Every field is reassigned on each call, so a rebuild also replaces
     * the objects releaseResources kept.
     */
    private void initServices() {
        // sessionStore, appUtils, keyStore and the others are declared below this method; Java
        // field order does not matter here.
        sessionStore = new AnalyticsTracker(this);
        serverApi = new ServerAPI(System.getProperty("companion.backend.url", "https://cloud-functions.example"));
        appUtils = new RemoteConfigManager();
        authManager = new AuthManager(this);
        dlinkManager = new AccountManager(serverApi, sessionStore, getString(R.string.dlink_host));
        historyRepository = new HistoryRepository(serverApi);
        houseRepository = new ServerRepository(serverApi);
        deviceRepository = new CompanionRepository(serverApi, sessionStore);
        deviceRegistry = new DeviceRepository(serverApi);
        pairingSession = new PairingSessionManager(authManager, deviceRegistry);
        keyStore = new CompanionSettings(getApplicationContext());
        userVerification = new UserVerification(authManager, dlinkManager, keyStore, appUtils);
        notifications = new VoipRegistrar(this, authManager, serverApi);
        pushMessaging = new MessageHandler(authManager, notifications, dlinkManager, deviceRegistry, sessionStore);
        deviceSyncService = new DeviceStateTracker(sessionStore, authManager, pushMessaging, serverApi, pairingSession, deviceRegistry);
        dataRepository = new DeviceStateManager(deviceSyncService);
        preferences = new BleConnection(this);
        pairingManager = new PairingController(this, preferences, authManager, pairingSession);
        espPairing = new WifiStateMonitor(this);

        // Factories come after all services because they only take already built services.
        appPresenter = new AppViewModelFactory(sessionStore, authManager, dlinkManager, deviceRegistry, keyStore, userVerification);
        appController = new CompanionViewModelFactory(sessionStore, authManager, dlinkManager, deviceRegistry, keyStore, userVerification, pairingSession, deviceSyncService, dataRepository, houseRepository);
        loginPresenter = new LoginViewModelFactory(authManager, sessionStore, userVerification, keyStore, dlinkManager);
        signupPresenter = new SignUpViewModelFactory(authManager, sessionStore, userVerification, keyStore, dlinkManager);
        homePresenter = new DeviceStatusViewModelFactory(deviceRegistry, deviceSyncService);
        historyLoader = new HistoryViewModelFactory2(historyRepository, sessionStore, authManager, dataRepository);
        historyPresenter = new HistoryViewModelFactory(historyRepository, sessionStore, authManager);
        accountEditPresenter = new PasswordChangeViewModelFactory(authManager, dlinkManager);
        accountEditController = new PasswordResetViewModelFactory(dlinkManager, authManager);
        accountEditHelper = new EditPasswordViewModelFactory(sessionStore, dlinkManager, authManager);
        authPresenter = new ForgotPasswordViewModelFactory(sessionStore, dlinkManager);
        accountDetailsPresenter = new AccountDetailsViewModelFactory(sessionStore, authManager, dlinkManager, userVerification);
        devicePresenter = new DeviceViewModelFactory(sessionStore, deviceRegistry, deviceRepository, pushMessaging, keyStore);
        menuPresenter = new MenuViewModelFactory(sessionStore);
        legalPresenter = new EulaViewModelFactory(keyStore);
        welcomePresenter = new IntroViewModelFactory(keyStore);
        // The version strings may be empty when the package lookup fails.
        supportPresenter = new SupportViewModelFactory(new DiagnosticInfo(getVersionName(this), getVersionCode(this)), serverApi, authManager, deviceRegistry, dlinkManager, sessionStore, dataRepository);
        callsPresenter = new CallViewModelFactory(historyRepository, sessionStore, authManager);
        callsManager = new SessionViewModelFactory(deviceRegistry, sessionStore);
        deviceStateManager = new DeviceViewModelFactory2(dataRepository);
        roomLearningPresenter = new RoomLearningViewModelFactory(deviceSyncService);
        deviceController = new DevicesViewModelFactory(deviceRepository, dlinkManager);
        deviceSetup = new CaregiverViewModelFactory(sessionStore, deviceRepository);
        houseManager = new HomeViewModelFactory(this, houseRepository);
        subscriptionManager = new SubscriptionViewModelFactory(dataRepository);
        roomMeasuringManager = new RoomMeasuringViewModelFactory(deviceRegistry, keyStore);
        mainPresenter = new MainViewModelFactory(deviceRepository);
        roomOccupancyManager = new RoomOccupancyViewModelFactory(dataRepository, deviceRegistry);
    }

    private RemoteConfigManager appUtils;
    private AnalyticsTracker sessionStore;
    private VoipRegistrar notifications;
    private UserVerification userVerification;
    private CompanionSettings keyStore;
    private MessageHandler pushMessaging;

    /**
     * Getters return null for fields cleared by releaseResources until the next activity creation
     * rebuilds them. Fields not cleared there keep returning the old instance.
     */
    public DeviceRepository getDeviceRegistry() {
        return deviceRegistry;
    }

    public WifiStateMonitor getEspPairing() {
        return espPairing;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public DeviceStateManager getDataRepository() {
        return dataRepository;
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

    public HistoryViewModelFactory2 getHistoryLoader() {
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

    public PasswordChangeViewModelFactory getAccountEditPresenter() {
        return accountEditPresenter;
    }

    public AccountDetailsViewModelFactory getAccountDetailsPresenter() {
        return accountDetailsPresenter;
    }

    public PasswordResetViewModelFactory getAccountEditController() {
        return accountEditController;
    }

    public EditPasswordViewModelFactory getAccountEditHelper() {
        return accountEditHelper;
    }

    public ForgotPasswordViewModelFactory getAuthPresenter() {
        return authPresenter;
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

    public DeviceViewModelFactory2 getDeviceStateManager() {
        return deviceStateManager;
    }

    public RoomLearningViewModelFactory getRoomLearningPresenter() {
        return roomLearningPresenter;
    }

    public DevicesViewModelFactory getDeviceController() {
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

    public BleConnection getPreferences() {
        return preferences;
    }

    public PairingController getPairingManager() {
        return pairingManager;
    }

    public AnalyticsTracker getSessionStore() {
        return sessionStore;
    }

    /**
     * Returns "" if the lookup throws. It can still return null when the package declares no
     * version name.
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

    /**
     * String concatenation turns the int into its decimal form, e.g. 42 becomes "42". Returns ""
     * if the lookup throws.
     */
    private static String getVersionCode(Context context) {
        try {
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
        releaseResources();
    }

    /**
     * Objects with clear, stopObserving, release or unregisterListeners get that call before their
     * reference is dropped. deviceSyncService and pushMessaging are cleared but stay referenced.
     * espPairing, preferences, pairingManager, dataRepository, the repositories, sessionStore,
     * appController, houseManager, subscriptionManager and roomOccupancyManager are kept as they
     * are until initServices replaces them.
     */
    private void releaseResources() {
        // ensureInitialized uses this field as the "released" flag, so it must be nulled on every
        // release.
        serverApi = null;

        if (dlinkManager != null) {
            dlinkManager.clear();
            dlinkManager = null;
        }

        if (deviceRegistry != null) {
            deviceRegistry.clear();
            deviceRegistry = null;
        }

        if (pairingSession != null) {
            pairingSession.clear();
            pairingSession = null;
        }

        keyStore = null;

        if (notifications != null) {
            notifications.stopObserving();
            notifications = null;
        }

        if (authManager != null) {
            authManager.release();
            authManager = null;
        }

        // Still referenced after clearing; the next initServices assigns a new instance.
        if (deviceSyncService != null) {
            deviceSyncService.clear();
        }

        if (pushMessaging != null) {
            pushMessaging.unregisterListeners();
        }

        appPresenter = null;
        callsPresenter = null;
        callsManager = null;
        supportPresenter = null;
        loginPresenter = null;
        signupPresenter = null;
        homePresenter = null;
        historyPresenter = null;
        historyLoader = null;
        accountEditPresenter = null;
        accountDetailsPresenter = null;
        accountEditController = null;
        authPresenter = null;
        devicePresenter = null;
        menuPresenter = null;
        legalPresenter = null;
        welcomePresenter = null;
        deviceStateManager = null;
        roomLearningPresenter = null;
        deviceController = null;
        deviceSetup = null;
        roomMeasuringManager = null;
        mainPresenter = null;
    }

    /**
     * Tracks live activities by instance. All callbacks and the posted checks run on the main
     * thread, so the set needs no synchronization.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Adding an instance twice or removing an unknown one leaves the set unchanged.
         */
        HashSet<Activity> activities = new HashSet<>();
        Handler handler = new Handler();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
            // Rebuilds services only if they were released; otherwise this is a no-op.
            ensureInitialized();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);

            // Release only if no activity is left a second later
            handler.postDelayed(() -> cleanupIfIdle(), 1000);
        }

        /**
         * Emptiness is checked when the delayed task runs, not when it is posted. An activity
         * created within the 1000 ms, as on a configuration change, keeps everything alive.
         * Several pending checks from several destroys are harmless.
         */
        private void cleanupIfIdle() {
            if (activities.isEmpty()) {
                releaseOnIdle();
            }
        }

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
        // serverApi is the first field releaseResources nulls and the one initServices sets, so it
        // marks whether services exist.
        if (serverApi == null) {
            initServices();
        }
    }
}
