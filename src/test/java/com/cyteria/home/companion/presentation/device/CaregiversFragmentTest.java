/*
 * Tests the caregivers tab of the main screen against the backend. It covers adding a first
 * caregiver through phone validation and an SMS, then listing, editing and reordering contacts
 * seeded through ServerAPI, and finally filling the add form from the user's own profile. list and
 * caregiver read the tab's current RecyclerView and return null while it isn't shown, so until can
 * poll them across screen changes. saved closes the success dialog that each save ends in.
 */
package com.cyteria.home.companion.presentation.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.device.UserProfile;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.ServerAPI;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The caregivers tab: the emergency contacts, added, edited and reordered. */
@RunWith(RobolectricTestRunner.class)
public class CaregiversFragmentTest extends AppTestBase {
    @Test
    public void aFirstCaregiverIsAddedWithItsNumberCheckedAndAnSms() {
        signUp("fay@example.com", "secret1");
        MainActivity main = launchSignedIn();
        CaregiversFragment tab = openTab(main, R.id.bottom_bar_caregivers, CaregiversFragment.class);
        // With no caregivers the tab shows its empty state, and the bottom bar shows a badge on
        // the tab.
        until(() -> tab.getView().findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE);
        assertNotNull(((BottomNavigationView) main.findViewById(R.id.bottomBar)).getBadge(R.id.bottom_bar_caregivers));

        tab.getView().findViewById(R.id.addCaregiverEmptyStateBtn).performClick();
        type(main, R.id.caregiverName, "Gus Gray");
        type(main, R.id.caregiverPhone, "202555012");
        main.findViewById(R.id.saveBtn).performClick();
        // Nine digits are rejected with the invalid phone title, and the dialog is dismissed
        // before the retry.
        assertEquals(string(R.string.phone_invalid_error_title), text(dialog(androidx.loader.R.id.title), androidx.loader.R.id.title));
        ShadowDialog.getLatestDialog().dismiss();
        // Ten digits pass, and the list later shows them with +1 in front, as +12025550123.
        type(main, R.id.caregiverPhone, "2025550123");
        main.findViewById(R.id.saveBtn).performClick();
        // Choosing to send an SMS makes the backend record one text to the new number.
        dialog(R.id.btnSendSms).findViewById(R.id.btnSendSms).performClick();
        saved();

        until(() -> "+12025550123".equals(caregiver(main, 0, R.id.caregiverPhone)));
        assertEquals(List.of("+12025550123"), backend.getTextMessages());
        // The badge goes away once a caregiver exists.
        assertNull(((BottomNavigationView) main.findViewById(R.id.bottomBar)).getBadge(R.id.bottom_bar_caregivers));
    }

