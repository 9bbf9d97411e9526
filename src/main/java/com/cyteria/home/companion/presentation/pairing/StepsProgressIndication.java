/*
 * Row of StepIndicator dots. setStages creates the indicators and keeps them in a list, and
 * markProgress uses that list to flag the steps before the current one as done.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;

import java.util.ArrayList;

public class StepsProgressIndication extends LinearLayout {

    private LinearLayout stepsLayout;
    private ArrayList<StepIndicator> indicators = new ArrayList<>();
    private final Context context;

    public StepsProgressIndication(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_steps_indicators_progress, this, true);
        stepsLayout = view.findViewById(R.id.stepsLayout);
    }

    public void setStages(int numberOfStages){
        for (int i = 0; i < numberOfStages; i++){
            // Zero width with weight 1 shares the row's width equally; e.g. 4 stages each take a
            // quarter of it.
            LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            // The first indicator hides its line, and every later one shows it.
            StepIndicator indicator = new StepIndicator(context, i != 0);
            params.gravity = Gravity.CENTER;
            indicator.setLayoutParams(params);
            indicators.add(indicator);
            // Index i inserts the indicators in order at the start of the layout, ahead of any
            // children it already holds.
            stepsLayout.addView(indicator, i);
        }
    }

    public void markProgress(int currentStep){
        for (int i = 0; i < indicators.size(); i++){
            // Indices below currentStep are done; e.g. currentStep 2 marks indices 0 and 1. A
            // value of 0 or less marks none, and a value above the count marks all.
            if (i < currentStep){
                indicators.get(i).setDone(true);
            }
            else indicators.get(i).setDone(false);
        }
    }
}
