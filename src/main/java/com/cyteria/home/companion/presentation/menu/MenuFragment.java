/*
 * Shows the "more" tab: a list of rows that open legal text, account details, devices, home
 * settings and a colour light map through MainActivity, plus the app version. When the fragment is
 * created and each time it resumes while visible, it records a screen view and, on resume, sets
 * the action bar title and hides the up arrow. The user from args is stored in MenuViewModel and
 * handed to the account, devices and home screens.
 */
package com.cyteria.home.companion.presentation.menu;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.SnackBarBehaviorProvider;

public class MenuFragment extends BaseFragment
        implements View.OnClickListener, SnackBarBehaviorProvider {

    /**
     * Clickable rows whose view ids pick the action in onClick.
     */
    private View legalLayout;
    private MenuViewModel viewModel;
    private View accountLayout;
    private View devicesLayout;
    private View homeLayout;
    private View lightMapLayout;
    private TextView versionText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        legalLayout = view.findViewById(R.id.layoutLegal);
        accountLayout = view.findViewById(R.id.layoutAccountDetails);
        devicesLayout = view.findViewById(R.id.layoutMyDevices);
        homeLayout = view.findViewById(R.id.layoutMyHome);
        lightMapLayout = view.findViewById(R.id.colorLightMap);
        versionText = view.findViewById(R.id.versionNumber);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        legalLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        devicesLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        lightMapLayout.setOnClickListener(this);

        // The application's menu presenter acts as the factory that supplies the analytics
        // tracker.
        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication)
                getActivity().getApplication();
        viewModel = ViewModelProviders.of(this, app.getMenuPresenter())
                .get(MenuViewModel.class);
        // Screen views are counted only while this page is meant to be visible.
        if (getUserVisibleHint()) {
            viewModel.getAnalytics().trackScreen(getActivity(),
                    MenuFragment.class.getSimpleName());
        }

        if (getArgs() != null) {
            AuthUser user = getArgs().getParcelable("extra_user");
            // A missing user leaves any user already held by the view model in place.
            if (user != null) {
                viewModel.setUser(user);
            }
        }

        showVersion();
    }

    private void showVersion() {
        // Stays empty if package info cannot be read, so the version text is blank in that case.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // Keeps the part before the first underscore, e.g. "3.2.1_beta" becomes "3.2.1"; a
            // name with no underscore is kept whole.
            versionName = versionName.split("_")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setText(versionName);
    }

    /**
     * Gives the action bar this tab's title and removes the up arrow, since this is a top-level
     * tab.
     */
    private void updateActionBar() {
        ActionBar actionBar;
        ((MainActivity) getActivity()).setActionBarTitleRes(R.string.bottom_bar_more);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            viewModel.getAnalytics().trackScreen(getActivity(),
                    MenuFragment.class.getSimpleName());
            updateActionBar();
        }
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // No activity means the fragment is detached, so the click is ignored.
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.layoutLegal:
                activity.openLegal();
                break;

            case R.id.layoutAccountDetails:
                // The user may be null if args carried none; it is passed on as held.
                activity.openAccountDetails(viewModel.getUser());
                break;

            case R.id.layoutMyDevices:
                activity.openMyDevices(viewModel.getUser());
                break;

            case R.id.layoutMyHome:
                activity.openMyHome(viewModel.getUser());
                break;

            case R.id.colorLightMap:
                activity.openColorLightMap();
                break;
        }
    }
}
