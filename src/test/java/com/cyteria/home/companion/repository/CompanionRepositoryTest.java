package com.cyteria.home.companion.repository;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.ContactInfo;
import com.cyteria.home.companion.net.ContactList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanionRepositoryTest extends ServiceTestBase {

    @Test
    public void contactsAreAddedEditedAndReordered() {
        AuthUser user = signUp("kim@example.com");
        CompanionRepository repository = new CompanionRepository(serverApi, analytics);
        String uid = user.getUid();
        String token = user.getToken();

        ContactInfo ann = await(repository.loadEmergencyContacts(uid, token, new ContactInfo("Ann", "+15550001", 0), true)).getValue();
        ContactInfo ben = await(repository.loadEmergencyContacts(uid, token, new ContactInfo("Ben", "+15550002", 1), false)).getValue();
        ben.setName("Benjamin");
        await(repository.setDeviceConfig(uid, token, ben));
        ben.setPriority(0);
        ann.setPriority(1);
        await(repository.updateContacts(uid, token, Arrays.asList(ben, ann)));

        ContactList contacts = await(repository.getDeviceStatus(uid, token),
                r -> "Benjamin".equals(r.getValue().get(0).getName())).getValue();
        assertEquals("Ann", contacts.get(1).getName());
        assertEquals(1, contacts.get(1).getPriority());
        assertEquals(List.of("+15550001"), backend.getTextMessages());
    }
}
