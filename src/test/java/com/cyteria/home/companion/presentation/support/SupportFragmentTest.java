/*
 * Exercises the support tab in MainActivity against the backend: the device spinner and
 * diagnostics rows it fills, a message that reaches the backend with the chosen device's
 * diagnostics and the profile name, a send that fails while the backend is stopped, and the view
 * model's failure when no profile is loaded. supportTab registers a monitoring device, signs in,
 * saves a profile and waits until the tab shows it all. send types into the form and clicks send,
 * and row finds a diagnostics value by its title.
 */
package com.cyteria.home.companion.presentation.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import standin.BackendStandIn;

/** The support tab: the diagnostics and a ticket, sent or failed. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest extends AppTestBase {
    @Test
    public void aTicketGoesWithTheDiagnosticsOfTheChosenDevice() {
        SupportFragment tab = supportTab("pia@example.com", "pia-1");
        Spinner spinner = tab.getView().findViewById(R.id.devicesSpinner);
        // One registered device gives two entries; selecting index 1 is what puts that device's ID
        // into the Device ID row.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        until(() -> "pia-1".equals(row(tab, "Device ID")));
        assertEquals(Build.MODEL, row(tab, "Phone Model"));

        send(tab, "The light stays red");
        // The sent dialog is a child of the tab found by its class's simple name, and the test
        // waits for it before reading what the backend got.
        until(() -> tab.getChildFragmentManager().findFragmentByTag(MessageSentDialogFragment.class.getSimpleName()) != null);
        String ticket = backend.getTickets().get(0);
        // The message must hold the typed description, the saved profile's name and the chosen
        // device's ID; the whole message is the failure text so a mismatch shows it.
        assertTrue(ticket, ticket.contains("description: The light stays red") && ticket.contains("name: Pia Poe") && ticket.contains("Device ID : pia-1"));
        // A sent message clears the form.
        assertEquals("", text(tab.getView(), R.id.etForm));
        DialogFragment sent = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag(MessageSentDialogFragment.class.getSimpleName());
        // OK on the sent dialog removes it, which the next wait checks.
        sent.getDialog().findViewById(R.id.okBtn).performClick();
        until(() -> tab.getChildFragmentManager().findFragmentByTag(MessageSentDialogFragment.class.getSimpleName()) == null);
    }

    @Test
    public void aTicketTheBackendDoesNotTakeShowsTheFailure() throws Exception {
        SupportFragment tab = supportTab("quy@example.com", "quy-1");
        // The port is kept so that finally can start the backend again on it and leave the backend
        // field with a running server for the tests that follow.
        int port = URI.create(backend.getBaseUrl()).getPort();
        backend.stop();
        try {
            send(tab, "Hello?");
            // With the backend down, the failure text shows in a dialog, the typed text stays in
            // the form and the send button is visible again.
            assertEquals(string(R.string.failed_to_send_support), text(dialog(R.id.msg), R.id.msg));
            assertEquals("Hello?", text(tab.getView(), R.id.etForm));
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.btnSend).getVisibility());
        } finally {
            backend = BackendStandIn.start(port);
        }
    }

    @Test
    public void aTicketWithNoProfileLoadedFails() {
        // The view model comes straight from the application's presenter with no fragment and no
        // sign-in, so no profile is loaded when the message is opened.
        SupportViewModel model = ((CyteriaHomeCompanionApplication) RuntimeEnvironment.getApplication())
                .getSupportPresenter().create(SupportViewModel.class);
        LiveData<SupportTicketResult> status = model.openSupportTicket("Hello?");
        // idle runs the pending work so the status LiveData holds a value.
        idle();
        assertEquals(SupportTicketResult.STATUS_FAILURE, status.getValue().getStatusCode());
    }

    /**
     * The support tab of a new account with a profile and a monitoring device, both loaded.
     */
    private static SupportFragment supportTab(String email, String deviceId) {
        backend.registerDevice(deviceId, "Kitchen", 1, signUp(email, "secret1"));
        backend.setDeviceState(deviceId, "monitoring", System.currentTimeMillis());
        MainActivity main = launchSignedIn();
        saveProfile("Pia Poe");
        SupportFragment tab = openTab(main, R.id.bottom_bar_support, SupportFragment.class);
        // The tab shows the account it held first, then the one it fetches: the saved profile.
        LiveData<SupportDataResult> account = new ViewModelProvider(tab, ((CyteriaHomeCompanionApplication) main.getApplication())
                .getSupportPresenter()).get(SupportViewModel.class).getResultData();
        // The tab is returned only once the spinner has both entries, the App Version row exists
        // and the view model's result carries the saved profile name.
        until(() -> ((Spinner) tab.getView().findViewById(R.id.devicesSpinner)).getCount() == 2 && row(tab, "App Version") != null
                && account.getValue().getProfile() != null && "Pia Poe".equals(account.getValue().getProfile().getName()));
        return tab;
    }

    private static void send(SupportFragment tab, String message) {
        ((TextView) tab.getView().findViewById(R.id.etForm)).setText(message);
        tab.getView().findViewById(R.id.btnSend).performClick();
    }

    /**
     * The value of the diagnostics row with this title, or null.
     */
    private static String row(SupportFragment tab, String title) {
        LinearLayout rows = tab.getView().findViewById(R.id.lvSupportData);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowTitle = rows.getChildAt(i).findViewById(R.id.item_title);
            // Rows that have no item_title view are skipped instead of failing.
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                return text(rows.getChildAt(i), R.id.item_text);
            }
        }
        // Returning null lets until keep polling while the row is not there yet.
        return null;
    }
}
