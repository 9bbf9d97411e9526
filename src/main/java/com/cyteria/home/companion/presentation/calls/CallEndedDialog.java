/*
 * Builds a dialog with no title that only its own buttons can close, then wires the answer group,
 * the send and done buttons, and a fresh call model whose result stream decides whether the dialog
 * closes or shows an error. setCall must come before Send is pressed, because the model is handed
 * whatever device and call ids are stored at that moment.
 */
package com.cyteria.home.companion.presentation.calls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.lifecycle.LifecycleOwner;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.DeviceReference;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

/**
 * Shown when a call ends: send one of the call summary's answers as the call's feedback, or go on to
 * the call summary. The feedback is reported sent once the backend has stored it.
 */
public class CallEndedDialog extends Dialog implements View.OnClickListener {
    private CallEndedListener listener;
    private final RadioGroup answers;
    private final View sendButton;
    private final View doneButton;
    private final CallViewModel viewModel;
    /**
     * Both ids are null until setCall runs, and they are passed as they are to the model.
     */
    private String deviceId;
    private String callSid;

    public CallEndedDialog(Context context) {
        super(context);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close it, so it ends only through Done or a stored
        // answer.
        setCancelable(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_call_ended, null);
        sendButton = content.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        answers = content.findViewById(R.id.radio_group);
        // Any checked answer enables Send; the handler at Send relies on this to find a checked
        // button.
        answers.setOnCheckedChangeListener((group, checkedId) -> sendButton.setEnabled(true));
        doneButton = content.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);
        setContentView(content);
        // As wide as the screen allows, like the app's other dialogs, so no button's word is cut.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A model of its own, so that no earlier call's answer is taken for this one's.
        viewModel = ((CyteriaHomeCompanionApplication) context.getApplicationContext()).getCallsPresenter().create(CallViewModel.class);
        // The context must be a LifecycleOwner, such as an activity, or this cast throws; results
        // reach the dialog only while that owner is at least started.
        viewModel.getResult().observe((LifecycleOwner) context, this::onFeedbackStored);
    }

    public void setListener(CallEndedListener listener) {
        this.listener = listener;
    }

    /**
     * The call the feedback is for.
     */
    public void setCall(String deviceId, String callSid) {
        this.deviceId = deviceId;
        this.callSid = callSid;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            setSending(true);
            // Sends the visible text of the checked option as the answer, not its view id.
            String answer = ((RadioButton) answers.findViewById(answers.getCheckedRadioButtonId())).getText().toString();
            viewModel.onFallEventUpdated(deviceId, callSid, new DeviceReference(deviceId, answer));
            return;
        }
        // Any click other than Send, which in this layout means Done, closes the dialog before the
        // listener is told.
        dismiss();
        if (listener != null) {
            listener.onCallEnded();
        }
    }

    private void onFeedbackStored(Result<HistoryEvent> result) {
        if (!result.isSuccess()) {
            // Re-enables both buttons, so the user can retry or leave while the dialog stays open.
            setSending(false);
            ErrorDialog error = new ErrorDialog(getContext());
            error.setHeading(getContext().getString(R.string.error));
            error.setMessageText(getContext().getString(R.string.error_occurred));
            error.show();
            return;
        }
        dismiss();
        if (listener != null) {
            listener.onFeedbackSent();
        }
    }

    /**
     * Disabling both buttons while sending blocks a second send and closing mid-request.
     */
    private void setSending(boolean sending) {
        sendButton.setEnabled(!sending);
        doneButton.setEnabled(!sending);
    }

    /**
     * For each close, exactly one method is called: onFeedbackSent after a successful store, or
     * onCallEnded after Done.
     */
    public interface CallEndedListener {
        void onFeedbackSent();

        void onCallEnded();
    }
}
