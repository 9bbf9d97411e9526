/*
 * Shows the static fragment_color_light_map layout with no view model, listeners or data; the view
 * is inflated unattached so the container can place it.
 */
package com.cyteria.home.companion.presentation.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;

public class ColorLightMapFragment extends BaseFragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_light_map, container, false);
    }
}
