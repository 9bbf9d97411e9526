/*
 * One dot in the step progress row, with a connecting line that is either shown or kept invisible.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyteria.home.companion.gen2.R;

public class StepIndicator extends LinearLayout {

    private final View lineView;
    private final View dotView;

    public StepIndicator(Context context, boolean showLine) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.custom_step_indicator, this, true);
        dotView = root.findViewById(R.id.dot);
        lineView = root.findViewById(R.id.line);
        // INVISIBLE rather than GONE, so the hidden line still takes up its space in the layout.
        lineView.setVisibility(showLine ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDone(boolean done){
        // The done state is stored as the view's selected state, so drawables in the layout can
        // style done dots through the selected state.
        setSelected(done);
    }
}
