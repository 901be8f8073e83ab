/*
 * Robolectric tests that open the app's web pages from the home screen and from the start's
 * privacy prompt, and check that each WebView loaded its page from the local BackendServer. A page
 * opens either in a WebViewActivity built from the intent the home screen started, or inside the
 * home screen itself. assertShowsPage then checks the URL, fetches it over HTTP to read its
 * heading, and finishes the load by hand. The backend starts once per class through StartLauncher,
 * which also sets the "wrenda.server" property the URLs are checked against.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTermsActivityTest {
    /**
     * Runs before any test of the class, so the server and its property exist before the first
     * activity starts; the matching AfterClass stops the server.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /**
     * The web view asks the backend stand-in for the page (as the web engine would), which answers
     * it with its title; once it has finished the page shows in place of the spinner.
     */
    private static void assertShowsPage(WebView web, String page, String title) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // Drops one trailing slash from the base address, so joining it to "/services/..." does
        // not give a double slash.
        String server = System.getProperty("wrenda.server").replaceAll("/$", "");
        // The "?" requires a query string after the page name; the URL itself is the failure
        // message.
        assertTrue(url, url.startsWith(server + "/services/inapp/" + page + "?"));
        String html;
        // The shadow WebView only records the URL it was given, so the test opens that URL itself
        // and reads the whole answer as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("<h1>" + title + "</h1>"));
        // Robolectric's WebView never finishes a load on its own, so the test calls the page's
        // WebViewClient directly; only after that must the page be shown.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(web.isShown());
    }

    private static WebView openedPage(Activity home) {
        // getNextStartedActivity takes the oldest intent not yet taken, so successive calls follow
        // the pages in the order they were opened; setup() runs the activity through create, start
        // and resume.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets posted work such as fragment transactions run, so the web view exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return page.findViewById(R.id.fragment_webview_web);
    }

    /** Settings' privacy policy and terms rows, the drawer's product info and FAQs each show their page. */
    @Test
    public void eachWebPageShowsItsPageFromTheBackend() throws Exception {
        Activity home = StartLauncher.start();
        SigninActivityTest.tapDrawerRow(home, R.id.menu_settings_layout);
        SigninActivityTest.tapText(home, "Privacy policy");
        assertShowsPage(openedPage(home), "privacy_policy.php", "Privacy policy");
        // The settings page stays over the home screen, so its next row is tapped through home
        // again.
        SigninActivityTest.tapText(home, "Terms of use");
        assertShowsPage(openedPage(home), "terms.php", "Terms of use");

        SigninActivityTest.tapDrawerRow(home, R.id.menu_productinfo_layout);
        assertShowsPage(openedPage(home), "preview.php", "Product info");

        SigninActivityTest.tapDrawerRow(home, R.id.menu_faqs_layout);
        // FAQs open inside the home screen, not in a new activity, so its web view is found there.
        assertShowsPage(home.findViewById(R.id.fragment_webview_web), "FAQs.php", "FAQs");
    }

    /** The start's privacy prompt: its terms button opens the terms tab of its screen; once accepted it shows no more. */
    @Test
    public void privacyPromptOpensTheTermsAndIsKeptOnceAccepted() throws Exception {
        FragmentActivity home = (FragmentActivity) StartLauncher.start();
        // The prompt is the dialog of the DialogFragment kept under the tag "PrivacyAcceptDialog".
        Dialog prompt = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PrivacyAcceptDialog")).getDialog();
        assertTrue(prompt.isShowing());

        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivacyTermsActivity.class.getName(), terms.getComponent().getClassName());
        PrivacyTermsActivity activity = Robolectric.buildActivity(PrivacyTermsActivity.class, terms).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager tabs = activity.findViewById(R.id.privacyterms_viewpager);
        // Tab 1 is the terms tab, and the fragment list follows the same order, so the second
        // fragment holds the terms web view.
        assertEquals(1, tabs.getCurrentItem());
        assertShowsPage(activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.fragment_webview_web),
                "terms.php", "Terms of use");

        // A second start shows the prompt again, because the neutral button accepted nothing; this
        // time the positive button accepts.
        FragmentActivity next = (FragmentActivity) StartLauncher.start();
        prompt = ((DialogFragment) next.getSupportFragmentManager().findFragmentByTag("PrivacyAcceptDialog")).getDialog();
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        // A third start adds no fragment under that tag at all, so the acceptance is kept from one
        // start to the next.
        assertEquals(null, ((FragmentActivity) StartLauncher.start()).getSupportFragmentManager().findFragmentByTag("PrivacyAcceptDialog"));
    }
}
