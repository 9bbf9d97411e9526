/*
 * Lists the room types a paired device can be given and hands the chosen one to the pairing flow
 * of the host PairingActivity. The device comes from the "extra_device" argument. The list is
 * built only when that argument exists, so without it the RecyclerView stays empty. onCreateView
 * has to run first, since populateRooms uses the RecyclerView found there.
 */
package com.cyteria.home.companion.presentation.roomtype;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.device.RoomType;
import com.cyteria.home.companion.presentation.pairing.PairingActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectRoomTypeFragment extends BaseFragment
        implements RoomTypeAdapter.OnRoomSelectedListener {

    private RecyclerView recyclerView;
    private RoomTypeAdapter adapter;
    private PairedDevice device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_room_type, container, false);
        recyclerView = view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            // Kept so that onRoomSelected can pass it, together with the chosen room, to
            // setRoomType.
            device = (PairedDevice) getArgs().getSerializable("extra_device");
            populateRooms();
        }
    }

    private void populateRooms() {
        // The order written here is the order the rows appear on screen, because the adapter binds
        // position n to element n.
        ArrayList<RoomType> rooms = new ArrayList<>(
                Arrays.asList(
                        RoomType.BATHROOM,
                        RoomType.BEDROOM,
                        RoomType.FAMILY_ROOM,
                        RoomType.HALL,
                        RoomType.KITCHEN,
                        RoomType.DINING_ROOM,
                        RoomType.LIVING_ROOM,
                        RoomType.OTHER));
        // The fragment itself is the listener, so a tap on any row ends up in onRoomSelected
        // below.
        adapter = new RoomTypeAdapter(this, rooms);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onRoomSelected(RoomType room) {
        // Logs the room's ordinal, then hands the device and room to the flow; the host activity
        // must be a PairingActivity for the cast to succeed.
        Log.i("SelectRoomTypeFragment", "onRoomSelected " + room.ordinal());
        ((PairingActivity) getActivity()).getFlow().setRoomType(device, room);
    }
}
