package com.cyteria.home.companion.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.cyteria.home.companion.presentation.main.MainScreenFragment;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start from the launcher, signed out and signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void firstStartShowsTheEula() {
        Activity main = launch();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertTrue(introActivity.getSupportFragmentManager().findFragmentById(R.id.contentIntro) instanceof EulaFragment);
    }

    @Test
    public void signedInStartShowsTheMonitoringTab() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        backend.registerDevice("dev1", "Kitchen", 1, signUp("ann@example.com", "secret1"));
        backend.setDeviceState("dev1", "monitoring", System.currentTimeMillis());

        MainActivity main = launch();
        until(() -> main.fetchTopFragment() instanceof MainScreenFragment && devicesShown(main) == 1);
        BottomNavigationView bottomBar = main.findViewById(R.id.bottomBar);
        assertEquals(R.id.bottom_bar_monitoring, bottomBar.getSelectedItemId());
    }

    private static int devicesShown(MainActivity main) {
        for (Fragment tab : main.fetchTopFragment().getChildFragmentManager().getFragments()) {
            if (tab instanceof MultipleDevicesFragment && tab.getView() != null) {
                RecyclerView list = tab.getView().findViewById(R.id.list);
                return list.getAdapter().getItemCount();
            }
        }
        return 0;
    }
}
