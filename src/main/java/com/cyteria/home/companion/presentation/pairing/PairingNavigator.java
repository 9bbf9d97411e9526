/*
 * Pairing navigation that implements the device callback, device action and room request
 * interfaces. It either pushes a fragment through the PairingView with a Bundle of arguments, or
 * ends the activity with one of PairingActivity's result codes. Several interface methods have
 * empty bodies here. The view and the user are fixed at construction and protected so that
 * subclasses can reach them.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.device.AddCaregiverFragment;
import com.cyteria.home.companion.presentation.device.DeviceActions;
import com.cyteria.home.companion.presentation.device.DeviceCallbacks;
import com.cyteria.home.companion.presentation.device.DeviceNameFragment;
import com.cyteria.home.companion.presentation.device.RoomType;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasuringFragment;
import com.cyteria.home.companion.presentation.roommeasuring.RoomRequestListener;

public class PairingNavigator implements DeviceCallbacks, DeviceActions, RoomRequestListener {

    protected final PairingView view;
    protected final AuthUser user;

    public PairingNavigator(PairingView pairingView,
                            AuthUser user) {
        this.view = pairingView;
        this.user = user;
    }

    @Override
    public void connectDevice(AuthUser user, PairedDevice device, boolean firstDevice) {
    }

    @Override
    public void onSuccess(PairedDevice device, AuthUser user) {
        // The next step is marked scrollable, then room measuring opens with the device and the
        // given user, falling back to the constructor's user when the given one is null.
        view.setScrollable(true);
        String title = view.getString(R.string.room_measuring);
        Bundle args = new Bundle();
        args.putSerializable("extra_device", device);
        args.putParcelable("extra_user", user == null ? this.user : user);
        view.replaceFragmentContent(RoomMeasuringFragment.class, null, true, true, args, title, "");
    }

    @Override
    public void onFailure() {
        view.finishWithResult(PairingActivity.RESULT_FAILED);
    }

    @Override
    public void onRetry() {
        view.finishWithResult(PairingActivity.RESULT_RETRY);
    }

    @Override
    public void onAddRequested() {

    }

    public void openDeviceName(PairedDevice pairedDevice, AuthUser user, RoomType roomType, int type) {
        Bundle args = new Bundle();
        args.putSerializable("extra_device", pairedDevice);
        args.putParcelable("extra_user", user);
        // The flow type is passed through unchanged. The room type is added only when it is
        // non-null, so for null the fragment finds no such key.
        args.putInt("EXTRA_FLOW_TYPE", type);
        if (roomType != null) args.putSerializable("EXTRA_SELECTED_ROOM_TYPE", roomType);
        String title = view.getString(R.string.device_name);
        view.replaceFragmentContent(DeviceNameFragment.class, null, true, true, args, title, "");
    }

    @Override
    public void openCaregiver(PairedDevice pairedDevice, AuthUser user, ContactInfo existingContact,
                          int priority, boolean isFirstTime) {
        Bundle args = new Bundle();
        args.putSerializable("extra_device", pairedDevice);
        args.putParcelable("extra_user", user);
        // The priority is stored as a boxed Integer through putSerializable, not through putInt.
        args.putSerializable("EXTRA_PRIORITY", priority);
        String title = view.getString(R.string.add_caregiver);
        // An existing contact switches the title to update and adds the EXTRA_CAREGIVER argument.
        // The first-time flag is written only when true, so otherwise the key is absent.
        if (existingContact != null){
            args.putSerializable("EXTRA_CAREGIVER", existingContact);
            title = view.getString(R.string.update_caregiver);
        }
        if(isFirstTime){
            args.putBoolean("EXTRA_FIRST_CAREGIVER_FLOW", true);
        }
        view.replaceFragmentContent(AddCaregiverFragment.class, null, true, true, args, title, "");
    }

    @Override
    public void onCancel() {
    }

    public void popFragment() {
        FragmentManager manager = view.getSupportFragmentManager();
        // Pops back to and including the first entry, clearing the back stack in one step. An
        // empty stack leaves it unchanged.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStackImmediate(first.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void finishWithSkip() {
        view.finishWithResult(PairingActivity.RESULT_SKIP);
    }
}
