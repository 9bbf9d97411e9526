/*
 * Base for activities that show fragments in a content frame supplied by subclasses through
 * getLayoutId and getContentFrameId. Screens are swapped by replaceFragmentContent or stacked by
 * addFragmentContent. Both tag each fragment with its class's canonical name and name back-stack
 * entries with that same tag, so fetchTopFragment can find the top fragment again. The shorter
 * replace overloads all end in the seven-argument one, so a subclass that overrides it sees every
 * replace. A flag tracks whether the activity is resumed.
 */
package com.cyteria.home.companion.presentation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause; false before the first resume and after each pause.
     */
    private boolean _isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the frame whose id getContentFrameId returns, since every
        // fragment transaction targets it. Subclass onCreate code runs after this call.
        setContentView(getLayoutId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so isActive already reads false while the pause is handled.
        _isActive = false;
        super.onPause();
    }

    public boolean isActive() {
        return _isActive;
    }

    /**
     * Replaces the content, reusing a fragment of the same class if one exists and adding the
     * change to the back stack, with no target fragment or breadcrumb titles.
     */
    public <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass, Bundle args) {
        return replaceFragmentContent(fragmentClass, null, true, true, args, null, null);
    }

    /**
     * Same as the two-argument form, but the caller decides whether the change goes on the back
     * stack.
     */
    public <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass, boolean addToBackStack, Bundle args) {
        return replaceFragmentContent(fragmentClass, null, true, addToBackStack, args, null, null);
    }

    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass, boolean reuseExistingFragment, boolean addToBackStack, Bundle args,
                                                                String breadCrumbsTitle, String breadCrumbsShortTitle) {
        return replaceFragmentContent(fragmentClass, null, reuseExistingFragment, addToBackStack, args, breadCrumbsTitle, breadCrumbsShortTitle);
    }

    /**
     * Returns the shown fragment, either a reused one or a new instance. If any step throws, the
     * exception is printed and the method returns whatever fragment it had by then, which may be
     * null or may never have been shown.
     */
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass, Fragment targetFragment, boolean reuseExistingFragment, boolean addToBackStack, Bundle args,
                                                                String breadCrumbsTitle, String breadCrumbsShortTitle) {
        BaseFragment fragment = null;
        Exception error = null;
        try {
            // The canonical name is the base tag and also the back-stack entry name. It is null
            // for local or anonymous classes.
            String fragmentTag = fragmentClass.getCanonicalName();
            if (reuseExistingFragment) {
                BaseFragment existingFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                // A fragment that is already being removed is not reused, so a new instance is
                // made instead.
                if (existingFragment != null && !existingFragment.isRemoving())
                    fragment = existingFragment;
            }

            // newInstance needs a public no-argument constructor; without one the exception ends
            // up in the catch below.
            if (fragment == null)
                fragment = fragmentClass.newInstance();

            // Null args leave any args already on a reused fragment in place.
            if (args != null)
                fragment.setArgs(args);

            if (targetFragment != null)
                fragment.setTargetFragment(targetFragment, 0);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            // When reusing, if the top back-stack entry already carries this tag, nothing is added
            // and an empty transaction is committed. Example: with top entry "a.Login", a reusing
            // request for a.Login leaves the screen as it is.
            if (!reuseExistingFragment || getSupportFragmentManager().getBackStackEntryCount() <= 0 ||
                    !getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                    .getName().equals(fragmentTag)) {
                int i = 1;
                // Suffixes are appended, not swapped. If "a.B" is taken, the tag becomes "a.B$1".
                // If that is also taken, it becomes "a.B$1$2". A reused fragment keeps its own tag.
                while (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null && fragment.getTag() == null) {
                    fragmentTag += "$" + i;
                    i++;
                }
                fragmentTransaction.replace(getContentFrameId(), fragment, fragmentTag);
                // With no title given and at least two back-stack entries, the new entry inherits
                // the top entry's titles. With one entry or none, the null titles are kept. The
                // casts assume the stored titles are Strings.
                if (breadCrumbsTitle == null && getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    breadCrumbsTitle = (String) getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                            .getBreadCrumbTitle();
                    breadCrumbsShortTitle = (String) getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                            .getBreadCrumbShortTitle();
                }
                fragmentTransaction.setBreadCrumbTitle(breadCrumbsTitle);
                fragmentTransaction.setBreadCrumbShortTitle(breadCrumbsShortTitle);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(fragmentTag);
                }
            }

            // Allowing state loss lets a change made after the state is saved commit instead of
            // throwing. Executing at once means the fragment is in place when it is returned.
            fragmentTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            error.printStackTrace();
        }
        return (T) fragment;
    }

    /**
     * Adds the fragment over the current content, with no parent fragment and no breadcrumb
     * titles.
     */
    public <T extends BaseFragment> T addFragmentContent(Class<T> fragmentClass, boolean reuseExistingFragment, Bundle args) {
        return addFragmentContent(fragmentClass, null, reuseExistingFragment,  args, null, null);
    }

    /**
     * Unlike replace, this always puts the change on the back stack and uses the open transition.
     * It does not execute pending transactions, so the returned fragment may not be attached yet.
     */
    public <T extends BaseFragment> T addFragmentContent(Class<T> fragmentClass, BaseFragment parent, boolean reuseExistingFragment, Bundle args,
                                                                String breadCrumbsTitle, String breadCrumbsShortTitle) {
        BaseFragment fragment = null;
        Exception error = null;
        try {
            String fragmentTag = fragmentClass.getCanonicalName();
            if (reuseExistingFragment) {
                BaseFragment existingFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (existingFragment != null && !existingFragment.isRemoving())
                    fragment = existingFragment;
            }

            if (fragment == null)
                fragment = fragmentClass.newInstance();

            if (args != null)
                fragment.setArgs(args);

            if(parent != null)
                fragment.setTargetFragment(parent, 0);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (!reuseExistingFragment || getSupportFragmentManager().getBackStackEntryCount() <= 0 ||
                    !getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                    .getName().equals(fragmentTag)) {
                int i = 1;
                // Suffixes are appended as in replace, but this loop does not check the fragment's
                // own tag.
                while (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null) {
                    fragmentTag += "$" + i;
                    i++;
                }
                fragmentTransaction.add(getContentFrameId(), fragment, fragmentTag).addToBackStack(fragmentTag);
                fragmentTransaction.setBreadCrumbTitle(breadCrumbsTitle);
                fragmentTransaction.setBreadCrumbShortTitle(breadCrumbsShortTitle);
            }

            fragmentTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            error.printStackTrace();
        }
        return (T) fragment;
    }

    protected abstract int getLayoutId();

    protected abstract int getContentFrameId();

    /**
     * Looks up the fragment whose tag equals the name of the top back-stack entry, which matches
     * when the entry was named after the tag as these methods do. Returns null on an empty back
     * stack or when no fragment has that tag. A fragment that is not a BaseFragment makes the cast
     * throw.
     */
    public Fragment fetchTopFragment() {
        Fragment fragment = null;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }
        return fragment;
    }

    /**
     * Called by BaseFragment when a fragment's animation ends. It is empty here so subclasses can
     * react.
     */
    public void onFragmentTransitionEnd(BaseFragment baseFragment) {
    }
}
