package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Moves the attached view down by the snackbar's visible extent and shrinks it by the same amount,
 * keeping its bottom edge fixed.
 */
public class CustomSnackBarBehavior extends CoordinatorLayout.Behavior {
    private int childHeight;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependsOnSnackbar(parent, (ViewGroup) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged
            (CoordinatorLayout parent, View child, View dependency) {
        return repositionForDependent(parent, (ViewGroup) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        repositionAfterRemoval(parent, (ViewGroup) child, dependency);
    }

    public CustomSnackBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dependsOnSnackbar(CoordinatorLayout parent, final ViewGroup child, final View dependency) {
        if (dependency instanceof CustomSnackbar.SnackbarLayout) {
            // Measures the child's height once, the first time a snackbar shows up
            // After the snackbar disappears, reappearing won't require a new height
            if (childHeight == 0) {

                // The child may not be measured yet, so its height is read only after the next
                // layout pass.
                child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // One-shot listener
                        child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Height of the view this behavior is attached to
                        childHeight = child.getHeight();

                        // A zero height leaves childHeight at 0, so the next dependency check
                        // registers another listener and tries again.
                        if (childHeight > 0) {
                            applyPosition(child, dependency);
                        }
                    }
                });
            }
            // Returning true makes every custom snackbar layout a dependency, so changes and
            // removals call back here.
            return true;
        } else {
            return false;
        }
    }

    public boolean repositionForDependent
            (CoordinatorLayout parent, ViewGroup child, View dependency) {
        applyPosition(child, dependency);
        return true;
    }

    /**
     * Reuses the same formula with the removed snackbar's last height and translation.
     */
    public void repositionAfterRemoval(CoordinatorLayout parent, ViewGroup child, View dependency) {
        applyPosition(child, dependency);

    }

    private void applyPosition(View bottomContainer, View dependency) {
        // Example: child 200 px, snackbar 80 px at translation 0 gives translation 80 and height
        // 120; Math.round is needed because translation is a float.
        bottomContainer.setTranslationY(dependency.getHeight() + dependency.getTranslationY());
        // Shrinks the container by the snackbar's visible offset
        bottomContainer.getLayoutParams().height = Math.round(childHeight - (dependency.getHeight() + dependency.getTranslationY()));
        bottomContainer.requestLayout();
    }

}
