/*
 * Runs the pairing flow as the monitoring tab's add button opens it: openPairing launches
 * MainActivity with a new account, takes the intent that the add button started and builds
 * PairingActivity from it with Robolectric. The main, pairingScreen and pairing fields are set by
 * openPairing and read by every helper; device is made fresh before each test with location, audio
 * permission and Wi-Fi ready, and is stopped after it, together with clearing the system property
 * one test sets. Tests go screen by screen with click, type and text on pairing views, wait for
 * asynchronous steps with until or runTasksUntil, and read results back from the backend through
 * ServerAPI with token().
 */
package com.cyteria.home.companion.presentation.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessageType;
import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.TimedResult;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.CloudDevice;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.device.DeviceNameFragment;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.BluetoothPermissionFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.InstallationStepsFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.locationpermission.LocationPermissionFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingConnectionLoaderFragment;
import com.cyteria.home.companion.presentation.pairing.gen2.pairing.PairingGen2Fragment;
import com.cyteria.home.companion.presentation.pairing.gen2.validwifirequired.ValidWifiRequiredFragment;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasuringFragment;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasuringIntroFragment;
import com.cyteria.home.companion.presentation.roomtype.SelectRoomTypeFragment;
import com.cyteria.home.companion.presentation.roomtype.SelectRoomTypeIntro;
import com.cyteria.home.companion.presentation.support.SupportFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import standin.DeviceStandIn;
import standin.UnsignedJwt;

