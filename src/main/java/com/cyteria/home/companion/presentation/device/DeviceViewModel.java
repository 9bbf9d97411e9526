/*
 * Drives the device screen through chained LiveData. DeviceStateMerger joins separate device and
 * config loads into one Result<DeviceState>, and deviceDetails pairs that with the current
 * selection. Four consumers read deviceDetails: deviceInfo and roomInfo for display, and
 * UpdateMerger and RoomMerger, which hold user edits until a loaded state exists. Rename and
 * settings results meet in SaveMerger, whose success is written back into DeviceStateMerger by
 * onSaved, and successful room updates are written back by storeDeviceResult. Unpair requests run
 * on their own chain against the current selection, and every public setter delivers through
 * postValue.
 */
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
 * Wires the device screen's LiveData chains. A DeviceSelection posted to selections loads the
 * device and its config. SelectionRequest and RoomMeasurement edits become repository updates, and
 * their successful results are fed back into the loaded state.
 */
public class DeviceViewModel extends ViewModel {
    private AnalyticsTracker analytics;
    private DeviceRepository deviceRepository;
    private MessageHandler notifier;
    private CompanionSettings preferences;
    /**
     * onSaved and storeDeviceResult post straight into this merger's deviceMerger and
     * configMerger, so written-back values flow through the same combine step as repository loads.
     */
    private DeviceStateMerger deviceState;
    private MutableLiveData<RoomMeasurement> roomMeasurement;
    private MutableLiveData<DeviceSelection> selections;
    private MutableLiveData<SelectionRequest> selectionRequests;
    /**
     * Emits the outcome of each room update that RoomMerger let through.
     */
    private final LiveData<Result<DeviceConfigUpdate>> deviceConfig;
    private LiveData<Result<DeviceItem>> deviceInfo;
    private LiveData<Result<ContactList>> saveResult;
    /**
     * Holds the device id from the latest unpairDevice call; unpairResult switches on it.
     */
    private MutableLiveData<String> unpairRequest;
    private LiveData<Result<RoomMeasurement>> roomInfo;
    private final LiveData<Result<String>> unpairResult;
    private final CompanionRepository companionRepository;

    public DeviceViewModel(AnalyticsTracker analytics, DeviceRepository deviceRepository,
                           CompanionRepository companionRepository, MessageHandler notifier, CompanionSettings preferences) {
        this.analytics = analytics;
        this.deviceRepository = deviceRepository;
        this.notifier = notifier;
        this.preferences = preferences;
        this.companionRepository = companionRepository;

        unpairRequest = new MutableLiveData<>();
        this.selections = new MutableLiveData<>();
        this.selectionRequests = new MutableLiveData<>();
        this.roomMeasurement = new MutableLiveData<>();
        // DeviceStateMerger subscribes to selections in its constructor, and as an inner class it
        // reads deviceRepository and preferences, so those fields and the input LiveData are
        // assigned first.
        this.deviceState = new DeviceStateMerger(this.selections);

        // Each new combined state re-maps selections. DeviceResult therefore pairs that state
        // with the selection current at emission, and re-emits when only the selection changes.
        LiveData<DeviceResult> deviceDetails = Transformations.switchMap(this.deviceState,
                (d) -> observeDevice(d));
        // MediatorLiveData observes its sources only while it has active observers, so nothing
        // upstream is fetched until one of the outputs is observed; deviceInfo and roomInfo share
        // the same deviceDetails chain.
        this.deviceInfo = Transformations.map(deviceDetails, (result) -> toDeviceInfo(result));
        this.roomInfo = Transformations.map(deviceDetails, (result) -> toRoomInfo(result));

        // Each SelectionRequest yields one DeviceDetailsState, which feeds two calls: renameDevice
        // for name and room type, and updateSettings for settings. SaveMerger waits for a
        // result from each.
        UpdateMerger updateMerger = new UpdateMerger(this.selectionRequests, deviceDetails);
        LiveData renameResults = Transformations.switchMap(updateMerger, (x) -> renameDevice(x));
        LiveData settingsResults = Transformations.switchMap(updateMerger, (x) -> updateSettings(deviceRepository, x));
        SaveMerger saves = new SaveMerger(renameResults, settingsResults);

        // Keeps only the auth part of each selection, for the contact fetch after a save.
        LiveData<AuthUser> authInfo = Transformations.map(this.selections, (b) -> toAuthInfo(b));
        // On success, the new device and config are pushed back into deviceState before the
        // contact list is fetched.
        LiveData contacts = Transformations.switchMap(saves, (d) -> onSaved(authInfo, d));
        this.saveResult = SingleLiveEvent.fromSource(contacts);

        // RoomMerger pairs the latest RoomMeasurement with the loaded state in the same way
        // UpdateMerger pairs selection requests.
        RoomMerger roomUpdate = new RoomMerger(this.roomMeasurement, deviceDetails);
        LiveData<Result<DeviceConfigUpdate>> deviceResult = Transformations.switchMap(roomUpdate, (y) -> updateRoom(deviceRepository, y));
        // storeDeviceResult posts each successful config into deviceState, so deviceInfo and
        // roomInfo re-emit with the updated arena.
        this.deviceConfig = SingleLiveEvent.fromSource(Transformations.map(deviceResult, (d) -> storeDeviceResult(d)));
        // switchMap drops the chain for the previous id when a new id is posted.
        this.unpairResult = Transformations.switchMap(unpairRequest, (s) -> unpair(s));
    }

