/*
 * Sets up a device over a Bluetooth link. Each public operation builds a protobuf request and
 * hands it to the nested EspTransport, then turns the transport's Response into a success value or
 * an EspPairingException for the caller's Callback. The two Wi-Fi methods first scan, connect to
 * the first device found and, once connected, send the credentials. The other operations write to
 * whatever link the BleConnection holds, and only connect opens one here. EspTransport keeps one
 * pending response callback and one pending connect callback in atomic slots, and BLE events take
 * and clear a slot before calling it.
 */
package com.cyteria.home.companion.pairing.esp;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.ble.BleConnection;
import com.cyteria.home.companion.ble.BleConnectionListener;
import com.cyteria.home.companion.ble.BleDataListener;
import com.cyteria.home.companion.ble.BleDevice;
import com.cyteria.home.companion.ble.BleScanListener;
import com.cyteria.home.companion.ble.MessageProto.CloudDetails;
import com.cyteria.home.companion.ble.MessageProto.CloudType;
import com.cyteria.home.companion.ble.MessageProto.OTAPerform;
import com.cyteria.home.companion.ble.MessageProto.OTAResult;
import com.cyteria.home.companion.ble.MessageProto.Pair;
import com.cyteria.home.companion.ble.MessageProto.PairResult;
import com.cyteria.home.companion.ble.MessageProto.PairingComplete;
import com.cyteria.home.companion.ble.MessageProto.ToAppMessage;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessageType;
import com.cyteria.home.companion.ble.MessageProto.WifiCred;
import com.cyteria.home.companion.ble.MessageProto.WifiCredResult;
import com.cyteria.home.companion.pairing.PairingInfo;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class EspPairingClient implements EspPairingApi {
    /**
     * Every request and the connect step go through this one transport, so it owns the pending
     * callbacks for the whole client.
     */
    private final EspTransport transport;

    public EspPairingClient(BleConnection bleConnection) {
        this.transport = new EspTransport(bleConnection);
    }

    /**
     * The bssid argument is not used; only ssid and password reach the device, and only after the
     * link comes up.
     */
    @Override
    public void connectWifi(byte[] ssid, byte[] ignore, byte[] password, Callback<EspDevice> cb) {
        transport.connect(result -> connectWifiWhenReady(ssid, password, cb, result));
    }

    /**
     * Runs as the transport's connect callback. On success the byte arrays are decoded with the
     * platform default charset and sent as a CONNECT_WIFI request. The connect Result is passed
     * along so the reply handler can read the device name. A failed connect becomes CONNECT_FAILED
     * and nothing is sent.
     */
    private void connectWifiWhenReady(byte[] ssid, byte[] password, Callback cb, Result result) {
        if (result.isSuccess()) {
            String ssidString = new String(ssid);
            String passwordString = new String(password);
            transport.sendRequest(ToDeviceMessageType.CONNECT_WIFI,
                    WifiCred.newBuilder()
                            .setSsid(ssidString)
                            .setPass(passwordString)
                            .build(),
                    response -> handleConnectWifiWithCredentialsResponse(result, cb, response));
        } else {
            cb.onError(new EspPairingException(PairingError.CONNECT_FAILED.getMessage()));
        }
    }

    /**
     * Maps the CONNECT_WIFI reply to an EspDevice. A non-zero status gives CONNECT_FAILED, while
     * an unparseable payload or an empty formatted ip gives FAILED_TO_PARSE_CONNECT_RESULT.
     */
    private static void handleConnectWifiWithCredentialsResponse(Result result, Callback cb, EspTransport.Response response) {
        if (response.isSuccess()) {
            WifiCredResult connectResult = EspPairingApi.parseMessage(WifiCredResult.getDefaultInstance().getParserForType(), response.payload);
            if (connectResult != null) {
                String ip = ByteFormatter.toDottedDecimal(connectResult.getIp().toByteArray());
                String mac = ByteFormatter.toColonHex(connectResult.getMac().toByteArray());
                // An empty address means the device did not join the network
                if (ip != null && !ip.isEmpty()) {
                    String deviceName;
                    // The name comes from the BluetoothDevice the transport connected to; with no
                    // device, or a device whose getName is null, it falls back to "VHome".
                    if (result.getValue() == null || ((BluetoothDevice) result.getValue()).getName() == null) {
                        deviceName = "VHome";
                    } else {
                        deviceName = ((BluetoothDevice) result.getValue()).getName();
                    }

                    cb.onSuccess(new EspDevice(mac, ip, deviceName));
                } else {
                    cb.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_CONNECT_RESULT.getMessage()));
                }
            } else {
                cb.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_CONNECT_RESULT.getMessage()));
            }
        } else {
            cb.onError(new EspPairingException(PairingError.CONNECT_FAILED.getMessage()));
        }
    }

    /**
     * Same flow as connectWifi, but the string credentials are sent as given, with no charset
     * conversion.
     */
    public void connectWifiWithCredentials(String ssid, String password, Callback<EspDevice> cb) {
        transport.connect(result -> connectWifiWithCredentialsWhenReady(ssid, password, cb, result));

    }

    private void connectWifiWithCredentialsWhenReady(String ssid, String password, Callback cb, Result result) {
        if (result.isSuccess()) {
            transport.sendRequest(ToDeviceMessageType.CONNECT_WIFI,
                    WifiCred.newBuilder()
                            .setSsid(ssid)
                            .setPass(password)
                            .build(),
                    response -> handleConnectWifiResponse(result, cb, response));
        } else {
            cb.onError(new EspPairingException(PairingError.CONNECT_FAILED.getMessage()));
        }
    }

    /**
     * Unlike the byte-array path, this checks the raw ip bytes before any formatting and formats
     * mac and ip only on success.
     */
    private static void handleConnectWifiResponse(Result result, Callback cb, EspTransport.Response response) {
        if (response.isSuccess()) {
            WifiCredResult connectResult = EspPairingApi.parseMessage(WifiCredResult.getDefaultInstance().getParserForType(), response.payload);
            // As in the byte-array variant, an empty address means the device did not join the
            // network.
            if (connectResult != null && !connectResult.getIp().isEmpty()) {
                String deviceName;
                if (result.getValue() == null || ((BluetoothDevice) result.getValue()).getName() == null) {
                    deviceName = "VHome";
                } else {
                    deviceName = ((BluetoothDevice) result.getValue()).getName();
                }

                cb.onSuccess(new EspDevice(ByteFormatter.toColonHex(connectResult.getMac().toByteArray()),
                        ByteFormatter.toDottedDecimal(connectResult.getIp().toByteArray()), deviceName));
            } else {
                cb.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_CONNECT_RESULT.getMessage()));
            }
        } else {
            cb.onError(new EspPairingException(PairingError.CONNECT_FAILED.getMessage()));
        }

    }

    @Override
    public void sendCloudDetails(PairingInfo pairingInfo, Callback<Void> callback) {
        // Copies each setting from PairingInfo into CloudDetails; the cloud type is fixed here and
        // is not read from pairingInfo.
        CloudDetails request = CloudDetails.newBuilder()
                .setProjectId(pairingInfo.getProjectId())
                .setMqttUri(pairingInfo.getMqttUri())
                .setHttpUrl(pairingInfo.getHttpUrl())
                .setMqttPort(pairingInfo.getMqttPort())
                .setNtpUrl(pairingInfo.getNtpUrl())
                .setCloudType(CloudType.GOOLE_CLOUD)
                .setCloudRegion(pairingInfo.getCloudRegion())
                .setMqttPassword(pairingInfo.getMqttPassword())
                .setMqttClientId(pairingInfo.getMqttClientId())
                .setMqttUsername(pairingInfo.getMqttUsername())
                .setCloudRegistry(pairingInfo.getCloudRegistry())
                .build();
        transport.sendRequest(ToDeviceMessageType.CLOUD_CONNECT, request,
                response -> handleCloudDetailsResponse(callback, response));
    }

    /**
     * Success carries no value, so onSuccess gets null. A failure keeps the status, including the
     * transport's own negative codes, as the exception's errorCode, and the other status-only
     * handlers below do the same.
     */
    private static void handleCloudDetailsResponse(Callback callback, EspTransport.Response response) {
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new EspPairingException(PairingError.FAILED_TO_SEND_CLOUD_DETAILS.getMessage(), response.status));
        }
    }

    /**
     * The first argument is not sent; the device gets only phoneId as uid.
     */
    @Override
    public void pairToPhone(String ignore, String phoneId, Callback<PairCodeResult> callback) {
        Pair pairRequest = Pair.newBuilder().setUid(phoneId).build();
        transport.sendRequest(ToDeviceMessageType.PAIR_TO_PHONE, pairRequest,
                response -> handlePairResponse(callback, response));
    }

    /**
     * A parsed PairResult yields its code wrapped in PairCodeResult. A payload that fails to parse
     * gives FAILED_TO_PARSE_PAIR_RESULT, and a non-zero status gives PAIRING_FAILED with that
     * status.
     */
    private static void handlePairResponse(Callback callback, EspTransport.Response response) {
        if (response.isSuccess()) {
            PairResult pairResult = EspPairingApi.parseMessage(PairResult.getDefaultInstance().getParserForType(), response.payload);
            if (pairResult != null) {
                callback.onSuccess(new PairCodeResult(pairResult.getCode()));
            } else {
                callback.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_PAIR_RESULT.getMessage()));
            }
        } else {
            callback.onError(new EspPairingException(PairingError.PAIRING_FAILED.getMessage(), response.status));
        }
    }

    @Override
    public void notifyPairingComplete(String ignore, String phoneId, String code, Callback<Void> callback) {
        // The first argument is not used; only phoneId and code reach the device.
        PairingComplete pairingComplete = PairingComplete.newBuilder().setUid(phoneId).setCode(code).build();
        transport.sendRequest(ToDeviceMessageType.PAIR_TO_PHONE_COMPLETE, pairingComplete,
                response -> handleCompleteResponse(callback, response));
    }

    private static void handleCompleteResponse(Callback callback, EspTransport.Response response) {
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new EspPairingException(PairingError.NOTIFY_PAIRING_COMPLETE_FAILED.getMessage(), response.status));
        }
    }

    @Override
    public void getOtaVersion(Callback<OtaVersionInfo> callback) {
        transport.sendRequest(ToDeviceMessageType.GET_OTA_VERSION, null,
                response -> handleOtaVersionResponse(callback, response));
    }

    /**
     * Fills OtaVersionInfo in constructor order: hasNewVersion, then the current version code as
     * major and the update version code as minor. For a report of current 3 and update 5 with a
     * new version, isAvailable is true and getMinor is 5, the update version code that performOta
     * sends.
     */
    private static void handleOtaVersionResponse(Callback callback, EspTransport.Response response) {
        if (response.isSuccess()) {
            OTAResult otaVersionResult = EspPairingApi.parseMessage(OTAResult.getDefaultInstance().getParserForType(), response.payload);
            if (otaVersionResult != null) {
                callback.onSuccess(new OtaVersionInfo(otaVersionResult.getHasNewVersion(),
                        otaVersionResult.getCurrentVersionCode(),
                        otaVersionResult.getUpdateVersionCode()));
            } else {
                callback.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_OTA_RESULT.getMessage()));
            }
        } else {
            callback.onError(new EspPairingException(PairingError.OTA_CHECK_FAILED.getMessage(), response.status));
        }
    }

    /**
     * Success means only that the device answered with status 0.
     */
    @Override
    public void performOta(int versionCode, Callback<Void> callback) {
        OTAPerform otaPerform = OTAPerform.newBuilder().setUpdateVersionCode(versionCode).build();
        transport.sendRequest(ToDeviceMessageType.PERFORM_OTA, otaPerform,
                response -> handlePerformOtaResponse(callback, response));
    }

    private static void handlePerformOtaResponse(Callback callback, EspTransport.Response response) {
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new EspPairingException(PairingError.FAILED_TO_PERFORM_OTA.getMessage(), response.status));
        }
    }

    @Override
    public void reboot(Callback<Void> callback) {
        transport.sendRequest(ToDeviceMessageType.DO_REBOOT_OPERATIONAL, null,
                response -> handleRebootResponse(callback, response));
    }

    private static void handleRebootResponse(Callback callback, EspTransport.Response response) {
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new EspPairingException(PairingError.OPERATIONAL_REBOOT_FAILED.getMessage(), response.status));
        }
    }

    /**
     * Closes the link if one is open and clears both pending callbacks, so a waiting operation
     * gets no further call from transport events.
     */
    @Override
    public void disconnect() {
        Log.i(EspPairingClient.class.getName(), "disconnect");
        transport.closeConnection();
    }

    /**
     * Turns BLE events into the completion of one outstanding request and one outstanding connect.
     * Replies are matched to requests only by arrival: the next data received completes whatever
     * response callback is stored. A second sendRequest before the reply replaces the first
     * callback.
     */
    public static class EspTransport implements BleConnectionListener, BleDataListener {
        /**
         * onDataReceived, onTimeout, onDataWriteFailed and onConnected take this with
         * getAndSet(null), so one stored callback is used by only one of those events.
         */
        private final AtomicReference<ResponseCallback> responseCallback = new AtomicReference<>();
        private final AtomicReference<ConnectionCallback> connectionCallback = new AtomicReference<>();
        private final BleConnection bleConnection;

        public EspTransport(BleConnection bleConnection) {
            this.bleConnection = bleConnection;
        }

        /**
         * Stores the callback before writing, so a reply that arrives quickly already finds it. If
         * the connection refuses the write at once, the callback gets status -2 on the calling
         * thread.
         */
        public void sendRequest(ToDeviceMessageType type, GeneratedMessageV3 payloadMessage, ResponseCallback callback) {
            responseCallback.set(callback);
            byte[] message = EspPairingApi.encodeRequest(type, payloadMessage);

            if (!bleConnection.write(message)) {
                callback.onData(new Response(-2, null));
            }
        }

        /**
         * Completes later through onConnected with the device, or through onDisconnected with
         * CONNECT_FAILED.
         */
        public void connect(ConnectionCallback callback) {
            connectionCallback.set(callback);
            // Scans for up to 60000 ms (60 s). The first result is taken, and scanning stops
            // before connecting, with a 60 s connection timeout. A scan that can't start
            // (Bluetooth off) is a failed connect.
            boolean scanning = this.bleConnection.getBleScanner().startScan(60000, new BleScanListener() {
                // Set on the first result, so onScanFinished reports no failure once a connect has
                // started.
                private boolean found;

                @Override
                public void onScanResult(BleDevice device, Collection<BleDevice> bleDevices) {
                    found = true;
                    bleConnection.getBleScanner().stopScan();
                    // This transport is passed as both listeners, so the link's connection events
                    // and incoming data reach the methods below.
                    bleConnection.connect(device.getBluetoothDevice(), EspTransport.this, EspTransport.this, 60000L);
                }

                @Override
                public void onScanFinished() {
                    // A scan that ends without a device, timed out or failed, is a failed connect.
                    if (!found) {
                        onDisconnected(false);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            });
            if (!scanning) {
                onDisconnected(false);
            }
        }

        /**
         * Disconnects only when the connection reports a device, but clears the callbacks either
         * way.
         */
        public void closeConnection() {
            BluetoothDevice device = bleConnection.getDevice();
            if (device != null) {
                bleConnection.disconnect(device, true);
            }

            responseCallback.set(null);
            connectionCallback.set(null);
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {
        }

        @Override
        public final void onConnected(BluetoothDevice device) {
            // A request still pending when the connection comes up is completed with status -1,
            // before the connect callback sends its first request.
            ResponseCallback callback = responseCallback.getAndSet(null);
            if (callback != null) {
                callback.onData(new Response(-1, null));
            }

            ConnectionCallback connectCallback = connectionCallback.getAndSet(null);
            if (connectCallback != null) {
                connectCallback.onConnectionResult(new Result<>(device));
            }
        }

        /**
         * Any data that arrives completes the pending request. The number of the ToAppMessage
         * result enum becomes the status, where 0 means success, and the message payload is handed
         * on. Bytes that don't parse give status -4 with no payload. Data that arrives with no
         * pending request is dropped.
         */
        @Override
        public final void onDataReceived(byte[] data) {
            ResponseCallback callback = responseCallback.getAndSet(null);
            if (callback != null) {
                ToAppMessage responseMessage = EspPairingApi.parseResponse(data);
                int connectionStatus = responseMessage != null ? responseMessage.getResult().getNumber() : -4;
                ByteString message = responseMessage != null ? responseMessage.getPayload() : null;
                callback.onData(new Response(connectionStatus, message));
            }
        }

        @Override
        public void onDisconnected(boolean isUserInitiate) {
            // A link that closes while connecting is a failed connect. The pending response
            // callback is left untouched here.
            ConnectionCallback connectCallback = connectionCallback.getAndSet(null);
            // connect also calls this when the scan can't start or finds nothing, so scan failures
            // and link drops share this failure path.
            if (connectCallback != null) {
                connectCallback.onConnectionResult(new Result<>(new EspPairingException(PairingError.CONNECT_FAILED.getMessage())));
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
        }

        /**
         * Ends the pending request with status -3 and leaves the connect callback alone.
         */
        @Override
        public final void onTimeout() {
            ResponseCallback callback = responseCallback.getAndSet(null);
            if (callback != null) {
                callback.onData(new Response(-3, null));
            }
        }

        @Override
        public void onDataSent(byte[] rawData) {
        }

        /**
         * A write that fails after it was accepted ends the request with -2, the same status
         * sendRequest uses when the write is refused at once.
         */
        @Override
        public final void onDataWriteFailed(byte[] rawData) {
            ResponseCallback callback = responseCallback.getAndSet(null);
            if (callback != null) {
                callback.onData(new Response(-2, null));
            }
        }

        interface ConnectionCallback {
            void onConnectionResult(Result<BluetoothDevice> result);
        }

        interface ResponseCallback {
            void onData(Response response);
        }

        /**
         * Outcome of one request. Status 0 is success, and other values from onDataReceived are
         * the device's result number. The transport's own codes carry no payload: -1 for a request
         * pending when a connection came up, -2 for a failed write, -3 for a timeout and -4 for an
         * unparseable reply.
         */
        class Response {
            int status;
            ByteString payload;

            public Response(int status, ByteString payload) {
                this.status = status;
                this.payload = payload;
            }

            boolean isSuccess() {
                return status == 0;
            }
        }
    }
}
