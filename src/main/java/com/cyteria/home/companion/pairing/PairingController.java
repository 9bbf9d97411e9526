/*
 * Runs the device pairing sequence as a chain of LiveData steps and reports progress through one
 * MediatorLiveData. pair connects the device to Wi-Fi, sends cloud details, gets a pairing code
 * from the device for the signed-in user, and registers that code with the cloud through
 * PairingSessionManager. It then tells the device that pairing is complete, checks for an OTA
 * update and performs it if one is available, and finally reboots the device. Each step wraps an
 * EspPairingApi callback in a LiveData of Result, and a failed step forwards its error to every
 * later step without calling them. The later steps read the espPairer field when they run, so
 * changing the mode during a pairing changes the client for the remaining steps.
 */
package com.cyteria.home.companion.pairing;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthManager;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.ble.BleConnection;
import com.cyteria.home.companion.net.DeviceIdResponse;
import com.cyteria.home.companion.pairing.esp.EspDevice;
import com.cyteria.home.companion.pairing.esp.EspPairingApi;
import com.cyteria.home.companion.pairing.esp.EspPairingClient;
import com.cyteria.home.companion.pairing.esp.EspPairingException;
import com.cyteria.home.companion.pairing.esp.EspProvisionClient;
import com.cyteria.home.companion.pairing.esp.PairCodeResult;

/**
 * Controller to handle device pairing steps.
 */
public class PairingController {
    /**
     * Starts as the BLE-based EspPairingClient; setEspMode swaps it.
     */
    private EspPairingApi espPairer;
    private final BleConnection bleConnection;
    private final AuthManager authManager;
    private final PairingSessionManager sessionManager;
    private final Context context;

    public PairingController(Context context, BleConnection bleConnection, AuthManager authManager, PairingSessionManager sessionManager) {
        this.context = context;
        this.bleConnection = bleConnection;
        espPairer = new EspPairingClient(bleConnection);
        this.authManager = authManager;
        this.sessionManager = sessionManager;
    }

