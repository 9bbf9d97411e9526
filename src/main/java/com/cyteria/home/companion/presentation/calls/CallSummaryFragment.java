/*
 * Shows the after-call form. The host activity passes the duration, device id and call id as
 * arguments; the duration becomes the action bar title, and the two ids are kept in a
 * CallViewModel scoped to this fragment. Picking a radio option enables OK. OK takes the option's
 * label, or the free text for the other option, hides itself, locks the options and hands the
 * resolution to the view model. Both the view model's result LiveData, watched through onChanged,
 * and onResume open the feedback dialog. The dialog's OK restores the controls and, after a
 * success, finishes the activity through IncomingCallActivity.finishCall.
 */
package com.cyteria.home.companion.presentation.calls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.DeviceReference;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

import java.util.Locale;

/**
 * Summary screen shown after a call ends. It collects a resolution, sends it through the view
 * model, and finishes the host activity after the user confirms the feedback dialog of a saved one.
 * After a failure it stays, so the resolution can be sent again.
 */
public class CallSummaryFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, Observer<Result<HistoryEvent>> {

    private RadioGroup radioGroup;
    private View okButton;
    private View otherButton;
    private EditText otherText;
    private View progressBar;
    private SuccessDialog feedbackDialog;
    private CallViewModel viewModel;

    @Override
    public void onChanged(Result<HistoryEvent> historyEventResult) {
        onResolutionResult(historyEventResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_ended, container, false);

        okButton= v.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);

        radioGroup = v.findViewById(R.id.radio_group);
        progressBar = v.findViewById(R.id.progressBar);

        otherButton = v.findViewById(R.id.btnOther);
        otherButton.setOnClickListener(this);

        otherText = v.findViewById(R.id.otherText);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) getActivity().getApplication();

        // The view model is keyed to this fragment and built by the application's calls presenter
        // factory, so the device id and call sid set below live as long as this fragment, not the
        // activity.
        viewModel = ViewModelProviders.of(this, app.getCallsPresenter()).get(CallViewModel.class);

        radioGroup.setOnCheckedChangeListener(this);

        // Missing keys give 0 for the duration, shown as 00:00, and null ids, which are still
        // stored in the view model.
        if(getArgs() != null){
            showCallEnded(getArgs().getLong(IncomingCallActivity.CALL_DURATION));

            String deviceId = getArgs().getString(IncomingCallActivity.DEVICE_ID);
            viewModel.setDeviceId(deviceId);

            String callSid = getArgs().getString(IncomingCallActivity.CALL_ID);
            viewModel.setCallSid(callSid);
        }

        // Any result delivered here opens the feedback dialog, which tells whether it was saved. If
        // the LiveData already holds a value, it is delivered as soon as the observer becomes active.
        viewModel.getResult().observe(getViewLifecycleOwner(), this);
    }

    /**
     * Replaces the plain "Call Ended" title the activity set before adding this fragment; the cast
     * assumes the host is IncomingCallActivity.
     */
    private void showCallEnded(long callDuration){

        ((IncomingCallActivity) getActivity()).setActionBarTitle("Call Ended " + formatDuration(callDuration));
    }

    /**
     * Splits milliseconds with integer division; the hour field appears only when nonzero and is
     * not wrapped. For 3,725,000 ms: second 3725 % 60 = 5, minute 62 % 60 = 2, hour 1, giving
     * 01:02:05; 65,000 ms gives 01:05.
     */
    private String formatDuration(long duration) {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = duration / (1000 * 60 * 60);

        return hour > 0
                ? String.format(Locale.getDefault(),"%02d", hour) + ":" + String.format(Locale.getDefault(),"%02d", minute) + ":" + String.format(Locale.getDefault(),"%02d", second)
                : String.format(Locale.getDefault(),"%02d", minute) + ":" + String.format(Locale.getDefault(),"%02d", second);
    }

    /**
     * The view model takes the device id before the sid, the reverse of this method's parameter
     * order. OK stays hidden and the options stay locked until the feedback dialog is confirmed.
     */
    private void sendResolution(String sid, String deviceId, String resolution) {
        Log.i(CallSummaryFragment.class.getSimpleName(),"updateLastFallEventResolution deviceID " + deviceId);

        okButton.setVisibility(View.GONE);
        setOptionsEnabled(false);

        viewModel.onFallEventUpdated(deviceId, sid, new DeviceReference(deviceId, resolution));
    }

    @Override
    public void onPause() {

        // The dialog belongs to the activity window, so it is closed while paused; onResume builds
        // it again as long as a result is held.
        dismissFeedbackDialog();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A held result reopens the dialog closed in onPause. If the observer also delivers on
        // resume, showFeedbackDialog replaces the first dialog rather than stacking a second one.
        if(viewModel != null && viewModel.getResult().getValue() != null){
            showFeedbackDialog();
        }
    }


    /**
     * Reads the current LiveData value rather than an argument, so callers must only reach here
     * once a result is held. Any open dialog is closed first, so at most one is showing.
     */
    private void showFeedbackDialog() {

        dismissFeedbackDialog();

        boolean saved = viewModel.getResult().getValue().isSuccess();
        feedbackDialog = new SuccessDialog(getActivity());
        feedbackDialog.setHeading(getString(saved ? R.string.feedback_sent : R.string.error));
        feedbackDialog.setMessageText(getString(saved ? R.string.feedback_sent_msg : R.string.error_occurred));
        // Confirming this dialog is the only path to onResolutionSaved.
        feedbackDialog.setOkListener(v -> CallSummaryFragment.this.onFeedbackConfirmed(v));
        feedbackDialog.show();
    }

    private void onFeedbackConfirmed(View v) {
        // The dialog can outlive the fragment's attachment; with no activity, nothing is restored
        // or finished.
        if (getActivity() != null) {
            onResolutionSaved();
        }
    }

    private void dismissFeedbackDialog() {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
        feedbackDialog = null;
    }

    private void submitResolution(String resolution) {
        String deviceId = viewModel.getDeviceId();
        sendResolution(viewModel.getCallSid(), deviceId, resolution);
    }

    /**
     * Controls come back before the success check, so after a failed save the user can pick again
     * and resend; only a successful result ends the activity.
     */
    private void onResolutionSaved() {
        // ready to finish activity!
        progressBar.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        setOptionsEnabled(true);
        if (getActivity() != null && viewModel.getResult().getValue().isSuccess()) {
            ((IncomingCallActivity) getActivity()).finishCall();
        }
    }

    /**
     * Only the group's direct children are toggled; before onCreateView the group is null and
     * nothing happens.
     */
    private void setOptionsEnabled(boolean enabled) {
        if(radioGroup != null) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ok_btn:
                // For the other option, the free text is sent as typed, even if empty; otherwise
                // the checked button's label is the resolution.
                submitResolution(radioGroup.getCheckedRadioButtonId() == R.id.btnOther
                        ? otherText.getText().toString()
                        : ((RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString());
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any check, including a change between options, enables OK.
        okButton.setEnabled(true);

        if(checkedId == R.id.btnOther){

            otherText.setVisibility(View.VISIBLE);
            otherText.requestFocus();
        }
        else{

            otherText.setVisibility(View.GONE);
        }

    }

    /**
     * The delivered result is not read here; showFeedbackDialog reads the LiveData's current value
     * instead.
     */
    public void onResolutionResult(Result<HistoryEvent> result) {

        showFeedbackDialog();
    }
}
