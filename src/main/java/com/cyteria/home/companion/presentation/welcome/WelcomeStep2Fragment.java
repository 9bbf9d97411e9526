/*
 * The second welcome step: its one connect button asks the host IntroActivity to move on to the
 * sign-in/sign-up choice screen.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;

public class WelcomeStep2Fragment extends BaseFragment implements View.OnClickListener {

    private View connectButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_welcome_step_2, container, false);
        connectButton = view.findViewById(R.id.btnConnect);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        connectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The host must be IntroActivity for this cast to succeed.
            case R.id.btnConnect:
                ((IntroActivity) getActivity()).showSignInSignUpScreen();
                break;
        }
    }
}