    /**
     * The returned LiveData re-pairs the given state with every selection value, so deviceDetails
     * follows both the latest state and the latest selection.
     */
    private LiveData<DeviceResult> observeDevice(Result result) {
        return Transformations.map(selections, (b) -> wrapDeviceResult(result, b));
    }

    private static DeviceResult wrapDeviceResult(Result result, DeviceSelection b) {
        return new DeviceResult(result, b);
    }

    /**
     * Builds the view item from a successful state; configs shaped by mapConfigResult always carry
     * an arena and settings. A failed state becomes a Result holding the same error.
     */
    private static Result toDeviceInfo(DeviceResult r) {
        Result result = r.getResult();
        if (result.isSuccess()) {
            DeviceState state = (DeviceState) result.getValue();
            Device device = state.getDevice();
            ArenaConfig arena = state.getConfig().getArena();
            DeviceSettings settings = state.getConfig().getSettings();
            DeviceItem item = new DeviceItem(device, r.getSelection(), arena, state.getUnit(), settings);
            return new Result(item);
        }
        return new Result(result.getError());
    }

    private static Result toRoomInfo(DeviceResult r) {
        Result result = r.getResult();
        if (result.isSuccess()) {
            DeviceState state = (DeviceState) result.getValue();
            ArenaConfig arena = state.getConfig().getArena();
            // Depth is passed on as a positive magnitude whatever sign the arena holds.
            // buildArena writes it back as a negative yMin.
            RoomMeasurement room = new RoomMeasurement(arena.getWidth(),
                    Math.abs(arena.getDepth()),
                    arena.getOffset(),
                    state.getUnit());
            return new Result(room);
        }
        return new Result(result.getError());
    }

    /**
     * Compares the stored and edited CloudDevice. Only a difference logs the rename event and
     * sends newDevice through linkCareGiver, using the selection's uid and token.
     */
    private LiveData renameDevice(DeviceDetailsState d) {
        CloudDevice oldDevice = d.getOldDevice();
        CloudDevice newDevice = d.getNewDevice();
        if (!oldDevice.equals(newDevice)) {
            AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
            builder.setName("onUserSetDeviceName");
            builder.addParam("extraDeviceName", newDevice.getName());
            this.analytics.logEvent(builder.build());
            DeviceSelection selection = d.getSelection();
            return deviceRepository.linkCareGiver(selection.auth.getUid(), selection.auth.getToken(), newDevice);
        }
        // Name unchanged: report the current device without a remote call.
        MutableLiveData result = new MutableLiveData();
        // This path also emits a value, which keeps SaveMerger's count advancing, since it
        // emits only after two updates.
        result.postValue(new Result(new PairedDevice(newDevice.getName(),
                newDevice.getId(), newDevice.getRoomType().intValue())));
        return result;
    }

