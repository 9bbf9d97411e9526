/*
 * A full-screen dialog that sends the user to this app's system settings page and closes itself
 * once the host activity reports audio permission. The button is found in onCreateView and wired
 * in onActivityCreated. A click starts the settings activity. When the user returns, onResume
 * checks the permission and dismisses the dialog. onDismiss then forwards to an optional listener.
 * A back-key release is handed to the activity instead of cancelling the dialog.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.MainActivity;

public class AudioPermissionDeniedDialog extends DialogFragment implements View.OnClickListener {

    private View settingsButton;
    private DialogInterface.OnDismissListener dismissListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_audio_permission_denied, container, false);
        settingsButton = view.findViewById(R.id.settingsBtn);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before onCreateDialog builds the dialog, for the
        // full-screen no-title theme to apply.
        setStyle(STYLE_NO_TITLE, R.style.NoTitleFullScreenDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Safe to dereference here because onCreateView has already assigned the button.
        settingsButton.setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is optional and is called before the framework's own dismissal handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingsBtn:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package:<name>" URI points the settings intent at this app's own details
                // page.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 7);
                break;
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be MainActivity. This also runs on the first show, so if permission is
        // already granted the dialog closes at once.
        if (((MainActivity) getActivity()).hasAudioPermission()) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // The window exists only once the dialog has started, so the full-screen size is applied
        // here.
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the back-key release is consumed and passed to the activity, which keeps the dialog
        // from cancelling itself. Every other key event returns false and gets default handling.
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
