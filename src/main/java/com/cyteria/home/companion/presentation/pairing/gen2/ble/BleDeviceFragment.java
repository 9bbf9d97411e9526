/*
 * Drives one Bluetooth LE device from a single screen. A switch opens and closes the link through
 * the application-wide BleConnection, and buttons send protobuf ToDeviceMessage commands. Replies
 * arrive as ToAppMessage bytes in onDataReceived, are moved to the UI thread and decoded in
 * handleMessage. Each step unlocks the next buttons: a connect enables Wi-Fi and reboot, a Wi-Fi
 * result enables cloud, and a cloud result enables OTA and both pairing steps. The device comes
 * from the fragment arguments under deviceArgKey, and the connection and pairing client are set in
 * onActivityCreated, so the switch listener is attached only once they exist.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.ble.BleConnection;
import com.cyteria.home.companion.ble.BleConnectionListener;
import com.cyteria.home.companion.ble.BleDataListener;
import com.cyteria.home.companion.ble.BleDevice;
import com.cyteria.home.companion.ble.MessageProto;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.pairing.esp.EspDevice;
import com.cyteria.home.companion.pairing.esp.EspPairingApi;
import com.cyteria.home.companion.pairing.esp.EspPairingClient;
import com.cyteria.home.companion.presentation.BaseFragment;

public class BleDeviceFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        BleConnectionListener, BleDataListener {

    /**
     * Argument key for the Parcelable BleDevice. It is built from the class's simple name, so the
     * key reads "BleDeviceFragment.device".
     */
    public static final String deviceArgKey = BleDeviceFragment.class.getSimpleName() + ".device";

    private static final String TAG = "BleDeviceFragment";
    private TextView statusText;
    private Button wifiButton;
    private Button cloudButton;
    private Button startPairingButton;
    private Button pairingCompleteButton;
    private CompoundButton connectSwitch;
    /**
     * Target device read from the arguments. Connect, disconnect and onDestroyView dereference it,
     * so the arguments must carry it before the switch is used.
     */
    private BleDevice device;
    private BleConnection connection;
    private Button otaButton;
    private Button rebootButton;
    /**
     * Pairing client built over the same shared connection; in this class only the Wi-Fi button's
     * credential exchange uses it.
     */
    private EspPairingClient pairer;
    private View background;
    EditText passwordInput;
    EditText ssidInput;

    public BleDeviceFragment() {
        // Required empty public constructor
    }


    /**
     * Inflates the layout and routes every action button to onClick. The switch listener is
     * attached later in onActivityCreated, after connection is set, so a toggle cannot reach a
     * null connection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_ble_device, container, false);

        statusText = view.findViewById(R.id.statusTextView);
        wifiButton = view.findViewById(R.id.btn_connect_wifi);
        wifiButton.setOnClickListener(this);

        cloudButton = view.findViewById(R.id.btn_connect_cloud);

        cloudButton.setOnClickListener(this);

        startPairingButton = view.findViewById(R.id.btn_start_pairing);
        startPairingButton.setOnClickListener(this);

        pairingCompleteButton = view.findViewById(R.id.btn_pairing_complete);
        pairingCompleteButton.setOnClickListener(this);

        otaButton = view.findViewById(R.id.btn_check_ota);
        otaButton.setOnClickListener(this);

        rebootButton = view.findViewById(R.id.btn_reboot);
        rebootButton.setOnClickListener(this);



        connectSwitch = view.findViewById(R.id.connectSwitch);
        background = view.findViewById(R.id.background);

        passwordInput = view.findViewById(R.id.wifi_password);
        ssidInput = view.findViewById(R.id.wifi_ssid);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shares the single BleConnection held by the Application object, so the link outlives
        // this fragment unless onDestroyView closes it.
        connection = ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getBleConnection();
        if(getArgs() != null) {
            device = getArgs().getParcelable(deviceArgKey);
        }

        pairer = new EspPairingClient(connection);

        connectSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // The connection is the application's: leaving the screen ends the link this screen
        // opened, so no later answer reaches its views.
        if (connectSwitch.isChecked()) {
            // onConnected and onDisconnected keep the switch in step with the link, so a checked
            // switch means this screen still has a link open.
            connection.disconnect(device.getBluetoothDevice(), true);
        }
        super.onDestroyView();
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        statusText.setText("Connected To " + device.getAddress());
        // Setting the switch from a connection callback must not re-enter onCheckedChanged, or it
        // would issue another connect. The listener is detached around setChecked and then
        // restored.
        connectSwitch.setOnCheckedChangeListener(null);
        connectSwitch.setChecked(true);
        connectSwitch.setOnCheckedChangeListener(this);
        wifiButton.setEnabled(true);
        rebootButton.setEnabled(true);
    }

    @Override
    public void onDisconnected(boolean isUserInitiate) {
        statusText.setText("Disconnected");
        // Same detach and restore as in onConnected, so reflecting a drop does not trigger a
        // second disconnect.
        connectSwitch.setOnCheckedChangeListener(null);
        connectSwitch.setChecked(false);
        connectSwitch.setOnCheckedChangeListener(this);
        // A disconnect disables every action, so the connect, Wi-Fi and cloud sequence must be
        // repeated to unlock them again.
        wifiButton.setEnabled(false);
        cloudButton.setEnabled(false);
        startPairingButton.setEnabled(false);
        pairingCompleteButton.setEnabled(false);
        otaButton.setEnabled(false);
        rebootButton.setEnabled(false);

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // A drop reported for a specific device is passed on as not user-initiated. onDisconnected
        // does the same thing for either value of the flag.
        onDisconnected(false);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.connectSwitch:
                if (isChecked) {
                    // Registers this fragment as both connection and data listener, with a 10000
                    // ms (10 s) timeout. Success is reported later through onConnected.
                    connection.connect(device.getBluetoothDevice(), this, this, 10000L);
                } else {
                    // A user toggle-off disconnects at once and updates the UI here rather than
                    // waiting for a callback. onDisconnected(true) then resets the switch with its
                    // listener detached.
                    connection.disconnect(device.getBluetoothDevice(), true);
                    statusText.setText("Disconnected");
                    onDisconnected(true);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect_wifi: {
                ByteString body_wifi = MessageProto.WifiCredentials.newBuilder().setSsid(ssidInput.getText().toString()).setPassword(passwordInput.getText().toString()).build()
                        .toByteString();

                // The message is built but not sent; Wi-Fi setup goes through the pairing client instead.
                byte[] message_wifi = MessageProto.ToDeviceMessage.newBuilder().setType(MessageProto.ToDeviceMessageType.CONNECT_WIFI)
                        .setPayload(body_wifi).build().toByteArray();

                // startWifiPairing reads the credentials from the inputs again, and its callback
                // reports the result.
                startWifiPairing();

                break;
            }
            case R.id.btn_connect_cloud: {
                ByteString body_cloud = MessageProto.CloudConfig.newBuilder().setFunctionsUrl("https://functions.example")
                        .setMqttUrl("mqtts://mqtt.googleapis.com")
                        .setProjectId("your-project-id").build().toByteString();

                byte[] message_cloud = MessageProto.ToDeviceMessage.newBuilder().setType(MessageProto.ToDeviceMessageType.CLOUD_CONNECT)
                        .setPayload(body_cloud).build().toByteArray();

                // The reply, CLOUD_CONNECT_RESULT, arrives later through handleMessage and unlocks
                // the OTA and pairing buttons.
                connection.write(message_cloud);

                break;
            }
            case R.id.btn_start_pairing: {
                ByteString pairRequest = MessageProto.PairingRequest.newBuilder().setUid("dummyuid").build().toByteString();

                byte[] pair_message = MessageProto.ToDeviceMessage.newBuilder().setType(MessageProto.ToDeviceMessageType.PAIR_TO_PHONE)
                        .setPayload(pairRequest).build().toByteArray();

                // The device answers with PAIR_TO_PHONE_RESULT, whose payload carries the pairing
                // code that handleMessage shows.
                connection.write(pair_message);

                break;
            }
            case R.id.btn_pairing_complete: {
                ByteString pair_details = MessageProto.PairingComplete.newBuilder().setUid("epic-uid").setCode("epic-code").build().toByteString();

                byte[] pair_message = MessageProto.ToDeviceMessage.newBuilder().setType(MessageProto.ToDeviceMessageType.PAIR_TO_PHONE_COMPLETE)
                        .setPayload(pair_details).build().toByteArray();

                connection.write(pair_message);

                break;
            }

            case R.id.btn_check_ota: {
                // A command with no payload. The answer is CHECK_OTA_RESULT, where the result code
                // NO_OTA_FOUND counts as a normal outcome.
                byte[] check_ota = MessageProto.ToDeviceMessage.newBuilder().setType(MessageProto.ToDeviceMessageType.GET_OTA_VERSION).build().toByteArray();

                connection.write(check_ota);

                break;
            }

            case R.id.btn_reboot: {
                // Also has no payload. Its reply type, DO_REBOOT_RESULT, gets its own branch in
                // handleMessage.
                byte[] message = MessageProto.ToDeviceMessage.newBuilder().setType(MessageProto.ToDeviceMessageType.DO_REBOOT_FACTORY).build().toByteArray();

                connection.write(message);

                break;
            }
        }
    }

    private void startWifiPairing() {
        // The callback posts its view work through statusText, so the updates run on the main
        // thread whichever thread delivers onSuccess.
        pairer.connectWifiWithCredentials(ssidInput.getText().toString(), passwordInput.getText().toString(), new EspPairingApi.Callback<EspDevice>() {
            @Override
            public void onSuccess(EspDevice device) {
                final String address = device.getHandle();

                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        cloudButton.setEnabled(true);
                        Snackbar.make(background, String.format("Connected - got address: %s, mac=%s)",address,  device.getMacAddress()), Snackbar.LENGTH_LONG).show();
                    }
                });



            }

            @Override
            public void onError(Throwable e) {

                // Errors are only logged. The screen shows nothing, and the buttons keep their
                // current state.
                Log.i(BleDeviceFragment.class.getName(), "error "+ e.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Null or empty payloads are dropped before anything is posted to the UI thread.
        if(data != null && data.length > 0)
            postMessage(data);
    }

    @Override
    public void onDataSent(byte[] data) {

    }

    @Override
    public void onDataWriteFailed(byte[] data) {

    }

    private void postMessage(byte[] data) {
        // Moves to the UI thread because handleMessage touches views and snackbars. getActivity()
        // must be non-null here, so the fragment must still be attached.
        getActivity().runOnUiThread(() -> handleMessage(data));
    }


    private void handleMessage(byte[] data) {
        try {

            // Decodes the envelope. Its type picks how the payload is parsed, and its result is a
            // status code checked before the switch.
            MessageProto.ToAppMessage message = MessageProto.ToAppMessage.parseFrom(data);
            MessageProto.ResponseType type = message.getType();
            MessageProto.ResultCode status = message.getResult();
            // OK and NO_OTA_FOUND count as success, and any other result shows a failure snackbar.
            // In both cases, processing continues into the type switch below.
            if(status == MessageProto.ResultCode.OK || status == MessageProto.ResultCode.NO_OTA_FOUND) {
            } else {
                Snackbar.make(background, "Message failed:" + status.name(), Snackbar.LENGTH_LONG).show();
                // failed.
            }

            switch (type) {
                case CONNECT_WIFI_RESULT: {
                    MessageProto.WifiConnectResult wifiResult = MessageProto.WifiConnectResult.parseFrom(
                            message.getPayload());

                    String address = formatIp(wifiResult.getIp());
                    String mac = formatMac(wifiResult.getMac());
                    // An empty ip field yields "", and handling ends there without enabling cloud
                    // or showing a snackbar.
                    if(address.isEmpty())
                        return;

                    cloudButton.setEnabled(true);
                    Snackbar.make(background, String.format("Connected - got address: %s, mac=%s)",address,  mac), Snackbar.LENGTH_LONG).show();

                    break;
                }

                case CLOUD_CONNECT_RESULT: {
                    // A cloud result unlocks the OTA check and both pairing steps.
                    otaButton.setEnabled(true);
                    startPairingButton.setEnabled(true);
                    pairingCompleteButton.setEnabled(true);

                    Snackbar.make(background,"Connected to cloud", Snackbar.LENGTH_LONG).show();

                    break;
                }

                case PAIR_TO_PHONE_RESULT: {
                    MessageProto.PairingResult pairResult = MessageProto.PairingResult.parseFrom(
                            message.getPayload());

                    String code = pairResult.getCode();
                    // The code is both logged and shown, since the user needs it to finish pairing
                    // elsewhere.
                    Log.i(TAG, "Pairing Code: " + code);
                    Snackbar.make(background, "Pairing code: " + code, Snackbar.LENGTH_LONG).show();


                    break;
                }

                case DO_REBOOT_RESULT: {
                    // we should not be here.
                    Snackbar.make(background, "OMG!!!!1 reboot fialed!", Snackbar.LENGTH_LONG).show();

                    break;
                }

                case CHECK_OTA_RESULT: {
                    MessageProto.OtaVersions ver = MessageProto.OtaVersions.parseFrom(
                            message.getPayload());

                    // NO_OTA_FOUND is taken from the envelope's result, not the payload. The
                    // version strings are shown only when the result is something else.
                    if(status == MessageProto.ResultCode.NO_OTA_FOUND)
                        Snackbar.make(background, "No OTA is available", Snackbar.LENGTH_LONG).show();
                    else
                        Snackbar.make(background, String.format("OTA is available, current is %s: new version is: %s", ver.getCurrentVersion(),ver.getNewVersion()), Snackbar.LENGTH_LONG).show();

                    break;
                }


                default:
                    // Any other ResponseType throws from the UI-thread runnable, because the catch
                    // below handles only protobuf parse errors.
                    throw new IllegalStateException("Unexpected value: " + type);
            }
        } catch (InvalidProtocolBufferException e) {
            // A malformed envelope or payload is only printed, and the remaining steps for that
            // message are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Writes each byte as an unsigned decimal, with the separator between bytes but not after the
     * last. b & 0xFF turns -1 into 255, so 0x0A, 0xFF with ':' gives "10:255". An empty input
     * gives "".
     */
    static public String joinBytes(ByteString sequence, char separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < sequence.size(); ++i) {
            byte b = sequence.byteAt(i);
            result.append(b & 0XFF);
            if (i != sequence.size() - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }
    /**
     * Renders the MAC with ':' separators, in decimal rather than hex, because it goes through
     * joinBytes.
     */
    public static String formatMac(ByteString mac) {
        return joinBytes(mac, ':');
    }

    /**
     * Renders the IP with '.' separators; each byte becomes one octet.
     */
    public static String formatIp(ByteString address) {
        return joinBytes(address, '.');
    }
    
    /**
     * Only logs the new notification state; the UI does not change.
     */
    public void onNotificationsChanged(boolean enabled) {
        Log.d(TAG, "Notifications=" + enabled);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {

    }
}
