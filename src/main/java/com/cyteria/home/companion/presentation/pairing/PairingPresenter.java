/*
 * Drives the pairing screens. Each show method swaps the content fragment in the view through
 * replaceFragmentContent, sets scrolling and action-bar visibility, and passes arguments in a
 * Bundle. The steps list fixes a four-step progress indicator, and each listed screen gets a
 * StepIndication made from the list size and its own 1-based position. nextStep checks location
 * permission and service first, then the current Wi-Fi, before it reaches the Wi-Fi credentials
 * screen. submitCredentials moves on to a loader, finishWithDevice stores the device in the view
 * model and opens the room-type intro, and connectDevice opens room measuring.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.pairing.LocationStateMonitor;
import com.cyteria.home.companion.pairing.WifiStateChecker;
import com.cyteria.home.companion.pairing.esp.WifiStateMonitor;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.device.RoomType;
import com.cyteria.home.companion.presentation.pairing.gen2.InstallationStepsFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.locationpermission.LocationPermissionFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingConnectionLoaderFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingGen2Fragment;
import com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired.ValidWifiRequiredFragment;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasuringIntroFragment;
import com.cyteria.home.companion.presentation.roomtype.SelectRoomTypeFragment;
import com.cyteria.home.companion.presentation.roomtype.SelectRoomTypeIntro;
import com.cyteria.home.companion.presentation.support.SupportFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class PairingPresenter extends PairingNavigator {
    /**
     * The order here sets each screen's progress number: PairingIntroFragment is index 0, so it is
     * step 1 of 4, and RoomMeasuringIntroFragment is index 3, so it is step 4 of 4.
     */
    private ArrayList<Class> steps = new ArrayList<>(Arrays.asList(PairingIntroFragment.class,
                                                                   PairingGen2Fragment.class,
                                                                   SelectRoomTypeIntro.class,
                                                                   RoomMeasuringIntroFragment.class));
    private final WifiStateChecker wifiChecker;
    private final LocationStateMonitor locationMonitor;
    private final WifiStateMonitor wifiMonitor;
    private final PairingViewModel viewModel;

    public PairingPresenter(PairingView view, WifiStateMonitor wifiMonitor, WifiStateChecker wifiChecker,
                            LocationStateMonitor locationMonitor, PairingViewModel viewModel,
                            AuthUser user) {
        super(view, user);
        this.wifiChecker = wifiChecker;
        this.locationMonitor = locationMonitor;
        this.wifiMonitor = wifiMonitor;
        this.viewModel = viewModel;
    }

    public void showInstallationSteps() {
        view.setScrollable(false);
        // InstallationStepsFragment is not in steps, so it gets no step indication, and its title
        // and subtitle are empty.
        view.replaceFragmentContent(InstallationStepsFragment.class, null,
                                    true, true, null,
                                    "", "");
    }

    public void showPairingIntro() {
        view.setScrollable(false);
        Bundle bundle = new Bundle();
        // indexOf gives 0 for the intro, and adding 1 makes the position 1-based, so the indicator
        // reads 1 of 4.
        bundle.putSerializable("extra_step_indication",
                               new StepIndication(steps.size(),
                                                  steps.indexOf(PairingIntroFragment.class) + 1));
        view.replaceFragmentContent(PairingIntroFragment.class, null,
                                    true, true, bundle,
                                    "", "");
    }

    public void refresh() {
        nextStep();
    }

    public void nextStep() {
        // Restores the action bar that later screens hide; if the flow reaches showPairingGen2,
        // that method hides it again.
        view.getSupportActionBar().show();
        // Location comes first: a missing permission or a disabled location service leads to the
        // permission screen before Wi-Fi is examined at all.
        if (locationMonitor.needsLocationPermission() || locationMonitor.isLocationServiceDisabled()) {
            showLocationPermission();
        } else {
            // With location in order, the current connection info decides between the Wi-Fi error
            // screen and the credentials screen.
            if (wifiChecker.isNotUsable(wifiMonitor.getConnectionInfo())) {
                showValidWifiRequired();
            } else {
                showPairingGen2();
            }
        }
    }

    /**
     * Same as the second half of nextStep, but without the location checks.
     */
    public void proceed() {
        if (wifiChecker.isNotUsable(wifiMonitor.getConnectionInfo())) {
            showValidWifiRequired();
        } else {
            showPairingGen2();
        }
    }

    public void finishFlow() {
        showPairingGen2();
    }

    public void openSupport() {
        Bundle args = new Bundle();
        // putParcelable means AuthUser must implement Parcelable; the support title comes from a
        // string resource.
        args.putParcelable("extra_user", user);
        view.replaceFragmentContent(SupportFragment.class, null, true, true, args,
                                    view.getString(R.string.bottom_bar_support), "");
    }

    public void resetPairingUi() {
        // Returns to the intro entry, then clears the action-bar title and turns scrolling off.
        popToPairingIntro();
        view.getSupportActionBar().setTitle("");
        view.setScrollable(false);
    }

    public void popToPairingIntro() {
        FragmentManager supportFragmentManager = view.getSupportFragmentManager();
        // On an empty back stack there is nothing to pop, so the call is skipped.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            // Flag 0 pops every entry above the one named with the intro's class name and keeps
            // that entry; if no entry has that name, nothing is popped.
            supportFragmentManager.popBackStackImmediate(PairingIntroFragment.class.getName(), 0);
        }
    }

    public void showPairingGen2() {
        // Popping first removes any permission or error screen left from earlier checks, so they
        // do not pile up under the credentials screen.
        popToPairingIntro();
        String title = view.getString(R.string.wifi_connection);
        view.setScrollable(true);
        view.getSupportActionBar().hide();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_step_indication",
                               new StepIndication(steps.size(),
                                                  steps.indexOf(PairingGen2Fragment.class) + 1));
        view.replaceFragmentContent(PairingGen2Fragment.class, null,
                                    true, true, bundle,
                                    title, "");
    }

    public void submitCredentials(WifiCredentials credentials) {
        Bundle bundle = new Bundle();
        // The loader reuses PairingGen2Fragment's position, so the indicator stays at step 2 of 4
        // while connecting.
        bundle.putSerializable("extra_step_indication",
                               new StepIndication(steps.size(),
                                                  steps.indexOf(PairingGen2Fragment.class) + 1));
        // The credentials travel as a Serializable extra, so WifiCredentials must implement
        // Serializable.
        bundle.putSerializable("extra_wifi_credentials", credentials);
        view.replaceFragmentContent(PairingConnectionLoaderFragment.class, null,
                                    true, true, bundle,
                                    "", "");
    }

    public void showLocationPermission() {
        // Each time a check fails, the same pop runs, so repeated failures show one permission
        // screen instead of a stack of them.
        popToPairingIntro();
        view.replaceFragmentContent(LocationPermissionFragment.class, null,
                                    true, true, null,
                                    "", "");
    }

    public void showValidWifiRequired() {
        popToPairingIntro();
        view.replaceFragmentContent(ValidWifiRequiredFragment.class, null,
                                    true, true, null,
                                    "", "");
    }

    public void finishWithDevice(PairedDevice device) {
        // The device is stored in the shared view model first, and the same device is then passed
        // on as an argument to the room-type intro.
        viewModel.setDevice(device);
        showSelectRoomType(device);
    }

    @Override
    public void connectDevice(AuthUser user, PairedDevice device, boolean allowRestartLearning) {
        view.getSupportActionBar().hide();
        view.setScrollable(false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", device);
        bundle.putParcelable("extra_user", user);
        // RoomMeasuringIntroFragment is the last entry in steps, giving step 4 of 4.
        bundle.putSerializable("extra_step_indication",
                               new StepIndication(steps.size(),
                                                  steps.indexOf(RoomMeasuringIntroFragment.class) + 1));
        view.replaceFragmentContent(RoomMeasuringIntroFragment.class, null,
                                    true, true, bundle,
                                    "", "");
    }

    public boolean keepInBackStack(BaseFragment fragment) {
        // Returns false for exactly these four screens and true for every other fragment.
        return !(fragment.getClass().equals(PairingIntroFragment.class) ||
                 fragment.getClass().equals(LocationPermissionFragment.class) ||
                 fragment.getClass().equals(ValidWifiRequiredFragment.class) ||
                 fragment.getClass().equals(RoomMeasuringIntroFragment.class));
    }

    public void showSelectRoomType(PairedDevice device) {
        popFragment();
        view.getSupportActionBar().hide();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", device);
        bundle.putSerializable("extra_step_indication",
                               new StepIndication(steps.size(),
                                                  steps.indexOf(SelectRoomTypeIntro.class) + 1));
        view.replaceFragmentContent(SelectRoomTypeIntro.class, null,
                                    true, true, bundle,
                                    "", "");
    }

    public void openRoomTypeSelection(PairedDevice device) {
        showRoomTypeFragment(device);
    }

    public void showRoomTypeFragment(PairedDevice device) {
        view.getSupportActionBar().show();
        String title = view.getString(R.string.room_type_title);
        Bundle argument = new Bundle();
        argument.putSerializable("extra_device", device);
        view.replaceFragmentContent(SelectRoomTypeFragment.class, null, true, true, argument, title, "");
    }

    public void setRoomType(PairedDevice device, RoomType roomType) {
        // The user passed on is the presenter's stored user, not a parameter of this method.
        openDeviceName(device, user, roomType, 2);
    }

    public boolean isSelectRoomTypeStep(BaseFragment fragment) {
        // Class equality means a subclass of SelectRoomTypeIntro does not count as this step.
        return fragment.getClass().equals(SelectRoomTypeIntro.class);
    }
}
