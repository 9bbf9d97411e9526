/*
 * The activity operations that pairing navigation relies on. They let it swap fragments, read
 * strings, reach the fragment manager and action bar, end the activity with a result code and
 * switch the bar style, without depending on the activity type.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyteria.home.companion.presentation.BaseFragment;

public interface PairingView {

    ActionBar getSupportActionBar();
    String getString(int stringId);
    FragmentManager getSupportFragmentManager();
    <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass,
                                                      Fragment extender,
                                                      boolean setTheme,
                                                      boolean addToBackStack,
                                                      Bundle args, String title, String shortTitle);
    void finishWithResult(int resultCode);

    void setScrollable(boolean scrollable);
}
