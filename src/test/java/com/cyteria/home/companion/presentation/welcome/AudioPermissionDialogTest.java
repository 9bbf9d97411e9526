/*
 * Starts MainActivity from the app's launcher Intent after a sign-up and walks through the
 * microphone permission flow. AudioPermissionDialog asks for RECORD_AUDIO, and a denial replaces
 * it with AudioPermissionDeniedDialog, whose settings button opens this app's details page. That
 * dialog stays up across a pause and resume until the permission is granted. dialog looks both
 * dialogs up in the activity's fragment manager by their class's simple name.
 */
package com.cyteria.home.companion.presentation.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.AppTestBase;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The microphone permission asked for at a signed-in start, and the way to the app's settings once it is denied. */
@RunWith(RobolectricTestRunner.class)
public class AudioPermissionDialogTest extends AppTestBase {

    @Test
    public void deniedMicrophoneLeadsToTheAppsSettingsUntilItIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        signUp("ann@example.com", "secret1");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is kept so the same activity can be paused and resumed later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity main = controller.get();
        until(() -> dialog(main, AudioPermissionDialog.class) != null);
        dialog(main, AudioPermissionDialog.class).getView().findViewById(R.id.allowPermissionBtn).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered straight to the activity's permission callback with request code
        // 66.
        main.onRequestPermissionsResult(66, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(dialog(main, AudioPermissionDialog.class));
        dialog(main, AudioPermissionDeniedDialog.class).getView().findViewById(R.id.settingsBtn).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Coming back from settings with the permission still denied keeps the denied dialog
        // showing.
        controller.pause().resume();
        idle();
        assertTrue(dialog(main, AudioPermissionDeniedDialog.class).getDialog().isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, the next pause and resume removes the denied dialog.
        controller.pause().resume();
        idle();
        assertNull(dialog(main, AudioPermissionDeniedDialog.class));
    }

    private static DialogFragment dialog(MainActivity main, Class<? extends DialogFragment> type) {
        // Gives null when no fragment has that tag, which the null asserts and the first wait rely
        // on.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }
}
