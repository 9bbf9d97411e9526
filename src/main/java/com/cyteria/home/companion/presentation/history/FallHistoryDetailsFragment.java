/*
 * Shows one fall event and lets the user record why it happened, either by choosing a
 * room-specific reason or by typing free text. onActivityCreated builds the reason buttons from
 * the device's room, preselects the event's stored reason and subscribes to the view model's
 * update result. The Update button then sends the choice through saveReason, and both a successful
 * update and an unchanged reason end in the confirmation dialog. reasonsMap translates between the
 * text shown on buttons (keys) and the value stored on the event (values). That dialog reads the
 * action bar title set in onResume back as its date.
 */
package com.cyteria.home.companion.presentation.history;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.net.PairedDevice;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.device.RoomType;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FallHistoryDetailsFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, Observer {

    private TextView eventTimeView;
    private EditText otherReasonInput;
    private View updateButton;
    private RadioGroup reasonGroup;
    private View progressBar;
    /**
     * Maps display text to the stored reason value; loadReasonsMap fills it once.
     */
    private HashMap<String, String> reasonsMap = new HashMap<>();
    private HistoryViewModel viewModel;

    @Override
    public void onChanged(Object result) {
        // This observer is registered only on getUpdateResult, so the cast matches what that
        // LiveData emits.
        onUpdateResult((Result<HistoryEvent>) result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fall_event_history_item, container, false);
        eventTimeView = view.findViewById(R.id.eventStartTimeTitle);
        updateButton = view.findViewById(R.id.updateBtn);
        reasonGroup = view.findViewById(R.id.radio_group);
        progressBar = view.findViewById(R.id.progressBar);
        otherReasonInput = view.findViewById(R.id.otherText);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(this);

        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getHistoryPresenter()).get(HistoryViewModel.class);

        // Must run before the preselection below, which looks the stored reason up in this map.
        loadReasonsMap();

        if (getArgs() != null) {
            reasonGroup.setEnabled(false);
            // The device's room type picks which reason buttons are added, and the device is
            // handed to the view model, which reads its id for the update request.
            if (getArgs().containsKey("extra_device")) {
                PairedDevice device = (PairedDevice) getArgs().getSerializable("extra_device");
                viewModel.setDevice(device);

                addReasonButtons(RoomType.from(device.getRoomType()));
            }

            if (getArgs().containsKey("fall_event_key")) {
                HistoryEvent event = (HistoryEvent) getArgs().get("fall_event_key");
                viewModel.setSelectedEvent(event);

                // Preselects the saved reason. A stored value found in reasonsMap becomes its
                // display text and checks the matching button. A value such as "Slipped on stairs"
                // that no button shows falls through to the Other button and is copied into the
                // text field.
                if (event != null && event.getReason() != null) {
                    String key = findReasonKey(event.getReason());
                    int buttonId = idOfReasonButton(key);
                    if (buttonId != -1) {
                        reasonGroup.check(buttonId);

                        if (buttonId == R.id.other_radio_button) {
                            otherReasonInput.setText(event.getReason());
                            // Set by hand because the checked-change listener is not attached yet.
                            otherReasonInput.setVisibility(View.VISIBLE);
                        }
                    }
                }

                showEventTime(event);

                // Bound to the view lifecycle so the observer goes away with the view; this
                // subscription is also what makes the switchMap in the view model send updates.
                viewModel.getUpdateResult().observe(getViewLifecycleOwner(), this);
            }
        }

        // Attached last so the programmatic check above neither enables Update nor toggles the
        // text field.
        reasonGroup.setOnCheckedChangeListener(this);

    }

    // Maps a stored reason back to its display text; unknown reasons are returned as they are.
    private String findReasonKey(String reason) {
        // Linear scan over the values; if two keys share a value, HashMap iteration order decides
        // which key is returned.
        for (Map.Entry<String, String> entry : reasonsMap.entrySet()) {
            if (entry.getValue().equals(reason)) {
                return entry.getKey();
            }
        }

        return reason;
    }

    private void loadReasonsMap() {
        String[] keys = getResources().getStringArray(R.array.reasons_map_key);
        String[] values = getResources().getStringArray(R.array.reasons_map_value);

        // Pairs the two arrays by index, so the values array needs at least as many entries as the
        // keys array.
        for (int i = 0; i < keys.length; i++) {
            reasonsMap.put(keys[i], values[i]);
        }
    }

    private void addReasonButtons(RoomType roomType) {
        // Two density-independent pixels converted to screen pixels, for example 6 px at a display
        // density of 3.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        String[] reasons = getReasonsForRoom(roomType);
        // Each room reason becomes a button whose text is also the key that onClick looks up in
        // reasonsMap.
        for (String reason : reasons) {
            RadioButton button = new AppCompatRadioButton(getContext());
            button.setText(reason);
            button.setTextAppearance(getContext(), R.style.historyRadioButton);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin, 0, margin);
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.history_item_background_divider);
            // No id is set, so RadioGroup generates one when the button is added. idOfReasonButton
            // returns that generated id.
            reasonGroup.addView(button, reasonGroup.getChildCount() - 1);
        }

        RadioButton button = new AppCompatRadioButton(getContext());
        // The Other label is built from HTML so its free-text hint appears after the main label in
        // a separate font colour.
        button.setText(Html.fromHtml(getString(R.string.reason_other) + " <font color=#969696>"
                + getString(R.string.reason_other_free_text) + "</font>"));
        button.setTextAppearance(getContext(), R.style.historyRadioButton);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, margin, 0, 0);
        button.setLayoutParams(params);
        // This fixed id is how onClick, onCheckedChanged and idOfReasonButton recognise the free-text
        // choice.
        button.setId(R.id.other_radio_button);
        // Inserting at getChildCount() - 1 keeps the group's last layout child at the bottom, with
        // the room reasons and then Other above it in the order added.
        reasonGroup.addView(button, reasonGroup.getChildCount() - 1);
    }

    private String[] getReasonsForRoom(RoomType roomType) {
        // Rooms without a case of their own use the family room reasons.
        switch (roomType) {
            case BEDROOM:
                return getResources().getStringArray(R.array.bedroom_event_reasons);
            case KITCHEN:
                return getResources().getStringArray(R.array.kitchen_event_reasons);
            case HALL:
                return getResources().getStringArray(R.array.hallway_event_reasons);
            case FAMILY_ROOM:
                return getResources().getStringArray(R.array.family_room_event_reasons);
            case LIVING_ROOM:
                return getResources().getStringArray(R.array.living_room_event_reasons);
            case BATHROOM:
                return getResources().getStringArray(R.array.bathroom_event_reasons);
            case DINING_ROOM:
                return getResources().getStringArray(R.array.dining_room_event_reasons);
            default:
                return getResources().getStringArray(R.array.family_room_event_reasons);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (viewModel != null) {
            HistoryEvent event = viewModel.getSelectedEvent();
            if (event != null) {
                // The title is the formatted event date; showUpdatedDialog later reads it back
                // from the action bar as its date text.
                DateFormatter dateFormatter = new DateFormatter();
                String title = dateFormatter.format(event.getTimestamp());
                ((MainActivity) getActivity()).setActionBarTitle(title);

                //set back button
                ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Matches on button text, so the argument must be display text, not a stored value; with no
     * match it returns the Other button's id.
     */
    private int idOfReasonButton(String reason) {
        int count = reasonGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = reasonGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                if (reason.equals(((RadioButton) child).getText().toString())) {
                    return child.getId();
                }
            }
        }

        return R.id.other_radio_button;
    }

    public void showEventTime(HistoryEvent event) {
        String textTemplate = getString(R.string.history_event_time_title, formatEventTime(event));
        eventTimeView.setText(textTemplate);
    }

    private String formatEventTime(HistoryEvent event) {
        // The timestamp is taken as milliseconds since the epoch and shown in the device locale
        // and time zone, so an event at 14:05 local time gives "2:05 PM" in an English locale.
        Date date = new Date(event.getTimestamp());
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
    }

    private void showUpdatedDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // With no title bar and a transparent window background, only the inflated layout is
        // visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_event_updated, null);

        String date = ((BaseActivity)getActivity()).getSupportActionBar().getTitle().toString();
        // Uses the event as it was opened, not the edited copy sent for update, because
        // updateEvent does not change getSelectedEvent.
        String time = formatEventTime(viewModel.getSelectedEvent());
        TextView eventSubtitleView = dialogView.findViewById(R.id.eventText);
        eventSubtitleView.setText(getString(R.string.event_updated_text, date, time));

        // Closing also leaves this screen through the activity's back handling.
        dialogView.findViewById(R.id.close).setOnClickListener(view -> {
            dialog.dismiss();
            requireActivity().onBackPressed();
        });

        dialog.setContentView(dialogView);
        // Not cancelable, so the close button is the way out of the dialog.
        dialog.setCancelable(false);
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.updateBtn) {
            return;
        }

        String reason;
        // Free text is stored as typed; a room reason is translated from its display text to the
        // stored value through reasonsMap.
        if (reasonGroup.getCheckedRadioButtonId() == R.id.other_radio_button) {
            reason = otherReasonInput.getText().toString();
        } else {
            RadioButton checkedButton = reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
            reason = checkedButton.getText().toString();
            reason = reasonsMap.get(reason);
        }
        saveReason(reason);

    }

    private void saveReason(String reason) {
        // Disabled first so repeated taps do not send again; only a new selection or a failed
        // update enables it.
        updateButton.setEnabled(false);
        HistoryEvent historyEvent = viewModel.getSelectedEvent();
        if (historyEvent == null) {
            return;
        }

        // The comparison ignores case, so choosing "kitchen" when "Kitchen" is stored sends
        // nothing and goes straight to the confirmation.
        if (!reason.equalsIgnoreCase(historyEvent.getReason())) {
            // The new reason is set on the object returned by HistoryEvent.copy, so the held
            // selected event keeps its old reason.
            HistoryEvent newHistoryEvent = HistoryEvent.copy(historyEvent);
            newHistoryEvent.setReason(reason);

            progressBar.setVisibility(View.VISIBLE);
            // The result arrives through onChanged once the repository answers.
            viewModel.updateEvent(newHistoryEvent);
        } else {
            finishUpdate();
        }
    }

    private void finishUpdate() {
        progressBar.setVisibility(View.GONE);

        showUpdatedDialog();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateButton.setEnabled(true);
        // Leaving Other hides the field but keeps its text; onClick reads that text only while
        // Other is checked.
        if (checkedId == R.id.other_radio_button) {
            otherReasonInput.setVisibility(View.VISIBLE);
            otherReasonInput.requestFocus();
        } else {
            otherReasonInput.setVisibility(View.GONE);
        }
    }

    /**
     * A success hides the progress and shows the confirmation; an error hides it, shows the error
     * and enables Update again.
     */
    public void onUpdateResult(Result<HistoryEvent> result) {
        if (!result.isSuccess()) {
            progressBar.setVisibility(View.GONE);
            updateButton.setEnabled(true);
            ErrorDialog dialog = new ErrorDialog(getActivity());
            dialog.setHeading(getString(R.string.error));
            dialog.setMessageText(getString(R.string.error_occurred));
            dialog.show();
            return;
        }
        finishUpdate();
    }
}
