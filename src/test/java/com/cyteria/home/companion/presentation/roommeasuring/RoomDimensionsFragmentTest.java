/*
 * Drives RoomDimensionsFragment and EditMeasurementDialog inside a MainActivity that AppTestBase
 * launches for a new account. Each test fills EditText fields and clicks buttons, then checks
 * which fragment is on top, what a field shows or whether OK is enabled.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The room dimensions screen (nothing opens it) and a room measuring step's dialog, hosted by
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDimensionsFragmentTest extends AppTestBase {
    @Test
    public void takesTheSixBoundsOfTheScanRegion() {
        MainActivity main = launchWithNewAccount();
        RoomDimensionsFragment screen = main.replaceFragmentContent(RoomDimensionsFragment.class, null);
        // The loop gives these six fields -2, -1, 0, 1, 2, 3 in this order, so each min is one
        // below its max: x from -2 to -1, y from 0 to 1, z from 2 to 3.
        int[] fields = {R.id.xmin, R.id.xmax, R.id.ymin, R.id.ymax, R.id.zmin, R.id.zmax};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) main.findViewById(fields[i])).setText(String.valueOf(i - 2));
        }
        main.findViewById(R.id.btnSave).performClick();

        // After the save click the same fragment instance is still on top, so saving did not move
        // to another screen.
        assertSame(screen, main.fetchTopFragment());
    }

    @Test
    public void aStepsDialogTakesTypedInchesOverItsValueAndOkWaitsForANumber() {
        MainActivity main = launchWithNewAccount();
        EditMeasurementDialog dialog = new EditMeasurementDialog(main, 1);
        dialog.setMeasurement(MeasurementUnit.INCHES, 0);
        dialog.show();
        // The inches field is read only after show(), because findViewById on a dialog finds
        // nothing before its content is set up.
        EditText inches = dialog.findViewById(R.id.step_inches_et);
        inches.setText("6");
        // The 6 selected and 9 typed over it.
        inches.getText().replace(0, 1, "9");
        // The expected text is the 9 followed by an inch mark, so the typed digit took the 6's
        // place and was not added beside it.
        assertEquals("9\"", inches.getText().toString());

        // After switching to meters, a lone dot in the meter field is not a number, so OK has to
        // stay disabled.
        dialog.setMeasurement(MeasurementUnit.METERS, 3);
        ((EditText) dialog.findViewById(R.id.step_meter_et)).setText(".");
        assertFalse(dialog.findViewById(R.id.okBtn).isEnabled());
    }
}
