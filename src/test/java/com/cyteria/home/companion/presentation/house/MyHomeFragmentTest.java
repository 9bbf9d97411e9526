/*
 * Opens My home from the More tab through openMyHome and exercises it with the shared test base's
 * typing, text and polling helpers. One test registers a device to a new account, waits for the
 * loading dialog to close, edits the name and note, checks the remaining-character counters, saves
 * and reopens the screen to read the values back. The other signs up without any device, dismisses
 * the dialog that appears, and checks that saving still returns to the main screen.
 */
package com.cyteria.home.companion.presentation.house;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My home from the More tab: the first device group's name and note, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyHomeFragmentTest extends AppTestBase {
    @Test
    public void theHomesNameAndNoteAreSaved() {
        backend.registerDevice("dev1", "Kitchen", 1, signUp("ann@example.com", "secret1"));
        MainActivity main = openMyHome();
        // The screen shows a dialog while the home loads; editing starts only once it is gone.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(main, R.id.homeName, "Our flat");
        type(main, R.id.note, "Key under the mat");
        // The counters show characters left: "Our flat" has 8 characters, leaving 22 of 30, and
        // the note's 17 characters leave 183 of 200.
        assertEquals("22", text(main, R.id.homeCounter));
        assertEquals("183", text(main, R.id.noteCounter));

        main.findViewById(R.id.saveBtn).performClick();
        // Saving returns to the main screen; reopening My home from there reads the saved values
        // back.
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
        main.findViewById(R.id.layoutMyHome).performClick();
        // The note loads asynchronously, so the test waits for it before checking the name.
        until(() -> "Key under the mat".equals(text(main, R.id.note)));
        assertEquals("Our flat", text(main, R.id.homeName));
    }

    @Test
    public void withNoHomeSavingEndsTheScreen() {
        signUp("bob@example.com", "secret1");
        MainActivity main = openMyHome();
        // Without a home, a dialog with an OK button appears; it is dismissed with back instead of
        // OK.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null);
        ShadowDialog.getLatestDialog().onBackPressed();
        type(main, R.id.homeName, "Our flat");

        // Saving with no home still closes the screen.
        main.findViewById(R.id.saveBtn).performClick();
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
    }

    private static MainActivity openMyHome() {
        // openFromMore opens the More tab and clicks the given row; the helper then waits until My
        // home is on top.
        MainActivity main = openFromMore(R.id.layoutMyHome);
        until(() -> main.fetchTopFragment() instanceof MyHomeFragment);
        return main;
    }
}
