/*
 * Hosts the device pairing screens: onCreate builds a PairingViewModel from application-wide
 * services, then a PairingFactory that creates the PairingPresenter, and that one presenter is
 * handed out as the device callbacks, device actions and room request listener. Fragments move
 * between steps through the PairingView methods this activity implements, and each swap retitles
 * the action bar and logs a screen view. A back press goes first to the top fragment, then pops
 * the back stack and restyles the bar for the step it reveals, and finishes the activity once one
 * entry or fewer remains. An unpair phase reported for the current device also finishes the
 * activity.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.device.DeviceActions;
import com.cyteria.home.companion.presentation.device.DeviceActionsProvider;
import com.cyteria.home.companion.presentation.device.DeviceCallbackProvider;
import com.cyteria.home.companion.presentation.device.DeviceCallbacks;
import com.cyteria.home.companion.presentation.roommeasuring.RequestListenerProvider;
import com.cyteria.home.companion.presentation.roommeasuring.RoomRequestListener;

public class PairingActivity extends BaseActivity implements DeviceCallbackProvider, DeviceActionsProvider, PairingView,
        RequestListenerProvider {

    /**
     * Result codes passed to setResult by finishWithResult, so the activity that started this one
     * can tell how pairing ended.
     */
    public static final int RESULT_FINISHED = 114;
    public static final int RESULT_FAILED = 112;
    public static final int RESULT_RETRY = 111;
    public static final int RESULT_SKIP = 113;

    /**
     * Intent extra key: when true, startFlow calls refresh on the presenter instead of showing
     * installation steps.
     */
    public static final String OPEN_PAIRING_GEN1 = "OPEN_PAIRING_GEN1";

    private PairingViewModel viewModel;
    private Observer<Boolean> finishObserver;
    /**
     * Creates the presenter and serves view models to fragments; it is released and nulled in
     * onDestroy.
     */
    private PairingFactory providerFactory;
    private Toolbar toolbar;
    /**
     * The single presenter returned by getActions, getDeviceCallbacks, getRequestListener and
     * getFlow.
     */
    private PairingPresenter flow;
    private AppBarLayout appBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBar = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Up navigation is enabled, but the bar starts hidden; steps show or hide it as they are
        // pushed and popped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        // initViewModel must run before startFlow, because it creates the flow that startFlow
        // uses. A recreated activity gets its steps back from the saved state instead.
        initViewModel();
        if (savedInstanceState == null) startFlow();
    }

    private void initViewModel() {
        // The PairingViewModel factory is passed in explicitly because the default factory is
        // providerFactory, which is still null here and has no entry for this package's
        // PairingViewModel.
        CyteriaHomeCompanionApplication application = (CyteriaHomeCompanionApplication) getApplication();
        PairingViewModelFactory factory = new PairingViewModelFactory(application.getAuthManager(),
                application.getDeviceStateManager(),
                application.getAnalytics());
        viewModel = new ViewModelProvider(this, factory).get(PairingViewModel.class);
        observeFinish();
        // Built only after the view model exists, because the presenter it creates is given that
        // view model and this activity as its PairingView.
        providerFactory = new PairingFactory(application, this, viewModel);
        flow = providerFactory.getFlow();
    }

    private void startFlow() {
        boolean useGen1 = getIntent().getBooleanExtra(OPEN_PAIRING_GEN1, false);
        // Removing the extra after reading it means that any later read of the same intent finds
        // false and takes the installation-steps path.
        getIntent().removeExtra(OPEN_PAIRING_GEN1);
        if (useGen1) flow.refresh(); else flow.showInstallationSteps();
    }

    @Override
    public void setScrollable(boolean scrollable) {
        // Posting to the toolbar defers the restyle to the UI thread's message queue instead of
        // running it inside the caller.
        toolbar.post(() -> applyScrollable(scrollable));
    }

    private void applyScrollable(boolean scrollable) {
        View content = findViewById(getContentFrameId());
        // Each step's content starts below the bar, shown or hidden; only the bar's look differs.
        ((CoordinatorLayout.LayoutParams) content.getLayoutParams())
                .setBehavior(new AppBarLayout.ScrollingViewBehavior());
        content.requestLayout();
        // Scrollable steps get the toolbar background and a 4dp elevation, and other steps get a
        // transparent background and no elevation. The 4dp value is scaled by screen density, e.g.
        // 8 px at density 2.0.
        appBar.setBackground(scrollable ? ContextCompat.getDrawable(this,R.drawable.toolbar_bg) : new ColorDrawable(getResources().getColor(R.color.transparent)));
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        ViewCompat.setElevation(appBar, scrollable ? px : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            appBar.setElevation(scrollable ? px : 0);
    }

    private void observeFinish() {
        finishObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean event) {
                onFinishChanged(event);
            }
        };
        // The observer is bound to this activity's lifecycle, so it receives no values after the
        // activity is destroyed.
        viewModel.getUnpairRequired().observe(this, finishObserver);
    }

    private void onFinishChanged(Boolean event) {
        // Only true finishes the activity. False, which covers no current device, no state or a
        // phase other than unpair, leaves it open.
        if (event) finishWithResult(RESULT_FINISHED);
    }

    @NonNull
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Fragments that request a view model with this activity as owner and no explicit factory
        // are served from PairingFactory's map of factories by class.
        return providerFactory;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // The cast assumes that the top fragment extends BaseFragment. A fragment that handles the
        // back press itself ends the processing here.
        BaseFragment frag = (BaseFragment) fetchTopFragment();
        if (frag != null && frag.onBackPressed()){
            return;
        }
        // With more than one entry, popping reveals an earlier step. With one or zero entries, the
        // activity finishes with RESULT_FINISHED rather than popping to an empty container.
        if (fm.getBackStackEntryCount() > 1) {
            super.onBackPressed();
            // Reads the entry that is on top after the pop, to restore its title. Up navigation
            // stays enabled only while more than one entry remains; e.g. popping from 3 entries
            // leaves 2 and keeps the arrow.
            FragmentManager.BackStackEntry topEntry = getSupportFragmentManager().getBackStackEntryAt(
                    getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (topEntry.getBreadCrumbShortTitle() != null) {
                getSupportActionBar().setTitle(topEntry.getBreadCrumbTitle());
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() >
                    1);

            BaseFragment fragment = (BaseFragment) fetchTopFragment();
            if (fragment != null) {
                fragment.onBackToFront();
                // The select-room-type step hides the action bar, and other steps leave its
                // visibility unchanged.
                if (shouldHideActionBar(fragment)) {
                    getSupportActionBar().hide();
                }
                // Steps that the presenter keeps in the back stack get the scrollable bar style,
                // and the rest get the transparent style.
                showStepFor(fragment);
            }
        } else {
            finishWithResult(RESULT_FINISHED);
        }
    }

    private boolean shouldHideActionBar(BaseFragment fragment) {
        return flow.isSelectRoomTypeStep(fragment);
    }

    private void showStepFor(BaseFragment fragment) {
        setScrollable(flow.keepInBackStack(fragment));
    }

    @Override
    public <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, Fragment extender,
                                                             boolean setTheme, boolean addToBackStack, Bundle bundle, String title, String shortTitle) {
        // Each swap is logged as a screen view under the fragment class's simple name. The up
        // arrow is enabled when the back stack already holds at least one entry, counted before
        // the base class adds this one.
        viewModel.getAnalyticsTracker().trackScreen(this, clazz.getSimpleName());
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        return super.replaceFragmentContent(clazz, extender, setTheme, addToBackStack, bundle, title, shortTitle);
    }

    @Override
    public void finishWithResult(int resultCode) {
        // The result is set before finish so that the caller receives it.
        setResult(resultCode);
        finish();
    }

    @Override
    public DeviceActions getActions() {
        return flow;
    }

    public PairingPresenter getFlow() {
        return flow;
    }

    @Override
    public DeviceCallbacks getDeviceCallbacks() {
        return flow;
    }

    @Override
    public RoomRequestListener getRequestListener() {
        return flow;
    }

    @Override
    protected void onDestroy() {
        // Clears the factory's references, including its copy of the presenter; this activity's
        // flow field still refers to that presenter.
        providerFactory.release();
        providerFactory = null;
        super.onDestroy();
    }

    @Override
    protected int getContentFrameId() {
        return R.id.contentMain;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pairing;
    }
}
