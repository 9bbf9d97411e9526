/*
 * Runs and displays the pairing itself. On setup it reads the step indication and the Wi-Fi
 * credentials from the arguments, then hands the credentials to PairingViewModel and observes its
 * progress. A progress update that carries a stage shows the stage's position among the four
 * listed stages. An update without a stage is final: on success the stage display is hidden and a
 * success dialog appears, whose Done button hands the paired device to the flow. On failure a
 * connection-failed dialog appears, offering to end the flow or to open support. Back, whether
 * from the toolbar or the system, cancels pairing, stops observing and finishes the flow.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.pairing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.pairing.PairingProgress;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;
import com.cyteria.home.companion.presentation.pairing.StepIndication;
import com.cyteria.home.companion.presentation.pairing.StepsIndicationToolbar;
import com.cyteria.home.companion.presentation.pairing.WifiCredentials;

import java.util.ArrayList;
import java.util.Arrays;

public class PairingConnectionLoaderFragment extends BaseFragment implements Observer<PairingProgress> {

    private View stagesProgressLayout;
    private TextView stageIndexText;
    private TextView stageText;

    private int stageCount;
    private StepsIndicationToolbar stepsToolbar;
    private PairingViewModel viewModel;

    /**
     * The order of this list sets the position that is displayed; showStage ignores any stage that
     * is not in it.
     */
    ArrayList<PairingProgress.PairingStage> stages = new ArrayList<>(Arrays.asList(
            PairingProgress.PairingStage.STAGE_CONNECT,
            PairingProgress.PairingStage.STAGE_PAIRING,
            PairingProgress.PairingStage.STAGE_CHECK_OTA,
            PairingProgress.PairingStage.STAGE_PERFORM_OTA
    ));

    @Override
    public void onChanged(PairingProgress pairingState) {
        onPairingProgress(pairingState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_esp_connection_loader, container, false);
        stagesProgressLayout = view.findViewById(R.id.stagesProgressLayout);
        stageIndexText = view.findViewById(R.id.pairing_stage_index);
        stageText = view.findViewById(R.id.pairing_stage_text);
        stepsToolbar = view.findViewById(R.id.stepsIndicatorToolbar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(this, requireActivity().getDefaultViewModelProviderFactory()).get(PairingViewModel.class);
        // Transformations.switchMap only follows its source while it has an active observer, so
        // pairing starts once this view is at least started.
        viewModel.getPairingState().observe(getViewLifecycleOwner(), this);
        if (getArgs() != null) {
            if (getArgs().containsKey("extra_step_indication")) {
                StepIndication extra = (StepIndication) getArgs().getSerializable("extra_step_indication");
                // Fills the toolbar's progress from the step indication passed in by the flow.
                stepsToolbar.setProgress(extra.getCurrentStep(), extra.getTotalSteps());
                stepsToolbar.setOnBackClickedListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelPairing();
                    }
                });
            }
            if (getArgs().containsKey("extra_wifi_credentials")) {
                WifiCredentials captured =
                        (WifiCredentials) getArgs().getSerializable("extra_wifi_credentials");

                // The value is posted, so the switchMap in PairingViewModel calls pair on the main
                // thread at a later point.
                viewModel.submitCredentials(captured);
            }
        }
        // Four with the list as it stands.
        stageCount = stages.size();
    }

    public void showStage(PairingProgress.PairingStage stage) {
        if (stages.contains(stage)){
            // For example, STAGE_CHECK_OTA is at index 2, so the string receives 3 and 4.
            stageIndexText.setText(getString(R.string.stage_index_text, stages.indexOf(stage) + 1, stageCount));
            stageText.setText(stage.getLabelResId());
        }
    }

    public void hideProgress() {
        stagesProgressLayout.setVisibility(View.INVISIBLE);
    }

    private void cancelPairing() {
        viewModel.cancelPairing();
        // From here on, no later progress update, such as a failure, can open a dialog in a flow
        // that is being finished.
        viewModel.getPairingState().removeObserver(this);
        ((PairingActivity) getActivity()).getFlow().finishFlow();
    }

    public void onPairingProgress(PairingProgress progress) {
        // An update with a stage is intermediate; an update without one is the final result.
        if (progress.getStage() != null) {
            Log.i("PairingConnectionLoader", "stage: " + progress.getStage());
            showStage(progress.getStage());
        } else {
            if (progress.isSuccess())  {
                hideProgress();
                // The PairedDevice's first argument is left null.
                String deviceId = progress.getValue().getDeviceId();
                PairedDevice pairedDevice = new PairedDevice(null, deviceId);
                showSuccessDialog(pairedDevice);

            } else {
                // Every final update that is not a success ends up here.
                showConnectionFailedDialog();
            }
        }
    }

    private Dialog currentDialog;

    private void dismissDialog() {
        // Every dialog passes through currentDialog, so at most one is shown at a time.
        if (currentDialog != null) currentDialog.dismiss();
        currentDialog = null;
    }

    @SuppressLint("InflateParams")
    private void showConnectionFailedDialog() {
        dismissDialog();
        // The size is applied in create(), once the dialog's window exists, and again after
        // show().
        currentDialog = new Dialog(getActivity()){
            @Override
            public void create() {
                super.create();
                fitDialogToScreen(currentDialog);
            }
        };
        // Makes the window background transparent, so only the inflated layout is drawn.
        if (currentDialog.getWindow() != null)
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A window feature must be requested before setContentView.
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // There is no parent because the dialog supplies its own window, hence the lint
        // suppression above.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gen2_connection_failed, null);
        root.findViewById(R.id.btnRetry).setOnClickListener(this::onRetryClicked);
        root.findViewById(R.id.supportBtn).setOnClickListener(this::onSupportClicked);

        currentDialog.setContentView(root);
        // Not cancelable, so only the two buttons close it.
        currentDialog.setCancelable(false);
        currentDialog.show();
        fitDialogToScreen(currentDialog);
    }

    private void onRetryClicked(View v) {
        // Retry finishes the flow rather than pairing again on this screen.
        currentDialog.dismiss();
        ((PairingActivity) getActivity()).getFlow().finishFlow();
    }

    private void onSupportClicked(View v) {
        currentDialog.dismiss();
        ((PairingActivity) getActivity()).getFlow().openSupport();
    }

    private void fitDialogToScreen(Dialog dialog) {
        final WindowManager.LayoutParams layoutParams = new
                WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, a 1080×2340 display gives 972.0 and 2106.0, which the int casts below
        // truncate.
        double width = displayMetrics.widthPixels * 0.9;
        double height = displayMetrics.heightPixels * 0.9;
        layoutParams.height = (int) height;
        layoutParams.width = (int) width;
        dialog.getWindow().setAttributes(layoutParams);
    }

    public void showSuccessDialog(PairedDevice pairedDevice) {
        dismissDialog();
        SuccessDialog dialog = new SuccessDialog(getActivity());
        currentDialog = dialog;
        dialog.setHeading(getString(R.string.device_paired_successfully));

        // Relabels the dialog's own OK button before showing it.
        TextView btnDone = dialog.findViewById(R.id.okBtn);
        btnDone.setText(getString(R.string.done));
        // The lambda captures pairedDevice, so Done delivers the device built from the final
        // progress.
        dialog.setOkListener(v -> onDoneClicked(pairedDevice, v));
        dialog.setCancelable(false);

        dialog.show();
    }

    private void onDoneClicked(PairedDevice pairedDevice, View v) {
        // A click that arrives after the fragment has left its activity does nothing.
        if (this.getActivity() != null) {
            ((PairingActivity) getActivity()).getFlow().finishWithDevice(pairedDevice);
        }
    }

    @Override
    public boolean onBackPressed() {
        // System back cancels in the same way as the toolbar's back button.
        cancelPairing();
        return true;
    }
}
