/*
 * Shows the room-learning screen for one paired device and the signed-in user, both read from the
 * fragment arguments. The device is handed to the view model, whose learning-status LiveData keeps
 * the action-bar title set to the device name. When the status leaves "learning", the observer
 * closes any open info dialog and asks a MultipleDevicesFragment parent to clear its child
 * screens. A read-more button opens a non-cancelable info dialog with its own close button. A
 * support button sends the activity back to its main screen.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.cyteria.home.companion.presentation.multipledevices.Resettable;

public class RoomLearningFragment extends BaseFragment implements View.OnClickListener, Resettable {

    private RoomLearningViewModel viewModel;
    private Dialog moreInfoDialog;
    private View supportButton;
    private View readMoreButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_room_learning, container, false);

        supportButton = root.findViewById(R.id.supportBtn);
        readMoreButton = root.findViewById(R.id.readMoreBtn);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        supportButton.setOnClickListener(this);
        readMoreButton.setOnClickListener(this);

        PairedDevice device = null;
        AuthUser user = null;

        // Both arguments are optional. A missing key leaves the value null, and the view model is
        // then simply not given it.
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            device = (PairedDevice) getArgs().getSerializable("extra_device");
        }

        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }

        // The view model factory comes from the application object, so the tracker it supplies is
        // shared with the rest of the app.
        ViewModelProvider.Factory factory =
                ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getRoomLearningPresenter();

        viewModel = ViewModelProviders.of(this, factory).get(RoomLearningViewModel.class);

        if (user != null) {
            viewModel.setUser(user);
        }

        // setDevice posts the value, so getDevice() can still return null until the main thread
        // handles the post. The learning-status stream starts only after that.
        if (device != null) {
            viewModel.setDevice(device);
        }

        viewModel.getLearningStatus().observe(getViewLifecycleOwner(), new Observer<DeviceState>() {
            @Override
            public void onChanged(DeviceState status) {
                handleLearningStatus(status);
            }

            // The title is refreshed on every status update because reset() in onResume can run
            // before the posted device arrives and set a null title.
            public void handleLearningStatus(DeviceState status) {
                if (viewModel.getDevice() != null) {
                    showDeviceName(viewModel.getDevice().getDisplayName());
                }
                // once learning is complete, dialog is dismissed
                if (status != null && !"learning".equals(status.getStatus())) {
                    dismissDialog();
                }
            }
        });
    }

    private void dismissDialog() {
        if (moreInfoDialog != null) {
            moreInfoDialog.dismiss();
            moreInfoDialog = null;
        }
        // When hosted by a MultipleDevicesFragment, finishing learning also asks the parent to
        // clear its stacked child screens.
        Fragment parent = getParentFragment();
        if (parent instanceof MultipleDevicesFragment) {
            ((MultipleDevicesFragment) parent).clearChildScreens();
        }
    }

    @Override
    public void onDestroyView() {
        // An open info dialog closes with the view, so its window does not outlive the activity.
        if (moreInfoDialog != null) {
            moreInfoDialog.dismiss();
            moreInfoDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        reset();
    }


    /**
     * Called when this screen returns to the front of the parent's stack, where onResume may not
     * run, so the title is restored here as well.
     */
    @Override
    public void onBackToFront() {
        super.onBackToFront();
        reset();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.readMoreBtn:
                showMoreInfoDialog();
                break;
            case R.id.supportBtn:
                ((MainActivity)getActivity()).returnToMainScreenAndRefresh();
                break;
        }
    }

    private void showMoreInfoDialog() {
        // Opens at most one dialog at a time, because a second tap is ignored while the field is
        // set.
        if (moreInfoDialog == null) {
            moreInfoDialog = new Dialog(getActivity());
            moreInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (moreInfoDialog.getWindow() != null) {
                moreInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Not cancelable, so back presses and outside taps do not close it. Only the close
            // button, dismissDialog or onDestroyView does.
            moreInfoDialog.setCancelable(false);

            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View contentView = inflater.inflate(R.layout.dialog_learning_mode_more, null);
            View closeModeMore = contentView.findViewById(R.id.btnClose);
            closeModeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreInfoDialog.dismiss();
                    // Clearing the field lets the next read-more tap build a new dialog.
                    moreInfoDialog = null;
                }
            });
            moreInfoDialog.setContentView(contentView);
            moreInfoDialog.show();
        }
    }

    @Override
    public void reset() {
        // With no device set yet, the name is null and the title is cleared until the status
        // observer supplies it.
        String name = currentDeviceName();
        showDeviceName(name);
    }

    private void showDeviceName(String name) {
        MainActivity activity = ((MainActivity) getActivity());
        activity.setActionBarTitle(name);
    }

    private String currentDeviceName() {
        PairedDevice currentDevice = viewModel.getDevice();
        return currentDevice != null ? currentDevice.getDisplayName() : null;
    }
}
