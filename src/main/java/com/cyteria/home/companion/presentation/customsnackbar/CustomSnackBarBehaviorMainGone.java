/*
 * Shows the snackbar and reserves its height only when its tag state is 2; otherwise hides it and
 * collapses the placeholder to 0.
 */
package com.cyteria.home.companion.presentation.customsnackbar;

import android.view.View;

public class CustomSnackBarBehaviorMainGone extends CustomSnackBarBehaviorMain {

    @Override
    protected int visibilityFor(int snackState) {
        return snackState == 2? View.VISIBLE : View.GONE;
    }

    @Override
    protected int heightFor(int height, int snackState) {
        return snackState == 2? height : 0;
    }
}
