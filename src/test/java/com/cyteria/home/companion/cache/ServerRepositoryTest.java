package com.cyteria.home.companion.cache;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.net.DeviceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRepositoryTest extends ServiceTestBase {

    @Test
    public void theHomeGroupIsLoadedAndSaved() {
        AuthUser user = signUp("lea@example.com");
        backend.registerDevice("lea-1", "Hall", 1, user.getUid());
        ServerRepository repository = new ServerRepository(serverApi);

        String groupId = await(repository.loadState(user.getUid(), user.getToken())).getGroups().get(0).getGroupId();
        DeviceGroup group = await(repository.loadDevice(user.getUid(), user.getToken(), groupId)).getGroup();
        group.setName("Mum's flat");
        group.setComments("Key under the mat");
        await(repository.pairDevice(user.getUid(), user.getToken(), group));

        DeviceGroup saved = await(repository.loadDevice(user.getUid(), user.getToken(), groupId),
                entry -> "Mum's flat".equals(entry.getGroup().getName())).getGroup();
        assertEquals("Key under the mat", saved.getComments());
    }
}
