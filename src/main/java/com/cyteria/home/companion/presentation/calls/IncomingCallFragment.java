/*
 * Draws the ringing and in-call screens for IncomingCallActivity. It switches between two layouts
 * for states 0 and 1 and slides the hang-up button between its laid-out position and the centre.
 * showState runs from the arguments and again when the activity applies later states; it stores
 * the CallBinder back into the arguments, where each button click reads it to forward accept,
 * hang-up, speaker, mute or hold. Given a start time, a java.util.Timer ticks every second on its
 * own thread and posts to a main-thread Handler that redraws the elapsed time. The title shows the
 * device name from the activity's SessionViewModel.
 */
package com.cyteria.home.companion.presentation.calls;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.invite.CallService.CallBinder;
import com.cyteria.home.companion.presentation.BaseFragment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The hang-up button's x from the first layout; it stays 0 until that layout happens.
     */
    private float hangUpX;
    /**
     * Created in onCreateView on the main thread, so runnables posted from the timer thread run
     * there.
     */
    private Handler handler;
    private Timer timer;
    /**
     * Start time on the System.currentTimeMillis scale, read by every tick; 0 means no timer runs.
     */
    private long callStart;

    private View incomingLayout;
    private View acceptButton;
    private View onCallLayout;
    private View hangUpButton;
    private TextView durationText;
    private TextView stateText;
    private View holdButton;
    private View speakerButton;
    private View muteButton;
    private DurationTimerTask durationTask;
    private View hangUpText;
    private TextView titleText;
    private String deviceId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_incoming_call, container, false);
        incomingLayout = v.findViewById(R.id.layoutIncomingCall);

        acceptButton = v.findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(this);

        onCallLayout = v.findViewById(R.id.layoutOnCall);

        hangUpButton = v.findViewById(R.id.btnHangUp);
        hangUpButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed at once so only the first layout position is kept, since later
                // animations move the button and change getX.
                hangUpButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                hangUpX = hangUpButton.getX();
            }
        });
        hangUpButton.setOnClickListener(this);

        hangUpText = v.findViewById(R.id.btnHangUpText);

        holdButton = v.findViewById(R.id.btnHoldCall);
        holdButton.setOnClickListener(this);

        muteButton = v.findViewById(R.id.btnMute);
        muteButton.setOnClickListener(this);

        speakerButton = v.findViewById(R.id.btnSpeaker);
        speakerButton.setOnClickListener(this);

        durationText = v.findViewById(R.id.tvCallDuration);

        stateText = v.findViewById(R.id.tvCallSate);

        titleText = v.findViewById(R.id.tvTitle);

        handler = new Handler();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        if (getArgs() != null) {
            // Missing keys give state 0 and start 0, so the incoming layout shows without a timer.
            int state = getArgs().getInt(IncomingCallActivity.EXTRA_STATE);
            long callStart = getArgs().getLong(IncomingCallActivity.CALL_START);

            deviceId = getArgs().getString(IncomingCallActivity.DEVICE_ID);

            showState(state, callStart, (CallBinder) getArgs().getBinder(IncomingCallActivity.BINDER));
        }

        // No factory is passed; the activity has already created this view model, so its existing
        // instance is returned.
        SessionViewModel viewModel = ViewModelProviders.of(getActivity()).get(SessionViewModel.class);

        Observer<Result<Device>> resultObserver = new Observer<Result<Device>>() {
            @Override
            public void onChanged(Result<Device> result) {

                onDeviceChanged(result);
            }

            public void onDeviceChanged(Result<Device> result) {

                // Null or nameless results leave the title as it was.
                if (result != null && result.getValue() != null && result.getValue().getName() != null) {

                    titleText.setText(result.getValue().getName());
                }
            }
        };

        viewModel.getDevice().observe(getViewLifecycleOwner(), resultObserver);
        viewModel.requestDevice(deviceId);
    }

    public void showState(int state, long callStart, CallBinder callBinder) {

        // Requires arguments. The stored binder is the one clicks use, so the activity's newest
        // binder replaces an older or null one.
        getArgs().putBinder(IncomingCallActivity.BINDER, callBinder);

        switch (state) {

            case 0:
                incomingLayout.setVisibility(View.VISIBLE);
                onCallLayout.setVisibility(View.GONE);
                durationText.setText(formatDuration(0));
                durationText.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
                hangUpText.setVisibility(View.VISIBLE);
                // Slides back only after the original position has been measured.
                if(hangUpX > 0) {
                    hangUpButton.animate().x(hangUpX);
                }

                break;
            case 1:
                incomingLayout.setVisibility(View.GONE);
                onCallLayout.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.GONE);
                hangUpText.setVisibility(View.GONE);

                // Posted so the view has a width, since getWidth is 0 before layout. With a 1080
                // px view and a 200 px button, the button moves to x 540 - 100 = 440.
                acceptButton.post(new Runnable() {
                    @Override
                    public void run() {
                        hangUpButton.animate().x(getView().getWidth() / 2f - hangUpButton.getWidth() / 2f);
                    }
                });

                break;
        }

        // A zero start leaves any running timer as it is.
        if (callStart > 0) {
            this.callStart = callStart;
            startTimer();
        }
    }

    public void startTimer() {
        // A timer started before, by an earlier showState of the same call, is stopped, not lost.
        stopTimer();
        timer = new Timer();
        durationTask = new DurationTimerTask();
        // The first tick comes after one second, then one every second.
        timer.schedule(durationTask, 1000, 1000);
    }

    public void stopTimer() {
        // A cancelled Timer cannot schedule again, so startTimer always builds a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private CallBinder getCallBinder() {
        return (CallBinder) getArgs().getBinder(IncomingCallActivity.BINDER);
    }

    @Override
    public void onClick(View view) {
        // Without a binder nothing can be forwarded, so the click is reported to Crashlytics with
        // the button's resource name and then ignored.
        if (getCallBinder() == null) {
            reportError("Binder null on " + view.getResources().getResourceName(view.getId()));
            return;
        }

        switch (view.getId()) {

            case R.id.btnAccept:

                incomingLayout.setVisibility(View.GONE);
                onCallLayout.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.GONE);
                hangUpText.setVisibility(View.GONE);
                // The view is already laid out here, so the centre is computed without posting.
                hangUpButton.animate().x(getView().getWidth() / 2f - hangUpButton.getWidth() / 2f);

                getCallBinder().acceptFromBinder();

                break;
            case R.id.btnHangUp:

                hangUp();

                break;
            case R.id.btnSpeaker:

                // Each toggle flips the button's activated state and sends the new value.
                speakerButton.setActivated(!speakerButton.isActivated());
                getCallBinder().speakerFromBinder(speakerButton.isActivated());

                break;

            case R.id.btnMute:

                muteButton.setActivated(!muteButton.isActivated());
                getCallBinder().muteFromBinder(muteButton.isActivated());

                break;
            case R.id.btnHoldCall:

                holdButton.setActivated(!holdButton.isActivated());
                if (holdButton.isActivated()) {

                    stateText.setText(R.string.call_on_hold);
                    stateText.setVisibility(View.VISIBLE);
                } else {

                    stateText.setVisibility(View.GONE);
                }

                getCallBinder().holdFromBinder(holdButton.isActivated());

                break;
        }
    }

    private void reportError(String message) {
        // With no start time, the reported duration is 00:00.
        String error =
                message + ", call duration: " + formatDuration(callStart > 0 ? System.currentTimeMillis() - callStart : 0);
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(error));
    }

    private void hangUp() {

        // The timer stops first, so the shown time freezes at hang-up.
        stopTimer();
        getCallBinder().hangUpOrReject();
    }

    /**
     * Same conversion as in CallSummaryFragment: 59,000 ms gives 00:59 and 3,600,000 ms gives
     * 01:00:00.
     */
    private String formatDuration(long duration) {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = duration / (1000 * 60 * 60);

        return hour > 0
                ? String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", minute) + ":" + String.format(Locale.getDefault(), "%02d", second)
                : String.format(Locale.getDefault(), "%02d", minute) + ":" + String.format(Locale.getDefault(), "%02d", second);
    }

    /**
     * Returning true means IncomingCallActivity neither pops nor finishes; it only hides its
     * action bar.
     */
    @Override
    public boolean onBackPressed() {

        // the fragment will handle back action, cant go back.
        return true;
    }

    private class DurationTimerTask extends TimerTask {

        @Override
        public void run() {

            // Ticks before onCreateView find no handler and are skipped.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callStart is read at each tick on the main thread, so a new start from
                        // showState takes effect on the next tick.
                        long duration = callStart > 0 ? System.currentTimeMillis() - callStart : 0;

                        // Ticks are dropped while the fragment is not resumed; the first tick
                        // after resuming shows the right time, because the time is computed from
                        // callStart.
                        if(isResumed()) {
                            durationText.setText(formatDuration(duration));
                        }
                    }
                });
            }

        }
    }
}
