/*
 * A title-less dialog around a MeasuringStepFieldView. The step picks the title, setMeasurement
 * loads a meter value and a unit into the field, and the field's text watcher keeps OK enabled
 * only while no part of it is empty. OK passes the field's current meter value to the listener and
 * dismisses the dialog.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyteria.home.companion.gen2.R;

/**
 * Edits one room measuring step's length in the unit shown; OK reports it in meters.
 */
public class EditMeasurementDialog extends Dialog implements View.OnClickListener, TextWatcher {
    private final MeasuringStepFieldView field;
    private final View okButton;
    private EditFinishedListener listener;

    /**
     * step is 1 for the width, 2 for the depth and 3 for the offset.
     */
    public EditMeasurementDialog(Context context, int step) {
        super(context);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_edit_measurement, null);
        ((TextView) content.findViewById(R.id.title))
                .setText(context.getResources().getStringArray(R.array.room_measuring_steps)[step - 1]);
        okButton = content.findViewById(R.id.okBtn);
        okButton.setOnClickListener(this);
        field = content.findViewById(R.id.measuringStepField);
        field.setValueWatcher(this);
        setContentView(content);
    }

    public void setMeasurement(MeasurementUnit unit, double meters) {
        field.setMeterValue(meters);
        field.setUnit(unit);
    }

    public void setEditFinishedListener(EditFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Checked again here because the button's enabled state only changes on text changes, so a
        // click before any edit can still reach this point.
        if (field.isAnyFieldEmpty()) {
            field.showError();
            return;
        }
        // With no listener set, OK only closes the dialog.
        if (listener != null) {
            listener.onEditFinished(field.getCurrentMeterValue());
        }
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        okButton.setEnabled(!field.isAnyFieldEmpty());
    }

    public interface EditFinishedListener {
        void onEditFinished(double meters);
    }
}
