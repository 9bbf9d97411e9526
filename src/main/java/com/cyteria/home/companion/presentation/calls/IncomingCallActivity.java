/*
 * Hosts a call from ringing to summary, driven by intent extras that readIntent copies into
 * fields. refreshState then either finishes, binds to CallService for a CallBinder, or calls
 * applyState; onServiceConnected stores the binder and also calls applyState. States 0 and 1 show
 * or update IncomingCallFragment. State -1, the default when EXTRA_STATE is missing, opens a
 * call-ended dialog, which leads either to a sent-feedback dialog and finish, or to a device load
 * that swaps in CallSummaryFragment. The fragment replace and add overrides log the screen name to
 * analytics before delegating.
 */
package com.cyteria.home.companion.presentation.calls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.auth.FirebaseUser;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.invite.CallService;
import com.cyteria.home.companion.invite.CallService.CallBinder;
import com.cyteria.home.companion.model.DeviceEntry;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

public class IncomingCallActivity extends BaseActivity implements ServiceConnection {

    /**
     * Keys shared by intent extras and fragment argument bundles; both call fragments read their
     * arguments by these names.
     */
    public static final String CALL_ID = "CALL_ID";
    public static final String ERROR = "ERROR";
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String CALL_START = "CALL_START";
    public static final String BINDER = "BINDER";
    public static final String CALL_DURATION = "CALL_DURATION";
    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String TEST_CALL = "TEST_CALL";
    public static final String USER = "USER";
    private AnalyticsTracker analytics;

    private CallBinder callBinder;

    /**
     * -1 means ended; 0 selects the incoming layout and 1 the on-call layout of
     * IncomingCallFragment.
     */
    private int callState;

    /**
     * Set when bindService is called, so onDestroy unbinds only after a bind.
     */
    private boolean bound;
    private String callId;
    private CallEndedDialog callEndedDialog;
    private long callStart;
    private SuccessDialog feedbackDialog;
    private String deviceId;
    private DeviceEntry callError;
    private boolean testCall;
    private SessionViewModel viewModel;

    @Override
    protected int getContentFrameId() {
        return R.id.contentIncomingCall;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_incoming_call;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The bar stays hidden during the call; showCallSummary shows it again.
        getSupportActionBar().hide();

        // Volume keys adjust the voice call stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // The view model must exist before refreshState runs, because readIntent hands it the
        // user. IncomingCallFragment later gets this same instance from the activity's store
        // without a factory.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getApplication()).getCallsManager()).get(SessionViewModel.class);
        analytics = viewModel.getAnalytics();

        refreshState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // readIntent reads getIntent, so without this the new extras would be ignored.
        setIntent(intent);

        refreshState();
    }

    private void refreshState() {

        readIntent();

        // An ended state with nothing on screen, or any error extra, closes at once. An ended
        // state with a fragment shown falls through to applyState, which opens the end dialog. A
        // live state waits for the service binder when none is held; with one already held, the
        // state is applied directly.
        if ((callState == -1 && fetchTopFragment() == null)
                || callError != null) {
            finish();
        } else if (callState != -1 && callBinder == null) {
            bindService(new Intent(this, CallService.class), this, Context.BIND_IMPORTANT);
            bound = true;
        } else {
            applyState();
        }
    }

    private void readIntent() {

        Intent intent = getIntent();
        if (intent != null) {

            // EXTRA_STATE is read again on every intent, so an intent without it counts as ended.
            callState = intent.getIntExtra(EXTRA_STATE, -1);

            // CALL_START keeps its earlier value when a new intent lacks it, so a call that had
            // started still gets its summary.
            if (intent.hasExtra(CALL_START)) {

                callStart = intent.getLongExtra(CALL_START, 0);
            }

            // Call and device ids keep their earlier values when an intent carries none.
            if (intent.getStringExtra(CALL_ID) != null) {

                callId = intent.getStringExtra(CALL_ID);
            }

            // Unlike the other extras, the error is replaced every time and becomes null when
            // absent.
            callError = (DeviceEntry) intent.getSerializableExtra(ERROR);

            if (intent.getStringExtra(DEVICE_ID) != null) {

                deviceId = intent.getStringExtra(DEVICE_ID);
            }

            // Like CALL_START, kept when absent, so a test call's end still skips the summary.
            if (intent.hasExtra(TEST_CALL)) {

                testCall = intent.getBooleanExtra(TEST_CALL, false);
            }

            if (intent.getParcelableExtra(USER) != null) {
                viewModel.setUser((FirebaseUser) intent.getParcelableExtra(USER));
            }
        }
    }

