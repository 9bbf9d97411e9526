/*
 * Provisions a device and then talks to it over HTTPS. connectWifi runs SmartConfig through
 * SmartConfigManager and stores the found device's address in the shared host field. Every other
 * request method builds a protobuf message and hands it to sendRequest, which POSTs it to that
 * host's provision path and parses the reply. TLS trusts the CA loaded from the bundled raw
 * resource, and hostname checks compare against host, so host must be set by connectWifi,
 * pairToPhone or notifyPairingComplete before any other request is sent. Request failures reach
 * callers as an EspPairingException carrying a PairingError message.
 */
package com.cyteria.home.companion.pairing.esp;

import android.content.Context;
import android.util.Log;

import com.ai.t.network.NetworkCallback;
import com.ai.t.network.NetworkManager;
import com.ai.t.network.RestError;
import com.ai.t.network.RestRequest;
import com.ai.t.network.RestResponse;
import com.google.protobuf.GeneratedMessageV3;
import com.cyteria.home.companion.ble.MessageProto;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.pairing.PairingInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class EspProvisionClient implements EspPairingApi {
    private final SmartConfigManager smartConfig;
    /**
     * Starts null and is overwritten by connectWifi, pairToPhone and notifyPairingComplete;
     * sendRequest reads it to build the URL and verifyHost reads it during each handshake.
     */
    private String host;
    /**
     * Null when createSslContext caught an exception while building the context.
     */
    private final SSLContext sslContext;

    public EspProvisionClient(Context appContext) {
        smartConfig = new SmartConfigManager(appContext);
        sslContext = createSslContext(appContext);
    }

    /**
     * Loads one X.509 certificate from the raw resource into an empty in-memory keystore under the
     * alias "ca", and builds a TLS context whose trust managers come from that keystore. Any of
     * the caught exceptions gives null. The stream is closed in the finally block on both the
     * success and the failure path.
     */
    private SSLContext createSslContext(Context context) {
        InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.cacert));
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);
            Log.i(EspProvisionClient.class.getSimpleName(), "ca=" + ((X509Certificate) ca).getSubjectDN());
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore  keyStore = KeyStore.getInstance(keyStoreType);
            // A keystore must be loaded before entries can be added; loading with null creates an
            // empty one with no password.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                caInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connectWifi(byte[] ssid, byte[] bssid, byte[] password, final Callback<EspDevice> callback) {
        // The result callbacks run on the NetworkManager executor thread that SmartConfigManager
        // uses, not on the caller's thread.
        smartConfig.startSmartConfig(ssid, bssid, password, new SmartConfigManager.ResultCallback() {
            @Override
            public void onSuccess(List<SmartConfigManager.DeviceInfo> devices) {
                // Only the first device is used. SmartConfigManager reads element 0 before it
                // calls onSuccess, so the list is never empty here.
                final SmartConfigManager.DeviceInfo device = devices.get(0);
                final String host = device.getAddress().getHostAddress();
                final String bssid = device.getBssid();
                // Kept so that later requests and the hostname check target this device's IP
                // literal.
                EspProvisionClient.this.host = host;

                callback.onSuccess(new EspDevice(bssid, host, "VHome"));
            }

            @Override
            public void onFailure() {
                final EspPairingException error = new EspPairingException("Connection Failure");
                callback.onError(error);
            }
        });
    }

    @Override
    public void sendCloudDetails(PairingInfo cloudDetails, final Callback<Void> callback) {
        // The cloud type is fixed to the same constant whatever the PairingInfo holds; every other
        // field is copied across.
        final MessageProto.CloudDetails details = MessageProto.CloudDetails.newBuilder()
                .setUserId(cloudDetails.getUserId())
                .setProjectId(cloudDetails.getProjectId())
                .setMqttPort(cloudDetails.getMqttPort())
                .setRegistryId(cloudDetails.getRegistryId())
                .setCloudRegion(cloudDetails.getCloudRegion())
                .setCloudType(MessageProto.CloudType.GOOLE_CLOUD)
                .setMqttHost(cloudDetails.getMqttHost())
                .setDeviceId(cloudDetails.getDeviceId())
                .setAccessToken(cloudDetails.getAccessToken())
                .setRefreshToken(cloudDetails.getRefreshToken())
                .setServerUrl(cloudDetails.getServerUrl())
                .build();
        sendRequest(MessageProto.ToDeviceMessageType.CLOUD_CONNECT, details, new Callback<MessageProto.ToAppMessage>() {
            @Override
            public void onSuccess(MessageProto.ToAppMessage res) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Throwable error) {
                // The underlying error is dropped and replaced by a fixed message with code -1;
                // this covers network failures and non-zero device results alike.
                callback.onError(new EspPairingException(PairingError.FAILED_TO_SEND_CLOUD_DETAILS.getMessage(), -1));
            }
        });
    }

    @Override
    public void pairToPhone(String host, String phoneId, final Callback<PairCodeResult> callback) {
        // Setting host here lets pairing run against a known address without calling connectWifi
        // first.
        this.host = host;
        final MessageProto.Pair request = MessageProto.Pair.newBuilder().setPhoneId(phoneId).build();
        sendRequest(MessageProto.ToDeviceMessageType.PAIR_TO_PHONE, request, new Callback<MessageProto.ToAppMessage>() {
            @Override
            public void onSuccess(MessageProto.ToAppMessage res) {
                // A PairResult is decoded from the reply payload; when parseMessage returns null,
                // the request counts as failed even though the device reported success.
                final MessageProto.PairResult result = EspPairingApi.parseMessage(MessageProto.PairResult.getDefaultInstance().getParserForType(), res.getPayload());
                if (result != null) {
                    callback.onSuccess(new PairCodeResult(result.getCode()));
                } else {
                    callback.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_PAIR_RESULT.getMessage()));
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(new EspPairingException(PairingError.PAIRING_FAILED.getMessage(), -1));
            }
        });
    }

    @Override
    public void notifyPairingComplete(String host, String phoneId, String code, final Callback<Void> callback) {
        this.host = host;
        final MessageProto.PairingComplete message = MessageProto.PairingComplete.newBuilder().setCode(code).setPhoneId(phoneId).build();
        sendRequest(MessageProto.ToDeviceMessageType.PAIR_TO_PHONE_COMPLETE, message, new Callback<MessageProto.ToAppMessage>() {
            @Override
            public void onSuccess(MessageProto.ToAppMessage res) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(new EspPairingException(PairingError.NOTIFY_PAIRING_COMPLETE_FAILED.getMessage(), -1));
            }
        });
    }

    @Override
    public void getOtaVersion(final Callback<OtaVersionInfo> callback) {
        // Only the message type is sent, with no payload message.
        sendRequest(MessageProto.ToDeviceMessageType.GET_OTA_VERSION, null, new Callback<MessageProto.ToAppMessage>() {
            @Override
            public void onSuccess(MessageProto.ToAppMessage res) {
                final MessageProto.OTAResult result = EspPairingApi.parseMessage(MessageProto.OTAResult.getDefaultInstance().getParserForType(), res.getPayload());
                if (result != null) {
                    callback.onSuccess(new OtaVersionInfo(result.getHasNewVersion(), result.getCurrentVersionCode(), result.getUpdateVersionCode()));
                } else {
                    callback.onError(new EspPairingException(PairingError.FAILED_TO_PARSE_OTA_RESULT.getMessage()));
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(new EspPairingException(PairingError.OTA_CHECK_FAILED.getMessage(), -1));
            }
        });
    }

    @Override
    public void performOta(int versionCode, final Callback<Void> callback) {
        final MessageProto.OTAPerform perform = MessageProto.OTAPerform.newBuilder().setVersionCode(versionCode).build();
        sendRequest(MessageProto.ToDeviceMessageType.PERFORM_OTA, perform, new Callback<MessageProto.ToAppMessage>() {
            @Override
            public void onSuccess(MessageProto.ToAppMessage res) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(new EspPairingException(PairingError.FAILED_TO_PERFORM_OTA.getMessage(), -1));
            }
        });
    }

    @Override
    public void reboot(final Callback<Void> callback) {
        sendRequest(MessageProto.ToDeviceMessageType.DO_REBOOT_OPERATIONAL, null, new Callback<MessageProto.ToAppMessage>() {
            @Override
            public void onSuccess(MessageProto.ToAppMessage res) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(new EspPairingException(PairingError.OPERATIONAL_REBOOT_FAILED.getMessage(), -1));
            }
        });
    }

    @Override
    public void disconnect() {
        smartConfig.stopSmartConfig();
    }

    private void sendRequest(MessageProto.ToDeviceMessageType type, GeneratedMessageV3 message, Callback<MessageProto.ToAppMessage> callback) {
        final byte[] bytes = EspPairingApi.encodeRequest(type, message);
        final RestRequest<byte[]> request = RestRequest.createRequestBuilder(byte[].class)
                .setBaseUrl("https://" + host)
                .setHttpMethod("POST")
                .setResUrl("provision")
                .addHeader("Content-Type", "application/octet-stream")
                .setRawBody(bytes)
                .build();
        // 30 * 1000 = 30000 ms for each attempt.
        request.setRequestTimeoutMilis(30 * 1000);
        request.setSslContext(sslContext);
        request.setHostNameVerifier(this::verifyHost);
        request.addCallback(new NetworkCallback<byte[]>() {
            // The counter belongs to this callback instance. It survives across retries because
            // the same instance is re-registered on the same request.
            int retryCount = 0;

            @Override
            public boolean onNetError(RestError error) {
                Log.i(EspProvisionClient.class.getSimpleName(), "onNetError retries " + retryCount);
                // Only connect-refused, timeout and no-route errors are retried; any other network
                // error goes straight to the caller.
                if (error.getResponseObj() instanceof ConnectException
                        || error.getResponseObj() instanceof SocketTimeoutException
                        || error.getResponseObj() instanceof NoRouteToHostException) {
                    // Up to 10 retries with linearly growing delays of 5000 * n ms: 5 s, 10 s, and
                    // so on up to 50 s, which adds 275 s of waiting before the final failure.
                    if (retryCount < 10) {
                        retryCount++;
                        // The same callback is re-registered so the resent attempt reports back
                        // here and keeps the count.
                        request.addCallback(this);
                        final int finalRetryCount = retryCount;
                        NetworkManager.getInstance().getExecutor().schedule(() -> resendRequest(request),
                                5000 * finalRetryCount, TimeUnit.MILLISECONDS);
                        return true;
                    }
                }
                // Reset before reporting, so the counter does not carry over if this callback
                // object is used again.
                retryCount = 0;
                callback.onError(new ServerAPI.NetFuture.NetException(error));
                return true;
            }

            // Resends the same request object, with the same body, headers, SSL context and
            // verifier.
            private static Future resendRequest(RestRequest<byte[]> request) {
                return NetworkManager.getInstance().sendRequestAsync(request);
            }

            @Override
            public boolean onNetFinished(RestResponse<byte[]> restResponse) {
                retryCount = 0;
                byte[] responseBody = restResponse.getResponseObj();
                // A missing body or a parse returning null maps to the sentinel -4, which like any
                // non-zero result code takes the error path.
                MessageProto.ToAppMessage toApp = responseBody != null ? EspPairingApi.parseResponse(responseBody) : null;
                int result = toApp != null ? toApp.getResult().getNumber() : -4;
                if (result == 0) {
                    callback.onSuccess(toApp);
                } else {
                    // The exception carries no detail; every caller in this class replaces it with
                    // its own EspPairingException.
                    callback.onError(new RuntimeException());
                }
                return false;
            }
        });
        NetworkManager.getInstance().sendRequestAsync(request);
    }

    /**
     * Accepts the certificate only when the requested hostname exactly equals the current host
     * string; when host is null, equals returns false and the check fails.
     */
    private boolean verifyHost(String hostname, SSLSession sslSession) {
        return hostname.equals(host);
    }
}
