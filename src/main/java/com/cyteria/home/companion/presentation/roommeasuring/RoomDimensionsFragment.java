/*
 * Shows a form of six boxes holding minimum and maximum bounds on the x, y and z axes, plus a save
 * button. On save the six texts are parsed into a ScanRegion in min-x, max-x, min-y, max-y, min-z,
 * max-z order, and isUsable is called on it when parsing succeeds.
 */
package com.cyteria.home.companion.presentation.roommeasuring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseFragment;

public class RoomDimensionsFragment extends BaseFragment implements View.OnClickListener {

    private View saveButton;
    private EditText minX;
    private EditText maxX;
    private EditText minY;
    private EditText maxY;
    private EditText minZ;
    private EditText maxZ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_dimentions, container, false);
        saveButton = view.findViewById(R.id.btnSave);
        minX = view.findViewById(R.id.xmin);
        maxX = view.findViewById(R.id.xmax);
        minY = view.findViewById(R.id.ymin);
        maxY = view.findViewById(R.id.ymax);
        minZ = view.findViewById(R.id.zmin);
        maxZ = view.findViewById(R.id.zmax);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The host must be an AppCompatActivity with a support action bar, or the cast or the call
        // here fails; the up arrow is hidden on this screen.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        saveButton.setOnClickListener(this);
        if (getArgs() != null) {
            if (getArgs().containsKey("extra_device")) {
                PairedDevice pairedDevice = (PairedDevice) getArgs().getSerializable("extra_device");
            }
            if (getArgs().containsKey("extra_user")) {
                AuthUser authUser = getArgs().getParcelable("extra_user");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the save button's id is handled; any other view routed here does nothing.
        switch (v.getId()) {
            case R.id.btnSave:
                ScanRegion scanRegion = readDimensions();
                if (scanRegion != null) {
                    scanRegion.isUsable();
                }
                break;
        }
    }

    /**
     * If any box is empty or not a number, the whole read returns null rather than a partial
     * region.
     */
    private ScanRegion readDimensions() {
        try {
            return new ScanRegion(Double.parseDouble(minX.getText().toString()),
                    Double.parseDouble(maxX.getText().toString()),
                    Double.parseDouble(minY.getText().toString()),
                    Double.parseDouble(maxY.getText().toString()),
                    Double.parseDouble(minZ.getText().toString()),
                    Double.parseDouble(maxZ.getText().toString()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
