/*
 * Keeps one simulated device's provisioning state (the refused request type, the current and
 * offered software versions, the latest pairing code) in fields that the synchronized answer
 * method reads and changes, whichever way a request arrives. The HTTPS /provision handler and the
 * BLE write callback both hand the raw request bytes to answer, so a sequence started over one
 * transport can continue over the other. The constructor registers the device with the backend
 * first, so a pairing code issued later can be redeemed there. refuse and offerUpdate affect only
 * requests answered after the call. A PAIR_TO_PHONE request draws a six-digit code (100000 to
 * 999999) that PAIR_TO_PHONE_COMPLETE must repeat, and each new PAIR_TO_PHONE replaces it. A
 * factory reset yields null, which the HTTPS path sends as a 200 with no body and the BLE path
 * turns into no notification. stop does anything only after listen has run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.cyteria.home.companion.ble.BleConnection;
import com.cyteria.home.companion.ble.MessageProto.OTAPerform;
import com.cyteria.home.companion.ble.MessageProto.OTAResult;
import com.cyteria.home.companion.ble.MessageProto.PairResult;
import com.cyteria.home.companion.ble.MessageProto.PairingComplete;
import com.cyteria.home.companion.ble.MessageProto.ResponseType;
import com.cyteria.home.companion.ble.MessageProto.ResultCode;
import com.cyteria.home.companion.ble.MessageProto.ToAppMessage;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessage;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessageType;
import com.cyteria.home.companion.ble.MessageProto.WifiCredResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the fall-detection device while it is provisioned (a device is not rebuilt). It
 * answers the provisioning protocol (MessageProto): over HTTPS POST /provision on this machine (the
 * companion.device.host setting, 127.0.0.1 by default, port 443) with the certificate in
 * stubs/standin/device.p12, which chains to res/raw/cacert.pem, after SmartConfig credentials over
 * UDP (companion.smartconfig.port); and over BLE through Robolectric's Bluetooth shadows, as a scan
 * result whose GATT connection takes writes and answers by notification. Its pairing code is
 * registered with the backend stand-in, and after the reboot it reports its state there.
 */
public class DeviceStandIn {
    private static final byte[] MAC = {0x24, 0x0a, (byte) 0xc4, 0x12, 0x34, 0x56};
    private final BackendStandIn backend;
    private final String deviceId = "device-" + Integer.toHexString(new Random().nextInt());
    private final InetAddress address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToDeviceMessageType refused;
    private int version = 1;
    private int offeredVersion = 1;
    private String pairingCode;
    private HttpsServer https;
    private DatagramSocket smartConfig;

    public DeviceStandIn(BackendStandIn backend) throws IOException {
        this.backend = backend;
        backend.registerDevice(deviceId, "VHome", 1, null);
        address = InetAddress.getByName(System.getProperty("companion.device.host", "127.0.0.1"));
    }

    /**
     * From now on the device answers this request with a failure.
     */
    public DeviceStandIn refuse(ToDeviceMessageType type) {
        refused = type;
        return this;
    }