    /**
     * The Wi-Fi connect starts at once, but the later steps run only while the returned LiveData
     * is observed, because switchMap and addSource subscribe to their sources only then. The first
     * value is the STAGE_CONNECT progress. Later values reuse that object with a new stage, and
     * the final value is a new PairingProgress holding either the session or the error.
     */
    public LiveData<PairingProgress> pair(final byte[] ssid, final byte[] bssid, final byte[] password) {
        MediatorLiveData<PairingProgress> finalPairingProgress = new MediatorLiveData<>();
        // The user is read once from the current LiveData value; a null user ends the pairing with
        // a "No User!" error, and no device call is made.
        AuthUser user = authManager.getUserLiveData().getValue();
        // This single instance is mutated and reposted by every step, so an observer holding an
        // earlier value also sees its stage change; postValue may also merge quick successive
        // posts into the last one.
        PairingProgress progress = new PairingProgress((PairingSession)null, PairingProgress.PairingStage.STAGE_CONNECT);
        finalPairingProgress.postValue(progress);
        if (user != null) {

            final String uid = user.getUid();
            LiveData<Result<EspDevice>> connectLiveData = connectInternal(ssid, bssid, password);
            // Each switchMap gets the previous step's Result; on error it returns a new LiveData
            // holding the same error. For example, a failed Wi-Fi connect skips every later step
            // and reaches the final handler as an error.
            LiveData<Result<EspDevice>> afterConnect = Transformations.switchMap(connectLiveData, connectResult -> {
                Log.i(PairingController.class.getSimpleName(), "connect isError " + !connectResult.isSuccess());
                if (!connectResult.isSuccess()) {
                    MutableLiveData<Result<EspDevice>> data = new MutableLiveData<>();
                    data.postValue(new Result(connectResult.getError()));
                    return data;
                }
                progress.setStage(PairingProgress.PairingStage.STAGE_SEND_CLOUD_DETAILS);
                finalPairingProgress.postValue(progress);
                return initDevice(connectResult.getValue());
            });
            LiveData<Result<DeviceWithCode>> afterCloudCreds = Transformations.switchMap(afterConnect, cloudCreds -> {
                Log.i(PairingController.class.getSimpleName(), "cloudCred isError " + !cloudCreds.isSuccess());
                if (cloudCreds.isSuccess()) {
                    progress.setStage(PairingProgress.PairingStage.STAGE_PAIRING);
                    finalPairingProgress.postValue(progress);
                    return fetchPairingCode(cloudCreds.getValue(), uid);
                }
                MutableLiveData<Result<DeviceWithCode>> errorData = new MutableLiveData<>();
                errorData.postValue(new Result(cloudCreds.getError()));
                return errorData;
            });
            LiveData<Result<PairedDeviceRecord>> afterEspPair = Transformations.switchMap(afterCloudCreds, espPair -> {
                Log.i(PairingController.class.getSimpleName(), "espPair isError " + !espPair.isSuccess());
                if (!espPair.isSuccess()) {
                    MutableLiveData<Result<PairedDeviceRecord>> errorData = new MutableLiveData<>();
                    errorData.postValue(new Result(espPair.getError()));
                    return errorData;
                }
                progress.setStage(PairingProgress.PairingStage.STAGE_CLOUD_PAIRING);
                finalPairingProgress.postValue(progress);
                // Registration takes the device and the code read from it; the resulting record
                // carries the cloud id that the notify and OTA steps need.
                return registerCloudDevice(espPair.getValue().device, espPair.getValue().code);
            });
            LiveData<Result<PairedDeviceRecord>> afterCloudPair = Transformations.switchMap(afterEspPair, cloudPair -> {
                Log.i(PairingController.class.getSimpleName(), "cloudPair isError " + !cloudPair.isSuccess());
                if (!cloudPair.isSuccess()) {
                    MutableLiveData<Result<PairedDeviceRecord>> errorData = new MutableLiveData<>();
                    errorData.postValue(new Result(cloudPair.getError()));
                    return errorData;
                }
                progress.setStage(PairingProgress.PairingStage.STAGE_NOTIFY_PAIRING);
                finalPairingProgress.postValue(progress);
                return notifyPairingComplete(cloudPair.getValue().device, uid, cloudPair.getValue().code, cloudPair.getValue().cloudId);
            });
            LiveData<Result<ConnectedPairing>> afterNotify = Transformations.switchMap(afterCloudPair, notifyPair -> {
                Log.i(PairingController.class.getSimpleName(), "notifyPair isError " + !notifyPair.isSuccess());
                if (!notifyPair.isSuccess()) {
                    MutableLiveData<Result<ConnectedPairing>> errorData = new MutableLiveData<>();
                    errorData.postValue(new Result(notifyPair.getError()));
                    return errorData;
                }
                progress.setStage(PairingProgress.PairingStage.STAGE_CHECK_OTA);
                finalPairingProgress.postValue(progress);
                return fetchOtaVersion(notifyPair.getValue().device, notifyPair.getValue().cloudId);
            });
            LiveData<Result<ConnectedPairing>> afterCheckOta = Transformations.switchMap(afterNotify, otaCheck -> {
                Log.i(PairingController.class.getSimpleName(), "checkOta isError " + !otaCheck.isSuccess());
                if (!otaCheck.isSuccess()) {
                    MutableLiveData<Result<ConnectedPairing>> errorData = new MutableLiveData<>();
                    errorData.postValue(new Result(otaCheck.getError()));
                    return errorData;
                }
                // With no update available, the checked pairing is passed on unchanged, so the
                // reboot step runs either way.
                if (otaCheck.getValue().getInfo().isAvailable()) {
                    Log.i(PairingController.class.getSimpleName(), "needs to perform Ota");
                    progress.setStage(PairingProgress.PairingStage.STAGE_PERFORM_OTA);
                    finalPairingProgress.postValue(progress);
                    return performOta(otaCheck.getValue());
                }
                MutableLiveData<Result<ConnectedPairing>> noUpdate = new MutableLiveData<>();
                noUpdate.postValue(new Result(otaCheck.getValue()));
                return noUpdate;
            });
            LiveData<Result<ConnectedPairing>> afterReboot = Transformations.switchMap(afterCheckOta, checkOtaResult -> {
                if (!checkOtaResult.isSuccess()) {
                    MutableLiveData<Result<ConnectedPairing>> errorData = new MutableLiveData<>();
                    errorData.postValue(new Result(checkOtaResult.getError()));
                    return errorData;
                }
                progress.setStage(PairingProgress.PairingStage.STAGE_REBOOT);
                finalPairingProgress.postValue(progress);
                // The reboot result is ignored; the pairing result is passed on
                return Transformations.map(rebootDevice(), (rebootResult) -> {
                    return first(checkOtaResult, rebootResult);
                });
            });
            // Adding the chain as a source is what runs it while the result is observed; the
            // client is disconnected before the final value is posted, whatever the outcome.
            finalPairingProgress.addSource(afterReboot, finalResult -> {
                Log.i(PairingController.class.getSimpleName(), "checkOta/reboot isError " + !finalResult.isSuccess());
                espPairer.disconnect();
                if (!finalResult.isSuccess()) {
                    // An error progress carries a null stage.
                    finalPairingProgress.postValue(new PairingProgress(finalResult.getError()));
                } else {
                    // The success value also has a null stage, with a session built from the
                    // device, cloud id and OTA info.
                    finalPairingProgress.postValue(new PairingProgress(
                            new PairingSession(finalResult.getValue().getDevice(),
                                    finalResult.getValue().getCloudId(),
                                    finalResult.getValue().getInfo()), null));
                }
            });
            return finalPairingProgress;
        } else {
            EspPairingException e = new EspPairingException("No User!");
            finalPairingProgress.postValue(new PairingProgress(e));
        }
        return finalPairingProgress;
    }

