/*
 * Lets the user view and edit a room's width, depth and offset in meters or in feet and inches,
 * then save them to the device through the activity-scoped DeviceViewModel. The loaded measurement
 * is kept as savedMeasurement, while a copy in measurement takes all edits, so hasChanges can
 * compare the two when back is pressed. Tapping a step label opens an EditMeasurementDialog whose
 * result writes the matching field and relabels the tapped view; the unit switch rewrites all
 * three labels. Saving is gated by RoomMeasurement.isValid, and the outcome arrives through the
 * device config observer, which ends the saving state and shows a success or error dialog.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.device.DeviceViewModel;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class RoomMeasuringFragment extends BaseFragment implements View.OnClickListener, Observer<Result<DeviceConfigUpdate>>, SlidingToggleSwitchView.OnToggleListener {
    private SlidingToggleSwitchView unitSwitch;
    private TextView step1Label;
    private TextView step2Label;
    private TextView step3Label;
    private View outerRipple;
    private View innerRipple;
    private View saveButton;
    private View progressBar;
    private View dataLayout;
    private View loadingBar;

    private AnimatorSet rippleAnimation;
    private DeviceViewModel deviceViewModel;
    private RoomMeasurement measurement;
    private RoomMeasurement savedMeasurement;
    private OnBackPressedCallback backCallback;
    private RoomRequestListener navigator;
    /**
     * Once onActivityCreated sets RoundingMode.DOWN, this truncates rather than rounds, so 2.879
     * shows as "2.87".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_measure, container, false);
        dataLayout = view.findViewById(R.id.dataLayout);
        loadingBar = view.findViewById(R.id.dataProgressBar);
        unitSwitch = view.findViewById(R.id.unitSwitchTest);
        step1Label = view.findViewById(R.id.step1Text);
        step2Label = view.findViewById(R.id.step2Text);
        step3Label = view.findViewById(R.id.step3Text);
        outerRipple = view.findViewById(R.id.outerRipple);
        innerRipple = view.findViewById(R.id.innerRipple);
        saveButton = view.findViewById(R.id.saveBtn);
        progressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CyteriaHomeCompanionApplication application = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        // Scoping the provider to the activity gives this fragment the same DeviceViewModel
        // instance as other users of that activity, built by the application's presenter factory.
        deviceViewModel = new ViewModelProvider(getActivity(), application.getDevicePresenter()).get(DeviceViewModel.class);

        // The activity must implement RequestListenerProvider, or this cast throws.
        navigator = ((RequestListenerProvider) getActivity()).getRequestListener();
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        unitSwitch.setOnToggleListener(this);
        saveButton.setOnClickListener(this);
        step1Label.setOnClickListener(this);
        step2Label.setOnClickListener(this);
        step3Label.setOnClickListener(this);
        // Until the room info arrives, the data layout is invisible and save is disabled, which
        // keeps the step labels and save button from acting on a null measurement.
        setLoading(true);
        deviceViewModel.getRoomInfo().observe(getViewLifecycleOwner(), result -> loadRoomResult(result));

        // With no changes, the callback disables itself before re-sending back, so the dispatcher
        // skips it and the activity handles back normally instead of looping into this handler.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (hasChanges()) {
                    showUnsavedDialog();
                } else {
                    backCallback.setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };
        // The back-press check is only registered when the flow type argument is 0; a missing
        // argument reads as -1 and leaves default back handling. getArgs must be non-null here.
        int flowType = getArgs().getInt("EXTRA_FLOW_TYPE", -1);
        if (flowType == 0) {
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        }
        // Save results arrive through onChanged on this fragment.
        deviceViewModel.getDeviceConfig().observe(getViewLifecycleOwner(), this);
    }

    /**
     * A null result, or one without a value, shows the load-failure dialog and leaves measurement
     * null. On success, edits go to a new RoomMeasurement built from savedMeasurement, so
     * savedMeasurement keeps the loaded values for hasChanges.
     */
    private void loadRoomResult(Result<RoomMeasurement> result){
        setLoading(false);
        if (result != null && result.getValue() != null) {
            startRippleAnimation();
            this.savedMeasurement = result.getValue();
            measurement = new RoomMeasurement(savedMeasurement);
            unitSwitch.setCheckedButtonPosition(measurement.getUnit() == MeasurementUnit.METERS ? 0 : 1);
        } else {
            showError(R.string.room_measurement_failure_msg);
        }
    }

    /**
     * Built once and reused. The outer ripple scales to 1.75 and the inner to 1.5, while each
     * fades from full to zero alpha. The inner half starts 150 ms later, and setDuration gives
     * each child 1000 ms.
     */
    private void startRippleAnimation() {
        if (rippleAnimation == null) {
            rippleAnimation = new AnimatorSet();

            ObjectAnimator outerX = ObjectAnimator.ofFloat(outerRipple, "scaleX", 1.0f, 1.75f);
            ObjectAnimator outerY = ObjectAnimator.ofFloat(outerRipple, "scaleY", 1.0f, 1.75f);
            AnimatorSet outerAnims = new AnimatorSet();
            outerAnims.play(outerX).with(outerY);

            ObjectAnimator innerX = ObjectAnimator.ofFloat(innerRipple, "scaleX", 1.0f, 1.5f);
            ObjectAnimator innerY = ObjectAnimator.ofFloat(innerRipple, "scaleY", 1.0f, 1.5f);
            AnimatorSet innerAnims = new AnimatorSet();
            innerAnims.play(innerX).with(innerY);

            ObjectAnimator outerAlpha = ObjectAnimator.ofFloat(outerRipple, "alpha", 1.0f, 0.0f);
            ObjectAnimator innerAlpha = ObjectAnimator.ofFloat(innerRipple, "alpha", 1.0f, 0.0f);

            rippleAnimation.playTogether(outerAnims, outerAlpha);

            AnimatorSet outer = new AnimatorSet();
            outer.playTogether(outerAnims, outerAlpha);
            AnimatorSet inner = new AnimatorSet();
            inner.playTogether(innerAnims, innerAlpha);
            inner.setStartDelay(150);
            rippleAnimation.playTogether(outer, inner);
            rippleAnimation.setDuration(1000);
            rippleAnimation.addListener(new Animator.AnimatorListener() {
                // onAnimationEnd restarts the set until three runs have ended. The counter is
                // never reset, so it counts runs for as long as this animation object exists.
                private final int maxRepeats = 3;
                private int currentRepeat = 0;
                private AtomicBoolean cancelled = new AtomicBoolean(false);

                @Override
                public void onAnimationStart(Animator animation) {
                    // A new start clears a cancel left over from an earlier run, so restarts can
                    // continue.
                    cancelled.set(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    currentRepeat++;
                    if (cancelled.get() || currentRepeat >= maxRepeats) {
                        ObjectAnimator ripple1Alpha = ObjectAnimator.ofFloat(outerRipple, "alpha", outerRipple.getAlpha(), 0.0f);
                        ObjectAnimator ripple2Alpha = ObjectAnimator.ofFloat(innerRipple, "alpha", innerRipple.getAlpha(), 0.0f);
                        AnimatorSet fadeAnim = new AnimatorSet();
                        fadeAnim.playTogether(ripple1Alpha, ripple2Alpha);
                        fadeAnim.start();
                        return;
                    } else {
                        rippleAnimation.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled.set(true);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }

        // Skips starting when the set is already running, so a repeated load does not restart it
        // midway.
        if (!rippleAnimation.isStarted()) {
            rippleAnimation.start();
        }
    }

    private void cancelRippleAnimation() {
        if (rippleAnimation != null) {
            rippleAnimation.cancel();
        }
    }

    @Override
    public void onPause() {
        // Stops the ripple before the fragment leaves the foreground; the cancel path fades it
        // out.
        cancelRippleAnimation();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Any click stops the ripple. The unit comes from the switch: position 0 means meters and
        // any other position means inches.
        cancelRippleAnimation();
        MeasurementUnit unit = unitSwitch.getCheckedButtonPosition() == 0 ?
                MeasurementUnit.METERS : MeasurementUnit.INCHES;

        switch (v.getId()) {
            case R.id.step1Text:
                openStepDialog(1, measurement.getWidth(), unit, (TextView) v);
                break;
            case R.id.step2Text:
                openStepDialog(2, measurement.getDepth(), unit, (TextView) v);
                break;
            case R.id.saveBtn:
                // Invalid sizes are not sent; instead they get a unit-specific error dialog.
                if (measurement.isValid()) {
                    saveMeasurement();
                } else {
                    showInvalidSizeError(unit);
                }
                break;
            case R.id.step3Text:
                openStepDialog(3, measurement.getOffset(), unit, (TextView) v);
                break;
        }
    }

    /**
     * The tapped label stays selected while its dialog is open and is cleared when the dialog is
     * dismissed. Sizing runs after show.
     */
    private void openStepDialog(int step, double defaultValue, MeasurementUnit unit, TextView textView) {
        textView.setSelected(true);
        EditMeasurementDialog dialog = new EditMeasurementDialog(getActivity(), step);
        dialog.setMeasurement(unit, defaultValue);

        dialog.setEditFinishedListener(value -> applyStepResult(step, unit, textView, value));
        dialog.setOnDismissListener(di -> resetSelection(textView, di));

        dialog.show();
        sizeDialog(dialog);
    }

    /**
     * formatValue treats newValue as meters, and the label is built in the unit the dialog was
     * opened with.
     */
    private void applyStepResult(int step, MeasurementUnit unit, TextView textView, double newValue) {
        setStepValue(step, newValue);
        textView.setText(formatValue(newValue, unit));
    }

    private static void resetSelection(TextView v, DialogInterface dialog) {
        v.setSelected(false);
    }

    private void sizeDialog(Dialog dialog) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        // E.g. a screen 1080 px wide gives a dialog 972 px wide; the other attributes are kept
        // from the copied window attributes.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * .9);
        layoutParams.width = width;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * value is taken as meters. In feet mode it is converted to inches and split by FeetInches
     * into whole feet and remaining inches before formatting.
     */
    private String formatValue(double value, MeasurementUnit unit) {
        if (unit == MeasurementUnit.METERS) {
            return formatMeters(value);
        } else {
            double inchesValue = MeasurementUnit.INCHES.fromMeters(value);
            FeetInches feetInches = new FeetInches(inchesValue);
            return formatFeetInches(feetInches.feet, feetInches.inches);
        }
    }

    /**
     * Step numbers match the labels: 1 is width, 2 is depth, 3 is offset; any other number changes
     * nothing.
     */
    private void setStepValue(int step, double newValue) {
        switch (step) {
            case 1:
                measurement.setWidth(newValue);
                break;
            case 2:
                measurement.setDepth(newValue);
                break;
            case 3:
                measurement.setOffset(newValue);
                break;
        }
    }

    private String formatMeters(double value) {
        return getString(R.string.final_measure_size_text_m, decimalFormat.format(value));
    }

    private String formatFeetInches(int feet, double inches) {
        return getString(R.string.final_measure_size_text_ft, feet, decimalFormat.format(inches));
    }

    @Override
    public void onPositionChanged(int position) {
        if (measurement != null) {
            MeasurementUnit unit = position == 0 ?
                    MeasurementUnit.METERS : MeasurementUnit.INCHES;

            measurement.setUnit(unit);
            updateStepLabels(unit);
        }
    }

    private void updateStepLabels(MeasurementUnit unit) {
        step1Label.setText(formatValue(measurement.getWidth(), unit));
        step2Label.setText(formatValue(measurement.getDepth(), unit));
        step3Label.setText(formatValue(measurement.getOffset(), unit));
    }

    @Override
    public void onChanged(Result<DeviceConfigUpdate> result) {
        onUpdateResult(result);
    }
    /**
     * Ends the saving state first, so the save button comes back whatever the result.
     */
    public void onUpdateResult(Result<DeviceConfigUpdate> result) {
        setSaving(false);
        if (result.isSuccess()) {
            showSuccessDialog();
        } else {
            showError(R.string.room_measurement_update_failure_msg);
        }
    }

    /**
     * Relies on RoomMeasurement.equals; with no loaded measurement there is nothing to lose.
     */
    private boolean hasChanges() {
        return measurement != null && !measurement.equals(savedMeasurement);
    }

    /**
     * The save button is swapped for the progress bar until onUpdateResult reports back.
     */
    private void saveMeasurement() {
        setSaving(true);
        deviceViewModel.setRoomMeasurement(measurement);
    }

    private void setLoading(boolean loading) {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        dataLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        saveButton.setEnabled(!loading);
    }

    private void setSaving(boolean saving) {
        progressBar.setVisibility(saving ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(saving ? View.GONE : View.VISIBLE);
    }

    public void showSuccessDialog() {
        SuccessDialog dialog = new SuccessDialog(getActivity());
        dialog.setHeading(getString(R.string.room_measurement_updated_successfully));
        ((TextView) dialog.findViewById(R.id.okBtn)).setText(getString(R.string.done));
        dialog.setOkListener(v -> onSuccessOk(v));
        dialog.show();
    }

    /**
     * This method and onErrorOk both hand control back through the activity's request listener by
     * calling onFailure.
     */
    private void onSuccessOk(View v) {
        if (getActivity() != null) {
            RequestListenerProvider activity = (RequestListenerProvider) getActivity();
            activity.getRequestListener().onFailure();
        }
    }

    private void showError(int messageResId) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        dialog.setMessageText(getString(messageResId));
        dialog.setOnOkClickListener(v -> onErrorOk(v));
        dialog.show();
    }

    private void onErrorOk(View v) {
        if (getActivity() != null) {
            RequestListenerProvider activity = (RequestListenerProvider) getActivity();
            activity.getRequestListener().onFailure();
        }
    }

    /**
     * The message is chosen by unit and filled with fixed numbers as the string's format
     * arguments.
     */
    private void showInvalidSizeError(MeasurementUnit unit) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        String message = unit == MeasurementUnit.METERS ?
                getString(R.string.room_size_invalid_text_m, 6, 6)
                : getString(R.string.room_size_invalid_text_ft, 19, 8.2, 19, 8.2);

        dialog.setHeading(getString(R.string.room_size_invalid_title));
        dialog.setMessageText(message);
        dialog.show();
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Its window background is
     * made transparent so that the inflated layout supplies the visible shape.
     */
    private void showUnsavedDialog() {
        final Dialog dialog = new Dialog(getActivity());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_unsaved_changes, null);
        view.findViewById(R.id.close_btn).setOnClickListener(v -> onDiscard(dialog, v));
        view.findViewById(R.id.cancel_btn).setOnClickListener(v -> onKeepEditing(dialog, v));
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Disabling the callback before onBackPressed lets the back press pass this fragment's handler
     * instead of showing the dialog again.
     */
    private void onDiscard(Dialog dialog, View v) {
        dialog.dismiss();
        backCallback.setEnabled(false);
        getActivity().onBackPressed();
    }

    /**
     * Re-enables the callback so later back presses are checked again.
     */
    private void onKeepEditing(Dialog dialog, View v) {
        backCallback.setEnabled(true);
        dialog.dismiss();
    }
}