    private void applyState() {
        switch (callState) {
            case -1:
                // Duration is measured up to now: callStart 1,000,000 and now 1,150,000 give
                // 150,000 ms, later shown as 02:30. A call that never started, or a test call,
                // skips the dialog and finishes.
                if (callStart > 0 && !testCall) {
                    showEndCallDialog(System.currentTimeMillis() - callStart);
                } else {
                    finishCall();
                }
                break;
            // States 0 and 1 take the same path, and the fragment tells them apart; any other
            // value does nothing.
            case 0:
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showIncomingCall();

                break;
            case 1:
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showIncomingCall();

                break;
        }
    }

    /**
     * Lets the call screen appear over the lock screen, wake the display and keep it on.
     */
    private void showOverLockScreen() {

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Popping inclusively from the first entry empties the back stack, so the next fragment
     * becomes the only entry.
     */
    private void clearBackStack(){

        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void showIncomingCall(){

        dismissDialogs();
        showOverLockScreen();

        Fragment topFragment = fetchTopFragment();
        // Reusing the fragment keeps its views and timer and only passes the new state and binder;
        // otherwise a fresh one is pushed with the same values as arguments.
        if (topFragment != null && topFragment instanceof IncomingCallFragment) {

            ((IncomingCallFragment) topFragment).showState(callState, callStart, callBinder);
        }
        else {
            clearBackStack();

            Bundle bundle = new Bundle();

            bundle.putInt(EXTRA_STATE, callState);
            bundle.putLong(CALL_START, callStart);
            bundle.putString(CALL_ID, callId);
            bundle.putString(DEVICE_ID, deviceId);
            bundle.putBinder(BINDER, callBinder);

            replaceFragmentContent(IncomingCallFragment.class, true, true, bundle, "", "");
        }
    }

    /**
     * Freezing the call fragment's timer stops the duration from running on while the dialog is
     * up.
     */
    private void showEndCallDialog(long callDuration){

        dismissDialogs();

        Fragment topFragment = fetchTopFragment();
        if (topFragment instanceof IncomingCallFragment) {
            ((IncomingCallFragment) topFragment).stopTimer();
        }

        callEndedDialog = new CallEndedDialog(this);
        callEndedDialog.setCall(deviceId, callId);

        callEndedDialog.setListener(new CallEndedDialog.CallEndedListener() {

            @Override
            public void onFeedbackSent() {
                feedbackDialog = new SuccessDialog(IncomingCallActivity.this);
                feedbackDialog.setHeading(getString(R.string.feedback_sent));
                feedbackDialog.setMessageText(getString(R.string.feedback_sent_msg));
                // Here this is the listener, whose onOkClicked ends the activity.
                feedbackDialog.setOkListener(v -> this.onOkClicked(v));
                feedbackDialog.show();
            }

            private void onOkClicked(View v) {

                finishCall();
            }

            @Override
            public void onCallEnded() {

                // The summary opens only after the device load answers.
                loadDeviceForSummary(callDuration);
            }

        });

        callEndedDialog.show();
    }

    /**
     * Only the call-ended dialog reference is cleared; the feedback dialog reference is kept after
     * dismissal.
     */
    private void dismissDialogs() {

        if (callEndedDialog != null && callEndedDialog.isShowing()) {
            callEndedDialog.dismiss();
        }
        callEndedDialog = null;

        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
    }

    private void loadDeviceForSummary(long callDuration) {
        // Observed with the activity as lifecycle owner, so results arrive only while it is
        // started.
        Observer<Result<Device>> resultObserver = new Observer<Result<Device>>() {
            @Override
            public void onChanged(Result<Device> result) {
                onDeviceLoaded(result);
            }

            public void onDeviceLoaded(Result<Device> result) {
                // Removed on the first delivery, so later device updates cannot open a second
                // summary. If getDevice already holds a value, that value is the one used.
                viewModel.getDevice().removeObserver(this);

                // LiveData delivers on the main thread, where runOnUiThread runs the block at
                // once.
                IncomingCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String deviceName;
                        String deviceId;

                        // A failed or empty load still opens the summary, with the name "Device"
                        // and a null id. The local deviceId shadows the field, so the summary gets
                        // the loaded device's id, not the one from the intent.
                        if (result != null && result.getValue() != null) {
                            deviceName = result.getValue().getName();
                            deviceId = result.getValue().getId();
                        } else {
                            deviceName = "Device";
                            deviceId = null;
                        }

                        showCallSummary(deviceName, deviceId, callDuration);
                    }
                });
            }
        };

