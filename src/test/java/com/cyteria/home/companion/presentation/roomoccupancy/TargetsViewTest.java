package com.cyteria.home.companion.presentation.roomoccupancy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The targets view's scanning wave, drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class TargetsViewTest {
    @Test
    public void theWaveShowsWhileItFadesIn() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TargetsView view = new TargetsView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The first draw fits the wave to the view.
        view.draw(new Canvas(bitmap));

        // Robolectric ends the endless sweep at once, so its frame 300 ms in (of 1.5 s) is set here.
        Field sweep = TargetsView.class.getDeclaredField("animator");
        sweep.setAccessible(true);
        ((ValueAnimator) sweep.get(view)).setCurrentPlayTime(300);
        bitmap.eraseColor(0);
        view.draw(new Canvas(bitmap));
        // The wave, a fifth grown, beside the device icon at the top.
        int shown = 0;
        for (int x = 105; x < 133; x++) {
            for (int y = 0; y < 45; y++) {
                shown += bitmap.getPixel(x, y) >>> 24 != 0 ? 1 : 0;
            }
        }
        assertTrue(shown > 0);
    }
}
