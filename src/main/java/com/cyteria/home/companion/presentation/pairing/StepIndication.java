package com.cyteria.home.companion.presentation.pairing;

import java.io.Serializable;

/**
 * "Step N of M" of the pairing flow, passed to each screen under "extra_step_indication".
 */
public class StepIndication implements Serializable {
    private final int totalSteps;
    private final int currentStep;

    public StepIndication(int totalSteps, int currentStep) {
        this.totalSteps = totalSteps;
        this.currentStep = currentStep;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
