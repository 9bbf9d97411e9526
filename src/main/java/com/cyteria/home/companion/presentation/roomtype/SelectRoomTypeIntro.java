/*
 * Intro screen for the room type step of pairing, which reads the device and an optional step
 * indication from its arguments. The select button and the toolbar's skip control both report to
 * the one onClick, which tells them apart by view id. Either way it forwards the stored device to
 * the host PairingActivity's flow. Progress and the skip control are wired only when
 * "extra_step_indication" is present, so without it only the select path can fire.
 */
package com.cyteria.home.companion.presentation.roomtype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;
import com.cyteria.home.companion.presentation.pairing.StepIndication;
import com.cyteria.home.companion.presentation.pairing.StepsIndicationToolbar;

/**
 * Intro step of room type selection. The select button opens the full list, and skip goes on
 * with no room type, so the device keeps the one it has.
 */
public class SelectRoomTypeIntro extends BaseFragment implements View.OnClickListener {

    private PairedDevice device;
    private View selectButton;
    private StepsIndicationToolbar stepsToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_room_type_intro, container, false);
        selectButton = view.findViewById(R.id.selectRoomTypeBtn);
        stepsToolbar = view.findViewById(R.id.stepsIndicatorToolbar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the arguments are read, so the select button works even with no arguments;
        // the device then stays null and is passed on as null.
        selectButton.setOnClickListener(this);
        if (getArgs() != null) {
            if (getArgs().containsKey("extra_device")) {
                device = (PairedDevice) getArgs().getSerializable("extra_device");
            }
            if (getArgs().containsKey("extra_step_indication")) {
                StepIndication indication = (StepIndication) getArgs().getSerializable("extra_step_indication");
                // With an indication holding step 3 of 5, the toolbar shows that progress; the
                // back button is hidden at this step.
                stepsToolbar.setProgress(indication.getCurrentStep(), indication.getTotalSteps());
                stepsToolbar.hideBackButton();
                // This fragment becomes the skip handler, so a skip click arrives in onClick as a
                // view with the skipButton id.
                stepsToolbar.setOnSkipClickedListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selectRoomTypeBtn:
                ((PairingActivity) getActivity()).getFlow().openRoomTypeSelection(device);
                break;

            // Reached from the toolbar's skip view; null is passed as the room type.
            case R.id.skipButton:
                ((PairingActivity) getActivity()).getFlow().setRoomType(device, null);
                break;
        }
    }
}
