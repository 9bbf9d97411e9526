/*
 * Holds the support screen's dependencies and builds a SupportViewModel from them whenever the
 * ViewModelProvider asks. Every instance built by one factory receives the same dependency
 * objects, including one shared DiagnosticInfo, so device ids written by one view model are
 * visible to the others.
 */
package com.cyteria.home.companion.presentation.support;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.DeviceStateManager;
import com.cyteria.home.companion.device.AccountManager;
import com.cyteria.home.companion.diagnostics.DiagnosticInfo;
import com.cyteria.home.companion.net.ServerAPI;

public class SupportViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final DeviceStateManager deviceStateManager;
    private ServerAPI serverApi;
    private AuthManager authManager;
    private DeviceRepository deviceRepository;
    private AccountManager accountManager;
    private final AnalyticsTracker analytics;
    private final DiagnosticInfo supportInfo;

    public SupportViewModelFactory(DiagnosticInfo info,
                                   ServerAPI server,
                                   AuthManager manager,
                                   DeviceRepository deviceRepository,
                                   AccountManager accountManager,
                                   AnalyticsTracker analytics,
                                   DeviceStateManager deviceStateManager) {
        serverApi = server;
        this.analytics = analytics;
        authManager = manager;
        this.deviceRepository = deviceRepository;
        this.accountManager = accountManager;
        supportInfo = info;
        this.deviceStateManager = deviceStateManager;
    }

    /**
     * modelClass is never consulted and the cast is unchecked, so this factory must only be used
     * to request SupportViewModel. Each call creates a new instance.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new SupportViewModel(supportInfo,
                serverApi,
                authManager,
                deviceRepository,
                accountManager,
                analytics,
                deviceStateManager);
    }
}