    /**
     * Works like renameDevice but for settings. Only differing DeviceSettings go to
     * updateDeviceConfig, which receives the whole newConfig; equal settings post newConfig back
     * as a success, so SaveMerger still receives its second update.
     */
    private static LiveData updateSettings(DeviceRepository repo, DeviceDetailsState r) {
        DeviceConfigUpdate oldConfig = r.getOldConfig();
        DeviceConfigUpdate newConfig = r.getNewConfig();
        if (!oldConfig.getSettings().equals(newConfig.getSettings())) {
            DeviceSelection selection = r.getSelection();
            return repo.updateDeviceConfig(selection.auth.getToken(), selection.device.getId(), newConfig);
        }
        MutableLiveData result = new MutableLiveData();
        result.postValue(new Result(newConfig));
        return result;
    }

    private static AuthUser toAuthInfo(DeviceSelection b) {
        return b.auth;
    }

    /**
     * The PairedDevice returned by the rename becomes a Device built from its id, display name and
     * room type, wrapped in a TimedResult like repository loads.
     */
    private LiveData onSaved(final LiveData<AuthUser> auth, Result<DeviceAndConfig> result) {
        if (result.isSuccess()) {
            DeviceAndConfig payload = result.getValue();
            final PairedDevice newDevice = payload.getDeviceResource().getValue();
            Device device = new Device(newDevice.getId(), newDevice.getDisplayName(), newDevice.getRoomType());
            // The two posts reach DeviceStateMerger separately, so combine can run once with the
            // new device and the previous config, then again with both.
            this.deviceState.deviceMerger.postValue(new TimedResult(device));
            this.deviceState.configMerger.postValue(payload.getConfigResource());
            // distinctUntilChanged stops a selection change with an equal AuthUser from fetching
            // the contact list again.
            return Transformations.switchMap(Transformations.distinctUntilChanged(auth), (a) -> fetchContacts(a));
        }
        MutableLiveData data = new MutableLiveData();
        // The returned LiveData already holds an error Result, so saveResult emits without any
        // contacts fetch.
        data.setValue(new Result<>(new Exception("")));
        return data;
    }

    private LiveData fetchContacts(AuthUser a) {
        // Each contacts emission is filtered by keepCaregivers before it reaches saveResult.
        return Transformations.map(companionRepository.getEmergencyContacts(a.getUid(), a.getToken()), (s) -> keepCaregivers(s));
    }

    /**
     * The unit preference is written first and independently, so a change of unit alone persists
     * even when the arena is unchanged and no remote call is made.
     */
    private LiveData updateRoom(DeviceRepository deviceRepository, RoomDetailsState data) {
        if (!data.getOldUnit().equals(data.getNewUnit())) {
            preferences.setUnitOfMeasurement(data.getNewUnit().ordinal());
        }

        // Only a changed arena triggers updateDeviceConfig; otherwise newConfig is posted back as
        // a success, so storeDeviceResult still receives a result.
        if (!data.getOldConfig().getArena().equals(data.getNewConfig().getArena())) {
            DeviceSelection selection = data.getSelection();
            return deviceRepository.updateDeviceConfig(selection.auth.getToken(), selection.device.getId(),
                    data.getNewConfig());
        }
        MutableLiveData result = new MutableLiveData();
        result.postValue(new Result(data.getNewConfig()));
        return result;
    }

    /**
     * Successful results, whether from the repository or the no-change path, are posted into
     * configMerger; errors only reach deviceConfig.
     */
    private Result storeDeviceResult(Result r) {
        if (r.isSuccess()) {
            this.deviceState.configMerger.postValue(r);
        }
        return r;
    }

    /**
     * Each selection value re-runs the delete for deviceId with that selection's uid and token.
     */
    private LiveData unpair(String deviceId) {
        return Transformations.switchMap(selections, (b) -> unpairFor(deviceId, b));
    }

    private LiveData unpairFor(String deviceId, DeviceSelection b) {
        return Transformations.map(deviceRepository.deleteCareGiver(b.auth.getUid(), b.auth.getToken(), deviceId),
                (r) -> notifyUnpaired(deviceId, r));
    }