        viewModel.getDevice().observe(this, resultObserver);
        viewModel.requestDevice(deviceId);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void showCallSummary(String deviceName, String deviceId, long callDuration) {

        // CallSummaryFragment replaces this title with one that includes the duration.
        getSupportActionBar().setTitle("Call Ended");
        getSupportActionBar().show();

        Bundle bundle = new Bundle();

        showOverLockScreen();

        // Same pop as clearBackStack, leaving the summary as the only fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // CallSummaryFragment reads the duration, device id and call id from this bundle.
        bundle.putLong(CALL_DURATION, callDuration);
        bundle.putString(DEVICE_NAME, deviceName);
        bundle.putString(DEVICE_ID, deviceId);
        bundle.putString(CALL_ID, callId);
        bundle.putSerializable(ERROR, callError);

        replaceFragmentContent(CallSummaryFragment.class, bundle);
    }

    /**
     * Public so CallSummaryFragment can end the activity once a resolution is saved.
     */
    public void finishCall() {
        finish();
    }

    @Override
    public void onDestroy() {
        // Any exception from unbinding is printed and dropped, so super.onDestroy still runs.
        try {
            if (bound) {
                unbindService(this);
                bound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass, Fragment fragment, boolean addToBackStack, boolean pushToAnotherStack, Bundle args, String animIn, String animOut) {
        // Screens are logged by the fragment class's simple name.
        analytics.trackScreen(this, fragmentClass.getSimpleName());
        return super.replaceFragmentContent(fragmentClass, fragment, addToBackStack, pushToAnotherStack, args, animIn, animOut);
    }

    @Override
    public <T extends BaseFragment> T addFragmentContent(Class<T> fragmentClass, BaseFragment fragment, boolean pushToAnotherStack, Bundle args, String animIn, String animOut) {
        analytics.trackScreen(this, fragmentClass.getSimpleName());
        return super.addFragmentContent(fragmentClass, fragment, pushToAnotherStack, args, animIn, animOut);
    }

    @Override
    public void onBackPressed() {

        boolean fragmentHandled = false;
        Fragment fragment = fetchTopFragment();
        // The top fragment gets the first chance at back. IncomingCallFragment always claims it,
        // so during a call back only hides the bar.
        if (fragment != null && BaseFragment.class.isAssignableFrom(fragment.getClass())) {
            // call onBackPressed, will return true indicating that the fragment handled the back action
            fragmentHandled = ((BaseFragment) fragment).onBackPressed();
        }

        if (!fragmentHandled) {
            // With one entry or none left, back closes the activity rather than leaving an empty
            // frame.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                finish();
            }
        }

        // Runs whether or not the fragment handled back.
        if(getSupportActionBar()!= null){

            getSupportActionBar().hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button goes through the same back logic.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        // The cast assumes CallService returns its CallBinder in the same process. applyState uses
        // whatever state the latest intent set.
        this.callBinder = (CallBinder) iBinder;

        applyState();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

        // With the binder gone, the next refreshState for a live state binds again.
        this.callBinder = null;
    }
}
