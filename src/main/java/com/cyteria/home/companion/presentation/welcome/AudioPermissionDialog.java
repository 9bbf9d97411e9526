/*
 * A full-screen dialog whose single button asks the system for RECORD_AUDIO permission on behalf
 * of the host activity. The button is found in onCreateView and wired in onActivityCreated. A
 * click starts the permission request, and dismissal is forwarded to an optional listener. A
 * back-key release goes to the activity rather than closing the dialog.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.gen2.R;

public class AudioPermissionDialog extends DialogFragment implements View.OnClickListener {

    private View allowButton;
    private OnDismissListener dismissListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_audio_permission, container, false);
        allowButton = view.findViewById(R.id.allowPermissionBtn);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the theme is in place before onCreateDialog runs.
        setStyle(STYLE_NO_TITLE, R.style.NoTitleFullScreenDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already assigned the button by the time this runs.
        allowButton.setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Optional listener, invoked before the superclass finishes dismissing.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allowPermissionBtn:
                requestAudioPermission();
                break;
        }
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            // Applied in onStart because the dialog window only exists after the dialog has been
            // created.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The request is made on the activity through ActivityCompat, so the grant result is delivered
     * to the activity's onRequestPermissionsResult, not to this fragment; 66 is the request code
     * passed with it.
     */
    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.RECORD_AUDIO},
                66);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back-key release is consumed and sent to the activity; other keys return false and
        // fall through to default dialog handling.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                    return true;
                }
            }
            return false;
        });
        return dialog;
    }
}
