/*
 * Collects a caregiver's name and phone number, either blank or prefilled from arguments, and
 * saves it through AddCaregiverViewModel. The phone field and the country spinner are edited
 * separately, then joined, checked and turned into E.164 form by libphonenumber before any save. A
 * new caregiver goes through a confirmation dialog that chooses whether an SMS is sent, while an
 * existing one is saved straight away. Save outcomes arrive through onChanged, which leads to an
 * error or success dialog. In the first-caregiver flow, the user's own profile can be loaded and
 * copied into the form. The progress dialog is shared by the load and save paths.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.device.AccountResult;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.presentation.dialog.SuccessDialog;

/**
 * Screen for adding or editing one caregiver. The getResults observer reports save outcomes, and
 * getUserDetails carries the user's own profile for prefilling.
 */
public class AddCaregiverFragment extends BaseFragment implements TextWatcher, View.OnClickListener, Observer<Result<ContactInfo>> {

    private EditText nameInput,phoneInput;
    private View saveButton;
    /**
     * Null whenever no progress is showing; dismissProgress and onCaregiverSaved both reset it, so
     * showProgress can tell whether a new dialog is needed.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the SMS/done confirmation dialog while it is open; each of its buttons dismisses it
     * and clears this field before saving.
     */
    private Dialog caregiverDialog;
    /**
     * Kept so onDestroy can dismiss the first-caregiver dialog if it is still on screen when the
     * fragment goes away.
     */
    private Dialog firstCaregiverDialog;
    private AddCaregiverViewModel viewModel;
    private Spinner countrySpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_add_caregiver, container, false);
        nameInput = contentView.findViewById(R.id.caregiverName);
        phoneInput = contentView.findViewById(R.id.caregiverPhone);
        saveButton = contentView.findViewById(R.id.saveBtn);
        countrySpinner = contentView.findViewById(R.id.country_code_spinner);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Save starts disabled and is enabled by afterTextChanged only once both fields hold text;
        // the spinner gets its adapter here because setPhoneNumber later reads it back.
        super.onActivityCreated(savedInstanceState);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
        nameInput.addTextChangedListener(this);
        phoneInput.addTextChangedListener(this);
        ArrayAdapter<CharSequence> sadapter = ArrayAdapter.createFromResource(getActivity(), R.array.countryCodes,R.layout.phone_code_spinner_item);
        sadapter.setDropDownViewResource(R.layout.spinner_phone_code_dropdown_item);
        countrySpinner.setAdapter(sadapter);

        // The factory comes from the application's device controller, so the activity must be
        // hosted by CyteriaHomeCompanionApplication or this cast fails.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).
                getDeviceController()).get(AddCaregiverViewModel.class);

        if (getArgs() != null) {
            if (getArgs().containsKey("extra_user")) {
                AuthUser user = getArgs().getParcelable("extra_user");
                viewModel.setUser(user);
            }
            if (getArgs().containsKey("EXTRA_PRIORITY")) {
                int priority = getArgs().getInt("EXTRA_PRIORITY");
                viewModel.setPriority(priority);
            }

            // An existing caregiver prefills both fields and is stored on the view model; onClick
            // later uses its presence to pick between direct save and the confirmation dialog.
            if (getArgs().containsKey("EXTRA_CAREGIVER")) {
                ContactInfo caregiver = (ContactInfo) getArgs().getSerializable("EXTRA_CAREGIVER");
                if (caregiver != null) {
                    nameInput.setText(caregiver.getName());
                    setPhoneNumber(caregiver.getPhoneNumber());
                }
                viewModel.setCaregiver(caregiver);
            }
            // The key alone triggers the dialog; its stored value is never read.
            if (getArgs().containsKey("EXTRA_FIRST_CAREGIVER_FLOW")) {
                showFirstCaregiverDialog();
            }
        }
        // Observers are registered after the arguments are applied, so the setters above are in
        // place before any result is delivered to applyCaregiverState or onChanged.
        viewModel.getResults().observe(getViewLifecycleOwner(), this);
        viewModel.getUserDetails().observe(getViewLifecycleOwner(), result -> applyCaregiverState(result));
    }

    /**
     * Error and data are checked independently, so a result carrying both shows the error and
     * still fills the form; either branch dismisses the progress started by onUseMineClicked.
     */
    private void applyCaregiverState(AccountResult result) {
        if (result != null &&
                result.getError() != null) {
            dismissProgress();
            showError(getResources().getString(R.string.error_getting_details));
        }
        if (result != null &&
                result.getData() != null &&
                result.getData().getProfile() != null) {
            UserProfile profile = result.getData().getProfile();
            nameInput.setText(profile.getName());
            setPhoneNumber(profile.getPhoneNumber());
            dismissProgress();
        }
    }

    /**
     * Parses with "US" as the default region, so a number without a leading plus is read as a US
     * number. For "+442071838750" the national part 2071838750 goes into the field and the spinner
     * looks up "+44". Any parse failure is only logged and leaves both views as they were.
     */
    private void setPhoneNumber(String phoneNumber){
        try {
            Phonenumber.PhoneNumber parsedPhoneNumber =
                    PhoneNumberUtil.getInstance().parse(phoneNumber, "US");
          phoneInput.setText(String.valueOf(parsedPhoneNumber.getNationalNumber()));

            ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) countrySpinner.getAdapter();
            // Select the country code of the parsed number.
            int spinnerPosition = adapter.getPosition("+"+parsedPhoneNumber.getCountryCode());
            countrySpinner.setSelection(spinnerPosition);
        }catch (Exception ex){ex.printStackTrace();}
    }

    private void showFirstCaregiverDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_first_caregiver, null);
        view.findViewById(R.id.useMine).setOnClickListener(v -> onUseMineClicked(dialog, v));
        view.findViewById(R.id.newNumber).setOnClickListener(v -> onNewNumberClicked(dialog, v));
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        firstCaregiverDialog = dialog;
    }

    /**
     * This fills the form from the signed-in user's details and does not save anything.
     * loadUserDetails answers through getUserDetails, and applyCaregiverState dismisses the progress
     * dialog.
     */
    private void onUseMineClicked(Dialog dialog, View v) {
        // The progress dialog has no message and stays up until applyCaregiverState receives
        // either an error or a profile.
        dialog.dismiss();
        showProgress(null);
        submitUserAsCaregiver();
    }

    private static void onNewNumberClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void submitUserAsCaregiver() {
        viewModel.refresh();
    }

    /**
     * The button is disabled at once and re-enabled 500 ms later, so a second tap within that
     * window is ignored. An invalid number stops here with a dialog, and nothing is sent to the
     * view model.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveBtn) {
            saveButton.setEnabled(false);
            // Re-enable shortly afterwards to avoid double submission.
            saveButton.postDelayed(this::enableSaveButton, 500);
            String formattedNumber = getFormattedPhoneNumber();
            if (formattedNumber != null) {
                // No stored caregiver means this is an add, so the user first picks SMS or no SMS
                // in showAddCaregiverDialog; an edit saves directly with sendSms false.
                if (viewModel.getCaregiver() == null) {
                    showAddCaregiverDialog(nameInput.getText().toString(), formattedNumber);
                } else {
                    saveCaregiver(formattedNumber, false);
                }
            } else {
                showInvalidPhoneDialog();
            }
        }
    }

    private void enableSaveButton() {
        saveButton.setEnabled(true);
    }

    /**
     * The selected spinner text is prefixed to the typed digits. For example, "+1" and
     * "4155550123" become "+14155550123", which passes isValidNumber and is returned in E.164 as
     * "+14155550123". Because the joined string starts with a plus, the "US" region hint does not
     * change the result. Returns null when the number is invalid or cannot be parsed.
     */
    private String getFormattedPhoneNumber() {
        String rawPhoneNumber = countrySpinner.getSelectedItem().toString() + phoneInput.getText().toString();
        String formattedNumber = null;
        try {
            Phonenumber.PhoneNumber parsedPhoneNumber =
                    PhoneNumberUtil.getInstance().parse(rawPhoneNumber, "US");
            if (PhoneNumberUtil.getInstance().isValidNumber(parsedPhoneNumber)) {
                formattedNumber = PhoneNumberUtil.getInstance().
                        format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (Exception ex) {ex.printStackTrace();return null;}
        return formattedNumber;
    }

    private void showInvalidPhoneDialog() {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.phone_invalid_error_title));
        dialog.setMessageText(getString(R.string.phone_invalid_error_text));
        dialog.show();
    }

    /**
     * The keyboard is hidden so it does not sit over the progress and result dialogs; the name is
     * read untrimmed at save time.
     */
    private void saveCaregiver(String formattedNumber, boolean sendSms) {
        showProgress(getString(R.string.details_saving));
        hideKeyboard();
        String name = nameInput.getText().toString();
        viewModel.saveCaregiver(name, formattedNumber, sendSms);
    }

    /**
     * A new dialog is created only if none is showing, so a second call while one is visible keeps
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

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = getActivity().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = nameInput.getText().toString().trim();
        String number = phoneInput.getText().toString().trim();
        // Both fields are trimmed, so input of only spaces keeps Save disabled.
        saveButton.setEnabled(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number));
    }

    @Override
    public void onChanged(@Nullable Result<ContactInfo> result) {
        onCaregiverSaved(result);
    }
    /**
     * Any result without an error, including null, takes the success path; the progress dialog is
     * dismissed first in either case.
     */
    public void onCaregiverSaved(Result<ContactInfo> result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (result != null && result.getError() != null) {
            showError(getString(R.string.error_saving_caregiver));
        } else {
            showSuccessDialog();
        }
    }

    private void showError(String error) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setHeading(getString(R.string.error));
        String message = getString(R.string.error_occurred);
        dialog.setMessageText(error == null ? message : error);
        dialog.show();
    }

    public void showSuccessDialog() {
        SuccessDialog dialog = new SuccessDialog(getActivity());
        dialog.setHeading(getString(R.string.title_caregiver_added_successfully));
        // OK sends the host activity back, which leaves this screen once the save has succeeded.
        dialog.setOkListener(view -> AddCaregiverFragment.this.navigateBack(view));
        dialog.show();
    }

    private void navigateBack(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The name and number are captured when Save is tapped, so edits made while this
     * non-cancellable dialog is open do not reach the save.
     */
    private void showAddCaregiverDialog(String name, String formattedNumber) {
        caregiverDialog = new Dialog(getActivity());
        caregiverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (caregiverDialog.getWindow() != null) {
            caregiverDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_add_caregiver, null);
        TextView msg = view.findViewById(R.id.msg);
        msg.setText(getString(R.string.msg_add_caregiver, name));
        view.findViewById(R.id.btnSendSms).setOnClickListener(v -> onSendSmsClicked(formattedNumber, v));
        view.findViewById(R.id.btnDone).setOnClickListener(v -> onDoneClicked(formattedNumber, v));
        caregiverDialog.setContentView(view);
        caregiverDialog.setCancelable(false);
        caregiverDialog.show();
    }

    /**
     * Both buttons save the same number; only this one asks the view model to send an SMS.
     */
    private void onSendSmsClicked(String formattedNumber, View view) {
        caregiverDialog.dismiss();
        caregiverDialog = null;
        saveCaregiver(formattedNumber, true);
    }

    private void onDoneClicked(String formattedNumber, View view) {
        caregiverDialog.dismiss();
        caregiverDialog = null;
        saveCaregiver(formattedNumber, false);
    }

    @Override
    public void onDestroy() {
        // Only the first-caregiver dialog is dismissed here, so the window does not outlive the
        // fragment.
        if (firstCaregiverDialog != null) {
            firstCaregiverDialog.dismiss();
        }
        super.onDestroy();
    }
}
