/*
 * CoordinatorLayout behavior that keeps a placeholder view, found by R.id.placeHolder inside the
 * child, as tall as a CustomSnackbar layout. The snackbar's tag is read as an Integer state,
 * defaulting to 0, and passed to visibilityFor and heightFor, which subclasses override to hide
 * the snackbar or collapse the placeholder. When the snackbar appears, the behavior sets its
 * visibility and the placeholder height, and each change re-applies the height. Removal shrinks
 * the placeholder to 0 and makes the snackbar visible again.
 */
package com.cyteria.home.companion.presentation.customsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cyteria.home.companion.gen2.R;

public class CustomSnackBarBehaviorMain extends CoordinatorLayout.Behavior {
    /**
     * Cached after the first successful lookup; while the child has no such view this stays null
     * and each update looks again.
     */
    private View placeHolder;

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

    /**
     * For code that attaches the behavior directly; the two-argument form serves inflation from
     * layout XML.
     */
    public CustomSnackBarBehaviorMain() {
        super();
    }

    public CustomSnackBarBehaviorMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public boolean dependsOnSnackbar(CoordinatorLayout parent, final ViewGroup child, final View dependency) {
        if (dependency instanceof CustomSnackbar.SnackbarLayout) {
            // The tag must be an Integer or null; any other tag type fails this cast.
            Integer snackState = (Integer) dependency.getTag();
            if (snackState == null){
                snackState = 0;
            }

            dependency.setVisibility(visibilityFor(snackState));

            // heightFor is applied here and again inside updatePlaceHolderHeight. With MainGone,
            // state 1 and height 120 give 0, then 0; state 2 gives 120 both times.
            updatePlaceHolderHeight(child, heightFor(dependency.getHeight(), snackState), snackState);

            return true;
        } else {
            return false;
        }
    }

    public boolean repositionForDependent
            (CoordinatorLayout parent, ViewGroup child, View dependency) {

        Integer snackState = (Integer) dependency.getTag();
        if (snackState == null){
            snackState = 0;
        }

        updatePlaceHolderHeight(child, dependency.getHeight(), snackState);

        return true;
    }

    public void repositionAfterRemoval(CoordinatorLayout parent, ViewGroup child, View dependency) {
        Integer snackState = (Integer) dependency.getTag();
        if (snackState == null){
            snackState = 0;
        }

        updatePlaceHolderHeight(child, 0, snackState);

        // Undoes a GONE set by visibilityFor so the snackbar is not left hidden.
        if (dependency instanceof CustomSnackbar.SnackbarLayout){
            dependency.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaceHolderHeight(ViewGroup child, int height, int snackState) {
        View placeHolder = findPlaceHolder(child);
        if(placeHolder != null) {
            placeHolder.getLayoutParams().height = heightFor(height, snackState);
            placeHolder.requestLayout();
        }
    }

    private View findPlaceHolder(ViewGroup child) {
        if(placeHolder == null) {
            placeHolder = child.findViewById(R.id.placeHolder);
        }

        return  placeHolder;
    }

    protected int visibilityFor(int snackState) {return View.VISIBLE;}

    protected int heightFor(int height, int snackState) {
        return height;
    }

}
