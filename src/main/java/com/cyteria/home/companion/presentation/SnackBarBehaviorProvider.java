package com.cyteria.home.companion.presentation;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cyteria.home.companion.presentation.customsnackbar.CustomSnackBarBehaviorMain;

public interface SnackBarBehaviorProvider {
    /**
     * Get the snack bar behavior using the custom CustomSnackBarBehaviorMain
     *
     * @return a new CustomSnackBarBehaviorMain
     */
    default CoordinatorLayout.Behavior getBehavior() {
        // Each call returns a new behavior instance, so layouts never share behavior state.
        return new CustomSnackBarBehaviorMain();
    }
}
