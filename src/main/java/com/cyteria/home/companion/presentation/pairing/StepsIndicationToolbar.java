/*
 * Toolbar row with a back button, a skip button and a StepsProgressIndication. Callers set the
 * progress and listeners after inflation, and the skip button is made visible when a skip listener
 * is set.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;

public class StepsIndicationToolbar extends LinearLayout {

    private StepsProgressIndication progressIndication;
    private View backButton;
    private View skipButton;

    public StepsIndicationToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.steps_indication_toolbar, this, true);
        backButton = root.findViewById(R.id.backButton);
        skipButton = root.findViewById(R.id.skipButton);
        progressIndication = root.findViewById(R.id.stepsProgressIndication);
    }

    public void setProgress(int currentStep, int numOfSteps){
        // Builds the dots first, then marks them; e.g. setProgress(2, 4) creates four dots with
        // the first two done.
        progressIndication.setStages(numOfSteps);
        progressIndication.markProgress(currentStep);
    }

    public void setOnBackClickedListener(OnClickListener onClickListener){
        backButton.setOnClickListener(onClickListener);
    }

    public void setOnSkipClickedListener(OnClickListener onClickListener){
        skipButton.setVisibility(VISIBLE);
        skipButton.setOnClickListener(onClickListener);
    }

    public void hideBackButton() {
        // GONE also removes the space the button took up.
        backButton.setVisibility(GONE);
    }
}
