/*
 * Shows one paired device's occupancy screen: its name and room icon, a coloured status line with
 * icon, an event time, the room size, and a TargetsView plotting tracked people. The device and
 * user come from the fragment arguments and go to a RoomOccupancyViewModel built with the factory
 * the application supplies. Two streams from it drive the screen: device status (onChanged,
 * bindDevice, then bindMonitoringState or bindOccupancy) and arena config (updateArena, then
 * showRoomSize). Room size is held in metres in the label and in centimetres inside TargetsView,
 * and the double-tap dialog reads it back from there and can override it locally.
 */
package com.cyteria.home.companion.presentation.roomoccupancy;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.data.DeviceState;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presence.PresenceData;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.device.RoomType;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;
import com.cyteria.home.companion.presentation.multipledevices.Resettable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RoomOccupancyFragment extends BaseFragment implements Observer<DeviceStatusHolder>, Resettable {

    private RoomOccupancyViewModel viewModel;
    /**
     * Plots the targets and holds the arena size in centimetres, which is also the value the size
     * dialog starts from.
     */
    private TargetsView targetsView;
    private ImageView deviceImage;
    private TextView nameText;
    private TextView statusText;
    private TextView timestampText;
    private ImageView presenceIcon;
    private View progressBar;
    private View roomCard;
    private TextView roomSizeText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields; onActivityCreated and every binder
        // rely on them being set.
        View root = inflater.inflate(R.layout.fragment_room_occupancy, container, false);
        targetsView = root.findViewById(R.id.targetsScreen);
        deviceImage = root.findViewById(R.id.imageViewDevice);
        nameText = root.findViewById(R.id.name);
        statusText = root.findViewById(R.id.status);
        presenceIcon = root.findViewById(R.id.presenceIndication);
        roomCard = root.findViewById(R.id.roomCardView);
        roomSizeText = root.findViewById(R.id.roomSize);
        timestampText = root.findViewById(R.id.eventTimestamp);
        progressBar = root.findViewById(R.id.deviceDetailsProgressBar);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar stays up and the room icon hidden until the first arena config result
        // reaches updateArena; status updates alone never clear it.
        setLoading(true);
        viewModel = ViewModelProviders.of(this,
                ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getRoomOccupancyManager())
                .get(RoomOccupancyViewModel.class);
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            PairedDevice device = (PairedDevice) getArgs().getSerializable("extra_device");
            if (device != null) {
                // setDeviceId posts the id, so it reaches the view model's switchMaps only after
                // this method returns on the main thread; the user set just below is therefore in
                // place when arenaConfigFor reads it.
                viewModel.setDeviceId(device.getId());
            }
            if(getArgs().containsKey("extra_user")) {
                AuthUser authUser = getArgs().getParcelable("extra_user");
                viewModel.setUser(authUser);
            }
        }
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and a new pair is added when it is recreated.
        viewModel.getStatus().observe(getViewLifecycleOwner(), this);
        viewModel.getArenaConfig().observe(getViewLifecycleOwner(), result -> updateArena(result));
        // Double-tapping the room card opens the arena size editor
        roomCard.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            showArenaConfigDialog();
                            return super.onDoubleTap(e);
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector, which needs the full down and up sequence to
                // see a double tap; returning true consumes all events, so the card gets no other
                // touch handling.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void updateArena(Result<ArenaConfig> result) {
        setLoading(false);
        // 3 m by 3 m is shown only when loading the config failed; on a successful load with no
        // stored config the view model already supplies its own default arena.
        double width = 3, height = 3;
        if(result.isSuccess()) {
            ArenaConfig config = result.getValue();
            // Width spans both sides of the sensor: minX -1.5 and maxX 1.5 give 1.5 + 1.5 = 3.0 m.
            width = config.getMaxX() + Math.abs(config.getMinX());
            // The depth, as room measuring stores it: minY, the far wall.
            height =Math.abs(config.getDepth());
        }
        showRoomSize(width, height);
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        deviceImage.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    private void showRoomSize(double width, double height) {
        // The label gets metres, while TargetsView gets centimetres to match the target positions,
        // so 3.6 m becomes 360.
        roomSizeText.setText(getString(R.string.room_size, width, height, "M"));
        targetsView.setArenaWidth((float) width * 100);
        targetsView.setArenaHeight((float) height * 100);
    }

    private void showArenaConfigDialog() {
        // A transparent window background leaves the dialog's look to the inflated layout.
        final Dialog dialog = new SuccessDialog(getActivity());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_arena_config, null);
        final EditText arenaWidthEt = root.findViewById(R.id.arenaWidth);
        final EditText arenaHeightEt = root.findViewById(R.id.arenaHeight);
        final View save = root.findViewById(R.id.save);

        // Fields start from the sizes TargetsView currently holds, turned back into metres, so
        // 360f shows as 3.6; this runs before the watcher is added, so it does not change the save
        // button's state.
        arenaWidthEt.setText(String.valueOf(targetsView.getArenaWidth() / 100));
        arenaHeightEt.setText(String.valueOf(targetsView.getArenaHeight() / 100));

        // One watcher serves both fields and only afterTextChanged acts, rechecking both fields
        // whichever one changed.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save stays disabled while either field is empty or holds only a decimal point.
                // Both are trimmed before the check.
                CharSequence width = arenaWidthEt.getText().toString().trim().replace(".", "");
                CharSequence height = arenaHeightEt.getText().toString().trim().replace(".", "");

                save.setEnabled(!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height));
            }
        };

        arenaWidthEt.addTextChangedListener(watcher);
        arenaHeightEt.addTextChangedListener(watcher);

        save.setOnClickListener(view -> saveArenaSize(arenaWidthEt, arenaHeightEt, dialog, view));
        root.findViewById(R.id.cancel).setOnClickListener(view -> dismissDialog(dialog, view));
        dialog.setContentView(root);
        dialog.show();
    }

    private void saveArenaSize(EditText arenaWidthEt, EditText arenaHeightEt, Dialog dialog, View view) {
        // Each field is parsed as typed; the size goes only to the label and TargetsView, nothing
        // reaches the view model, so the next arena config emission replaces it.
        showRoomSize(Float.valueOf(arenaWidthEt.getText().toString()), Float.valueOf(arenaHeightEt.getText().toString()));
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        reset();
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();
        reset();
    }

    /**
     * Needs a MainActivity host, otherwise the cast throws; runs on resume and on return to front
     * so the title matches this screen each time.
     */
    @Override
    public void reset() {
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.room_occupancy));
    }

    @Override
    public void onChanged(DeviceStatusHolder deviceStatusHolder) {
        // Each emission is the holder the view model found for this device's id, and it is bound
        // in full.
        bindDevice(deviceStatusHolder);
    }

    public void bindDevice(DeviceStatusHolder statusHolder) {
        // Incomplete holders are ignored, leaving the last bound state on screen.
        if (statusHolder == null || statusHolder.getLatestState() == null || statusHolder.getInfo() == null) {
            return;
        }

        DeviceState latestState = statusHolder.getLatestState();
        PairedDevice device = statusHolder.getInfo();
        nameText.setText(device.getDisplayName());
        int roomTypeIndex = device.getRoomType();
        // The stored room type is used as an ordinal into RoomType.values(), so it must lie
        // between 0 and the enum size minus one.
        deviceImage.setImageResource(RoomType.values()[roomTypeIndex].getIconRes());

        // The status must be non-null because bindMonitoringState switches on it, and a switch on
        // a null String throws NullPointerException.
        if (latestState.getStatus() != null) {
            bindMonitoringState(latestState, device.getDeviceType());
        }
    }

    private void bindMonitoringState(final DeviceState latestState, int deviceType) {
        HistoryEvent event = latestState.getEventInfo();
        // An active state for this device type wins over the status string: the fall alert shows
        // whatever the status, and without detail info the previously drawn targets stay on the
        // plot.
        if (latestState.isActive(deviceType)) {
            String statusMessage = getString(R.string.fall_detected).toUpperCase();
            int color = Color.parseColor("#e3194a");
            if (latestState.getDetailInfo() != null) {
                targetsView.setTargets(latestState.getDetailInfo().getTrackerTargets());
            }
            showStatus(statusMessage, color, R.drawable.monitoring_fall_detection);
            // Only this branch shows the event's own timestamp string; the occupancy path formats
            // the presence data's timestamp instead.
            timestampText.setText(event.getTimestampStr());
        } else switch (latestState.getStatus()) {
            // With detail info, learning renders exactly like normal monitoring; only without it
            // does the amber learning status appear.
            case "learning":
                if (latestState.getDetailInfo() != null) {
                    bindOccupancy(latestState.getDetailInfo());
                } else {
                    showStatus(getString(R.string.home_status_learning),
                            Color.parseColor("#f9ad28"), R.drawable.room_learning_indication);
                    targetsView.setTargets(null);
                }
                break;
            // All connection-stage states and error collapse to one red not-monitoring status,
            // with the plot cleared.
            case "uninitialized":
            case "disconnected":
            case "connecting":
            case "connected":
            case "error":
                String statusMessage = getString(R.string.home_status_not_monitoring);
                int color = Color.parseColor("#e3194a");
                targetsView.setTargets(null);
                showStatus(statusMessage, color, R.drawable.not_monitoring_indication);
                break;
            case "calibrating":
                statusMessage = getString(R.string.calibrating_status);
                color = Color.parseColor("#3975ce");
                targetsView.setTargets(null);
                showStatus(statusMessage, color, R.drawable.monitoring_indication);
                break;
            // Any status not listed above, including unknown strings, is treated as monitoring.
            default:
                if (latestState.getDetailInfo() != null) {
                    bindOccupancy(latestState.getDetailInfo());
                } else {
                    showStatus(getString(R.string.home_status_monitoring),
                            Color.parseColor("#3975ce"), R.drawable.monitoring_indication);
                    targetsView.setTargets(null);
                }
        }
    }

    private String formatTimestamp(long timestamp) {
        // Fixed pattern, US locale and UTC make the text independent of phone settings; the
        // argument is epoch milliseconds, so 0 gives 01/01/1970 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timestamp));
    }

    private void showStatus(String message, int color, int iconResId) {
        statusText.setText(message);
        statusText.setTextColor(color);
        presenceIcon.setImageResource(iconResId);
    }

    /**
     * Presence shows the blue occupied state with the tracked targets; vacancy switches to grey
     * and the vacant icon and clears the plot.
     */
    private void bindOccupancy(PresenceData detailInfo) {
        String statusMessage = getString(detailInfo.isPresenceDetected() ?
                R.string.home_status_presence : R.string.home_status_vacant);
        int color = Color.parseColor("#3975ce");
        int iconResId = R.drawable.monitoring_occupied_indication;
        if (!detailInfo.isPresenceDetected()) {
            color = Color.parseColor("#656565");
            iconResId = R.drawable.monitoring_vacant_indication;
        }

        targetsView.setTargets(detailInfo.isPresenceDetected() ? detailInfo.getTrackerTargets() : null);
        timestampText.setText(formatTimestamp(detailInfo.getTimestamp()));
        showStatus(statusMessage, color, iconResId);
    }
}
