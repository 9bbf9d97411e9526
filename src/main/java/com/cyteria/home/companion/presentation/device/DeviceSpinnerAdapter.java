/*
 * Adapts an ItemList for a spinner with two row kinds: device rows, which show a paired device's
 * name and room icon, and profile rows, which show a user name. getItemViewType picks the kind for
 * each item. getView and getDropDownView each inflate their own layout for that kind when no view
 * is recycled, then fill it from the item. indexOfDevice lets a caller find a device's position so
 * it can select it.
 */
package com.cyteria.home.companion.presentation.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.ItemList;
import com.cyteria.home.companion.presentation.ListItem;

public class DeviceSpinnerAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Null until setItems is called; getCount reports 0 then, but the other item accessors read it
     * directly.
     */
    private ItemList items;

    public DeviceSpinnerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ItemList items) {
        this.items = items;
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Decided by the first item only: 2 when it carries a profile, otherwise 1.
        return hasAppInfo(0) ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for profile rows, 0 for device rows; getDropDownView and buildItemView branch on this
        // value.
        return hasAppInfo(position) ? 1 : 0;
    }

    // Items carrying a user profile use the "my app" layouts.
    private boolean hasAppInfo(int position) {
        return items != null && !items.isEmpty() && items.get(position).getProfile() != null;
    }

    public ListItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner uses buildItemView, which also shows the room icon for device rows.
        return buildItemView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        int type = getItemViewType(position);
        // A recycled view is reused as it is; the framework passes back views of the same view
        // type, so its layout matches type.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == 0) {
                convertView = inflater.inflate(R.layout.spinner_drop_down_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.spinner_drop_down_my_app, parent, false);
            }
        }
        ListItem item = items.get(position);
        if (type == 0) {
            PairedDevice device = item.getDevice();
            TextView nameView = convertView.findViewById(R.id.text1);
            nameView.setText(device.getDisplayName());
        } else {
            UserProfile user = item.getProfile();
            TextView nameView = convertView.findViewById(R.id.text1);
            // Profile rows format the user name through a string resource instead of showing it
            // raw.
            nameView.setText(context.getString(R.string.spinner_drop_down_text, user.getName()));
        }
        return convertView;
    }

    public View buildItemView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == 0) {
                convertView = inflater.inflate(R.layout.history_device_spinner_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.spinner_my_app_item, parent, false);
            }
        }
        ListItem item = items.get(position);
        PairedDevice device = item.getDevice();
        if (type == 0) {
            TextView nameView = convertView.findViewById(R.id.spinner_item_text);
            ImageView imageView = convertView.findViewById(R.id.room_image);
            nameView.setText(device.getDisplayName());
            // RoomType.from maps the stored room type index to its icon.
            imageView.setImageResource(RoomType.from(device.getRoomType()).getIconRes());
        } else {
            TextView nameView = convertView.findViewById(R.id.userName);
            nameView.setText(item.getProfile().getName());
        }
        return convertView;
    }

    /**
     * Returns the last position whose device equals the given one, or -1 when none does, since the
     * loop never stops early; device must be non-null and items must be set.
     */
    public int indexOfDevice(PairedDevice device) {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            if (device.equals(items.get(i).getDevice())) {
                result = i;
            }
        }
        return result;
    }
}
