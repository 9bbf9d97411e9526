/*
 * Checks that SubscriptionExpiryFragment, placed by hand with the signed-in user as its argument,
 * lists the account's devices from the backend. The device is registered and set to monitoring
 * before launch. The test waits for the main screen so that the auth manager holds a user by the
 * time it is copied into the arguments.
 */
package com.cyteria.home.companion.presentation.subscription;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription expiry screen, which nothing opens, hosted by the signed-in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionExpiryFragmentTest extends AppTestBase {
    @Test
    public void theDevicesAreListed() {
        backend.registerDevice("dev1", "Kitchen", 1, signUp("ann@example.com", "secret1"));
        backend.setDeviceState("dev1", "monitoring", System.currentTimeMillis());
        MainActivity main = launch();
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment);
        Bundle args = new Bundle();
        // The user goes in under the extra_user key, taken straight from the auth manager's
        // LiveData value.
        args.putParcelable("extra_user",
                ((CyteriaHomeCompanionApplication) main.getApplication()).getAuthManager().getUserLiveData().getValue());
        main.replaceFragmentContent(SubscriptionExpiryFragment.class, args);

        RecyclerView list = main.findViewById(R.id.devicesList);
        // The list fills after the fragment is placed, so the test polls until the single
        // registered device has its row.
        until(() -> list.getChildCount() == 1);
        assertEquals("Kitchen", text(list.getChildAt(0), R.id.deviceName));
    }
}
