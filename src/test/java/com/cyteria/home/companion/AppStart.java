/*
 * Runs the app under Robolectric against a backend started for the class, with a device advertised
 * to it. It launches the package's launcher activity, then follows each activity started from the
 * current one until none is pending. After that it prints the visible texts of the last activity
 * and of its showing dialog, and draws the activity's decor view into target/start.png. The screen
 * size comes from the Config qualifiers, so the drawing always has the same dimensions.
 */
package com.cyteria.home.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import standin.BackendStandIn;
import standin.DeviceStandIn;

/**
 * The README's start, not a test: the app as its host runs it here (Robolectric), with the backend
 * and device stand-ins beside it. It launches the launcher's activity, follows the activities started from it,
 * prints the texts of the screen that shows and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startStandIns() throws IOException {
        // Port 0 lets the system pick a free port; getBaseUrl then carries the chosen one.
        backend = BackendStandIn.start(0);
        // Read when the Application builds its services, which comes after this.
        System.setProperty("companion.backend.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        // The device is advertised before any activity starts, so it is already present when the
        // first screen runs.
        new DeviceStandIn(backend).advertise();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(launch);
        // getNextStartedActivity takes the next intent the current activity has started. Each one
        // is built and set up, and the following intent is asked of the new activity, so the loop
        // ends on the first activity that starts nothing.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null;
                next = shadowOf(activity).getNextStartedActivity()) {
            activity = launch(next);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier activity in the chain, so it is printed only
        // when it is still showing and its context unwraps to the final activity.
        if (dialog != null && dialog.isShowing() && ownerOf(dialog.getContext()) == activity) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // setup() has already taken the activity through resume, so the decor view has been laid
        // out and its width and height are not zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Drawn to target/start.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The intent must name a component class. The launch intent from PackageManager does, and
        // so do the explicit intents the app starts.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The app's work on other threads posts back to the main looper: let it settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return activity;
    }

    private static Context ownerOf(Context context) {
        // Unwraps ContextWrapper layers until an Activity is reached. If none is found, the
        // innermost base context is returned, which never equals the activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A WebView prints the URL it last loaded instead of its text, and it is still walked as a
        // ViewGroup below.
        if (view instanceof WebView) {
            System.out.println("  (page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
