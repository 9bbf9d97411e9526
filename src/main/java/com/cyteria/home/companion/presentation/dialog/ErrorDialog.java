/*
 * Shows an error dialog built from the dialog_error layout, with setters for heading, message and
 * OK-button text; pressing OK runs an optional listener and then dismisses the dialog. Unlike
 * BaseDialog it is not made non-cancelable.
 */
package com.cyteria.home.companion.presentation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.gen2.R;

public class ErrorDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView msgView;
    private TextView okButton;
    private View.OnClickListener okListener;

    public ErrorDialog(@NonNull Context context) {
        super(context);
        // Requested before setContentView below, since the window feature has to be set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_error, null);
        titleView = content.findViewById(R.id.title);
        msgView = content.findViewById(R.id.msg);
        okButton = content.findViewById(R.id.okBtn);
        // Clicks reach onClick only from the OK view wired here.
        okButton.setOnClickListener(this);

        setContentView(content);
    }

    public void setHeading(String heading) {
        titleView.setText(heading);
    }

    public void setMessageText(String text) {
        msgView.setText(text);
    }

    public void setOnOkClickListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }

    public void setOkText(String text) {
        okButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okBtn) {
            // The listener runs before dismiss(), so it acts while the dialog is still showing;
            // with no listener OK just dismisses.
            if (okListener != null) {
                okListener.onClick(v);
            }
            dismiss();
        }
    }
}
