package com.cyteria.home.companion.presentation.roommeasuring;

/**
 * A length in inches split into whole feet and the inches left over: 66.5 gives 5' 6.5".
 */
public class FeetInches {
    public final int feet;
    public final double inches;

    public FeetInches(double totalInches) {
        feet = (int) (totalInches / 12);
        inches = totalInches - feet * 12;
    }
}
