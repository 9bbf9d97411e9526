/*
 * Holds an analytics tracker and a settings object passed in at construction, and returns them
 * unchanged through two getters. It adds no logic of its own.
 */
package com.cyteria.home.companion.presentation;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.session.CompanionSettings;

/**
 * Gives IntroActivity the analytics tracker and the session settings. It is built by
 * AppViewModelFactory.
 */
public class AnalyticsSessionViewModel extends ViewModel {

    private AnalyticsTracker analytics;
    private CompanionSettings sessionState;

    /**
     * Stores both references as given, with no null check, so a getter returns null if null was
     * passed in.
     */
    public AnalyticsSessionViewModel(AnalyticsTracker analytics, CompanionSettings sessionState) {
        this.analytics = analytics;
        this.sessionState = sessionState;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public CompanionSettings getSessionState() {
        return sessionState;
    }

}
