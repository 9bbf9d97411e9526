/*
 * Reports a feature switch that is always off: isEnabled ignores the context and returns false.
 */
package com.cyteria.home.companion;

import android.content.Context;

public class FeatureGate {
    public boolean isEnabled(Context context) {
        return false;
    }
}
