/*
 * Loads a device's fall history for a time window through HistoryRepository against the fake
 * backend, then saves an edited copy of one event and checks the stored result. The caregiver
 * signs up and owns the device before the events are added.
 */
package com.cyteria.home.companion.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.HistoryEvent;
import com.cyteria.home.companion.presentation.history.HistoryWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryRepositoryTest extends ServiceTestBase {

    @Test
    public void aFallIsLoadedAndItsResolutionSaved() {
        AuthUser user = signUp("jo@example.com");
        backend.registerDevice("jo-1", "Bathroom", 1, user.getUid());
        // Only this event at 1000 carries the learning flag, which the final assertion relies on.
        backend.addEvent("jo-1", "{\"type\":\"fall\",\"status\":\"fall_confirmed\",\"timestamp\":1000,\"isLearning\":true}");
        backend.addEvent("jo-1", "{\"type\":\"fall\",\"status\":\"calling\",\"timestamp\":2000}");
        HistoryRepository repository = new HistoryRepository(serverApi);

        // Of the events at 1000 and 2000, exactly one is expected back for the window built from
        // 0, 1500 and 50.
        List<HistoryEvent> falls = await(repository.loadHistory("jo-1", new HistoryWindow(0, 1500, 50), user, true)).getValue();
        assertEquals(1, falls.size());
        HistoryEvent edited = HistoryEvent.copy(falls.get(0));
        edited.setReason("Dropped a bag");
        HistoryEvent saved = await(repository.updateHistoryEvent("jo-1", edited, user)).getValue();
        assertEquals("Dropped a bag", saved.getReason());
        // The learning flag survives the update even though only the reason was set on the copy.
        assertTrue(saved.isLearning());
    }
}