    /**
     * Every result without an error sends a manual-unpair notice for that id. This includes
     * repeats caused by a new selection, because unpair re-runs on each selections
     * emission.
     */
    private Result notifyUnpaired(String deviceId, Result r) {
        if (r.getError() == null) {
            notifier.sendManualUnpair(deviceId);
        }
        return r;
    }

    /**
     * Turns a SelectionRequest into old and new CloudDevice and config pairs; the id always stays
     * the stored device's id, and the name is always the request's.
     */
    private DeviceDetailsState buildRenameRequest(DeviceState state, SelectionRequest selection) {
        Device oldDeviceInfo = state.getDevice();
        CloudDevice oldDevice = new CloudDevice(oldDeviceInfo.getName(),
                oldDeviceInfo.getId(), oldDeviceInfo.getRoomType());
        // A null roomType keeps the stored value: with stored room type 2 and roomType null,
        // newDevice gets 2. Otherwise the enum's ordinal is used.
        CloudDevice newDevice = new CloudDevice(selection.name, oldDeviceInfo.getId(), selection.roomType != null ?
                selection.roomType.ordinal() : oldDeviceInfo.getRoomType());

        DeviceConfigUpdate oldConfig = state.getConfig();
        // Only the settings change in newConfig; updateSettings compares them against
        // oldConfig.
        DeviceConfigUpdate newConfig = DeviceConfigUpdate.copyOf(oldConfig);
        newConfig.setSettings(new DeviceSettings(selection.connected,
                selection.active, selection.rssi));
        return new DeviceDetailsState(oldDevice, newDevice, oldConfig, newConfig);
    }

    /**
     * oldUnit is read from preferences at build time and newUnit comes from the measurement;
     * updateRoom compares the two.
     */
    private RoomDetailsState buildRoomUpdate(DeviceState state, RoomMeasurement room) {
        DeviceConfigUpdate oldConfig = state.getConfig();
        ArenaConfig newArena = buildArena(oldConfig, room);
        DeviceConfigUpdate newConfig = DeviceConfigUpdate.copyOf(oldConfig);
        newConfig.setArena(newArena);
        return new RoomDetailsState(oldConfig, newConfig,
                MeasurementUnit.fromIndex(preferences.getUnitOfMeasurement()), room.getUnit());
    }

