/*
 * Checks DeviceRepository and ServerRepository against the backend set up by ServiceTestBase, with
 * each test signing up a new account. The tests cover which devices the list keeps, that cached
 * results are fetched again once their window has passed, and that a configuration update comes
 * back the same when read.
 */
package com.cyteria.home.companion.data;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.cache.ServerRepository;
import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.config.DeviceConfig;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.config.DeviceSettings;
import com.cyteria.home.companion.net.CloudDevice;
import com.cyteria.home.companion.net.DeviceGroupUpdate;
import com.cyteria.home.companion.net.PairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryTest extends ServiceTestBase {

    @Test
    public void theDeviceListKeepsOnlyFallDetectionDevices() {
        AuthUser user = signUp("hal@example.com");
        // Of the three devices, hal-2 differs from hal-1 only in the third argument and ida-1 only
        // in its owner, so the user's filtered list holds one device.
        backend.registerDevice("hal-1", "Kitchen", 1, user.getUid());
        backend.registerDevice("hal-2", "Hub", 2, user.getUid());
        backend.registerDevice("ida-1", "Hall", 1, "ida");

        CachedDeviceResult devices = await(new DeviceRepository(serverApi).loadDevices(user.getUid(), user.getToken(), true));
        assertEquals(1, devices.getValue().size());
        PairedDevice device = devices.getValue().get(0);
        assertEquals("hal-1", device.getId());
        assertEquals("Kitchen", device.getDisplayName());
    }

    @Test
    public void cachedResultsOlderThanTheirWindowAreFetchedAgain() throws InterruptedException {
        AuthUser user = signUp("jay@example.com");
        backend.registerDevice("jay-1", "Kitchen", 1, user.getUid());
        String home = "home-" + user.getUid();
        DeviceRepository repository = new DeviceRepository(serverApi);
        ServerRepository groups = new ServerRepository(serverApi);
        // These three loads fill the caches before the backend is changed.
        await(repository.loadDevices(user.getUid(), user.getToken(), false));
        await(repository.loadDevice(user.getUid(), user.getToken(), "jay-1"));
        await(groups.loadGroup("jay-1", user.getToken(), home));

        // Changed on the backend behind the caches' backs, then asked for again once 3.6 s passed.
        backend.registerDevice("jay-2", "Hall", 1, user.getUid());
        // join blocks until each change has been applied on the backend, so the sleep starts only
        // after both changes are in place.
        serverApi.linkCareGiver(user.getUid(), "jay-1", new CloudDevice("Den", "jay-1", 0), user.getToken()).join();
        serverApi.updateDeviceGroup(user.getToken(), home, new DeviceGroupUpdate("Lee home", "", "")).join();
        // 3700 ms is longer than the 3.6 s window. The predicates below then wait for the
        // refreshed values rather than taking the first answer.
        Thread.sleep(3700);
        await(repository.loadDevices(user.getUid(), user.getToken(), false), r -> r.getValue().size() == 2);
        await(repository.loadDevice(user.getUid(), user.getToken(), "jay-1"), r -> "Den".equals(r.getValue().getName()));
        await(groups.loadGroup("jay-1", user.getToken(), home), r -> "Lee home".equals(r.getGroup().getName()));
    }

    @Test
    public void aConfigurationUpdateIsStoredAndReadBack() {
        AuthUser user = signUp("ivy@example.com");
        backend.registerDevice("ivy-1", "Bedroom", 1, user.getUid());
        DeviceRepository repository = new DeviceRepository(serverApi);
        DeviceConfigUpdate config = new DeviceConfigUpdate();
        // The update carries both an arena and settings. The arena must match in the update's
        // reply, and both must match in the configuration loaded back.
        config.setArena(new ArenaConfig(-1.5, 1.5, 0.3, 3.0, 0, 1.8, 2, 0));
        config.setSettings(new DeviceSettings(true, false, 1));

        assertEquals(config.getArena(), await(repository.updateDeviceConfig(user.getToken(), "ivy-1", config)).getValue().getArena());
        // The first stored configuration is expected to be the one just written.
        DeviceConfig stored = await(repository.loadDeviceConfigs(user.getToken(), "ivy-1", 1)).getValue();
        assertEquals(config.getArena(), stored.get(0).getArena());
        assertEquals(config.getSettings(), stored.get(0).getSettings());
    }
}
