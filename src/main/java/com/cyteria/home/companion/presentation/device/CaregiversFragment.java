/*
 * Shows the user's caregivers as a list that can be reordered by dragging, and opens the add or
 * edit screen through the activity's DeviceCallbacks. CaregiversViewModel loads the list into
 * onCaregiversLoaded, which switches between the list, an empty state and an error text, and
 * limits adding to fewer than four entries. The edit menu item enters edit mode. Edit mode starts
 * a support ActionMode and attaches the ItemTouchHelper, and its finish button commits the new
 * order and posts the list, whose outcome arrives in onChanged. When opened from the intro flow,
 * done buttons, skip choices and a failure dialog all lead on through navigator.onRetry.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.SnackBarBehaviorProvider;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

/**
 * Lists caregivers in priority order and allows drag reordering in edit mode. getLoadResult
 * delivers loads, and getSaveResult delivers the outcome of postCaregivers.
 */
public class CaregiversFragment extends BaseFragment implements View.OnClickListener
        , Observer<Result<ContactList>>, CaregiverAdapter.CaregiverListener, SnackBarBehaviorProvider {

    /**
     * errorText, mainLayout and emptyStateLayout are switched so that the load outcome decides
     * which one is visible.
     */
    private View addCaregiverButton, addCaregiverEmptyStateButton, doneButton, doneEmptyStateButton,
            progressBar, mainLayout, emptyStateLayout, errorText, actionModeView, finishButton;
    private CaregiversViewModel viewModel;
    private CaregiverAdapter adapter;
    private RecyclerView caregiversList;
    /**
     * Non-null only while edit mode's action bar is active; setEditMode creates it and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * Built once with ItemMoveCallback over the adapter, but attached to the list only while edit
     * mode is on, so dragging is impossible otherwise.
     */
    private ItemTouchHelper touchHelper;
    private ActionMode.Callback actionModeCallback;
    private DeviceCallbacks navigator;
    /**
     * Stays null unless "extra_user" is passed, and openAddCaregiver does nothing while it is
     * null.
     */
    private AuthUser user;
    private ProgressDialog progressDialog;
    private boolean editMode;
    private TextView bottomText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_caregivers, container, false);
        caregiversList = contentView.findViewById(R.id.list);

        // Inflated without a parent because it becomes the custom view of the action mode rather
        // than part of this layout.
        actionModeView = inflater.inflate(R.layout.caregivers_action_mode_layout, null);
        finishButton = actionModeView.findViewById(R.id.finish);

        doneButton = contentView.findViewById(R.id.doneBtn);
        doneEmptyStateButton = contentView.findViewById(R.id.doneEmptySateBtn);
        progressBar = contentView.findViewById(R.id.progressBar);
        mainLayout = contentView.findViewById(R.id.mainLayout);
        emptyStateLayout = contentView.findViewById(R.id.emptyStateLayout);
        errorText = contentView.findViewById(R.id.errorText);
        addCaregiverButton = contentView.findViewById(R.id.addCaregiver);
        addCaregiverEmptyStateButton = contentView.findViewById(R.id.addCaregiverEmptyStateBtn);
        bottomText = contentView.findViewById(R.id.bottomText);
        // Turned on here so the menu exists, then turned off again by onCaregiversLoaded when the
        // list is empty.
        setHasOptionsMenu(true);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addCaregiverButton.setOnClickListener(this);
        addCaregiverEmptyStateButton.setOnClickListener(this);
        // The host activity must implement DeviceCallbackProvider; otherwise this cast throws.
        navigator = ((DeviceCallbackProvider) getActivity()).getDeviceCallbacks();
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication)
                getActivity().getApplication()).
                getDeviceSetup()).get(CaregiversViewModel.class);
        // The intro flag reflects only whether the key is present; it decides later whether done
        // buttons and the failure dialog appear.
        viewModel.setFromIntro(getArgs() != null && getArgs().containsKey("EXTRA_FROM_INTRO"));
        if (getArgs() != null) {
            if (getArgs().containsKey("extra_user")) {
                user = getArgs().getParcelable("extra_user");
                viewModel.setUser(user);
            }
        }
        viewModel.getLoadResult().observe(getViewLifecycleOwner(), result -> onCaregiversLoaded(result));
        viewModel.getSaveResult().observe(getViewLifecycleOwner(), this);
        adapter = new CaregiverAdapter(this);
        caregiversList.setAdapter(adapter);
        caregiversList.setLayoutManager(new LinearLayoutManager(getActivity()));
        finishButton.setOnClickListener(this);
        actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            // Runs when the action mode ends by any path, including the system back action, so the
            // list also leaves edit mode; setEditMode runs before the field is cleared.
            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                setEditMode(false);
                CaregiversFragment.this.actionMode = null;
            }
        };
        ItemMoveCallback itemTouchHelperCallback = new ItemMoveCallback(adapter);
        touchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        adapter.setTouchHelper(touchHelper);
    }

    /**
     * The progress bar is hidden and the done buttons are enabled on every result, even a null
     * one, before anything else is checked.
     */
    private void onCaregiversLoaded(Result<ContactList> result) {
        progressBar.setVisibility(View.GONE);
        doneButton.setEnabled(true);
        doneEmptyStateButton.setEnabled(true);
        if (result == null) {
            return;
        }
        if (result.getData() != null) {
            errorText.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            if (viewModel.isFromIntro()) {
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setOnClickListener(this);
                doneEmptyStateButton.setVisibility(View.VISIBLE);
                doneEmptyStateButton.setOnClickListener(this);
            }
            ContactList caregivers = result.getData();
            // The flag is removed once used, so the add screen opens automatically only the first
            // time an empty list arrives, at priority 0 for the first caregiver.
            if (getArgs() != null && getArgs().containsKey("EXTRA_OPEN_ADD_CAREGIVERS") && caregivers.isEmpty()) {
                getArgs().remove("EXTRA_OPEN_ADD_CAREGIVERS");
                openAddCaregiver(caregivers.size(), true);
            }
            adapter.setCaregivers(caregivers);
            adapter.notifyDataSetChanged();
            // The add button shows only below four caregivers: with three it is visible, and with
            // four it is hidden.
            addCaregiverButton.setVisibility(caregivers.size() < 4 ? View.VISIBLE : View.GONE);
            setHasOptionsMenu(caregivers.size() > 0);

            if (caregivers.size() > 0) {
                emptyStateLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            } else {
                emptyStateLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
            }
        } else {
            // A failed load in the intro flow offers a non-cancellable dialog whose OK skips this
            // step.
            if (viewModel.isFromIntro()) {
                showSaveFailureDialog();
            }
            mainLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics and the action bar title are updated only when this fragment is the visible
        // one, so a hidden page does not take over the toolbar.
        if (getUserVisibleHint()) {
            viewModel.getAnalytics().trackScreen(getActivity(), CaregiversFragment.class.getSimpleName());
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.bottom_bar_caregivers);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onPause() {
        // Leaving edit mode on pause detaches the drag helper and ends the action mode, so neither
        // stays active after this page is left.
        setEditMode(false);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doneBtn:
            case R.id.doneEmptySateBtn:
                // In the intro flow, an empty list first asks whether to add a default caregiver;
                // otherwise the flow moves on.
                if (adapter.getCaregivers().isEmpty()) {
                    showDefaultCaregiverDialog();
                } else {
                    navigator.onRetry();
                }
                break;

            case R.id.addCaregiver:
            case R.id.addCaregiverEmptyStateBtn:
                // The current count becomes the new caregiver's priority, placing it last; with
                // two caregivers it gets priority 2.
                addCaregiver(adapter.getCaregivers().size());
                break;

            case R.id.finish:
                // The adapter's order is committed before edit mode ends and before its list is
                // posted, so the save sends the reordered list.
                adapter.commitOrder();
                setEditMode(false);
                saveCaregivers();
                break;
        }
    }

    private void showDefaultCaregiverDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_default_caregiver, null);
        ((TextView) view.findViewById(R.id.msg)).setText(getString(R.string.default_caregiver_dialog_msg));
        view.findViewById(R.id.addCaregiver).setOnClickListener(v -> onDefaultAddClicked(dialog, v));
        view.findViewById(R.id.skip).setOnClickListener(v -> onDefaultSkipClicked(dialog, v));
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Both choices dismiss the non-cancellable dialog first; add uses the current count as
     * priority, and skip moves on through navigator.onRetry.
     */
    private void onDefaultAddClicked(Dialog dialog, View view) {
        dialog.dismiss();
        addCaregiver(adapter.getCaregivers().size());
    }

    private void onDefaultSkipClicked(Dialog dialog, View view) {
        dialog.dismiss();
        navigator.onRetry();
    }

    private void addCaregiver(int priority) {
        openAddCaregiver(priority, false);
    }

    /**
     * The first contact argument is null, and no existing caregiver is passed, so the opened
     * screen starts in add mode at the given priority.
     */
    private void openAddCaregiver(int priority, boolean firstCaregiver) {
        if (user != null) {
            navigator.openCaregiver(null, user, null, priority, firstCaregiver);
        }
    }

    private void saveCaregivers() {
        showProgress(getString(R.string.updating_caregivers));
        viewModel.postCaregivers(adapter.getCaregivers());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_caregivers, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // Edit mode is entered only once a list has been loaded into the view model.
            if (viewModel.getCaregivers() != null) {
                setEditMode(true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChanged(@Nullable Result<ContactList> result) {
        onCaregiversSaved(result);
    }
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        adapter.setEditMode(editMode);
        // The done button is toggled only when the intro key is present; elsewhere it keeps the
        // visibility set by onCaregiversLoaded.
        if (getArgs() != null && getArgs().containsKey("EXTRA_FROM_INTRO")) {
            doneButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        }
        // With no list loaded the count is -1, which is below four, so the add button still shows
        // when not editing.
        int caregiversCount = viewModel.getCaregivers() != null ? viewModel.getCaregivers().size() : -1;
        addCaregiverButton.setVisibility(!editMode && caregiversCount < 4 ?
                View.VISIBLE : View.GONE);
        bottomText.setVisibility(editMode?View.GONE:View.VISIBLE);
        if (editMode) {
            // Only one action mode is started, even if edit mode is turned on more than once.
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setCustomView(actionModeView);
            }
            touchHelper.attachToRecyclerView(caregiversList);
        } else {
            // Passing null detaches the helper so that rows cannot be dragged outside edit mode.
            touchHelper.attachToRecyclerView(null);
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * A new dialog is created only when none is showing, so a call made while one is visible keeps
     * the first message.
     */
    private void showProgress(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(null);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void showError(String error) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        String message = getString(R.string.error_occurred);
        dialog.setMessageText(error == null ? message : error);
        dialog.show();
    }
        /**
         * The OK button is relabelled as skip and continues the flow, and the dialog cannot be
         * cancelled, so the user must take that path.
         */
        private void showSaveFailureDialog () {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        dialog.setMessageText(getString(R.string.caregives_failure_msg));
        dialog.setOkText(getString(R.string.skip_this_step));
        dialog.setOnOkClickListener(this::skipCaregiverStep);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void skipCaregiverStep(View view) {
        navigator.onRetry();
    }

    /**
     * Success shows nothing beyond dismissing progress; only a result with an error shows the
     * message.
     */
    public void onCaregiversSaved(Result<ContactList> result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (result != null && result.getError() != null) {
            showError("Error saving the updated list. Please try again later");
        }
    }

    @Override
    public void onCaregiverClicked(ContactInfo contact, int priority) {
        // Opens the caregiver screen for an existing contact at its tapped priority, outside the
        // first-caregiver flow.
        navigator.openCaregiver(null, user, contact, priority, false);
    }
}
