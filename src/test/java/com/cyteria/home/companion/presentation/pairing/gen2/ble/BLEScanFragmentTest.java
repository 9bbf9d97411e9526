package com.cyteria.home.companion.presentation.pairing.gen2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessage;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessageType;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import standin.DeviceStandIn;

/**
 * The BLE scan list and the device console, hosted by MainActivity (nothing opens them), against
 * the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEScanFragmentTest extends AppTestBase {
    private MainActivity main;

    @Test
    public void scannedDeviceIsDrivenFromTheConsole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectConsole(new DeviceStandIn(backend));
        assertEquals("Connected To 24:0A:C4:12:34:56", ((TextView) main.findViewById(R.id.statusTextView)).getText());
        ((EditText) main.findViewById(R.id.wifi_ssid)).setText("HomeNet");
        ((EditText) main.findViewById(R.id.wifi_password)).setText("wifi-secret");
        assertEquals("Connected - got address: 127.0.0.1, mac=36:10:196:18:52:86)", press(R.id.btn_connect_wifi));
        assertEquals("Connected to cloud", press(R.id.btn_connect_cloud));
        assertTrue(press(R.id.btn_start_pairing).matches("Pairing code: \\d{6}"));
        assertEquals("OTA is available, current is 1: new version is: 1", press(R.id.btn_check_ota));
        // The device refuses the console's own code; the result line follows the failure.
        assertEquals("Message failed:FAILED", press(R.id.btn_pairing_complete));
        // The device restarts without an answer.
        assertTrue(main.findViewById(R.id.btn_reboot).isEnabled());
        main.findViewById(R.id.btn_reboot).performClick();
        idle();

        // Leaving the console ends its link: no request goes out, and no answer reaches the closed
        // screen.
        main.onBackPressed();
        idle();
        assertTrue(main.fetchTopFragment() instanceof BLEScanFragment);
        byte[] checkOta = ToDeviceMessage.newBuilder().setType(ToDeviceMessageType.GET_OTA_VERSION).build().toByteArray();
        assertFalse(((CyteriaHomeCompanionApplication) app).getBleConnection().write(checkOta));
    }

    @Test
    public void aNetworkTheDeviceCouldNotJoinLeavesTheCloudStepClosed() throws Exception {
        connectConsole(new DeviceStandIn(backend).refuse(ToDeviceMessageType.CONNECT_WIFI));
        assertEquals("Message failed:FAILED", press(R.id.btn_connect_wifi));
        assertFalse(main.findViewById(R.id.btn_connect_cloud).isEnabled());
    }

    @Test
    public void scanSwitchGoesBackOffWhileBluetoothIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = launchWithNewAccount();
        main.replaceFragmentContent(BLEScanFragment.class, null);
        CompoundButton scan = main.findViewById(R.id.scanSwitch);
        scan.setChecked(true);
        idle();

        assertFalse(scan.isChecked());
    }

    /**
     * The device, advertised, found by the scan list and connected from its console.
     */
    private void connectConsole(DeviceStandIn device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        device.advertise();
        main = launchWithNewAccount();
        main.replaceFragmentContent(BLEScanFragment.class, null);
        ((CompoundButton) main.findViewById(R.id.scanSwitch)).setChecked(true);
        idle();
        RecyclerView devices = main.findViewById(R.id.deviceList);
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 1000);
        devices.getChildAt(0).performClick();
        idle();
        assertTrue(main.fetchTopFragment() instanceof BleDeviceFragment);
        ((CompoundButton) main.findViewById(R.id.connectSwitch)).setChecked(true);
        idle();
    }

    /**
     * Presses an enabled button of the console once no snackbar shows; the text of the first
     * snackbar that the device's answer shows, read as soon as it shows. (A snackbar made while
     * another shows waits for it behind a weak reference, and a garbage collection may drop it.)
     */
    private String press(int button) {
        assertTrue(main.findViewById(button).isEnabled());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        until(() -> {
            looper.idleFor(Duration.ofSeconds(1));
            return snackbar() == null;
        });
        main.findViewById(button).performClick();
        runTasksUntil(() -> snackbar() != null);
        return snackbar().getText().toString();
    }

    /**
     * The newest snackbar's text, null while none shows.
     */
    private TextView snackbar() {
        ViewGroup content = main.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1).findViewById(com.google.android.material.R.id.snackbar_text);
    }
}
