/*
 * Builds the fall-alert dialog for one paired device: it fills the title and details from the
 * device's display name and the given details text, picks a room icon from the device's room type,
 * and routes both buttons to one click handler. The dismiss button is handled by BaseDialog, while
 * the report-false-alarm button dismisses and notifies the listener set through setListener.
 */
package com.cyteria.home.companion.presentation.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.device.RoomType;

public class FallDetectedDialog extends BaseDialog {

    public FallDetectedDialog(Context context, PairedDevice device, String details) {
        super(context);
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fall_detected, null);
        View dismiss = content.findViewById(R.id.dismissButton);
        View reportFalseAlarm = content.findViewById(R.id.reportFalseAlarm);
        TextView fallDetectionDetails = content.findViewById(R.id.fallDetectionText);
        TextView fallDetectionTitle = content.findViewById(R.id.fallDetectionTitle);
        ImageView roomAlarmImage = content.findViewById(R.id.roomAlarmImage);
        // Both buttons share this dialog as click listener; onClick tells them apart by id.
        dismiss.setOnClickListener(this);
        reportFalseAlarm.setOnClickListener(this);
        fallDetectionTitle.setText(context.getString(R.string.fall_detected_in_room, device.getDisplayName()));
        fallDetectionDetails.setText(context.getString(R.string.fall_detected_details, device.getDisplayName(), details));
        // RoomType.from turns the device's raw room type into the enum that the switch below maps
        // to an icon.
        roomAlarmImage.setImageResource(getRoomImageResource(RoomType.from(device.getRoomType())));
        setContentView(content);
    }

    @DrawableRes
    private int getRoomImageResource(RoomType roomType) {
        switch (roomType) {
            case BATHROOM:
                return R.drawable.icons_room_type_bathroom_fall_detected;
            case BEDROOM:
                return R.drawable.icons_room_type_bedroom_fall_detected;
            case HALL:
                return R.drawable.icons_room_type_hall_fall_detected;
            case KITCHEN:
                return R.drawable.icons_room_type_kitchen_fall_detected;
            case DINING_ROOM:
                return R.drawable.icons_room_type_dinning_room_fall_detected;
            case LIVING_ROOM:
                return R.drawable.icons_room_type_living_room_fall_detected;
            case FAMILY_ROOM:
                return R.drawable.icons_room_type_family_room_fall_detected;
            // Every other RoomType value gets the generic icon.
            default:
                return R.drawable.icons_room_type_other_fall_detected;

        }
    }

    @Override
    public void onClick(View v) {
        // BaseDialog handles the dismiss button; for the false-alarm button its id check fails, so
        // only the branch below acts.
        super.onClick(v);
        if (v.getId() == R.id.reportFalseAlarm) {
            dismiss();
            if (listener != null) {
                listener.onReportFalseAlarm();
            }
        }
    }
}