    @Test
    public void theListLeavesOutType1AndIsEditedAndReordered() {
        String uid = signUp("hal@example.com", "secret1");
        List<ContactInfo> contacts = new ArrayList<>();
        // Built from JSON so that the contact carries type 1; it must be left out of the list.
        contacts.add(new Gson().fromJson("{\"name\":\"Hal\",\"phoneNumber\":\"+12025550100\",\"type\":1}", ContactInfo.class));
        for (String name : new String[]{"Ivy", "Jon", "Kim", "Lou"}) {
            // contacts.size() runs from 1 to 4 here, so the phones end in 0001 to 0004 and the
            // last argument runs from 1 to 4.
            contacts.add(new ContactInfo(name, "+44207946000" + contacts.size(), contacts.size()));
        }
        ServerAPI api = new ServerAPI(backend.getBaseUrl());
        // join waits for the backend write, so the contacts exist before the app starts.
        api.updateEmergencyContacts(uid, token(), contacts, "home").join();
        MainActivity main = launchSignedIn();
        CaregiversFragment tab = openTab(main, R.id.bottom_bar_caregivers, CaregiversFragment.class);
        until(() -> "Ivy".equals(caregiver(main, 0, R.id.caregiverName)));
        // Four rows, because the type 1 contact is not shown; with these four the add button is
        // hidden.
        assertEquals(4, list(main).getAdapter().getItemCount());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.addCaregiver).getVisibility());

        list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        AddCaregiverFragment edit = (AddCaregiverFragment) main.fetchTopFragment();
        // The stored number is split, with +44 going to the spinner and the rest to the phone
        // field.
        assertEquals("2079460001", text(edit.getView(), R.id.caregiverPhone));
        assertEquals("+44", ((Spinner) edit.getView().findViewById(R.id.country_code_spinner)).getSelectedItem());
        type(main, R.id.caregiverName, "Ivy Ng");
        main.findViewById(R.id.saveBtn).performClick();
        saved();
        until(() -> "Ivy Ng".equals(caregiver(main, 0, R.id.caregiverName)));

        shadowOf(main).clickMenuItem(R.id.action_edit);
        ((CaregiverAdapter) list(main).getAdapter()).onRowMoved(0, 3);
        // Tapping finish saves the new order, which is then read back from the backend.
        main.getWindow().getDecorView().findViewById(R.id.finish).performClick();
        until(() -> "Lou".equals(caregiver(main, 0, R.id.caregiverName)));
        List<String> saved = new ArrayList<>();
        for (ContactInfo contact : api.getEmergencyContacts(uid, token(), "home").join()) {
            saved.add(contact.getName());
        }
        // Read back: Lou, Jon, Kim, Ivy Ng, that is rows 0 and 3 swapped, with the type 1 contact
        // absent.
        assertEquals(List.of("Lou", "Jon", "Kim", "Ivy Ng"), saved);
    }

    @Test
    public void useMineFillsTheFormFromTheProfile() {
        String uid = signUp("max@example.com", "secret1");
        // The user's own profile, with a +44 number, is stored first so that use mine has
        // something to copy.
        new ServerAPI(backend.getBaseUrl()).updateCareGiver(uid, token(), new UserProfile("max@example.com", "Max Moe", "+442079460000", null)).join();
        MainActivity main = launchSignedIn();

        // Opens the add form directly, with the user taken from the main screen's arguments.
        main.openCaregiver(null, ((MainScreenFragment) main.fetchTopFragment()).getArgs().getParcelable("extra_user"), null, 0, true);
        AddCaregiverFragment add = (AddCaregiverFragment) main.fetchTopFragment();
        // A dialog offers the user's own details; taking them fills the form asynchronously.
        dialog(R.id.useMine).findViewById(R.id.useMine).performClick();
        until(() -> "Max Moe".equals(text(add.getView(), R.id.caregiverName)));
        assertEquals("2079460000", text(add.getView(), R.id.caregiverPhone));
        assertEquals("+44", ((Spinner) add.getView().findViewById(R.id.country_code_spinner)).getSelectedItem());
    }

    /**
     * The success dialog of a caregiver saved, closed.
     */
    private static void saved() {
        Dialog saved = dialog(R.id.okBtn);
        assertEquals(string(R.string.title_caregiver_added_successfully), text(saved, androidx.loader.R.id.title));
        saved.findViewById(R.id.okBtn).performClick();
    }

    /**
     * The tab's list as it shows now: the tab's view is made again when the main screen returns.
     */
    private static RecyclerView list(MainActivity main) {
        // Null while another fragment, such as the edit form, is on top instead of the main
        // screen.
        CaregiversFragment tab = main.fetchTopFragment() instanceof MainScreenFragment ? tab(main, CaregiversFragment.class) : null;
        return tab != null ? tab.getView().findViewById(R.id.list) : null;
    }

    /**
     * A text of the row at position, null while the list doesn't show it.
     */
    private static String caregiver(MainActivity main, int position, int id) {
        // A missing list or row gives null rather than an exception, so until keeps polling.
        RecyclerView.ViewHolder row = list(main) != null ? list(main).findViewHolderForAdapterPosition(position) : null;
        return row != null ? text(row.itemView, id) : null;
    }
}
