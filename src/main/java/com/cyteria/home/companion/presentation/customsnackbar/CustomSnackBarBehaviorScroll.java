/*
 * CoordinatorLayout behavior that makes room for a CustomSnackbar by inserting a spacer view,
 * tagged "PLACEHOLDER", as the first child of the scrollable content's LinearLayout. When the
 * snackbar appears, the spacer is created or resized to the snackbar's height, each change resizes
 * it again, and removal takes it out. The content layout is the child itself when it is a
 * LinearLayout, or a ScrollView's first child when that is a LinearLayout; for any other child
 * every step does nothing. The spacer is located by its tag on each call rather than kept in a
 * field.
 */
package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CustomSnackBarBehaviorScroll extends CoordinatorLayout.Behavior {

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

    public CustomSnackBarBehaviorScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dependsOnSnackbar(CoordinatorLayout parent, final ViewGroup child, final View dependency) {
        if (dependency instanceof CustomSnackbar.SnackbarLayout) {
            // Forces the snackbar visible whenever it is recognised as a dependency.
            dependency.setVisibility(View.VISIBLE);

            updatePlaceholder(child, dependency);

            return true;
        } else {
            return false;
        }
    }

    public boolean repositionForDependent
            (CoordinatorLayout parent, ViewGroup child, View dependency) {

        updatePlaceholder(child, dependency);

        return true;
    }

    public void repositionAfterRemoval(CoordinatorLayout parent, ViewGroup child, View dependency) {

        LinearLayout scrollContent = findScrollContent(child);

        if(scrollContent != null){
            // Removing the spacer lets the next snackbar create a fresh one at index 0.
            View placeholder = scrollContent.findViewWithTag("PLACEHOLDER");

            if(placeholder != null){
                scrollContent.removeView(placeholder);
            }
        }
    }

    private void updatePlaceholder(ViewGroup child, View dependency) {

        LinearLayout scrollContent = findScrollContent(child);

        if(scrollContent != null) {

            View placeholder = scrollContent.findViewWithTag("PLACEHOLDER");

            if(placeholder == null){
                //If placeholder does not exist, add it else update current placeholder
                placeholder = new View(child.getContext());
                placeholder.setTag("PLACEHOLDER");

                // Index 0 puts the spacer before all existing content. Its height is whatever the
                // snackbar reports now, and a later onDependentViewChanged call rewrites it.
                scrollContent.addView(placeholder, 0,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                dependency.getHeight()));
                scrollContent.requestLayout();
            } else {
                placeholder.getLayoutParams().height = dependency.getHeight();
                placeholder.requestLayout();
            }
        }
    }

    /**
     * Only these two shapes are recognised; a ScrollView whose first child is not a LinearLayout,
     * or any other view type, yields null.
     */
    private LinearLayout findScrollContent(ViewGroup child) {
        if(child instanceof ScrollView){
            if(child.getChildAt(0) instanceof LinearLayout){
                return (LinearLayout) child.getChildAt(0);
            }
        } else if(child instanceof LinearLayout){
            return (LinearLayout) child;
        }

        return null;
    }

}
