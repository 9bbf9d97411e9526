/*
 * Builds a PairingController on a real BleConnection and a PairingSessionManager whose
 * DeviceRepository talks to serverApi, then drives pair with fixed Wi-Fi credentials against a
 * DeviceStandIn that each test configures before it advertises. start hands back the controller's
 * LiveData, and pair blocks in await until a progress value carries either an error or a result.
 * Each test checks both the result and the device list that the backend returns for the account
 * signed up in setUp. setUp points the companion.backend.url property at the backend and tearDown
 * clears it, so the setting does not reach other test classes.
 */
package com.cyteria.home.companion.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.ble.BleConnection;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessageType;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.pairing.esp.PairingError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import standin.DeviceStandIn;

/**
 * PairingController.pair's update, refusal and no-device paths against the device stand-in over BLE,
 * with the backend stand-in behind the cloud pairing (PairingActivityTest pairs in both modes).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingControllerTest extends ServiceTestBase {
    /**
     * Configured by each test through offerUpdate or refuse before advertise; stopped in tearDown.
     */
    private DeviceStandIn device;
    private PairingController controller;
    /**
     * ID token of the account made in setUp, used to list the devices the backend holds for it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        System.setProperty("companion.backend.url", backend.getBaseUrl());
        // System.nanoTime in the address gives each test an account not used before, so its device
        // list starts empty.
        token = signUp("carer" + System.nanoTime() + "@example.com").getToken();
        controller = new PairingController(app, new BleConnection(app), authManager,
                new PairingSessionManager(authManager, new DeviceRepository(serverApi)));
        device = new DeviceStandIn(backend);
    }

    @After
    public void tearDown() {
        device.stop();
        System.clearProperty("companion.backend.url");
    }

    @Test
    public void offeredUpdateIsPerformedBeforeTheReboot() throws Exception {
        // Offers version 2 to the device; after pairing, the device must report version 2, so the
        // update ran within the flow.
        device.offerUpdate(2).advertise();

        assertPaired(pair());
        assertEquals(2, device.getVersion());
    }

    @Test
    public void refusedStageEndsTheFlowWithItsError() throws Exception {
        device.refuse(ToDeviceMessageType.PAIR_TO_PHONE).advertise();

        PairingProgress result = pair();

        assertEquals(PairingError.PAIRING_FAILED.getMessage(), result.getError().getMessage());
        // A refused PAIR_TO_PHONE stage must leave no device registered for the account.
        assertTrue(serverApi.listDevices(token).get().isEmpty());
    }

    @Test
    public void scanThatFindsNoDeviceEndsTheFlowWithConnectFailed() {
        // With Bluetooth off no scan starts at all.
        assertEquals(PairingError.CONNECT_FAILED.getMessage(), pair().getError().getMessage());
        // The first pair ran with Bluetooth off; enabling the adapter lets this second pair start
        // a scan that finds nothing, since no device advertises.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LiveData<PairingProgress> progress = start();
        // A permanent observer keeps the LiveData active while the looper's clock is moved on.
        progress.observeForever(value -> { });
        // Moves the main looper 60 seconds ahead, so that delayed work posted there for the scan
        // comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(PairingError.CONNECT_FAILED.getMessage(), await(progress, value -> value.getError() != null).getError().getMessage());
    }

    private void assertPaired(PairingProgress result) throws Exception {
        assertNull(result.getError());
        List<PairedDevice> devices = serverApi.listDevices(token).get();
        // Exactly one device, and its ID must match the one the pairing result reports.
        assertEquals(1, devices.size());
        assertEquals(devices.get(0).getId(), result.getValue().getDeviceId());
    }

    private PairingProgress pair() {
        // Stops at the first value that ends the flow: either an error or a completed result.
        return await(start(), progress -> progress.getError() != null || progress.getValue() != null);
    }

    private LiveData<PairingProgress> start() {
        byte[] ssid = "HomeNet".getBytes(StandardCharsets.UTF_8);
        // Fixed six-byte BSSID passed with the SSID and password to pair.
        byte[] bssid = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60};
        return controller.pair(ssid, bssid, "wifi-secret".getBytes(StandardCharsets.UTF_8));
    }
}
