/*
 * Shows a title-less, non-cancelable dialog on a transparent background with a settable message
 * and a single OK button. Tapping OK disables the button and notifies the listener. onClick does
 * not dismiss the dialog, so closing it is left to the listener or the caller.
 */
package com.cyteria.home.companion.presentation.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyteria.home.companion.gen2.R;

public class EmailVerificationSentDialog extends Dialog implements View.OnClickListener {
    private final View okButton;
    private final TextView messageView;
    private EmailVerificationSentListener listener;

    public EmailVerificationSentDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(d);
        }
        // Back presses and outside taps do not close the dialog; OK is the only way out.
        setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View root  = inflater.inflate(R.layout.dialog_email_verification_sent, null);
        setContentView(root);
        messageView = root.findViewById(R.id.sentMsg);
        okButton = root.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
    }

    /**
     * Writes into the sentMsg view found in the constructor, so it can be called any time after
     * construction, before or after show().
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setListener(EmailVerificationSentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // OK disables itself before notifying, and nothing in this class re-enables it, so the
        // listener fires at most once per click that reaches an enabled button.
        switch (v.getId()) {
            case R.id.ok:
                okButton.setEnabled(false);
                if (listener != null) {
                    listener.onOkClicked();
                }
                break;
        }
    }

    public interface EmailVerificationSentListener {
        void onOkClicked();
    }
}
