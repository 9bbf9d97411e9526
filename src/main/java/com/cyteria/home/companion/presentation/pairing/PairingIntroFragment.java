/*
 * Intro screen of pairing. When its arguments carry a StepIndication it fills the step-progress
 * toolbar and wires that toolbar's back button. The continue button asks the activity's presenter
 * to refresh, and the back button hands off to the activity's back handling.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;

public class PairingIntroFragment extends BaseFragment implements View.OnClickListener {

    private View continueButton;
    private StepsIndicationToolbar stepsToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pairing_intro, container, false);
        continueButton = root.findViewById(R.id.continueBtn);
        stepsToolbar = root.findViewById(R.id.stepsIndicatorToolbar);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a step indication, the progress row stays empty and the toolbar's back button
        // gets no listener.
        if (getArgs() != null && getArgs().containsKey("extra_step_indication")){
            StepIndication stepIndication = (StepIndication) getArgs().getSerializable("extra_step_indication");
            stepsToolbar.setProgress(stepIndication.getCurrentStep() , stepIndication.getTotalSteps());
            stepsToolbar.setOnBackClickedListener(this);
        }
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.continueBtn:
                // The same presenter call that the activity makes when it is opened with the gen1
                // extra.
                getPairingActivity().getFlow().refresh();
                break;
            case R.id.backButton:
                // Goes through PairingActivity.onBackPressed, so the back-stack rules there apply.
                getActivity().onBackPressed();
        }
    }

    private PairingActivity getPairingActivity() {
        // The cast assumes that this fragment is hosted only by PairingActivity.
        return (PairingActivity) getActivity();
    }
}
