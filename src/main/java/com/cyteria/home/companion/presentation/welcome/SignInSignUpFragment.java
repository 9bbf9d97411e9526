/*
 * The sign-in/sign-up choice screen. It obtains IntroViewModel through the application's shared
 * factory and hides the action bar. Either button first records in CompanionSettings that the user
 * has a device, then asks IntroActivity to show the login screen or the sign-up screen.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;

public class SignInSignUpFragment extends BaseFragment implements View.OnClickListener {

    private View signInButton;
    private View signUpButton;
    private IntroViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sign_in_sign_up, container, false);
        signUpButton = view.findViewById(R.id.btnSignUp);
        signInButton = view.findViewById(R.id.btnSignIn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application has to be CyteriaHomeCompanionApplication. The ViewModel is scoped to
        // this fragment, but it wraps the CompanionSettings held by the shared factory.
        IntroViewModelFactory factory = ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getWelcomePresenter();
        viewModel = ViewModelProviders.of(this, factory).get(IntroViewModel.class);

        // Casts to AppCompatActivity; the bar is hidden only when one exists.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                // The settings flag is written before navigation, on both branches.
                viewModel.getState().setUserHasDevice();
                ((IntroActivity) getActivity()).showLoginScreen();
                break;
            case R.id.btnSignUp:
                viewModel.getState().setUserHasDevice();
                ((IntroActivity) getActivity()).showSignUpScreen();
                break;
        }
    }
}
