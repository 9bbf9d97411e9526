/*
 * Shows the message-sent layout as a dialog fragment whose OK button dismisses it, and passes each
 * dismissal to an optional listener before the fragment's own dismissal handling runs.
 */
package com.cyteria.home.companion.presentation.support;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.gen2.R;

/**
 * Tells the user the support ticket was sent; its button closes it.
 */
public class MessageSentDialogFragment extends DialogFragment {
    /**
     * Null until setOnDismissListener is called; it is a plain field, so nothing here restores it
     * when the fragment is created again.
     */
    private DialogInterface.OnDismissListener dismissListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message_sent, container, false);
        view.findViewById(R.id.okBtn).setOnClickListener(v -> dismiss());
        return view;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener runs before super.onDismiss, and a null listener is simply skipped.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }
}
