/*
 * Shows the screen asking the user to join a usable Wi-Fi network during pairing, and moves the
 * pairing flow on as soon as the view model reports that the current Wi-Fi is usable. The view
 * model's LiveData drives progress through onChanged, while two buttons either swap in a more-info
 * panel or open the system Wi-Fi settings. A back-press callback first closes the more-info panel
 * and only on a second press leaves the screen. The action bar's up arrow is tinted black while
 * the fragment is resumed and white again when it pauses.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;

public class ValidWifiRequiredFragment extends BaseFragment implements View.OnClickListener, Observer<Boolean> {

    //views
    private View noWifiLayout;
    private View moreInfoLayout;
    private View moreInfoButton;
    private View wifiSettingsButton;
    private TextView descriptionText;

    //viewModel
    private WifiRequiredViewModel viewModel;
    private OnBackPressedCallback backCallback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_valid_wifi_required, container, false);

        noWifiLayout = root.findViewById(R.id.layoutNoWifi);
        moreInfoLayout = root.findViewById(R.id.layoutMoreInfo);
        moreInfoButton = root.findViewById(R.id.moreInfoBtn);
        wifiSettingsButton = root.findViewById(R.id.wifiSettingsBtn);
        descriptionText = root.findViewById(R.id.descriptionText);

        //Android 9 (API 28) and above get their own description text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            descriptionText.setText(R.string.invalid_wifi_text28);
        } else {
            descriptionText.setText(R.string.invalid_wifi_text);
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keyed to this fragment, so the view model lives as long as the fragment and not the
        // whole activity.
        viewModel = new ViewModelProvider(this, requireActivity().getDefaultViewModelProviderFactory()).get(WifiRequiredViewModel.class);

        moreInfoButton.setOnClickListener(this);
        wifiSettingsButton.setOnClickListener(this);

        // Bound to the view lifecycle, so updates stop when the view is destroyed and resume with
        // the latest value when it is recreated.
        viewModel.getWifiUsable().observe(getViewLifecycleOwner(), this);

        // Enabled from the start, so it takes every back press while this fragment is active. If
        // the more-info panel is open, a press only returns to the no-Wi-Fi panel.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (moreInfoLayout.getVisibility() == View.VISIBLE) {
                    moreInfoLayout.setVisibility(View.GONE);
                    noWifiLayout.setVisibility(View.VISIBLE);
                } else {
                    backCallback.setEnabled(false); //disabling prevents recursive calls since we ourselves call back()
                    ((BaseActivity) requireActivity()).getSupportActionBar().hide(); //make sure we hide actionbar
                    requireActivity().onBackPressed();
                }
            }
        };

        // Registered with this fragment as owner, so the dispatcher drops the callback when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moreInfoBtn:
                noWifiLayout.setVisibility(View.GONE);
                moreInfoLayout.setVisibility(View.VISIBLE);
                break;

            // After the user changes networks and comes back, the observed LiveData reports the
            // new state and can trigger proceed().
            case R.id.wifiSettingsBtn:
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onChanged(Boolean wifiUsable) {
        handleWifiState(wifiUsable);
    }

    /**
     * Only a true value advances the flow. False leaves the user on this screen to fix the
     * connection.
     */
    public void handleWifiState(Boolean wifiUsable) {
        if (wifiUsable) {
            ((PairingActivity) getActivity()).getFlow().proceed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarColor(R.color.black);
    }


    @Override
    public void onPause() {
        // Runs before super.onPause() so the white arrow is back in place before the next screen
        // shows.
        setActionBarColor(R.color.white);
        super.onPause();
    }

    /**
     * SRC_ATOP paints the colour only where the arrow drawable is opaque, so the arrow keeps its
     * shape and only changes colour.
     */
    private void setActionBarColor(int colorRes) {

        final Drawable upArrow = ContextCompat.getDrawable(getActivity(), com.google.android.material.R.drawable.abc_ic_ab_back_material);

        int color = ContextCompat.getColor(getActivity(), colorRes);
        upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ((BaseActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }
}
