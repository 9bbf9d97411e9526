/*
 * A compound field that edits one length, shown either as a single meters box or as a feet box
 * next to an inches box, with the stored value held in meters. setUnit chooses which boxes are
 * visible and refills them from the stored meter value. getCurrentMeterValue reads back whatever
 * is typed in the visible boxes. After setValueWatcher is called, the view listens to all three
 * boxes itself, keeps the foot and inch marks at the end of the feet and inches text, and then
 * passes each change on to the supplied watcher. The inches box accepts only values from 0 up to,
 * but not including, 12.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyteria.home.companion.gen2.R;

import java.text.DecimalFormat;

public class MeasuringStepFieldView extends LinearLayout implements TextWatcher {
    /**
     * Defaults to meters; callers switch it through setUnit so that the visible boxes are
     * refreshed along with it.
     */
    MeasurementUnit unit = MeasurementUnit.METERS;
    private View feetInchesLayout;
    private View inchesLayout;
    private View feetLayout;
    private View meterLayout;
    private EditText meterEditText;
    private EditText feetEditText;
    private EditText inchesEditText;
    private double meterValue;
    private TextWatcher valueWatcher;
    /**
     * Inflates the field layout into this view itself, so the child lookups in onFinishInflate
     * find the inflated boxes.
     */
    public MeasuringStepFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.measuring_step_field, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        meterLayout = findViewById(R.id.layout_meter);
        feetInchesLayout = findViewById(R.id.layout_feet_inches);
        feetLayout = findViewById(R.id.layout_feet);
        inchesLayout = findViewById(R.id.layout_inches);
        meterEditText = findViewById(R.id.step_meter_et);
        feetEditText = findViewById(R.id.step_feet_et);
        inchesEditText = findViewById(R.id.step_inches_et);
        // Checks each edit of the inches box against 0 ≤ value < 12, so typing "3" after "5"
        // (giving 53) is refused.
        inchesEditText.setFilters(new InputFilter[] {new RangeInputFilter(0, 12)});
    }

    public void setUnit(MeasurementUnit unit) {
        this.unit = unit;
        refreshFields();
    }

    /**
     * Fills only the boxes for the current unit. In feet mode the meter value goes through its
     * inches equivalent and FeetInches, and each box shows the whole-number form when the value
     * has no fraction. Moving the cursor to the end keeps it after the newly set text.
     */
    private void refreshFields() {
        if (unit == MeasurementUnit.METERS) {
            meterLayout.setVisibility(VISIBLE);
            feetInchesLayout.setVisibility(GONE);
            meterEditText.setText(formatNumber(meterValue));
            meterEditText.setSelection(meterEditText.getText().length());
        } else {
            meterLayout.setVisibility(GONE);
            feetInchesLayout.setVisibility(VISIBLE);
            double inchesLength = MeasurementUnit.INCHES.fromMeters(meterValue);
            FeetInches feetInches = new FeetInches(inchesLength);
            feetEditText.setText(formatNumber(feetInches.feet));
            inchesEditText.setText(formatNumber(feetInches.inches));
            feetEditText.setSelection(feetEditText.getText().length());
        }
    }

    /**
     * Only the meters box is refilled here; the feet and inches boxes get the new value the next
     * time refreshFields runs through setUnit.
     */
    public void setMeterValue(double meterValue) {
        this.meterValue = meterValue;
        meterEditText.setText(formatNumber(meterValue));
    }

    public double getMeterValue() {
        return meterValue;
    }

    /**
     * Reads the visible boxes rather than the stored value. Empty or non-numeric text makes
     * Double.valueOf throw NumberFormatException; isAnyFieldEmpty detects the empty case. In feet
     * mode the marks are stripped and the feet are turned into inches before the conversion call,
     * e.g. 5' and 3" give 5 × 12 + 3 = 63.
     */
    public double getCurrentMeterValue() {
        if (unit == MeasurementUnit.METERS) {
            return Double.valueOf(meterEditText.getText().toString());
        } else {
            String feetText = feetEditText.getText().toString().replace("\'", "");
            String inchesText = inchesEditText.getText().toString().replace("\"", "");
            return MeasurementUnit.METERS.toMeters(Double.valueOf(feetText) * 12 + Double.valueOf(inchesText));
        }
    }
    /**
     * The view registers itself on all three boxes here, so afterTextChanged only runs once
     * valueWatcher has been set.
     */
    public void setValueWatcher(TextWatcher valueWatcher) {
        this.valueWatcher = valueWatcher;
        meterEditText.addTextChangedListener(this);
        feetEditText.addTextChangedListener(this);
        inchesEditText.addTextChangedListener(this);
    }

    public boolean isAnyFieldEmpty() {
        if (unit == MeasurementUnit.METERS) {
            return meterEditText.getText().toString().trim().replace(".", "").isEmpty();
        } else {
            String feetText = feetEditText.getText().toString().trim();
            String inchesText = inchesEditText.getText().toString().trim();
            // A field holding only its unit mark or a decimal point counts as empty.
            return feetText.replace("\'", "").replace(".", "").isEmpty()
                    || inchesText.replace("\"", "").replace(".", "").isEmpty();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The setText below re-enters this method through the same listener. The second pass finds
        // the mark already present, so the recursion stops after one level. For an empty feet box,
        // typing 5 gives "5", which becomes "5'", and the cursor is placed just before the mark so
        // the next digit goes in front of it.
        if (s == feetEditText.getEditableText()) {
            if (!s.toString().endsWith("\'")) {
                String text = feetEditText.getText().toString().replace("\'", "");
                feetEditText.setText(text + "\'");
            }
            Selection.setSelection(feetEditText.getText(), feetEditText.getText().length() - 1);
        } else if (s == inchesEditText.getEditableText()) {
            // Same handling for the inch mark. The resulting text still passes the range filter,
            // because the filter strips the mark before parsing.
            if (!s.toString().endsWith("\"")) {
                String text = inchesEditText.getText().toString().replace("\"", "");
                inchesEditText.setText(text + "\"");
            }
            Selection.setSelection(inchesEditText.getText(), inchesEditText.getText().length() - 1);
        }
        // Runs for the meters box too, and also for each nested pass triggered by the setText
        // calls above.
        valueWatcher.afterTextChanged(s);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each child box holds its own enabled state, so each is switched explicitly.
        super.setEnabled(enabled);
        meterEditText.setEnabled(enabled);
        feetEditText.setEnabled(enabled);
        inchesEditText.setEnabled(enabled);
    }

    /**
     * Marks only the boxes of the current unit with the red outline; nothing in this class clears
     * it.
     */
    public void showError() {
        if (unit == MeasurementUnit.METERS) {
            this.meterLayout.setBackground(getResources().getDrawable(R.drawable.red_field_stroke_bg));
        } else {
            this.feetLayout.setBackground(getResources().getDrawable(R.drawable.red_field_stroke_bg));
            this.inchesLayout.setBackground(getResources().getDrawable(R.drawable.red_field_stroke_bg));
        }
    }

    /**
     * Returning null accepts the edit and returning "" rejects it. The check runs on the text the
     * edit would leave: the new text in place of the replaced part of the existing text.
     */
    public class RangeInputFilter implements InputFilter {
        private int min, max;
        public RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Builds the text the edit would leave: existing text before dstart, the inserted
                // slice, then existing text after dend, with both marks removed. E.g. dest "5\""
                // with "." inserted at 1 gives "5.", which parses to 5.0 and is accepted.
                String sum = (dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length())).replace("\'", "").replace("\"", "");

                // Clearing the box is always allowed.
                if (sum.isEmpty()) {
                    return null;
                }

                double input = Double.parseDouble(sum);
                if (isInRange(min, max, input)) {
                    return null;
                }
            } catch (NumberFormatException nfe) {
                // non-numeric input is rejected below
            }
            // Reached when the number is out of range or cannot be parsed, such as a lone "."; the
            // empty result cancels the edit.
            return "";
        }

        private boolean isInRange(int min, int max, double value) {
            return value >= min && value < max;
        }
    }

    /**
     * Whole values print without a fraction, e.g. 3.0 gives "3". Other values keep up to ten
     * fraction digits, so 2.5 gives "2.5".
     */
    private String formatNumber(double value) {
        int intValue = (int) value;
        if (value == intValue) {
            return String.valueOf(intValue);
        }
        DecimalFormat df = new DecimalFormat("#.##########");
        return df.format(value);
    }
}
