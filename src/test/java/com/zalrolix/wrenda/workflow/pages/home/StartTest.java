/*
 * Robolectric tests of the app's start through StartLauncher. They check that the start reaches
 * the home screen and sends a device id to the backend, and how the home screen's drawer, promo
 * overlay, Get started and texts behave. Several tests touch state that outlives them: the
 * backend's Store, the PhotoBookManager and LayoutTemplateManager singletons, and
 * PromoOverlayManager. They put it back in finally blocks, or leave it as the later tests expect.
 * Waits for the backend mix real sleeps with looper time, because its answers come on other
 * threads.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.Json;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @Test
    public void startReachesHome() {
        Activity activity = StartLauncher.start();
        // No further activity was started, so start() returns the launcher itself, which shows the
        // welcome pager.
        assertTrue(activity instanceof StartActivity);
        assertTrue(activity.findViewById(R.id.welcome_fragment_viewpager).isShown());
    }

    @Test
    public void theStartsFirstRequestCarriesTheDeviceId() throws Exception {
        List<String> devices = StartLauncher.store().devices;
        // devices is the backend's live list; its size before the start is the index where this
        // start's entry will land.
        int before = devices.size();
        StartLauncher.start();
        // Up to 100 rounds of 100 ms sleep plus 100 ms of looper time, about ten seconds, until an
        // entry arrives; if none does, get(before) fails with an index error.
        for (int i = 0; i < 100 && devices.size() <= before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(TextUtils.isEmpty(devices.get(before)));
    }

    /** With a book made of picked photos kept on the phone, at the next start Menu, My books shows the projects list, and no home page under it. */
    @Test
    public void myBooksShowsTheProjectsListWithoutTheHomePage() throws Exception {
        // The book is kept on the phone, so the following start finds it.
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(1);
        Activity home = StartLauncher.start();
        try {
            SigninActivityTest.tapDrawerRow(home, R.id.menu_mybooks_layout);
            // My books opens its own activity, built here from the intent the home screen started.
            Activity projects = Robolectric.buildActivity(WDMyProjectsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(projects.findViewById(R.id.book_list).isShown());
            View homePage = projects.findViewById(R.id.welcome_fragment_viewpager);
            // The projects screen either has no welcome pager or does not show it.
            assertTrue(homePage == null || !homePage.isShown());
        } finally {
            // The book database outlives this test; later tests start without the book.
            PhotoBookManager.getInstance().deleteBook(book.getBookId());
        }
    }

    /** Menu, FAQs and Menu, Contact us: the drawer adds each page over the home page; it hides it and takes the touches. */
    @Test
    public void drawerPagesCoverTheHomePage() {
        // Each row gets a fresh start, so the page opened for the first row does not lie over the
        // second.
        for (int row : new int[] {R.id.menu_faqs_layout, R.id.menu_contactus_layout}) {
            Activity home = StartLauncher.start();
            SigninActivityTest.tapDrawerRow(home, row);
            ViewGroup pages = home.findViewById(R.id.root_layout);
            // The page added last is the last child of root_layout.
            View page = pages.getChildAt(pages.getChildCount() - 1);
            assertTrue(page.isShown() && page.isClickable() && page.getBackground().getOpacity() == PixelFormat.OPAQUE);
        }
    }

    /**
     * The shop runs a promo overlay campaign: the launch answer brings it, and the home screen shows
     * it when the user comes back to it (its page with the promo code).
     */
    @Test
    public void promoOverlayShowsOnTheHomeScreen() throws Exception {
        // The register part of the backend's launch answer is changed in place, so every launch
        // after this carries the promo.
        Map<String, Object> register = Store.asMap(StartLauncher.store().launch.get("register"));
        register.put("promo_overlay_info", Json.obj("promo", "WELCOME20", "page", "services/inapp/promo_overlay.php",
                "start", "2020-01-01 00:00:00", "end", "2099-12-31 23:59:59"));
        try {
            // The first start sends the launch request; the second StartActivity is the screen the
            // user comes back to.
            StartLauncher.start();
            ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class).setup();
            // Polls for up to about ten seconds until the launch answer has reached
            // PromoOverlayManager.
            for (int i = 0; i < 100 && PromoOverlayManager.getInstance().getPromoInfo() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Stopping and restarting the screen is the return that makes it show the overlay.
            home.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();

            Dialog overlay = ShadowDialog.getLatestDialog();
            assertTrue(overlay.isShowing());
            // The overlay belongs to the screen that came back, not to the first start's.
            assertEquals(home.get(), overlay.getOwnerActivity());
            String page = shadowOf((WebView) overlay.findViewById(R.id.fragment_webview_web)).getLastLoadedUrl();
            // The property is joined straight to "services/..." here, so it ends in a slash; the
            // promo code follows as a query parameter.
            assertTrue(page, page.startsWith(System.getProperty("wrenda.server") + "services/inapp/promo_overlay.php?promo=WELCOME20"));
            // Closed, it no longer holds back Get started.
            overlay.findViewById(R.id.image_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(PromoOverlayManager.getInstance().isDialogShownOnStart());
        } finally {
            // Runs even when an assert fails, so later starts get neither the promo nor a kept
            // overlay.
            register.remove("promo_overlay_info");
            PromoOverlayManager.getInstance().clearPromo();
        }
    }

    @Test
    public void getStartedBeforeTheTemplatesArriveOpensTheNewBookOnceTheyDo() throws Exception {
        // A fresh install: no layout templates on the device and no library update under way (the
        // template manager outlives a test).
        PhotoBookManager.clearTemplates(false);
        LayoutTemplateManager.getInstance().isUpdating = false;
        // A first start: the backend has not answered yet (its handlers wait while the test holds
        // its data) when Get started is tapped.
        ActivityController<StartActivity> launcher;
        // The backend's handlers wait on the same Store, so while this block holds it no answer
        // can arrive, and Get started is tapped before any templates exist.
        synchronized (StartLauncher.store()) {
            launcher = StartLauncher.launcher();
            SelectPhotoActivityTest.tapGetStarted(launcher.get());
        }
        Activity home = launcher.get();

        // The loading dialog waits for the templates (the privacy prompt may show over it); then
        // the picker opens on the new book.
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        assertTrue(loading.isShowing());
        Intent[] picker = {null};
        // Polls for up to about ten seconds for the picker's intent, which comes only after the
        // backend has answered.
        for (int i = 0; i < 100 && picker[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            picker[0] = shadowOf(home).getNextStartedActivity();
        }
        // Placed before the asserts, so it runs whether or not they pass.
        SelectPhotoPicker.resetIsShown();
        assertEquals(SelectPhotoActivity.class.getName(), picker[0].getComponent().getClassName());
        assertFalse(loading.isShowing());
        // The new book's first page has a template, which shows the book was made after the
        // templates arrived.
        assertNotNull(PhotoBookManager.getInstance().getCurrentBook().getPages().get(0).getTemplate());
        // The user leaves the screen: while it is shown its wait goes on opening a new book with
        // each template restore (the template manager outlives a test, and later starts restore).
        launcher.pause().stop();
    }

    /**
     * The settings' country list and the sign-in screen the drawer opens show words: no text or
     * hint reads as a resource name (a Btn/Title/Tab/Txt... prefix and the name's words) or keeps
     * an unfilled placeholder.
     */
    @Test
    public void countryListAndSignInScreenReadAsWords() {
        Activity home = StartLauncher.start();
        // Clicks the drawer's Settings row directly and lets a second of looper time pass for the
        // page to open.
        home.findViewById(R.id.menu_settings_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = home.findViewById(R.id.about_list);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner countries = home.findViewById(R.id.setting_country_spinner);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < countries.getCount(); i++) {
            collectTexts(countries.getAdapter().getView(i, null, countries), texts);
        }
        // Each collected text ends with a newline, so these find whole country names, not parts of
        // longer texts.
        assertTrue(texts.toString(), texts.indexOf("United States\n") >= 0 && texts.indexOf("United Kingdom\n") >= 0);

        home.findViewById(R.id.menu_login_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent signin = shadowOf(home).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SigninActivity.class, signin).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Create account", ((TextView) screen.findViewById(R.id.btnCreateAccount)).getText().toString());
        assertEquals("Log in", ((TextView) screen.findViewById(R.id.btnSignIn)).getText().toString());
        // Adds the settings rows and the whole sign-in window to the countries' texts; every line
        // is then checked.
        collectTexts(list, texts);
        collectTexts(screen.getWindow().getDecorView(), texts);
        for (String text : texts.toString().split("\n")) {
            // (?s) lets "." cross line breaks within one text. The first pattern catches a listed
            // prefix, a space and a lower-case word, e.g. "Btn create account" but not "Create
            // account". The second catches %s, %d or a numbered form such as %1$s.
            assertFalse(text, text.matches("(?s)(Btn|Bnt|Button|Title|Tab|Txt|Menu|Edt|Tv|Ctrl|Country|Settings|About|bt) [a-z].*")
                    || text.matches("(?s).*%(\\d\\$)?[sd].*"));
        }
    }

    /** Appends each text and hint under the view, one a line. */
    private static void collectTexts(View view, StringBuilder texts) {
        // Depth first, in child order; a hint is added only when the view has one.
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
            if (((TextView) view).getHint() != null) {
                texts.append(((TextView) view).getHint()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
