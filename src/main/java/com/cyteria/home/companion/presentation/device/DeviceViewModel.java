package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.SingleLiveEvent;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.config.DeviceConfig;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.config.DeviceSettings;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.data.Device;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.data.TimedResult;
import com.cyteria.home.companion.fcm.MessageHandler;
import com.cyteria.home.companion.net.CloudDevice;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.roommeasuring.MeasurementUnit;
import com.cyteria.home.companion.presentation.roommeasuring.RoomMeasurement;
import com.cyteria.home.companion.repository.CompanionRepository;
import com.cyteria.home.companion.session.CompanionSettings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wires the device screen's LiveData chains. A DeviceSelection posted to selectorFlow loads the
 * device and its config. SelectionRequest and RoomMeasurement edits become repository updates, and
 * their successful results are fed back into the loaded state.
 */
public class DeviceViewModel extends ViewModel {
    private AnalyticsTracker analytics;
    private DeviceRepository deviceRepository;
    private MessageHandler notifier;
    private CompanionSettings preferences;
    private DeviceRename settingsSource;
    private MutableLiveData<RoomMeasurement> roomSettings;
    private MutableLiveData<DeviceSelection> selectorFlow;
    private MutableLiveData<SelectionRequest> deviceSelection;
    private final LiveData<Result<DeviceConfigUpdate>> deviceConfig;
    private LiveData<Result<DeviceItem>> deviceInfo;
    private LiveData<Result<ContactList>> deviceList;
    private MutableLiveData<String> unpairRequest;
    private LiveData<Result<RoomMeasurement>> roomInfo;
    private final LiveData<Result<String>> unpairResult;
    private final CompanionRepository authRepository;

    public DeviceViewModel(AnalyticsTracker analytics, DeviceRepository deviceRepository,
                           CompanionRepository manager, MessageHandler notifier, CompanionSettings preferences) {
        this.analytics = analytics;
        this.deviceRepository = deviceRepository;
        this.notifier = notifier;
        this.preferences = preferences;
        this.authRepository = manager;

        unpairRequest = new MutableLiveData<>();
        this.selectorFlow = new MutableLiveData<>();
        this.deviceSelection = new MutableLiveData<>();
        this.roomSettings = new MutableLiveData<>();
        this.settingsSource = new DeviceRename(this.selectorFlow);

        // Each new combined state re-maps selectorFlow. DeviceResult therefore pairs that state
        // with the selection current at emission, and re-emits when only the selection changes.
        LiveData<DeviceResult> deviceDetails = Transformations.switchMap(this.settingsSource,
                (d) -> observeDevice(d));
        // Both views share deviceDetails; an error result passes through as an error Result.
        this.deviceInfo = Transformations.map(deviceDetails, (result) -> toDeviceInfo(result));
        this.roomInfo = Transformations.map(deviceDetails, (result) -> toRoomInfo(result));

        // Each SelectionRequest yields one DeviceDetailsState, which feeds two calls: renameDevice
        // for name and room type, and renameDeviceRequest for settings. PairingMerger waits for a
        // result from each.
        UpdateMerger updateMerger = new UpdateMerger(this.deviceSelection, deviceDetails);
        LiveData renameResults = Transformations.switchMap(updateMerger, (x) -> renameDevice(x));
        LiveData renameRequests = Transformations.switchMap(updateMerger, (x) -> renameDeviceRequest(deviceRepository, x));
        PairingMerger pairing = new PairingMerger(renameResults, renameRequests);

        LiveData<AuthUser> authInfo = Transformations.map(this.selectorFlow, (b) -> toAuthInfo(b));
        // On success, the new device and config are pushed back into settingsSource before the
        // device list is fetched.
        LiveData pairResult = Transformations.switchMap(pairing, (d) -> onPairResult(authInfo, d));
        this.deviceList = SingleLiveEvent.fromSource(pairResult);

        RoomMerger roomUpdate = new RoomMerger(this.roomSettings, deviceDetails);
        // RoomMerger emits once per posted RoomMeasurement. storeDeviceResult writes a successful
        // config back, so deviceDetails reflects it.
        LiveData<Result<DeviceConfigUpdate>> deviceResult = Transformations.switchMap(roomUpdate, (y) -> updateRoom(deviceRepository, y));
        this.deviceConfig = SingleLiveEvent.fromSource(Transformations.map(deviceResult, (d) -> storeDeviceResult(d)));
        this.unpairResult = Transformations.switchMap(unpairRequest, (s) -> observeDeviceById(s));
    }

