/*
 * Drives the history tab through the shared test base: each test signs up an account, registers a
 * monitoring device, adds events on the backend, opens the tab and polls the list adapter with
 * until() because loads finish asynchronously. The first test checks that one day's fifty events
 * fill the first load, that a drag loads the older day as a second group, and that saving a fall
 * reason returns to a reloaded tab. The other two make the backend answer 404, once for the
 * history load and once for the reason update. Private helpers click rows by packed position, read
 * a day's fall counter and play a drag gesture.
 */
package com.cyteria.home.companion.presentation.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyteria.home.companion.data.EventHistory;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The history tab: a device's events by day, paged, and a fall's details. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest extends AppTestBase {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000); adding or subtracting it puts an event on the
     * next or previous day's group.
     */
    private static final long DAY = 86400000L;

    @Test
    public void eventsShowByDayInPagesAndAFallsReasonIsSaved() {
        // Fifty events of one day whose times tie in threes, the first page; one of the day before.
        long time = 1700000000000L;
        MainActivity main = historyOf("ned@example.com", "ned-1");
        // The timestamp offset i % 3 repeats 0, 1, 2, so the fifty events share only three
        // timestamps; they stay one group of fifty children.
        for (int i = 0; i < 50; i++) {
            backend.addEvent("ned-1", "{\"eventId\":\"f" + i + "\",\"timestamp\":" + (time + i % 3) + "}");
        }
        // This event is a day older and must not arrive with the first load, which the group count
        // of 1 below confirms.
        backend.addEvent("ned-1", "{\"eventId\":\"g\",\"timestamp\":" + (time - DAY) + "}");
        HistoryFragment tab = openTab(main, R.id.bottom_bar_history, HistoryFragment.class);
        ExpandableListView list = tab.getView().findViewById(R.id.elvHistory);
        // The adapter fills asynchronously, so the test waits before reading counts.
        until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(50, list.getExpandableListAdapter().getChildrenCount(0));

        // Dragging the list up past its end asks for the next page, which brings the older day as
        // group 1.
        drag(list);
        until(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(time - DAY, ((EventHistory) list.getExpandableListAdapter().getGroup(1)).getTimestamp());
        // Added after the tab loaded, this newer event appears only once the history reloads, as
        // the last assertions check.
        backend.addEvent("ned-1", "{\"eventId\":\"h\",\"timestamp\":" + (time + DAY) + "}");

        // The day is expanded first so that its first event is a visible row that the child click
        // below can reach.
        click(list, ExpandableListView.getPackedPositionForGroup(0));
        click(list, ExpandableListView.getPackedPositionForChild(0, 0));
        FallHistoryDetailsFragment details = (FallHistoryDetailsFragment) main.fetchTopFragment();
        RadioGroup reasons = details.getView().findViewById(R.id.radio_group);
        // The reason is picked by its label, not by id, and only among the group's RadioButton
        // children.
        for (int i = 0; i < reasons.getChildCount(); i++) {
            if (reasons.getChildAt(i) instanceof RadioButton && "A fall occurred".equals(((RadioButton) reasons.getChildAt(i)).getText().toString())) {
                reasons.getChildAt(i).performClick();
            }
        }
        details.getView().findViewById(R.id.updateBtn).performClick();
        // Saving shows a dialog holding eventText; closing it leads back to the main screen.
        dialog(R.id.eventText).findViewById(R.id.close).performClick();

        // Back on the tab, the history loads again, the newer event with it.
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment && tab(main, HistoryFragment.class) != null
                && fallsOnDay(tab(main, HistoryFragment.class), 1) == 1);
        ExpandableListAdapter days = ((ExpandableListView) tab(main, HistoryFragment.class).getView().findViewById(R.id.elvHistory)).getExpandableListAdapter();
        // Group 0 is the newest day, the event added after the first load.
        assertEquals(time + DAY, ((EventHistory) days.getGroup(0)).getTimestamp());
    }

    /**
     * The device is re-registered without an account after sign-up, so the history request fails
     * instead of returning events.
     */
    @Test
    public void aFailedLoadShowsTheErrorAndDraggingLoadsNothingMore() {
        MainActivity main = historyOf("ola@example.com", "ola-1");
        // Another caregiver's device by now: the backend answers its history with 404.
        backend.registerDevice("ola-1", "Kitchen", 1, null);
        HistoryFragment tab = openTab(main, R.id.bottom_bar_history, HistoryFragment.class);
        TextView error = tab.getView().findViewById(R.id.emptyListItem);
        // The failure text shows in the list's empty view.
        until(() -> string(R.string.history_error).equals(error.getText().toString()));

        // A drag after the failed load leaves the error view showing.
        drag(tab.getView().findViewById(R.id.elvHistory));
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /**
     * Picks the free-text reason, makes the update fail and checks that the screen reports it and
     * stays usable.
     */
    @Test
    public void aReasonTheBackendDoesNotTakeShowsTheFailure() {
        MainActivity main = historyOf("pat@example.com", "pat-1");
        backend.addEvent("pat-1", "{\"eventId\":\"f\",\"timestamp\":1700000000000}");
        ExpandableListView list = openTab(main, R.id.bottom_bar_history, HistoryFragment.class).getView().findViewById(R.id.elvHistory);
        until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        click(list, ExpandableListView.getPackedPositionForGroup(0));
        click(list, ExpandableListView.getPackedPositionForChild(0, 0));
        View details = main.fetchTopFragment().getView();
        // Another caregiver's device by now: the backend answers the update with 404.
        backend.registerDevice("pat-1", "Bathroom", 1, null);
        ((RadioGroup) details.findViewById(R.id.radio_group)).check(R.id.other_radio_button);
        ((TextView) details.findViewById(R.id.otherText)).setText("The cat jumped");
        details.findViewById(R.id.updateBtn).performClick();

        // The failure shows as a dialog whose msg view holds the generic error text.
        assertEquals(string(R.string.error_occurred), text(dialog(R.id.msg), R.id.msg));
        // The update button is enabled again after the failure, so the reason can be sent a second
        // time.
        assertTrue(details.findViewById(R.id.updateBtn).isEnabled());
    }

    /**
     * The app of a new account with a monitoring device, once the device is listed with its state.
     */
    private static MainActivity historyOf(String email, String deviceId) {
        // signUp creates the account that the device is registered to; the device state is set to
        // monitoring at the current time.
        backend.registerDevice(deviceId, "Bathroom", 1, signUp(email, "secret1"));
        backend.setDeviceState(deviceId, "monitoring", System.currentTimeMillis());
        MainActivity main = launchSignedIn();
        // Waits until the app has loaded the device's state, so the history tab opens with a known
        // device.
        until(() -> deviceState(main, deviceId) != null);
        return main;
    }

    /**
     * Returns 0 when the group does not exist yet, for example while a reload has brought only one
     * group and group 1 is asked for.
     */
    private static int fallsOnDay(HistoryFragment tab, int group) {
        ExpandableListAdapter adapter = ((ExpandableListView) tab.getView().findViewById(R.id.elvHistory)).getExpandableListAdapter();
        if (adapter.getGroupCount() <= group) {
            return 0;
        }
        // Builds the group's view without a convert view or parent just to read its fall counter;
        // a hidden counter counts as 0 falls.
        TextView counter = adapter.getGroupView(group, false, null, null).findViewById(R.id.fallCounter);
        return counter.getVisibility() == View.VISIBLE ? Integer.parseInt(counter.getText().toString()) : 0;
    }

    private static void click(ExpandableListView list, long packedPosition) {
        // Converts the packed group or child position to a flat row and clicks it with no view and
        // id 0, then runs posted work.
        list.performItemClick(null, list.getFlatListPosition(packedPosition), 0);
        idle();
    }

    /**
     * A finger put on the list's top row, dragged up and let go at rest.
     */
    private static void drag(View view) {
        // The touch goes down at y 10, and ten moves 50 ms apart raise it 15 px each, reaching 10
        // − 150 = −140 at 500 ms.
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50 * i, MotionEvent.ACTION_MOVE, 10, 10 - 15 * i, 0));
        }
        // The finger lifts at 1000 ms on the point of the last move, so the release carries no
        // fling speed.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, 10, -140, 0));
        // Runs a second of the main looper so that the scroll and any load it starts can proceed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
