/*
 * Shows a title-less, non-cancelable dialog on a transparent window background with "send" and
 * "later" buttons. A click on either disables both buttons and then tells the registered listener
 * which one was chosen. The buttons stay disabled until the caller calls enableButtons, so the
 * caller decides when the user may choose again.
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

import com.cyteria.home.companion.gen2.R;

public class EmailUnverifiedDialog extends Dialog implements View.OnClickListener {
    private final View sendButton;
    private final View laterButton;
    private EmailUnverifiedListener listener;

    public EmailUnverifiedDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(d);
        }
        // The user cannot dismiss the dialog with back or an outside tap and has to pick one of
        // the two buttons.
        setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View root  = inflater.inflate(R.layout.dialog_email_unverified, null);
        setContentView(root);
        sendButton = root.findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        laterButton = root.findViewById(R.id.later);
        laterButton.setOnClickListener(this);
    }

    public void setListener(EmailUnverifiedListener listener) {
        this.listener = listener;
    }

    /**
     * This is the only path that re-enables the buttons after a click, for example so the user can
     * choose again once the listener's work is done.
     */
    public void enableButtons() {
        sendButton.setEnabled(true);
        laterButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Both buttons are disabled before the listener runs, so a second tap during the
        // listener's work is ignored. With no listener set, the buttons simply stay disabled.
        switch (v.getId()) {
            case R.id.later:
                sendButton.setEnabled(false);
                laterButton.setEnabled(false);
                if (listener != null) {
                    listener.onLaterClicked();
                }
                break;
            case R.id.send:
                sendButton.setEnabled(false);
                laterButton.setEnabled(false);
                if (listener != null) {
                    listener.onSendClicked();
                }
                break;
        }
    }

    public interface EmailUnverifiedListener {
        void onSendClicked();

        void onLaterClicked();
    }
}