    /**
     * Example: width 3.0, depth 4.0 and offset 0.5 give yMin -4.0, yMax 0.5 and width 3.0. Z 0.3,
     * height 1.8 and x offset 0.0 are always overwritten, and the other fields come from the
     * copied old arena.
     */
    private ArenaConfig buildArena(DeviceConfigUpdate oldConfig, RoomMeasurement room) {
        ArenaConfig arenaConfig = null;
        // Either input null yields a null arena.
        if (oldConfig != null && room != null) {
            arenaConfig = ArenaConfig.copyOf(oldConfig.getArena());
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
     * Used by mapConfigResult wherever a stored config has no arena; each call builds a fresh
     * arena and mount, so configs never share one instance.
     */
    private ArenaConfig createDefaultArena() {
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

    public LiveData<Result<ContactList>> getSaveResult() {
        return saveResult;
    }

    public LiveData<Result<DeviceConfigUpdate>> getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * postValue hands the value to the main thread; if several arrive before it runs, only the
     * last is delivered, so rapid edits can collapse into one request.
     */
    public void setSelectionRequest(SelectionRequest request) {
        this.selectionRequests.postValue(request);
    }

    /**
     * Each delivered measurement marks RoomMerger pending.
     */
    public void setRoomMeasurement(RoomMeasurement measurement) {
        this.roomMeasurement.postValue(measurement);
    }

    /**
     * Each delivered selection starts fresh device and config loads through DeviceStateMerger.
     */
    public void setDeviceSelection(DeviceSelection selection) {
        this.selections.postValue(selection);
    }

    public LiveData<Result<String>> getUnpairResult() {
        return unpairResult;
    }

    /**
     * The analytics event is logged on every call, before the id is posted.
     */
    public void unpairDevice(String deviceId) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder();
        builder.setName("onUserUnpairedDevice");
        builder.addParam("extraDeviceId", deviceId);
        this.analytics.logEvent(builder.build());
        unpairRequest.postValue(deviceId);
    }

    // Leaves out entries of type 1.
    private Result<ContactList> keepCaregivers(Result<ContactList> result) {
        // Error results are returned as they are; on success a new ContactList is built, so the
        // repository's list is never modified.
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
    class DeviceStateMerger extends MediatorLiveData<Result<DeviceState>> {
        /**
         * Latest device and config results. Both are kept across selections, and combine emits
         * only once both are non-null.
         */
        TimedResult device;
        Result<DeviceConfigUpdate> config;
        /**
         * These intermediate mergers let onSaved and storeDeviceResult inject values
         * alongside the repository results.
         */
        private MediatorLiveData<TimedResult> deviceMerger = new MediatorLiveData<>();
        private MediatorLiveData<Result<DeviceConfigUpdate>> configMerger = new MediatorLiveData<>();

        /**
         * Each load switches on selectionData, so a new selection drops the previous in-flight
         * repository LiveData. Results are relayed by postValue into deviceMerger and
         * configMerger, which this merger observes.
         */
        public DeviceStateMerger(LiveData<DeviceSelection> selectionData) {
            LiveData<TimedResult> device = Transformations.switchMap(selectionData, (s) -> fetchDevice(s));
            LiveData<Result<DeviceConfigUpdate>> config = Transformations.switchMap(selectionData, (c) -> fetchConfig(c));
            this.deviceMerger.addSource(device, (d) -> postDevice(d));
            this.configMerger.addSource(config, (d) -> postConfig(d));
            addSource(this.deviceMerger, (d) -> setDevice(d));
            addSource(this.configMerger, (d) -> setConfig(d));
        }

        private LiveData fetchDevice(DeviceSelection b) {
            return deviceRepository.loadDevice(b.auth.getUid(), b.auth.getToken(), b.device.getId());
        }

        private LiveData fetchConfig(DeviceSelection b) {
            return Transformations.map(deviceRepository.loadDeviceConfigs(b.auth.getToken(), b.device.getId(), 1),
                    d -> mapConfigResult(d));
        }

        // Takes the first stored configuration, filling in defaults where parts are missing.
        private Result mapConfigResult(Result<DeviceConfig> d) {
            if (d.isSuccess()) {
                DeviceConfig config = d.getValue();
                // A null or empty config list, or a null first entry, leads to a fully default
                // config. Missing parts of the first entry are filled in place on the repository's
                // object.
                if (config != null && !config.isEmpty() && config.get(0) != null) {
                    DeviceConfigUpdate item = config.get(0);
                    if (item.getArena() == null) {
                        item.setArena(createDefaultArena());
                    }
                    if (item.getSettings() == null) {
                        item.setSettings(new DeviceSettings());
                    }
                    return new Result(item);
                } else {
                    DeviceConfigUpdate defaultConfig = new DeviceConfigUpdate();
                    defaultConfig.setArena(createDefaultArena());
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

        private void postDevice(TimedResult d) {
            this.deviceMerger.postValue(d);
        }

        private void setDevice(TimedResult device) {
            this.device = device;
            combine();
        }

        private void setConfig(Result<DeviceConfigUpdate> update) {
            config = update;
            combine();
        }

        /**
         * Emits only once both halves have arrived; success needs both to succeed, and a device
         * error is reported ahead of a config error.
         */
        void combine() {
            if (device != null && config != null) {
                if (device.isSuccess() && config.isSuccess()) {
                    // The unit is read from preferences on each combine, so a unit saved by
                    // updateRoom appears on the next combine.
                    MeasurementUnit unit = MeasurementUnit.fromIndex(preferences.getUnitOfMeasurement());
                    DeviceState state = new DeviceState(device.getValue(), config.getValue(), unit);
                    this.postValue(new Result(state));
                } else {
                    this.postValue(new Result(device.getError() != null ? device.getError() : config.getError()));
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
        /**
         * Latest request and latest state; neither is cleared after emitting.
         */
        SelectionRequest selection;
        DeviceResult state;

        public UpdateMerger(LiveData<SelectionRequest> selectionData, LiveData<DeviceResult> stateData) {
            pending = new AtomicBoolean(false);
            addSource(selectionData, (x) -> onSelection(x));
            addSource(stateData, (x) -> onState(x));
        }

        private void onSelection(SelectionRequest s) {
            selection = s;
            pending.set(true);
            tryEmit();
        }

        private void onState(DeviceResult s) {
            state = s;
            tryEmit();
        }

        void tryEmit() {
            if (selection != null && state != null && state.getResult().isSuccess() && pending.compareAndSet(true, false)) {
                DeviceDetailsState edit = buildRenameRequest((DeviceState) state.getResult().getValue(), selection);
                // The repository calls use the selection attached to the loaded state, not the
                // SelectionRequest's own device and auth fields.
                edit.setSelection(state.getSelection());
                postValue(edit);
            }
        }
    }

    // Emits once per new room measurement, using the latest device state.
    class RoomMerger extends MediatorLiveData<RoomDetailsState> {
        /**
         * Set only by onRoom and cleared by the emit, as in UpdateMerger, so a measurement posted
         * before a successful state waits for one.
         */
        final AtomicBoolean pending;
        RoomMeasurement room;
        DeviceResult state;

        public RoomMerger(LiveData<RoomMeasurement> roomData, LiveData<DeviceResult> stateData) {
            pending = new AtomicBoolean(false);
            addSource(roomData, (x) -> onRoom(x));
            addSource(stateData, (x) -> onState(x));
        }

        private void onRoom(RoomMeasurement s) {
            room = s;
            pending.set(true);
            tryEmit();
        }

        private void onState(DeviceResult s) {
            state = s;
            tryEmit();
        }

        void tryEmit() {
            if (room != null && state != null && state.getResult().isSuccess() && pending.compareAndSet(true, false)) {
                RoomDetailsState edit = buildRoomUpdate((DeviceState) state.getResult().getValue(), room);
                edit.setSelection(state.getSelection());
                postValue(edit);
            }
        }
    }

    /**
     * Joins the rename result and the settings result of one save into a single
     * Result<DeviceAndConfig>.
     */
    class SaveMerger extends MediatorLiveData<Result<DeviceAndConfig>> {
        /**
         * Counts updates from either source since the last emit; the stored results are
         * overwritten by newer ones and never cleared.
         */
        final AtomicInteger sourcesReady;
        Result<PairedDevice> deviceResult;
        Result<DeviceConfigUpdate> configResult;

        public SaveMerger(LiveData<Result<PairedDevice>> deviceData,
                          LiveData<Result<DeviceConfigUpdate>> configData) {
            sourcesReady = new AtomicInteger(0);
            addSource(deviceData, (x) -> onDeviceResult(x));
            addSource(configData, (x) -> onConfigResult(x));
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
                    DeviceAndConfig both = new DeviceAndConfig(deviceResult, configResult);
                    postValue(new Result(both));
                } else {
                    // When both failed, the device error is the one reported.
                    Result<?> error = deviceResult.getError() != null ? deviceResult : configResult;
                    postValue(new Result(error.getError()));
                }
            }
        }
    }

    /**
     * Current device, its auth and its room kind; equality compares all three, so device and auth
     * must be non-null.
     */
    class DeviceSelection {
        PairedDevice device;
        AuthUser auth;
        RoomType kind;

        DeviceSelection(PairedDevice device, AuthUser auth, RoomType kind) {
            this.device = device;
            this.auth = auth;
            this.kind = kind;
        }

        public RoomType getKind() {
            return kind;
        }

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
     * One edit from the screen: name and roomType feed the new CloudDevice, while connected,
     * active and rssi become the new DeviceSettings.
     */
    class SelectionRequest {
        String name;
        RoomType roomType;
        boolean connected;
        boolean active;
        int rssi;
        PairedDevice device;
        AuthUser auth;

        SelectionRequest(String name, RoomType roomType, boolean connected, boolean active, int rssi, PairedDevice device, AuthUser auth) {
            this.name = name;
            this.roomType = roomType;
            this.connected = connected;
            this.active = active;
            this.rssi = rssi;
            this.device = device;
            this.auth = auth;
        }
    }
}
