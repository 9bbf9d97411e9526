package com.cyteria.home.companion.presentation.roommeasuring;

import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The room dimensions screen, hosted by MainActivity (nothing opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDimensionsFragmentTest extends AppTestBase {
    @Test
    public void takesTheSixBoundsOfTheScanRegion() {
        MainActivity main = launchWithNewAccount();
        RoomDimensionsFragment screen = main.replaceFragmentContent(RoomDimensionsFragment.class, null);
        int[] fields = {R.id.xmin, R.id.xmax, R.id.ymin, R.id.ymax, R.id.zmin, R.id.zmax};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) main.findViewById(fields[i])).setText(String.valueOf(i - 2));
        }
        main.findViewById(R.id.btnSave).performClick();

        assertSame(screen, main.fetchTopFragment());
    }
}
