package com.cyteria.home.companion.data;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.config.ArenaConfig;
import com.cyteria.home.companion.config.DeviceConfig;
import com.cyteria.home.companion.config.DeviceConfigUpdate;
import com.cyteria.home.companion.config.DeviceSettings;
import com.cyteria.home.companion.net.PairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryTest extends ServiceTestBase {

    @Test
    public void theDeviceListKeepsOnlyFallDetectionDevices() {
        AuthUser user = signUp("hal@example.com");
        backend.registerDevice("hal-1", "Kitchen", 1, user.getUid());
        backend.registerDevice("hal-2", "Hub", 2, user.getUid());
        backend.registerDevice("ida-1", "Hall", 1, "ida");

        CachedDeviceResult devices = await(new DeviceRepository(serverApi).fetchEventList(user.getUid(), user.getToken(), true));
        assertEquals(1, devices.getValue().size());
        PairedDevice device = devices.getValue().get(0);
        assertEquals("hal-1", device.getId());
        assertEquals("Kitchen", device.getDisplayName());
    }

    @Test
    public void aConfigurationUpdateIsStoredAndReadBack() {
        AuthUser user = signUp("ivy@example.com");
        backend.registerDevice("ivy-1", "Bedroom", 1, user.getUid());
        DeviceRepository repository = new DeviceRepository(serverApi);
        DeviceConfigUpdate config = new DeviceConfigUpdate();
        config.setArena(new ArenaConfig(-1.5, 1.5, 0.3, 3.0, 0, 1.8, 2, 0));
        config.setSettings(new DeviceSettings(true, false, 1));

        assertEquals(config.getArena(), await(repository.fetchFiltered(user.getToken(), "ivy-1", config)).getValue().getArena());
        DeviceConfig stored = await(repository.fetchByIndex(user.getToken(), "ivy-1", 1)).getValue();
        assertEquals(config.getArena(), stored.get(0).getArena());
        assertEquals(config.getSettings(), stored.get(0).getSettings());
    }
}
