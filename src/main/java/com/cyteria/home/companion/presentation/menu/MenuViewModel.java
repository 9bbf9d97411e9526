/*
 * Holds the analytics tracker and the signed-in user for the menu tab; the user is null until
 * setUser is called and is kept only in memory.
 */
package com.cyteria.home.companion.presentation.menu;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthUser;

public class MenuViewModel extends ViewModel {

    private AnalyticsTracker analytics;

    private AuthUser user;

    public MenuViewModel(AnalyticsTracker analytics) {
        this.analytics = analytics;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public void setUser(AuthUser user) {
        this.user = user;
    }

    public AuthUser getUser() {
        return this.user;
    }
}
