/*
 * Gives subclasses a titleless, non-cancelable dialog with a transparent window; its click handler
 * closes the dialog on the dismiss button and then notifies an optional listener.
 */
package com.cyteria.home.companion.presentation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.gen2.R;

/**
 * Base class for any dialogs that dismiss when clicking a {@code dismissButton}.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    protected Listener listener;

    public BaseDialog(@NonNull Context context) {
        super(context);
        // This must run before any content is set, which subclasses do only after this constructor
        // returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dismissButton) {
            // Dismisses first, then notifies; clicks from any other id are ignored here and left
            // to subclasses.
            dismiss();
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onReportFalseAlarm();

        void onDismiss();
    }
}
