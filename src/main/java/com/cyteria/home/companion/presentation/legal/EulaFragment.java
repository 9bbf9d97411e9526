/*
 * Shows the EULA from a bundled asset page in a WebView. When the user agrees, it records
 * acceptance in the settings held by EulaViewModel and asks the host IntroActivity to show the
 * welcome screen. The view model comes from the application's getLegalPresenter factory.
 */
package com.cyteria.home.companion.presentation.legal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;

public class EulaFragment extends BaseFragment implements View.OnClickListener {

    View agreeButton;
    private WebView webView;
    private EulaViewModel viewModel;
    private ViewGroup eulaContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eula, container, false);

        agreeButton = view.findViewById(R.id.btnAgree);
        eulaContainer = view.findViewById(R.id.eulaContainer);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(EulaFragment.this, ((CyteriaHomeCompanionApplication) getActivity()
                .getApplication())
                .getLegalPresenter())
                .get(EulaViewModel.class);
        agreeButton.setOnClickListener(this);

        // The WebView is built with the application context and kept in a field, so the page is
        // created and loaded only when the field is still empty.
        if (webView == null) {
            webView = new WebView(getActivity().getApplicationContext());
            eulaContainer.addView(webView);
            webView.loadUrl("file:///android_asset/eula.html");
            // A transparent background lets the layout behind the page show through.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAgree) {
            // The cast expects the host to be IntroActivity; a detached fragment returns without
            // doing anything.
            IntroActivity activity = (IntroActivity) getActivity();

            if (activity == null) {
                return;
            }

            // Acceptance is stored before navigating on to the welcome screen.
            viewModel.getSettings().setEulaAccepted();
            activity.showWelcomeScreen();
        }
    }
}
