package com.cyteria.home.companion.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app's start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void signOut() {
        FirebaseAuth.reset();
    }

    @Test
    public void firstStartShowsTheEula() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(introActivity.getSupportFragmentManager().findFragmentById(R.id.contentIntro) instanceof EulaFragment);
    }
}