    private LiveData<DeviceResult> observeDevice(Result result) {
        return Transformations.map(selectorFlow, (b) -> wrapDeviceResult(result, b));
    }

    private static DeviceResult wrapDeviceResult(Result result, DeviceSelection b) {
        return new DeviceResult(result, b);
    }

    private static Result toDeviceInfo(DeviceResult r) {
        Result result = r.getResult();
        if (result.isSuccess()) {
            DeviceState state = (DeviceState) result.getValue();
            Device device = state.getDevice();
            ArenaConfig arena = state.getAuth().getArena();
            DeviceSettings settings = state.getAuth().getSettings();
            DeviceItem item = new DeviceItem(device, r.getSelection(), arena, state.getRoomStatus(), settings);
            return new Result(item);
        }
        return new Result(result.getError());
    }

    private static Result toRoomInfo(DeviceResult r) {
        Result result = r.getResult();
        if (result.isSuccess()) {
            DeviceState state = (DeviceState) result.getValue();
            ArenaConfig arena = state.getAuth().getArena();
            // Depth is passed on as a positive magnitude whatever sign the arena holds.
            // buildRoomConfig writes it back as a negative yMin.
            RoomMeasurement room = new RoomMeasurement(arena.getWidth(),
                    Math.abs(arena.getDepth()),
                    arena.getOffset(),
                    state.getRoomStatus());
            return new Result(room);
        }
        return new Result(result.getError());
    }

    private LiveData renameDevice(DeviceDetailsState d) {
        CloudDevice oldDevice = d.getPrimaryDevices();
        CloudDevice newDevice = d.getSecondaryDevices();
        // Analytics and the remote call happen only when the edited device differs from the
        // current one.
        if (!oldDevice.equals(newDevice)) {
            AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
            builder.setName("onUserSetDeviceName");
            builder.addParam("extraDeviceName", newDevice.getName());
            this.analytics.logEvent(builder.build());
            DeviceSelection selection = d.getListener();
            return deviceRepository.linkCareGiver(selection.auth.getUid(), selection.auth.getToken(), newDevice);
        }
        // Name unchanged: report the current device without a remote call.
        MutableLiveData result = new MutableLiveData();
        // This path also emits a value, which keeps PairingMerger's count advancing, since it
        // emits only after two updates.
        result.postValue(new Result(new PairedDevice(newDevice.getName(),
                newDevice.getId(), newDevice.getRoomType().intValue())));
        return result;
    }

    private static LiveData renameDeviceRequest(DeviceRepository repo, DeviceDetailsState r) {
        DeviceConfigUpdate oldConfig = r.getPrimaryMeasurement();
        DeviceConfigUpdate newConfig = r.getSecondaryMeasurement();
        // Only settings are compared. A change sends newConfig to the repository; otherwise it is
        // echoed back as a success.
        if (!oldConfig.getSettings().equals(newConfig.getSettings())) {
            DeviceSelection selection = r.getListener();
            return repo.updateDeviceConfig(selection.auth.getToken(), selection.device.getId(), newConfig);
        }
        MutableLiveData result = new MutableLiveData();
        result.postValue(new Result(newConfig));
        return result;
    }

    private static AuthUser toAuthInfo(DeviceSelection b) {
        return b.auth;
    }

    private LiveData onPairResult(final LiveData<AuthUser> auth, Result<DeviceAndMeasurement> result) {
        if (result.isSuccess()) {
            DeviceAndMeasurement payload = result.getValue();
            final PairedDevice newDevice = payload.getDeviceResource().getValue();
            Device device = new Device(newDevice.getId(), newDevice.getDisplayName(), newDevice.getRoomType());
            // Posting into the intermediate mergers refreshes deviceDetails with the renamed
            // device and new config without a refetch. UpdateMerger's pending flag stays clear, so
            // no second rename is sent.
            this.settingsSource.settingsMerger.postValue(new TimedResult(device));
            this.settingsSource.configMerger.postValue(payload.getMeasurementResource());
            // distinctUntilChanged stops a selection change with an equal AuthUser from fetching
            // the device list again.
            return Transformations.switchMap(Transformations.distinctUntilChanged(auth), (a) -> observeAuth(a));
        }
        MutableLiveData data = new MutableLiveData();
        // setValue works here because switchMap calls this function on the main thread. The error
        // carries an empty message.
        data.setValue(new Result<>(new Exception("")));
        return data;
    }

