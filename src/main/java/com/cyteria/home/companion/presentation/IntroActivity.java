/*
 * Entry activity for the intro flow. It picks the first screen from the session settings, then
 * moves between the EULA, welcome, sign-up, login and password-reset fragments. Every screen
 * change passes through the replace and add overrides, which log the fragment's simple name as a
 * screen view. The six-argument replace also sets the toolbar title and the up arrow. The activity
 * finishes with result code 101 after login, or 103 when the user backs out of the last screen.
 */
package com.cyteria.home.companion.presentation;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.auth.ForgotPasswordFragment;
import com.cyteria.home.companion.presentation.auth.login.LoginFragment;
import com.cyteria.home.companion.presentation.auth.signup.SignUpFragment;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.cyteria.home.companion.presentation.welcome.IntroLearnMoreFragment;
import com.cyteria.home.companion.presentation.welcome.SignInSignUpFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeStep2Fragment;

public class IntroActivity extends BaseActivity {

    private AnalyticsSessionViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            // The action bar is hidden from the start; later screens only set its title and up
            // arrow.
            getSupportActionBar().hide();
        }

        // The view model comes from the factory returned by the application's getAppPresenter, so
        // its tracker and settings are the ones that factory holds.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getApplication()).getAppPresenter())
                .get(AnalyticsSessionViewModel.class);

        // If the EULA is not accepted, the EULA is shown. If it is accepted and there is a device,
        // the flow goes to sign-up or login. If it is accepted and there is no device, the welcome
        // screen is shown.
        if (viewModel.getSessionState().isEulaAccepted()) {
            if (viewModel.getSessionState().hasDevice()) {
                showSignUpOrLogin();
            } else {
                showWelcomeScreen();
            }
        } else {
            showEulaScreen();
        }
    }

    private void showSignUpOrLogin() {
        // First setup leads to sign-up; otherwise the login screen is shown.
        if (viewModel.getSessionState().isFirstSetup())
            showSignUpScreen();
        else
            showLoginScreen();
    }


    @Override
    public void onBackPressed() {
        // With one entry or none, popping would leave nothing useful, so the activity finishes
        // with 103 instead. The EULA is not on the back stack, so pressing back there finishes at
        // once.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            setResult(103);
            finish();
        } else {
            super.onBackPressed();

            // Restores the title of the entry now on top when it has a short title. The up arrow
            // stays only while more than one entry remains. Example: with three entries, back
            // leaves two and keeps the arrow; from two, back leaves one and hides it.
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (entry.getBreadCrumbShortTitle() != null) {
                getSupportActionBar().setTitle(entry.getBreadCrumbTitle());
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button runs the same back logic.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(final Class<T> fragmentClass, final Fragment targetFragment, final boolean reuseExistingFragment, final boolean addToBackStack, final Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        // Runs for every replace, since BaseActivity's shorter overloads all end in this method.
        viewModel.getAnalytics().trackScreen(this, fragmentClass.getSimpleName());
        return super.replaceFragmentContent(fragmentClass, targetFragment, reuseExistingFragment, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    @Override
    public <T extends BaseFragment> T addFragmentContent(Class<T> fragmentClass, BaseFragment targetFragment, boolean reuseExistingFragment, Bundle args, String breadCrumbsTitle, String breadCrumbsShortTitle) {
        // Add calls are logged the same way before delegating.
        viewModel.getAnalytics().trackScreen(this, fragmentClass.getSimpleName());
        return super.addFragmentContent(fragmentClass, targetFragment, reuseExistingFragment, args, breadCrumbsTitle, breadCrumbsShortTitle);
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(final Class<T> fragmentClass, final boolean reuseExistingFragment, final boolean addToBackStack, final Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        // The entry count is read before the new entry is added, so the first screen gets no up
        // arrow: with an empty stack, 0 > 0 is false. BaseActivity's public two- and
        // three-argument forms skip this override, so they leave the title unchanged.
        getSupportActionBar().setTitle(breadCrumbTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        return super.replaceFragmentContent(fragmentClass, reuseExistingFragment, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    private void popAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusive up to the oldest entry's name clears the whole stack at once.
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void showEulaScreen() {
        // The EULA is not added to the back stack.
        replaceFragmentContent(EulaFragment.class, true, false, null, "", "");
    }

    public void showWelcomeScreen() {
        replaceFragmentContent(WelcomeFragment.class, true, true, null, "", "");
    }

    public void showWelcomeStep2Screen() {
        replaceFragmentContent(WelcomeStep2Fragment.class, true, true, null, "", "");
    }

    public void showSignInSignUpScreen() {
        replaceFragmentContent(SignInSignUpFragment.class, true, true, null, "", "");
    }

    public void showLearnMoreScreen() {
        replaceFragmentContent(IntroLearnMoreFragment.class, true, true, null, "", "");
    }


    public void showLoginScreen() {
        // Clearing first makes login the only entry, so back from login finishes with 103.
        // Example: with Welcome, WelcomeStep2 and SignInSignUp on the stack, only Login remains.
        popAllFragments();
        replaceFragmentContent(LoginFragment.class, true, true, null, getString(R.string.cyteria_home_toolbar_title), "");
    }

    public void showSignUpScreen() {
        replaceFragmentContent(SignUpFragment.class, true, true, null, getString(R.string.cyteria_home_toolbar_title), "");
    }

    public void showForgotPasswordScreen() {
        replaceFragmentContent(ForgotPasswordFragment.class, true, true, null, getString(R.string.cyteria_home_toolbar_title), "");
    }

    public void finishWithLogin(AuthUser user) {
        // 101 marks a completed login, as opposed to 103 for backing out.
        setResult(101);
        finish();
    }

    @Override
    protected int getContentFrameId() {
        // The frame in activity_intro that every fragment transaction targets.
        return R.id.contentIntro;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_intro;
    }

}
