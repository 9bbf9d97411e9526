/*
 * Walks IntroActivity through the AppTestBase helpers, reading the shown screen from the fragment
 * in contentIntro after each click. State that must outlast a start, such as the agreed EULA or
 * the choice made on the last screen, is checked by calling intro(launch()) again within the same
 * test and looking at the first screen it shows. The EULA's URL is checked twice: once in the
 * intro's web view, and once in the Legal screen reached from the More tab after signing up.
 */
package com.cyteria.home.companion.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.auth.signup.SignUpFragment;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.cyteria.home.companion.presentation.legal.LegalFragment;
import com.cyteria.home.companion.presentation.welcome.IntroLearnMoreFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeStep2Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The intro MainActivity starts signed out: the EULA, the welcome screens and the sign in / sign up choice. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest extends AppTestBase {
    /**
     * Asset URL that both the intro's EULA screen and the Legal screen must load.
     */
    private static final String EULA = "file:///android_asset/eula.html";

    @Test
    public void theEulaIsAgreedToOnceAndReadAgainFromTheMenu() throws Exception {
        IntroActivity intro = intro(launch());
        assertTrue(screen(intro) instanceof EulaFragment);
        // The WebView is taken as the container's last child, so changes to that layout's child
        // order break this lookup.
        assertEquals(EULA, shadowOf(webView(intro.findViewById(R.id.eulaContainer))).getLastLoadedUrl());
        intro.findViewById(R.id.btnAgree).performClick();
        assertTrue(screen(intro) instanceof WelcomeFragment);
        // Once the EULA is agreed, a new start opens on the welcome screen instead.
        assertTrue(screen(intro(launch())) instanceof WelcomeFragment);

        // openFromMore waits for the main screen, so an account must be signed in first.
        signUp("ann@example.com", "secret1");
        MainActivity main = openFromMore(R.id.layoutLegal);
        assertTrue(main.fetchTopFragment() instanceof LegalFragment);
        assertEquals(EULA, shadowOf(webView(main.fetchTopFragment().getView())).getLastLoadedUrl());
        // read returns -1 at end of stream, so a value above zero shows the asset exists and its
        // first byte is non-zero.
        assertTrue(main.getAssets().open("eula.html").read() > 0);
    }

    @Test
    public void welcomeLearnMoreAndTheChoiceThatStoresADevice() {
        IntroActivity intro = intro(launch());
        intro.findViewById(R.id.btnAgree).performClick();
        // Learn More comes from the welcome screen that agreeing to the EULA opened.
        intro.findViewById(R.id.btnLearnMore).performClick();
        assertTrue(screen(intro) instanceof IntroLearnMoreFragment);
        intro.findViewById(R.id.downloadBtn).performClick();
        // The download button must start an ACTION_VIEW intent whose data is the learn_more_link
        // string.
        Intent browser = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(intro.getString(R.string.learn_more_link)), browser.getData());
        // Back returns from Learn More to the welcome screen, not to the EULA.
        intro.findViewById(R.id.backBtn).performClick();
        assertTrue(screen(intro) instanceof WelcomeFragment);

        intro.findViewById(R.id.btnContinue).performClick();
        assertTrue(screen(intro) instanceof WelcomeStep2Fragment);
        // Connect leads to the sign in / sign up choice, where Sign In is the choice recorded for
        // later starts.
        intro.findViewById(R.id.btnConnect).performClick();
        intro.findViewById(R.id.btnSignIn).performClick();
        // A later start knows of the device: it goes straight to sign up, as no sign-in was made yet.
        assertTrue(screen(intro(launch())) instanceof SignUpFragment);
    }

    private static Fragment screen(IntroActivity intro) {
        return intro.getSupportFragmentManager().findFragmentById(R.id.contentIntro);
    }

    private static WebView webView(View view) {
        ViewGroup group = (ViewGroup) view;
        // Last child, matching the lookup in the EULA container.
        return (WebView) group.getChildAt(group.getChildCount() - 1);
    }
}