    private LiveData observeAuth(AuthUser a) {
        return Transformations.map(authRepository.getEmergencyContacts(a.getUid(), a.getToken()), (s) -> filterDeviceList(s));
    }

    private LiveData updateRoom(DeviceRepository deviceRepository, RoomDetailsState data) {
        // The unit preference is saved whenever it changed, even if the arena did not. Its ordinal
        // is stored, so MeasurementUnit's constant order must stay fixed for fromIndex to read it
        // back.
        if (!data.getPrimaryRoom().equals(data.getSecondaryRoom())) {
            preferences.setUnitOfMeasurement(data.getSecondaryRoom().ordinal());
        }

        // Only the arena is compared. If it is unchanged, the new config is echoed back as a
        // success without a remote call.
        if (!data.getPrimaryMeasurement().getArena().equals(data.getSecondaryMeasurement().getArena())) {
            DeviceSelection listener = data.getListener();
            return deviceRepository.updateDeviceConfig(listener.auth.getToken(), listener.device.getId(),
                    data.getSecondaryMeasurement());
        }
        MutableLiveData result = new MutableLiveData();
        result.postValue(new Result(data.getSecondaryMeasurement()));
        return result;
    }

    private Result storeDeviceResult(Result r) {
        if (r.isSuccess()) {
            // Failures reach the observer but leave the loaded config as it was.
            this.settingsSource.configMerger.postValue(r);
        }
        return r;
    }

    private LiveData observeDeviceById(String s) {
        return Transformations.switchMap(selectorFlow, (b) -> fetchDeviceStatus(s, b));
    }

    private LiveData fetchDeviceStatus(String deviceId, DeviceSelection b) {
        return Transformations.map(deviceRepository.deleteCareGiver(b.auth.getUid(), b.auth.getToken(), deviceId),
                (r) -> checkDeviceError(deviceId, r));
    }

    /**
     * Every result without an error sends a manual-unpair notice for that id. This includes
     * repeats caused by a new selection, because observeDeviceById re-runs on each selectorFlow
     * emission.
     */
    private Result checkDeviceError(String deviceId, Result r) {
        if (r.getError() == null) {
            notifier.sendManualUnpair(deviceId);
        }
        return r;
    }

    private DeviceDetailsState buildRenameRequest(DeviceState state, SelectionRequest selection) {
        Device oldDeviceInfo = state.getDevice();
        CloudDevice oldDevice = new CloudDevice(oldDeviceInfo.getName(),
                oldDeviceInfo.getId(), oldDeviceInfo.getRoomType());
        // The id always comes from the current device. A null roomType keeps the current room
        // type; otherwise the enum ordinal is used, so RoomType's constant order is part of the
        // stored value.
        CloudDevice newDevice = new CloudDevice(selection.name, oldDeviceInfo.getId(), selection.roomType != null ?
                selection.roomType.ordinal() : oldDeviceInfo.getRoomType());

        DeviceConfigUpdate oldConfig = state.getAuth();
        // Only the settings change in newConfig; renameDeviceRequest compares them against
        // oldConfig.
        DeviceConfigUpdate newConfig = DeviceConfigUpdate.copyOf(oldConfig);
        newConfig.setSettings(new DeviceSettings(selection.isDefault,
                selection.isPrimary, Integer.valueOf(selection.priority)));
        return new DeviceDetailsState(oldDevice, newDevice, oldConfig, newConfig);
    }

