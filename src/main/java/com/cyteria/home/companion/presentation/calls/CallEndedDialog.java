package com.cyteria.home.companion.presentation.calls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.cyteria.home.companion.gen2.R;

/**
 * Shown when a call ends: send feedback on the call, or go on to the call summary.
 */
public class CallEndedDialog extends Dialog implements View.OnClickListener {
    private CallEndedListener listener;

    public CallEndedDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_call_ended, null);
        content.findViewById(R.id.btnSend).setOnClickListener(this);
        content.findViewById(R.id.btnDone).setOnClickListener(this);
        setContentView(content);
    }

    public void setListener(CallEndedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btnSend) {
            listener.onFeedbackSent();
        } else {
            listener.onCallEnded();
        }
    }

    public interface CallEndedListener {
        void onFeedbackSent();

        void onCallEnded();
    }
}
