/*
 * The first intro screen. Learn-more asks the host IntroActivity to show the learn-more screen,
 * and continue advances to the second welcome step. Buttons are found in onCreateView and wired in
 * onActivityCreated.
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

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    private View continueButton;
    private View learnMoreButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        continueButton = view.findViewById(R.id.btnContinue);
        learnMoreButton = view.findViewById(R.id.btnLearnMore);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        continueButton.setOnClickListener(this);
        learnMoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both branches cast the host to IntroActivity, so this fragment can only run inside
            // that activity.
            case R.id.btnLearnMore:
                ((IntroActivity) getActivity()).showLearnMoreScreen();
                break;
            case R.id.btnContinue:
                ((IntroActivity) getActivity()).showWelcomeStep2Screen();
                break;
        }
    }
}
