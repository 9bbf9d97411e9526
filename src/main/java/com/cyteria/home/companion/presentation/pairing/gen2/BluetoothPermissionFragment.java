/*
 * A full-screen dialog without a title that asks the user to switch Bluetooth on. Its allow button
 * launches the system enable-Bluetooth request, and the dialog closes itself only when that
 * request comes back with RESULT_OK. A listener set from outside is told about every dismiss
 * before the superclass handles it.
 */
package com.cyteria.home.companion.presentation.pairing.gen2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.gen2.R;

public class BluetoothPermissionFragment extends DialogFragment {

    private TextView allowButton;
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the full-screen
        // no-title style to apply.
        setStyle(STYLE_NO_TITLE, R.style.NoTitleFullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_permission, container, false);
        // The button is found here, but its listener is attached in onActivityCreated, after the
        // view exists.
        allowButton = view.findViewById(R.id.allowBluetoothButton);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        allowButton.setOnClickListener(v -> requestBluetoothEnable(v));
    }

    private void requestBluetoothEnable(View v) {
        // Request code 66 is the value onActivityResult matches to recognise this request's
        // answer.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 66);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Close once the user has switched Bluetooth on
        if (requestCode == 66) {
            // If the user declines, the dialog stays open.
            if (resultCode == Activity.RESULT_OK) {
                dismiss();
            }
        }
        // The superclass gets the result in every case, whether or not the dialog was dismissed.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Optional; without it, dismissing only runs the superclass behaviour.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Null check, since setDismissListener may never be called.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }
}
