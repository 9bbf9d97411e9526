/*
 * Declares the asynchronous operations for setting up a device over a connection: joining Wi-Fi,
 * sending cloud settings, pairing to a phone, checking and performing an OTA update, and
 * rebooting. Each operation reports through a Callback. Static helpers wrap a request type and an
 * optional protobuf payload into ToDeviceMessage bytes, and turn reply bytes into a ToAppMessage
 * or an inner payload message, with null standing for bytes that fail to parse.
 */
package com.cyteria.home.companion.pairing.esp;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.cyteria.home.companion.ble.MessageProto.ToAppMessage;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessage;
import com.cyteria.home.companion.ble.MessageProto.ToDeviceMessageType;
import com.cyteria.home.companion.pairing.PairingInfo;

public interface EspPairingApi {
    void connectWifi(byte[] ssid, byte[] bssid, byte[] password, Callback<EspDevice> cb);

    void sendCloudDetails(PairingInfo pairingInfo, Callback<Void> callback);

    void pairToPhone(String handle, String uid, Callback<PairCodeResult> callback);

    void notifyPairingComplete(String handle, String uid, String code, Callback<Void> callback);

    void getOtaVersion(Callback<OtaVersionInfo> callback);

    void performOta(int versionCode, Callback<Void> callback);

    void reboot(Callback<Void> callback);

    void disconnect();

    /**
     * Holds the device's version report. available says whether an update exists, and the client
     * fills major and minor from the current and update version codes; only minor has a getter.
     */
    class OtaVersionInfo {
        private int major;
        private int minor;
        private boolean available;

        public OtaVersionInfo(boolean available, int major, int minor) {
            this.available = available;
            this.major = major;
            this.minor = minor;
        }

        public boolean isAvailable() { return this.available; }

        public int getMinor() {
            return minor;
        }
    }

    interface Callback<T> {
        void onSuccess(T value);

        void onError(Throwable throwable);
    }

    /**
     * A null payload leaves the payload field unset, which is how the GET_OTA_VERSION and
     * DO_REBOOT_OPERATIONAL requests are sent.
     */
    static byte[] encodeRequest(ToDeviceMessageType type, GeneratedMessageV3 payload) {
        ToDeviceMessage.Builder requestBuilder = ToDeviceMessage.newBuilder().setType(type);
        if (payload != null) {
            requestBuilder.setPayload(payload.toByteString());
        }
        return requestBuilder.build().toByteArray();
    }

    /**
     * Returns null instead of throwing when the bytes are not a valid ToAppMessage, after printing
     * the stack trace; the transport turns that null into status -4.
     */
    static ToAppMessage parseResponse(byte[] data) {
        try {
            return ToAppMessage.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same contract for any payload type: the client treats null as a parse failure and reports
     * the matching FAILED_TO_PARSE error.
     */
    static <T> T parseMessage(Parser<T> parser, ByteString data) {
        try {
            return parser.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
    }
}
