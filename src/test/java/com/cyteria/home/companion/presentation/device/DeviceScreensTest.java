/*
 * Walks the device screens reached from the More tab, against the backend. openMyDevices registers
 * the given number of devices for a new user, each with the id email-index and a monitoring state.
 * It then opens My devices and waits for that many rows. openDevice taps a row and returns the
 * name that the device screen shows. The tests cover adding a device, a device paired later,
 * renaming, a rename during a load error, unpairing and the colour light map.
 */
package com.cyteria.home.companion.presentation.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UnsignedJwt;

/** My devices, a device's name screen and the colour light map, from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends AppTestBase {
    @Test
    public void myDevicesListsTheDevicesAndAddOpensPairing() {
        MainActivity main = openMyDevices("ann@example.com", 1);
        assertEquals("Kitchen", rowName(main, 0));

        // Add starts the pairing activity for a result.
        main.fetchTopFragment().getView().findViewById(R.id.addDevice).performClick();
        assertEquals(PairingActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aDevicePairedMeanwhileJoinsTheList() {
        MainActivity main = openMyDevices("eve@example.com", 1);
        backend.registerDevice("eve-2", "Hall", 1, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The new device is registered and given a state before the push arrives.
        backend.setDeviceState("eve-2", "monitoring", System.currentTimeMillis());
        // A pair or unpair push has the list fetched again; the new device shows once its state is in.
        push("type", "unpair", "deviceId", "eve@example.com-0", "timestamp", String.valueOf(System.currentTimeMillis()));
        // Two rows means the list was fetched again and now holds both devices.
        until(() -> list(main).getChildCount() == 2);
    }

    @Test
    public void eachDeviceShowsItsOwnNameAndIsRenamedButNotBlank() {
        MainActivity main = openMyDevices("bob@example.com", 2);
        String first = rowName(main, 0);
        // The first row's name must match the name field on that device's screen.
        assertEquals(first, openDevice(main, 0));
        main.onBackPressed();
        // Back returns to My devices, which is awaited with both rows before the second row is
        // read.
        until(() -> main.fetchTopFragment() instanceof MyDevicesFragment && list(main).getChildCount() == 2);
        String second = rowName(main, 1);
        // The devices are named Kitchen and Hall, so the two screens must not show the same name.
        assertNotEquals(first, second);
        assertEquals(second, openDevice(main, 1));
        assertEquals("Bathroom", text(main, R.id.roomType));

        // A name of one space disables save, so a whitespace-only name cannot be saved.
        name(main).setText(" ");
        assertFalse(main.findViewById(R.id.saveBtn).isEnabled());
        name(main).setText("Hall light");
        main.findViewById(R.id.saveBtn).performClick();
        // Saving returns to the list with the new name on the second row.
        until(() -> main.fetchTopFragment() instanceof MyDevicesFragment && list(main).getChildCount() == 2
                && "Hall light".equals(rowName(main, 1)));
    }

    @Test
    public void aRenameAskedWhileTheDeviceFailsToLoadGoesOutOnceItLoads() {
        MainActivity main = openMyDevices("fay@example.com", 1);
        openDevice(main, 0);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DeviceRepository devices = ((CyteriaHomeCompanionApplication) main.getApplication()).getDeviceRepository();
        // Fetched again for a caregiver the device isn't linked to: the backend answers 404, so the
        // device's state is an error.
        devices.loadDevice(uid, UnsignedJwt.of("{\"uid\":\"stranger\"}"), "fay@example.com-0", true);
        // The error answer shows up as a dialog, which is awaited before the rename.
        dialog(R.id.okBtn);
        name(main).setText("Porch");
        main.findViewById(R.id.saveBtn).performClick();
        // Lets the save run while the device is still in its error state, before the reload.
        idle();
        // Reloading with the user's own token succeeds, and the held rename then goes out.
        devices.loadDevice(uid, token(), "fay@example.com-0", true);
        until(() -> main.fetchTopFragment() instanceof MyDevicesFragment && list(main).getChildCount() == 1
                && "Porch".equals(rowName(main, 0)));
    }

    @Test
    public void aDeviceIsUnpaired() {
        MainActivity main = openMyDevices("cy@example.com", 1);
        openDevice(main, 0);
        main.findViewById(R.id.unpairBtn).performClick();
        // Unpairing returns to the list and removes the device from the shared state map.
        until(() -> main.fetchTopFragment() instanceof MyDevicesFragment
                && !((CyteriaHomeCompanionApplication) main.getApplication()).getDeviceStateManager().getStates()
                .getValue().containsKey("cy@example.com-0"));
    }

    @Test
    public void theColourLightMapOpens() {
        signUp("dee@example.com", "secret1");
        MainActivity main = openFromMore(R.id.colorLightMap);
        until(() -> main.fetchTopFragment() instanceof ColorLightMapFragment);
        // The action bar title shows the map's name.
        assertEquals(main.getString(R.string.color_light_map), main.getSupportActionBar().getTitle());
    }

    private static MainActivity openMyDevices(String email, int devices) {
        String uid = signUp(email, "secret1");
        for (int i = 0; i < devices; i++) {
            // Device 0 is named Kitchen and every later device Hall.
            backend.registerDevice(email + "-" + i, i == 0 ? "Kitchen" : "Hall", 1, uid);
            // Each device gets a monitoring state stamped with the current time.
            backend.setDeviceState(email + "-" + i, "monitoring", System.currentTimeMillis());
        }
        MainActivity main = openFromMore(R.id.layoutMyDevices);
        // Waits for the list fragment and the expected row count, because the devices load
        // asynchronously.
        until(() -> main.fetchTopFragment() instanceof MyDevicesFragment && list(main).getChildCount() == devices);
        return main;
    }

    /** Taps the row; the name the device's screen shows. */
    private static String openDevice(MainActivity main, int row) {
        list(main).getChildAt(row).performClick();
        // Waits until the name field is filled, because the device loads after its screen opens.
        until(() -> main.fetchTopFragment() instanceof DeviceNameFragment && name(main).length() > 0);
        return name(main).getText().toString();
    }

    private static ListView list(MainActivity main) {
        // The top fragment's list is read on every call, so the view found belongs to the screen
        // shown now.
        return main.fetchTopFragment().getView().findViewById(R.id.list);
    }

    private static String rowName(MainActivity main, int row) {
        return text(list(main).getChildAt(row), R.id.spinner_item_text);
    }

    private static TextView name(MainActivity main) {
        return main.fetchTopFragment().getView().findViewById(R.id.deviceName);
    }
}
