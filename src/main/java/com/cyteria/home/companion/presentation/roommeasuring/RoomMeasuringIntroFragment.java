/*
 * Intro screen of room measuring. A button moves on, and when a step indication is passed in, a
 * toolbar shows progress and offers back and skip. All clicks go to onClick, which reports through
 * the activity's RoomRequestListener: the button reports success with the paired device, skip
 * reports failure, and back performs the activity's back press.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.pairing.StepIndication;
import com.cyteria.home.companion.presentation.pairing.StepsIndicationToolbar;

public class RoomMeasuringIntroFragment extends BaseFragment implements View.OnClickListener {
    private StepsIndicationToolbar stepsToolbar;
    private View selectRoomTypeButton;
    private PairedDevice device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_measure_intro, container, false);
        selectRoomTypeButton = view.findViewById(R.id.selectRoomTypeBtn);
        stepsToolbar = view.findViewById(R.id.stepsIndicatorToolbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectRoomTypeButton.setOnClickListener(this);
        // Both arguments are optional. Without extra_device, device stays null; without
        // extra_step_indication, the toolbar gets no progress and no listeners.
        if (getArgs() != null) {
            if (getArgs().containsKey("extra_device")) {
                device = (PairedDevice) getArgs().getSerializable("extra_device");
            }

            if (getArgs().containsKey("extra_step_indication")) {
                StepIndication stepIndication = (StepIndication) getArgs().getSerializable("extra_step_indication");
                stepsToolbar.setProgress(stepIndication.getCurrentStep(), stepIndication.getTotalSteps());
                stepsToolbar.setOnBackClickedListener(this);
                stepsToolbar.setOnSkipClickedListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The activity must implement RequestListenerProvider, or this cast throws.
        RoomRequestListener listener =
                ((RequestListenerProvider) getActivity()).getRequestListener();
        switch (v.getId()) {
            case R.id.selectRoomTypeBtn:
                // Passes device as read from the arguments, which may be null, with null as the
                // second argument.
                listener.onSuccess(device, null);
                break;
            case R.id.skipButton:
                listener.onFailure();
                break;
            case R.id.backButton:
                getActivity().onBackPressed();
                break;
        }
    }
}
