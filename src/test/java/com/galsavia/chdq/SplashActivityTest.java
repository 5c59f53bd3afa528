/*
 * Covers the splash screen's privacy panel. Agreeing stores consent, hides the panel, shows the
 * splash ad container, starts MainActivity and finishes the splash. Disagreeing finishes the
 * splash without storing consent. A stored consent skips the panel, and the two bracketed links in
 * the panel text open their documents in WebViewActivity.
 */
package com.galsavia.chdq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The application context, through which the consent flag is read and written.
     */
    private final Context context = Screen.context();

    @Test
    public void agreeingStoresConsentShowsTheSplashAdThenOpensMain() {
        SplashActivity splash = Screen.launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.privacy_container).getVisibility());

        splash.findViewById(R.id.privacy_agree).performClick();
        // Idles so any work the tap posted has run before the visibilities and the next intent are
        // checked.
        Screen.idle();

        assertTrue(TapGameApplication.isPrivacyAgreed(context));
        assertEquals(View.GONE, splash.findViewById(R.id.privacy_container).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_ad_container).getVisibility());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeingClosesTheApp() {
        SplashActivity splash = Screen.launch();
        splash.findViewById(R.id.privacy_disagree).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(false, TapGameApplication.isPrivacyAgreed(context));
    }

    @Test
    public void aLaterLaunchSkipsThePanel() {
        TapGameApplication.setPrivacyAgreed(context, true);
        SplashActivity splash = Screen.launch();
        assertEquals(View.GONE, splash.findViewById(R.id.privacy_container).getVisibility());
        // The panel is already hidden right after launch, but MainActivity is started only after
        // the looper runs.
        Screen.idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLinksInThePanelOpenTheirDocuments() {
        SplashActivity splash = Screen.launch();
        TextView desc = splash.findViewById(R.id.tv_privacy_desc);
        Spanned text = (Spanned) desc.getText();
        String[][] links = {{"《用户协议》", "用户协议.md"}, {"《隐私政策》", "隐私政策.md"}};
        for (String[] link : links) {
            // Locates each link by its bracketed title and expects exactly one ClickableSpan over
            // that range.
            int at = text.toString().indexOf(link[0]);
            ClickableSpan[] spans = text.getSpans(at, at + link[0].length(), ClickableSpan.class);
            assertEquals(1, spans.length);
            // The span's onClick is called directly, with the TextView as the clicked view.
            spans[0].onClick(desc);
            Intent opened = shadowOf(splash).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(link[1], opened.getStringExtra("file"));
        }
    }
}
