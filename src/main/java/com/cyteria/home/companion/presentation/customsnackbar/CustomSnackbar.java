package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The app's own snackbar. The CustomSnackBarBehavior classes move the views they are attached to
 * out of the way of its layout.
 */
public class CustomSnackbar {

    public static class SnackbarLayout extends LinearLayout {
        public SnackbarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