/**
 * The pairing flow as the monitoring tab's add button opens it, against the device and backend
 * stand-ins, in both provisioning modes, from the installation steps to a named, measured room.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest extends AppTestBase {
    /**
     * The Robolectric application, used to grant or deny permissions and to reach the shadowed
     * location, Wi-Fi and Bluetooth services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceStandIn device;
    private MainActivity main;
    /**
     * Kept so tests can pause, resume or recreate the pairing screen.
     */
    private ActivityController<PairingActivity> pairingScreen;
    /**
     * Reassigned when the screen is recreated, so helpers always act on the current instance.
     */
    private PairingActivity pairing;

    @Before
    public void readyPhone() throws Exception {
        // Grants the permissions that would otherwise stop the flow at a permission screen; a test
        // that needs the location screen denies the permission again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Network id 1 counts as a known network, so the Wi-Fi check in the flow passes.
        joinWifi(1);
        device = new DeviceStandIn(backend);
    }

    @After
    public void stopDevice() {
        // The property is cleared so that the smart config port set by one test does not carry
        // into the next.
        device.stop();
        System.clearProperty("companion.smartconfig.port");
    }

    @Test
    public void pairsOverBleIntoANamedMeasuredRoom() throws Exception {
        // The device advertises over BLE, which the default provisioning mode uses.
        device.advertise();
        openPairing();
        assertTrue(top() instanceof InstallationStepsFragment);
        click(R.id.startBtn);
        // Step 1 of the four step indicators is marked as done.
        assertStep(PairingIntroFragment.class, 1);
        click(R.id.continueBtn);
        assertStep(PairingGen2Fragment.class, 2);
        // The network name is read from the connection info that joinWifi set.
        assertEquals("HomeNet", text(R.id.ap_ssid_text));
        type(R.id.etPassword, "wifi-secret");
        click(R.id.continue_btn);
        assertTrue(top() instanceof PairingConnectionLoaderFragment);
        // The loader has reached the OTA check stage by the time the paired dialog shows.
        assertEquals(app.getString(R.string.stage_check_ota), okPairedDialog());
        assertStep(SelectRoomTypeIntro.class, 3);
        click(R.id.selectRoomTypeBtn);
        assertTrue(top() instanceof SelectRoomTypeFragment);
        // Row 4 picks the room type that is later read back as 4 from the backend.
        row(R.id.list, 4).performClick();
        nameDevice("Kitchen");
        assertStep(RoomMeasuringIntroFragment.class, 4);
        click(R.id.selectRoomTypeBtn);
        until(() -> top() instanceof RoomMeasuringFragment && pairing.findViewById(R.id.dataLayout).isShown());
        // The sizes the device reports for the room: width 3.6 m, depth 3.5 m and 0 m for the
        // third step.
        assertEquals("3.6 m, 3.5 m, 0 m", text(R.id.step1Text) + ", " + text(R.id.step2Text) + ", " + text(R.id.step3Text));
        // Changes only the second step, the depth, to 4.2 m.
        editStep(R.id.step2Text, R.id.step_meter_et, "4.2");
        click(R.id.saveBtn);
        assertSuccessDialog(R.string.room_measurement_updated_successfully);
        clickInDialog(R.id.okBtn);

        assertTrue(pairing.isFinishing());
        // Robolectric does not deliver the result to MainActivity, so the test passes on the
        // pairing screen's result code and resumes it.
        shadowOf(main).receiveResult(new Intent(main, PairingActivity.class), shadowOf(pairing).getResultCode(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment && devicesShown() == 1);
        PairedDevice paired = devices().get(0);
        assertEquals("Kitchen", paired.getDisplayName());
        assertEquals(4, paired.getRoomType());
        // The depth is stored as a negative value, −4.2 for the 4.2 m entered, and the width keeps
        // the device's 3.6 m.
        assertEquals(-4.2, arena().getDepth(), 1e-9);
        assertEquals(3.6, arena().getWidth(), 1e-9);
    }

    @Test
    public void pairsOverSmartConfigAndHttpsAfterAnEmptyPasswordIsConfirmed() throws Exception {
        // The device takes the smart config route; its port reaches the app through the system
        // property that stopDevice clears.
        device.listen(0);
        System.setProperty("companion.smartconfig.port", String.valueOf(device.getSmartConfigPort()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openGen2();
        ((CompoundButton) pairing.findViewById(R.id.switch_http_pairing)).setChecked(true);
        // The password field is left empty, so the flow stays on the Wi-Fi step and asks to
        // confirm in a dialog.
        click(R.id.continue_btn);
        assertTrue(top() instanceof PairingGen2Fragment);
        clickInDialog(R.id.continueButton);
        okPairedDialog();
        // The device has a room of its own already, as the app reads it: skipping the room type keeps it.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String id = devices().get(0).getId();
        // Links the device to the user on the backend with room type 4; the forced reload below
        // waits until the app sees that type.
        api().linkCareGiver(uid, id, new CloudDevice("VHome", id, 4), token()).get();
        LiveData<TimedResult> read = ((CyteriaHomeCompanionApplication) app).getDeviceRepository().loadDevice(uid, token(), id, true);
        until(() -> read.getValue().getValue() != null && read.getValue().getValue().getRoomType() == 4);
        // Skipping the room type keeps type 4; skipping the measuring step after naming ends the
        // flow.
        click(R.id.skipButton);
        nameDevice("Hall");
        click(R.id.skipButton);

        // Ending through the skip buttons reports RESULT_FAILED, and the backend still holds room
        // type 4.
        assertEquals(PairingActivity.RESULT_FAILED, shadowOf(pairing).getResultCode());
        assertEquals(4, devices().get(0).getRoomType());
    }

    @Test
    public void roomsMeasuredInFeetAndInchesAreHeldToSixMetres() throws Exception {
        device.advertise();
        openGen2();
        type(R.id.etPassword, "wifi-secret");
        click(R.id.continue_btn);
        okPairedDialog();
        click(R.id.skipButton);
        nameDevice("Den");
        click(R.id.selectRoomTypeBtn);
        until(() -> pairing.findViewById(R.id.dataLayout).isShown());
        ((ViewGroup) pairing.findViewById(R.id.unitSwitchTest)).getChildAt(1).performClick();
        // Switched to feet, the 3.6 m width shows as 11 ft 9.73 in: 3.6 / 0.3048 = 11.811 ft, and
        // 0.811 × 12 ≈ 9.73 in.
        assertEquals("11 ft 9.73 in", text(R.id.step1Text));

        editStep(R.id.step2Text, R.id.step_feet_et, "20");
        click(R.id.saveBtn);
        // 20 ft is 6.096 m, over the limit; the message gives 6 m as 19 ft 8.2 in (6 / 0.3048 =
        // 19.685 ft, 0.685 × 12 ≈ 8.2 in).
        assertEquals(app.getString(R.string.room_size_invalid_text_ft, 19, "8.2", 19, "8.2"), text(dialog(R.id.msg), R.id.msg));
        clickInDialog(R.id.okBtn);
        // The device fails to load again just as the size is saved: the size goes out once it loads.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String id = devices().get(0).getId();
        DeviceRepository registry = ((CyteriaHomeCompanionApplication) app).getDeviceRepository();
        // A token for another user makes the device load fail.
        registry.loadDevice(uid, UnsignedJwt.of("{\"uid\":\"stranger\"}"), id, true);
        // Waits for the failure dialog, which is left open.
        dialog(R.id.okBtn);
        editStep(R.id.step2Text, R.id.step_feet_et, "10", R.id.step_inches_et, "6");
        click(R.id.saveBtn);
        // Loading again with the right token lets the pending size go out.
        registry.loadDevice(uid, token(), id, true);
        assertSuccessDialog(R.string.room_measurement_updated_successfully);
        assertEquals("10 ft 6 in", text(R.id.step2Text));
        // 10 ft 6 in is 10.5 × 0.3048 = 3.2004 m, stored as a negative depth.
        assertEquals(-3.2004, arena().getDepth(), 1e-9);
    }

    @Test
    public void locationScreenBelowTheFlatBarWaitsForThePermissionThenForLocation() {
        // Location permission denied and location off, so continuing from the intro stops on the
        // location screen.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openPairing();
        click(R.id.startBtn);
        click(R.id.continueBtn);
        assertTrue(top() instanceof LocationPermissionFragment);
        // The flat bar has no colour of its own, and the screen's heading starts below it.
        View bar = pairing.findViewById(R.id.appBar);
        assertNull(pairing.findViewById(R.id.toolbar).getBackground());
        assertTrue(bar.getBottom() > 0 && pairing.findViewById(R.id.contentMain).getTop() >= bar.getBottom());
        assertEquals(app.getString(R.string.allow_location), text(R.id.allowPermissionBtn));

        click(R.id.allowPermissionBtn);
        // Robolectric records the request but does not answer it, so the test grants the
        // permission and calls the result callback with the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(pairing).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pairing.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // With the permission granted but location still off, the button now opens location
        // settings.
        assertEquals(app.getString(R.string.open_location_settings), text(R.id.allowPermissionBtn));
        // Resumed twice more with location still off; location then comes on, and the flow moves
        // on once: the Wi-Fi step it shows stays.
        pairingScreen.pause().resume();
        pairingScreen.pause().resume();
        idle();

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is switched on; the test waits for the Wi-Fi step, then checks that later tasks
        // leave that same fragment on top.
        runTasksUntil(() -> top() instanceof PairingGen2Fragment);
        Fragment wifiStep = top();
        idle();
        assertSame(wifiStep, top());
    }

    @Test
    public void recreatedPairingKeepsItsStep() {
        openPairing();
        click(R.id.startBtn);
        assertStep(PairingIntroFragment.class, 1);

        // Recreation yields a new activity instance, which replaces pairing.
        pairing = pairingScreen.recreate().get();
        idle();
        assertStep(PairingIntroFragment.class, 1);
        // The recreated screen has two back stack entries.
        assertEquals(2, pairing.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void validWifiScreenMovesOnWhenWifiBecomesUsable() {
        // Network id −1 is not a known network, so the flow stops on the valid-Wi-Fi screen.
        joinWifi(-1);
        openPairing();
        click(R.id.startBtn);
        click(R.id.continueBtn);
        assertTrue(top() instanceof ValidWifiRequiredFragment);

        // Joining a known network sends the state broadcast, and the waiting screen moves on to
        // the Wi-Fi step.
        joinWifi(1);
        idle();
        assertTrue(top() instanceof PairingGen2Fragment);
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnBeforePairing() {
        device.advertise();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openGen2();
        type(R.id.etPassword, "wifi-secret");
        click(R.id.continue_btn);
        // The Bluetooth prompt is a child fragment of the Wi-Fi step, found by its class's simple
        // name as tag.
        Fragment dialog = top().getChildFragmentManager().findFragmentByTag(BluetoothPermissionFragment.class.getSimpleName());
        assertTrue(dialog.isVisible());

        dialog.getView().findViewById(R.id.allowBluetoothButton).performClick();
        // The allow button asks the system to enable Bluetooth; the test switches it on itself and
        // delivers RESULT_OK, because Robolectric runs no system dialog.
        Intent enable = shadowOf(pairing).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(pairing).receiveResult(enable, Activity.RESULT_OK, null);
        idle();
        assertTrue(top() instanceof PairingConnectionLoaderFragment);
        okPairedDialog();
    }

    @Test
    public void failedPairingOffersRetryAndSupport() {
        // The device refuses the pair-to-phone message, so every attempt fails and the failure
        // dialog shows.
        device.refuse(ToDeviceMessageType.PAIR_TO_PHONE).advertise();
        openGen2();
        type(R.id.etPassword, "wifi-secret");
        click(R.id.continue_btn);
        // Retry goes back to the Wi-Fi step; the second failure is answered with support, which
        // opens the support screen.
        clickInDialog(R.id.btnRetry);
        assertTrue(top() instanceof PairingGen2Fragment);

        type(R.id.etPassword, "wifi-secret");
        click(R.id.continue_btn);
        clickInDialog(R.id.supportBtn);
        assertTrue(top() instanceof SupportFragment);
    }

    @Test
    public void backWhilePairingCancelsIt() throws Exception {
        device.advertise();
        openGen2();
        type(R.id.etPassword, "wifi-secret");
        // Clicked without idling, so the test can stop while the loader shows the connect stage
        // and press back then.
        pairing.findViewById(R.id.continue_btn).performClick();
        runTasksUntil(() -> top() instanceof PairingConnectionLoaderFragment
                && text(R.id.pairing_stage_text).equals(app.getString(R.string.stage_connect)));
        pairing.onBackPressed();
        idle();

        assertTrue(top() instanceof PairingGen2Fragment);
        // Cancelling leaves the Wi-Fi step on top and no device on the backend.
        assertTrue(devices().isEmpty());
    }

    private void openPairing() {
        main = launchWithNewAccount();
        until(() -> tab(main, MultipleDevicesFragment.class) != null);
        View add = tab(main, MultipleDevicesFragment.class).getView().findViewById(R.id.addDeviceEmptyStateBtn);
        // The add button shows only once the empty device list has loaded.
        until(add::isShown);
        add.performClick();
        // MainActivity is paused as a real launch would pause it before the pairing screen starts.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Builds the pairing screen from the intent MainActivity started for result; setup runs it
        // through create, start and resume.
        pairingScreen = Robolectric.buildActivity(PairingActivity.class, intent).setup();
        pairing = pairingScreen.get();
        idle();
    }

    private void openGen2() {
        // With the permissions and Wi-Fi from readyPhone, start and continue reach the Wi-Fi step.
        openPairing();
        click(R.id.startBtn);
        click(R.id.continueBtn);
    }

    /**
     * Connected to HomeNet; network id -1 is no network the phone knows.
     */
    private void joinWifi(int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("10:20:30:40:50:60");
        shadowOf(info).setNetworkId(networkId);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // A sticky broadcast also reaches receivers that register after it is sent.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * The stage the loader shows under the success dialog, which is then closed.
     */
    private String okPairedDialog() {
        assertSuccessDialog(R.string.device_paired_successfully);
        // Read before OK closes the dialog and the flow moves on.
        String stage = text(R.id.pairing_stage_text);
        clickInDialog(R.id.okBtn);
        return stage;
    }

    private void assertSuccessDialog(int heading) {
        // The dialog is found by its OK button, and its title is compared with the expected
        // heading.
        assertEquals(app.getString(heading), text(dialog(R.id.okBtn), R.id.title));
    }

    private void nameDevice(String name) {
        // The name screen opens with the device's own name VHome; the new name is typed over it
        // and saved.
        until(() -> top() instanceof DeviceNameFragment && text(R.id.deviceName).equals("VHome"));
        type(R.id.deviceName, name);
        click(R.id.saveBtn);
        until(() -> top() instanceof RoomMeasuringIntroFragment);
    }

    /**
     * Opens a measuring step's dialog, types each field's value and closes it with OK.
     */
    private void editStep(int step, Object... fieldsAndValues) {
        // Field ids and texts alternate, as in (step_feet_et, "10", step_inches_et, "6"), so the
        // list must come in pairs.
        click(step);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            ((EditText) dialog(R.id.measuringStepField).findViewById((int) fieldsAndValues[i])).setText((String) fieldsAndValues[i + 1]);
        }
        clickInDialog(R.id.okBtn);
    }

    /**
     * Counts selected indicators in stepsLayout; comparing the string "3 of 4" checks both the
     * number done and that there are four indicators.
     */
    private void assertStep(Class<? extends Fragment> screen, int step) {
        assertTrue(screen.isInstance(top()));
        ViewGroup steps = top().getView().findViewById(R.id.stepsLayout);
        int done = 0;
        for (int i = 0; i < steps.getChildCount(); i++) {
            done += steps.getChildAt(i).isSelected() ? 1 : 0;
        }
        assertEquals(step + " of 4", done + " of " + steps.getChildCount());
    }

    private Fragment top() {
        return pairing.fetchTopFragment();
    }

    private View row(int list, int position) {
        RecyclerView rows = pairing.findViewById(list);
        // The list has no size in the test, so it is measured and laid out at 1000 × 5000 px so
        // that rows are bound and findViewHolderForAdapterPosition returns a holder.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return text(pairing, id);
    }

    private void type(int id, String text) {
        ((EditText) pairing.findViewById(id)).setText(text);
    }

    private void click(int id) {
        pairing.findViewById(id).performClick();
        // Runs posted work so the next screen or dialog is in place before the test goes on.
        idle();
    }

    private static void clickInDialog(int id) {
        // dialog(id) returns the showing dialog that contains the view, which is then clicked.
        dialog(id).findViewById(id).performClick();
        idle();
    }

    private int devicesShown() {
        // The number of devices shown in the monitoring tab's list.
        return ((RecyclerView) tab(main, MultipleDevicesFragment.class).getView().findViewById(R.id.list)).getAdapter().getItemCount();
    }

    private static ServerAPI api() {
        return new ServerAPI(backend.getBaseUrl());
    }

    /**
     * Blocks on the backend's device list for the signed-in account.
     */
    private static List<PairedDevice> devices() throws Exception {
        return api().listDevices(token()).get();
    }

    /**
     * The arena of the paired device's newest configuration on the backend.
     */
    private static ArenaConfig arena() throws Exception {
        // Needs at least one device; reads the first device's configuration and returns its arena.
        return api().getDeviceConfig(token(), devices().get(0).getId(), 1).get().get(0).getArena();
    }
}