    /**
     * From now on the device offers a software update to this version.
     */
    public DeviceStandIn offerUpdate(int updateVersion) {
        offeredVersion = updateVersion;
        return this;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Answers one request; null for a factory reset, which reboots without an answer.
     */
    synchronized byte[] answer(byte[] request) throws InvalidProtocolBufferException {
        ToDeviceMessage message = ToDeviceMessage.parseFrom(request);
        ToDeviceMessageType type = message.getType();
        ToAppMessage.Builder reply = ToAppMessage.newBuilder().setTypeValue(message.getTypeValue());
        if (type == refused) {
            return reply.setResult(ResultCode.FAILED).build().toByteArray();
        }
        switch (type) {
            case CONNECT_WIFI:
                reply.setPayload(WifiCredResult.newBuilder().setIp(ByteString.copyFrom(address.getAddress()))
                        .setMac(ByteString.copyFrom(MAC)).build().toByteString());
                break;
            case PAIR_TO_PHONE:
                pairingCode = Integer.toString(100000 + new Random().nextInt(900000));
                backend.registerPairingCode(pairingCode, deviceId);
                reply.setPayload(PairResult.newBuilder().setCode(pairingCode).build().toByteString());
                break;
            case PAIR_TO_PHONE_COMPLETE:
                // Answered as the pairing it completes: the console reads no other type for it.
                reply.setType(ResponseType.PAIR_TO_PHONE_RESULT);
                if (!PairingComplete.parseFrom(message.getPayload()).getCode().equals(pairingCode)) {
                    reply.setResult(ResultCode.FAILED);
                }
                break;
            case GET_OTA_VERSION:
                reply.setPayload(OTAResult.newBuilder().setHasNewVersion(offeredVersion > version)
                        .setCurrentVersionCode(version).setUpdateVersionCode(offeredVersion).build().toByteString());
                break;
            case PERFORM_OTA:
                OTAPerform perform = OTAPerform.parseFrom(message.getPayload());
                version = Math.max(perform.getUpdateVersionCode(), perform.getVersionCode());
                break;
            case DO_REBOOT_OPERATIONAL:
                backend.setDeviceState(deviceId, "learning", System.currentTimeMillis());
                break;
            case DO_REBOOT_FACTORY:
                return null;
            case CLOUD_CONNECT:
                break;
            default:
                reply.setResult(ResultCode.FAILED);
        }
        return reply.build().toByteArray();
    }

    /**
     * Serves POST /provision over HTTPS and answers SmartConfig on the given UDP port (0: any free
     * one, see getSmartConfigPort).
     */
    public DeviceStandIn listen(int smartConfigPort) throws IOException, GeneralSecurityException {
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/provision", exchange ->
                BackendStandIn.respond(exchange, 200, answer(exchange.getRequestBody().readAllBytes())));
        https.start();
        smartConfig = new DatagramSocket(smartConfigPort, address);
        Thread udp = new Thread(this::answerSmartConfig, "device-standin-smartconfig");
        udp.setDaemon(true);
        udp.start();
        return this;
    }

    public int getSmartConfigPort() {
        return smartConfig.getLocalPort();
    }

    /**
     * The credentials are taken as given (the device joins the network) and the answer is the
     * device's MAC and IP address.
     */
    private void answerSmartConfig() {
        byte[] answer = new byte[10];
        System.arraycopy(MAC, 0, answer, 0, 6);
        System.arraycopy(address.getAddress(), 0, answer, 6, 4);
        try {
            while (true) {
                DatagramPacket credentials = new DatagramPacket(new byte[512], 512);
                smartConfig.receive(credentials);
                smartConfig.send(new DatagramPacket(answer, answer.length, credentials.getSocketAddress()));
            }
        } catch (IOException closed) {
            // stop() closed the socket
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/device.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Shows the device to BLE scans (Bluetooth on): its GATT connection, once the app connects,
     * comes up on the main looper and answers each request written by notification.
     */
    public DeviceStandIn advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]));
        shadowOf(device).setGattConnectionInterceptor(this::acceptGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    private void acceptGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BleConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic request = new BluetoothGattCharacteristic(BleConnection.REQUEST_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(BleConnection.RESPONSE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        response.addDescriptor(new BluetoothGattDescriptor(BleConnection.NOTIFY_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(request);
        service.addCharacteristic(response);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(response);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(gatt, written, status);
                byte[] value = written.getValue();
                handler.post(() -> answerByNotification(gatt, app, response, value));
            }
        });
        handler.post(() -> shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress()));
    }

    private void answerByNotification(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic response, byte[] request) {
        try {
            byte[] answer = answer(request);
            if (answer != null) {
                response.setValue(answer);
                app.onCharacteristicChanged(gatt, response);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            smartConfig.close();
        }
    }
}