    /**
     * Returns the pairing result whatever the reboot result is, so a failed reboot still ends as a
     * successful pairing.
     */
    private static Result first(Result checkOtaResult, Result rebootResult) {
        return checkOtaResult;
    }

    private LiveData<Result<EspDevice>> initDevice(EspDevice device) {
        MutableLiveData<Result<EspDevice>> liveData = new MutableLiveData<>();
        // Sends a new, empty PairingInfo; on success the same device is passed on, because this
        // call returns no value.
        espPairer.sendCloudDetails(new PairingInfo(), new EspPairingApi.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                liveData.postValue(new Result(device));
            }

            @Override
            public void onError(Throwable error) {
                liveData.postValue(new Result(error));
            }
        });
        return liveData;
    }

    private LiveData<Result<PairedDeviceRecord>> registerCloudDevice(EspDevice device, String pairingCode) {
        // Maps the session manager's registration Result into a record that carries the cloud id;
        // that call also clears the manager's pending name.
        return Transformations.map(sessionManager.pairDevice(pairingCode), registerInfo -> {
            return toCloudResult(device, pairingCode, registerInfo);
        });
    }

    private Result toCloudResult(EspDevice device, String pairingCode, Result registerInfo) {
        // An error takes precedence: the registration's error is passed on, and its value is never
        // cast.
        if (registerInfo.getError() != null) {
            return new Result(registerInfo.getError());
        }
        return new Result(new PairedDeviceRecord(device, pairingCode, ((DeviceIdResponse) registerInfo.getValue()).getId()));
    }

    /**
     * The device and pairing code plus the id the cloud assigned; built by the registration step
     * and again by the notify step.
     */
    class PairedDeviceRecord extends DeviceWithCode {
        String cloudId;

        public PairedDeviceRecord(EspDevice device, String pairingCode, String cloudId) {
            super(device, pairingCode);
            this.cloudId = cloudId;
        }
    }


    /**
     * The device plus the code it returned from pairToPhone for this user.
     */
    class DeviceWithCode {
        EspDevice device;
        String code;

        public DeviceWithCode(EspDevice device, String pairingCode) {
            this.device = device;
            this.code = pairingCode;
        }
    }

    /**
     * Gets the device's OTA version info and bundles it with the device and cloud id for the
     * update check.
     */
    private LiveData<Result<ConnectedPairing>> fetchOtaVersion(EspDevice device, String cloudId) {
        MutableLiveData<Result<ConnectedPairing>> liveData = new MutableLiveData<>();
        espPairer.getOtaVersion(new EspPairingApi.Callback<EspPairingApi.OtaVersionInfo>() {
            @Override
            public void onSuccess(EspPairingApi.OtaVersionInfo result) {
                liveData.postValue(new Result(new ConnectedPairing(device, cloudId, result)));
            }

            @Override
            public void onError(Throwable error) {
                liveData.postValue(new Result<>(error));
            }
        });
        return liveData;
    }

    /**
     * The device, cloud id and OTA info, carried through the OTA and reboot steps and used to
     * build the final PairingSession.
     */
    class ConnectedPairing {
        EspPairingApi.OtaVersionInfo info;
        EspDevice device;
        String cloudId;

        public ConnectedPairing(EspDevice device, String cloudId, EspPairingApi.OtaVersionInfo information) {
            this.device = device;
            this.cloudId = cloudId;
            this.info = information;
        }

        public EspPairingApi.OtaVersionInfo getInfo() {
            return info;
        }

        public EspDevice getDevice() {
            return device;
        }

        public String getCloudId() {
            return cloudId;
        }
    }

    private LiveData<Result<ConnectedPairing>> performOta(ConnectedPairing devicePair) {
        MutableLiveData<Result<ConnectedPairing>> result = new MutableLiveData<>();
        // The OTA is started with the minor value from the version info; on success the same
        // pairing is passed on to the reboot step.
        espPairer.performOta(devicePair.info.getMinor(), new EspPairingApi.Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                result.postValue(new Result(devicePair));
            }

            @Override
            public void onError(Throwable error) {
                result.postValue(new Result<>(error));
            }
        });
        return result;
    }

    private LiveData<Result<EspDevice>> connectInternal(byte[] ssid, byte[] bssid, byte[] password) {
        MutableLiveData<Result<EspDevice>> data = new MutableLiveData<>();
        // First step: the network name, access point and password are passed to the client as raw
        // bytes.
        espPairer.connectWifi(ssid, bssid, password, new EspPairingApi.Callback<EspDevice>() {
            @Override
            public void onSuccess(EspDevice device) {
                Log.i(PairingController.class.getSimpleName(), "connectInternal onSuccess");
                data.postValue(new Result(device));
            }

            @Override
            public void onError(Throwable error) {
                Log.i(PairingController.class.getSimpleName(), "connectInternal onFailure");
                data.postValue(new Result(error));
            }
        });
        return data;
    }

    private LiveData<Result<DeviceWithCode>> fetchPairingCode(EspDevice device, String uid) {
        MutableLiveData<Result<DeviceWithCode>> result = new MutableLiveData<>();
        // Sends the device handle and the user id; the returned code is what the cloud
        // registration step consumes.
        espPairer.pairToPhone(device.getHandle(), uid, new EspPairingApi.Callback<PairCodeResult>() {
            @Override
            public void onSuccess(PairCodeResult data) {
                String pairingCode = data.getCode();
                Log.i(PairingController.class.getSimpleName(), "gotPairingCode " + pairingCode);
                result.postValue(new Result(new DeviceWithCode(device, pairingCode)));
            }

            @Override
            public void onError(Throwable error) {
                Log.i(PairingController.class.getSimpleName(), "Failed to get pairing code");
                result.postValue(new Result(error));
            }
        });
        return result;
    }

    private LiveData<Result<PairedDeviceRecord>> notifyPairingComplete(EspDevice device, String uid, String code, String cloudId) {
        Log.i(PairingController.class.getSimpleName(), "notifyPairing");
        MutableLiveData<Result<PairedDeviceRecord>> res = new MutableLiveData<>();
        // Sends the handle, user id and code; the cloud id is not sent to the device and is
        // carried unchanged into the result.
        espPairer.notifyPairingComplete(device.getHandle(), uid, code, new EspPairingApi.Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i(PairingController.class.getSimpleName(), "notifyPairingSuccess");
                res.postValue(new Result(new PairedDeviceRecord(device, code, cloudId)));
            }

            @Override
            public void onError(Throwable error) {
                Log.i(PairingController.class.getSimpleName(), "notifyPairingFailed");
                res.postValue(new Result(error));
            }
        });
        return res;
    }


    /**
     * Only disconnects the current client; any LiveData chain already built is left in place.
     */
    public void cancel() {
        espPairer.disconnect();
    }


    /**
     * True only while the provisioning client is the active one.
     */
    public boolean isUsingEspMode() {
        return espPairer != null && espPairer instanceof EspProvisionClient;
    }


    /**
     * Replaces the client only when it is not already of the wanted type, so calling twice with
     * the same flag keeps the existing instance.
     */
    public void setEspMode(boolean espMode) {
        if (espMode) {
            if (espPairer == null || !(espPairer instanceof EspProvisionClient)) {
                espPairer = new EspProvisionClient(context);
            }
        } else {
            if (espPairer == null || !(espPairer instanceof EspPairingClient)) {
                espPairer = new EspPairingClient(bleConnection);
            }
        }
    }

    /**
     * The cast to Void selects the value constructor of Result rather than the Throwable one.
     */
    private LiveData<Result<Void>> rebootDevice() {
        MutableLiveData<Result<Void>> results = new MutableLiveData<>();
        espPairer.reboot(new EspPairingApi.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                results.postValue(new Result<>((Void) null));
            }

            @Override
            public void onError(Throwable error) {
                results.postValue(new Result<>(error));
            }
        });
        return results;
    }

}
