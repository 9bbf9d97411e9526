/*
 * An intro screen with a start button and a close button that hides the host's action bar when
 * shown. Close hands control to the activity's back handling, and start asks PairingActivity's
 * flow to show the pairing intro. The casts need the host to be a BaseActivity that is also a
 * PairingActivity.
 */
package com.cyteria.home.companion.presentation.pairing.gen2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;

public class InstallationStepsFragment extends BaseFragment implements View.OnClickListener {
    private View startButton;
    private View closeButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installation_steps, container, false);
        startButton = view.findViewById(R.id.startBtn);
        closeButton = view.findViewById(R.id.close_btn);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).getSupportActionBar().hide();
        startButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the view id picks the action; any other id falls
        // through and does nothing.
        switch (v.getId()) {
            case R.id.close_btn:
                // Delegates to the activity's back handling, so where the user ends up depends on
                // the current back stack.
                getActivity().onBackPressed();
                break;
            case R.id.startBtn:
                ((PairingActivity) getActivity()).getFlow().showPairingIntro();
                break;
        }
    }
}
