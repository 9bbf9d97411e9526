/*
 * Base for fragments that carry their own argument bundle. The activity sets it through setArgs,
 * it is saved with the instance state, and it is restored once the activity exists. The class also
 * defers the options-menu flag until the fragment is attached and hides the soft keyboard on
 * pause. It wraps transition animations so the window ignores touches while one runs, and tells
 * BaseActivity when it ends.
 */
package com.cyteria.home.companion.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {
    /**
     * Key for the args bundle in the saved state. It is separate from the Fragment arguments
     * bundle.
     */
    private static final String KEY_ARGS = "frag:args";

    protected String TAG = getClass().getSimpleName();

    private Bundle _args;
    /**
     * Starts true, so each fragment declares an options menu unless it turns the menu off.
     */
    private boolean _hasOptionsMenu = true;
    private boolean _handleBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        // Before attachment only the field changes; onActivityCreated later passes the value to
        // the superclass.
        if (_hasOptionsMenu != hasMenu) {
            if (getActivity() != null)
                super.setHasOptionsMenu(hasMenu);

            _hasOptionsMenu = hasMenu;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        // Hides the keyboard using the fragment's root view, or the window's decor view when there
        // is no root view. getActivity is assumed to be non-null here.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getView();
        if (focusedView == null) {
            focusedView = getActivity().getWindow().getDecorView();
        }
        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves under KEY_ARGS the same Bundle that setArgs stored.
        if (getArgs() != null) {
            outState.putBundle(KEY_ARGS, getArgs());
        }
        super.onSaveInstanceState(outState);
    }

    public Bundle getArgs() {
        return _args;
    }

    public void setArgs(Bundle args) {
        this._args = args;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Bundle savedArgs = null;
        // Saved args replace any set earlier. With nothing saved, the args from setArgs stay.
        if (savedInstanceState != null)
            savedArgs = savedInstanceState.getBundle(KEY_ARGS);

        if (savedArgs != null) {
            _args = savedArgs;
        }
        super.onActivityCreated(savedInstanceState);
        super.setHasOptionsMenu(_hasOptionsMenu);
        // Redraws the activity's menu so this fragment's items appear.
        if (_hasOptionsMenu) getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set the views click listener to avoid going through the views
        view.setOnClickListener(null);
    }

    public boolean onBackPressed() {
        // The field starts false and is only ever set to false, so this returns false unless a
        // subclass overrides it.
        return _handleBack;
    }

    @Override
    public Animation onCreateAnimation(int transitionId, boolean enter, int changeTransition) {
        Animation anim = super.onCreateAnimation(transitionId, enter, changeTransition);
        // A changeTransition above zero is loaded as an animation resource, but only if super gave
        // no animation. Otherwise an exiting fragment fades out over 250 ms and an entering one
        // keeps super's result.
        if (changeTransition > 0) {
            if (anim == null)
                anim = AnimationUtils.loadAnimation(getActivity(), changeTransition);
        } else {
            if (!enter) {
                anim = new AlphaAnimation(1, 0);
                anim.setDuration(250);
            }
        }
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                public FragmentActivity activity;

                @Override
                public void onAnimationStart(Animation animation) {
                    activity = getActivity();
                    if (activity != null) {
                        // Touches on the window are blocked for the length of the animation. The
                        // activity is kept so onAnimationEnd can clear the flag even if the
                        // fragment is detached by then.
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _handleBack = false;
                    if (activity != null) {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    onFragmentAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return anim;
    }

    protected void onFragmentAnimationEnd() {
        // Only activities derived from BaseActivity are notified.
        if (getActivity() != null && BaseActivity.class.isAssignableFrom(getActivity().getClass()))
            ((BaseActivity)getActivity()).onFragmentTransitionEnd(this);
    }

    /**
     * Empty hooks for subclasses.
     */
    public void onBackToFront() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

}