    private RoomDetailsState buildRoomUpdate(DeviceState state, RoomMeasurement room) {
        DeviceConfigUpdate oldConfig = state.getAuth();
        ArenaConfig newArena = buildRoomConfig(oldConfig, room);
        DeviceConfigUpdate newConfig = DeviceConfigUpdate.copyOf(oldConfig);
        newConfig.setArena(newArena);
        // The stored unit preference is the old unit and the measurement's unit is the new one.
        // updateRoom saves the new one when they differ.
        return new RoomDetailsState(oldConfig, newConfig,
                MeasurementUnit.fromIndex(preferences.getUnitOfMeasurement()), room.getUnit());
    }

    /**
     * Returns null when either argument is null. Depth becomes a negative yMin and offset becomes
     * yMax: depth 3.5 with offset 0.2 gives yMin -3.5 and yMax 0.2. Z, height and xOffset are
     * reset to fixed values whatever the old arena held.
     */
    private ArenaConfig buildRoomConfig(DeviceConfigUpdate oldSettings, RoomMeasurement room) {
        ArenaConfig arenaConfig = null;
        if (oldSettings != null && room != null) {
            arenaConfig = ArenaConfig.copyOf(oldSettings.getArena());
            arenaConfig.setYMin(0.0 - room.getDepth());
            arenaConfig.setYMax(room.getOffset());
            arenaConfig.setWidth(room.getWidth());
            arenaConfig.setZ(0.3);
            arenaConfig.setHeight(1.8);
            arenaConfig.setXOffset(0.0);
        }
        return arenaConfig;
    }

    /**
     * Default arena, used when no config is stored or the stored one has no arena.
     */
    private ArenaConfig createDefaultConfig() {
        ArenaConfig arena = new ArenaConfig(-1.8D, 1.8D, 0.3D, 3.5D, 0.0D, 1.8D, 2, 0);
        ArenaConfig.DefaultMount mount = ArenaConfig.DefaultMount.create();
        arena.setMount(mount);
        return arena;
    }

    public LiveData<Result<DeviceItem>> getDeviceInfo() {
        return deviceInfo;
    }

    public LiveData<Result<RoomMeasurement>> getRoomInfo() {
        return roomInfo;
    }

    public LiveData<Result<ContactList>> getDeviceList() {
        return deviceList;
    }

    public LiveData<Result<DeviceConfigUpdate>> getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * postValue lets these setters be called from any thread. Several posts before the main thread
     * runs deliver only the last value.
     */
    public void setDeviceSelection(SelectionRequest selection) {
        this.deviceSelection.postValue(selection);
    }

    public void setRoomSettings(RoomMeasurement settings) {
        this.roomSettings.postValue(settings);
    }

    public void setSelectionRequest(DeviceSelection value) {
        this.selectorFlow.postValue(value);
    }

    public LiveData<Result<String>> getUnpairResult() {
        return unpairResult;
    }

