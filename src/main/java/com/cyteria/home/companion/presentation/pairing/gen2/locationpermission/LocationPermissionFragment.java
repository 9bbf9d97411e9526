/*
 * Screen step of the pairing flow that moves on only once fine location permission is granted and
 * the location service is on. Each resume runs updateButtonText, which checks permission first and
 * the service second: it labels the button for whichever is missing, or advances the flow when
 * neither is. A tap acts on the same two checks, either requesting the permission or opening the
 * system location settings. A granted permission and a switched-on location service both lead back
 * to proceedWhenReady. That method posts the move to the next step, and the move happens only if
 * this fragment is still resumed.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.locationpermission;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;

public class LocationPermissionFragment extends BaseFragment implements View.OnClickListener {
    private LocationPermissionViewModel viewModel;
    private TextView allowPermissionButton;
    /**
     * One observer however often the step resumes with location off: LiveData adds an observer it
     * already holds only once.
     */
    private final Observer<Boolean> locationObserver = this::onLocationStateChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_location_permission, container, false);
        allowPermissionButton = view.findViewById(R.id.allowPermissionBtn);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because onClick and onResume both read viewModel,
        // and onResume only runs after this point.
        viewModel = new ViewModelProvider(this, requireActivity().getDefaultViewModelProviderFactory()).get(LocationPermissionViewModel.class);
        allowPermissionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.allowPermissionBtn) {
            // Checks run in the same order as updateButtonText, so a tap always does what the
            // button label says.
            if (viewModel.isLocationPermissionMissing()) {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                // Request code 10 must match the check in onRequestPermissionsResult, or the
                // answer is ignored.
                requestPermissions(permissions, 10);
            } else if (viewModel.isLocationDisabled()) {
                // On returning from settings, onResume checks again, and the location observer may
                // also fire once the service is switched on.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                proceedWhenReady();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateButtonText();
    }

    private void observeLocationState() {
        // Bound to the view lifecycle, so the registration ends when the view is destroyed.
        viewModel.observeLocationEnabled().observe(getViewLifecycleOwner(), locationObserver);
    }

    private void onLocationStateChanged(Boolean locationEnabled) {
        // A false value is ignored: the button already offers the settings screen.
        if (locationEnabled) proceedWhenReady();
    }

    private void updateButtonText() {
        if (viewModel.isLocationPermissionMissing()) {
            allowPermissionButton.setText(R.string.allow_location);

        } else if (viewModel.isLocationDisabled()) {
            allowPermissionButton.setText(R.string.open_location_settings);
            // If the LiveData already holds true, the observer receives it as soon as it is active
            // and the step advances.
            observeLocationState();

        } else {
            // Both checks pass, so the step advances without waiting for a tap.
            proceedWhenReady();
        }
    }

    private void proceedWhenReady() {
        // Posting defers nextStep until the current callback, such as onResume or the permission
        // result, has returned.
        allowPermissionButton.post(this::goToNextStep);
    }

    private void goToNextStep() {
        // Only the step on screen moves the flow on: a second post (the observer and a resume both
        // firing) finds this step already replaced.
        if (isResumed()) ((PairingActivity)getActivity()).getFlow().nextStep();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request that is interrupted returns an empty grantResults and fails the length check,
        // which leaves the screen as it was.
        if (requestCode == 10 && grantResults.length == 1) {
            boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                // A denial leaves the button as it was, so the next tap asks again.
                updateButtonText();
            }
        }
    }
}