    /**
     * The event is logged before the request is posted, whether or not the unpair succeeds.
     */
    public void unpairDevice(String deviceId) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onUserUnpairedDevice");
        builder.addParam("extraDeviceId", deviceId);
        this.analytics.logEvent(builder.build());
        unpairRequest.postValue(deviceId);
    }

    // Leaves out entries of type 1.
    private Result<ContactList> filterDeviceList(Result<ContactList> result) {
        // An error result is returned unchanged. A success yields a new list, which is empty for
        // an empty input.
        if (result.getError() != null) {
            return result;
        } else {
            ContactList list = new ContactList();
            for (ContactInfo item : result.getValue()) {
                if (item.getType() != 1) {
                    list.add(item);
                }
            }
            return new Result(list);
        }
    }

    // Combines the selected device's details with its stored configuration.
    class DeviceRename extends MediatorLiveData<Result<DeviceState>> {
        TimedResult settings;
        Result<DeviceConfigUpdate> config;
        /**
         * These intermediate mergers let onPairResult and storeDeviceResult inject values
         * alongside the repository results.
         */
        private MediatorLiveData<TimedResult> settingsMerger = new MediatorLiveData<>();
        private MediatorLiveData<Result<DeviceConfigUpdate>> configMerger = new MediatorLiveData<>();

        public DeviceRename(LiveData<DeviceSelection> selectionData) {
            // Both fetches restart for each new selection; results for the previous selection stop
            // being observed.
            LiveData<TimedResult> settings = Transformations.switchMap(selectionData, (s) -> fetchRoomConfig(s));
            LiveData<Result<DeviceConfigUpdate>> config = Transformations.switchMap(selectionData, (c) -> observeRoomConfig(c));
            this.settingsMerger.addSource(settings, (d) -> postSettings(d));
            this.configMerger.addSource(config, (d) -> postConfig(d));
            addSource(this.settingsMerger, (d) -> setSettings(d));
            addSource(this.configMerger, (d) -> setConfig(d));
        }

        private LiveData fetchRoomConfig(DeviceSelection b) {
            return deviceRepository.loadDevice(b.auth.getUid(), b.auth.getToken(), b.device.getId());
        }

        private LiveData observeRoomConfig(DeviceSelection b) {
            return Transformations.map(deviceRepository.loadDeviceConfigs(b.auth.getToken(), b.device.getId(), 1),
                    d -> mapConfigResult(d));
        }

        // Takes the first stored configuration, filling in defaults where parts are missing.
        private Result mapConfigResult(Result<DeviceConfig> d) {
            if (d.isSuccess()) {
                DeviceConfig config = d.getValue();
                // A null list, an empty list and a null first entry all give a wholly default
                // config. Defaults for missing parts are set on the fetched item itself.
                if (config != null && !config.isEmpty() && config.get(0) != null) {
                    DeviceConfigUpdate item = config.get(0);
                    if (item.getArena() == null) {
                        item.setArena(createDefaultConfig());
                    }
                    if (item.getSettings() == null) {
                        item.setSettings(new DeviceSettings());
                    }
                    return new Result(item);
                } else {
                    DeviceConfigUpdate defaultConfig = new DeviceConfigUpdate();
                    defaultConfig.setArena(createDefaultConfig());
                    defaultConfig.setSettings(new DeviceSettings());
                    return new Result(defaultConfig);
                }
            } else {
                return new Result(d.getError());
            }
        }

        private void postConfig(Result<DeviceConfigUpdate> d) {
            this.configMerger.postValue(d);
        }

        private void postSettings(TimedResult d) {
            this.settingsMerger.postValue(d);
        }

        private void setSettings(TimedResult device) {
            settings = device;
            combineSettings();
        }

        private void setConfig(Result<DeviceConfigUpdate> update) {
            config = update;
            combineSettings();
        }

        void combineSettings() {
            // Nothing is emitted until both halves have arrived. After that, either update
            // re-emits with the other's latest value and the unit read from preferences at that
            // moment.
            if (settings != null && config != null) {
                if (settings.isSuccess() && config.isSuccess()) {
                    MeasurementUnit unit = MeasurementUnit.fromIndex(preferences.getUnitOfMeasurement());
                    DeviceState state = new DeviceState(settings.getValue(), config.getValue(), unit);
                    this.postValue(new Result(state));
                } else {
                    // When both failed, the settings error is reported.
                    this.postValue(new Result(settings.getError() != null ? settings.getError() : config.getError()));
                }
            }
        }
    }

    // Emits once per new selection request, using the latest device state.
    class UpdateMerger extends MediatorLiveData<DeviceDetailsState> {
        /**
         * Only a new SelectionRequest sets pending. State updates alone, including those posted
         * back after a rename, never resend the last request. A request that arrives while the
         * device state is not loaded (none yet, or an error) waits for a loaded one.
         */
        final AtomicBoolean pending;
        SelectionRequest selection;
        DeviceResult request;

        public UpdateMerger(LiveData<SelectionRequest> selectionData, LiveData<DeviceResult> stateData) {
            pending = new AtomicBoolean(false);
            addSource(selectionData, (x) -> onSelection(x));
            addSource(stateData, (x) -> onRequest(x));
        }

        private void onSelection(SelectionRequest s) {
            selection = s;
            pending.set(true);
            tryEmit();
        }

        private void onRequest(DeviceResult s) {
            request = s;
            tryEmit();
        }

        void tryEmit() {
            if (selection != null && request != null && request.getResult().isSuccess() && pending.compareAndSet(true, false)) {
                DeviceDetailsState state = buildRenameRequest((DeviceState) request.getResult().getValue(), selection);
                // Repository calls use the selection carried by the device state, not the device
                // or auth in the SelectionRequest.
                state.setListener(request.getSelection());
                postValue(state);
            }
        }
    }

    // Emits once per new room measurement, using the latest device state.
    class RoomMerger extends MediatorLiveData<RoomDetailsState> {
        /**
         * Follows the same pending rule as UpdateMerger, so config written back by
         * storeDeviceResult does not trigger another room update.
         */
        final AtomicBoolean pending;
        RoomMeasurement room;
        DeviceResult request;

        public RoomMerger(LiveData<RoomMeasurement> selectionData, LiveData<DeviceResult> stateData) {
            pending = new AtomicBoolean(false);
            addSource(selectionData, (x) -> onRoom(x));
            addSource(stateData, (x) -> onRequest(x));
        }

        private void onRoom(RoomMeasurement s) {
            room = s;
            pending.set(true);
            tryEmit();
        }

        private void onRequest(DeviceResult s) {
            request = s;
            tryEmit();
        }

        void tryEmit() {
            if (room != null && request != null && request.getResult().isSuccess() && pending.compareAndSet(true, false)) {
                RoomDetailsState state = buildRoomUpdate((DeviceState) request.getResult().getValue(), room);
                state.setListener(request.getSelection());
                postValue(state);
            }
        }
    }

    /**
     * Pairs the rename result with the settings result. The count is not kept per source: any two
     * updates since the last emission trigger it, using the latest value of each.
     */
    class PairingMerger extends MediatorLiveData<Result<DeviceAndMeasurement>> {
        final AtomicInteger sourcesReady;
        Result<PairedDevice> deviceResult;
        Result<DeviceConfigUpdate> configResult;

        public PairingMerger(LiveData<Result<PairedDevice>> deviceData,
                             LiveData<Result<DeviceConfigUpdate>> measurementData) {
            sourcesReady = new AtomicInteger(0);
            addSource(deviceData, (x) -> onDeviceResult(x));
            addSource(measurementData, (x) -> onConfigResult(x));
        }

        private void onDeviceResult(Result<PairedDevice> result) {
            deviceResult = result;
            sourcesReady.getAndAdd(1);
            tryEmit();
        }

        private void onConfigResult(Result<DeviceConfigUpdate> result) {
            configResult = result;
            sourcesReady.getAndAdd(1);
            tryEmit();
        }

        // Emits after two updates have arrived, then resets the count.
        void tryEmit() {
            if (deviceResult != null && configResult != null &&
                    sourcesReady.compareAndSet(2, 0)) {
                if (deviceResult.isSuccess() && configResult.isSuccess()) {
                    DeviceAndMeasurement both = new DeviceAndMeasurement(deviceResult, configResult);
                    postValue(new Result(both));
                } else {
                    // When both failed, the device error is reported.
                    Result<?> error = deviceResult.getError() != null ? deviceResult : configResult;
                    postValue(new Result(error.getError()));
                }
            }
        }
    }

    class DeviceSelection {
        PairedDevice device;
        AuthUser auth;
        RoomType kind;

        DeviceSelection(PairedDevice newValue, AuthUser auth, RoomType kind) {
            this.device = newValue;
            this.auth = auth;
            this.kind = kind;
        }

        public RoomType getKind() {
            return kind;
        }

        /**
         * Equal when device, auth and kind all match. device and auth must be non-null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            DeviceSelection that = (DeviceSelection) o;

            if (!device.equals(that.device) || !auth.equals(that.auth))
                return false;
            return kind == that.kind;
        }
    }

    /**
     * Edited device values; a null roomType keeps the current room type.
     */
    class SelectionRequest {
        String name;
        RoomType roomType;
        boolean isDefault;
        boolean isPrimary;
        int priority;
        PairedDevice device;
        AuthUser auth;

        SelectionRequest(String name, RoomType roomType, boolean isDefault, boolean isPrimary, int priority, PairedDevice device, AuthUser auth) {
            this.name = name;
            this.roomType = roomType;
            this.isDefault = isDefault;
            this.isPrimary = isPrimary;
            this.priority = priority;
            this.device = device;
            this.auth = auth;
        }
    }
}
