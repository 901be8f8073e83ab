/*
 * Sends deep links through DeepLinkWatchDogActivity and checks which screen the app opens for each
 * jump value. The open helper needs the watchdog to finish itself and forward its intent to
 * StartActivity. It then builds StartActivity with that intent and idles the main looper, so the
 * start screen has routed the link before the test reads its next started activity. The backend is
 * started once for the class, so every test shares its state.
 */
package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * The backend runs for the whole class and is stopped once after the last test.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** Opens the link as the system does (through the watchdog) and returns the start screen it forwards to. */
    private static Activity open(String link) {
        // setup() runs create, start and resume, which is enough for the watchdog to forward the
        // link and finish.
        Activity watchDog = Robolectric.buildActivity(DeepLinkWatchDogActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(watchDog.isFinishing());
        Intent forwarded = shadowOf(watchDog).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), forwarded.getComponent().getClassName());
        // StartActivity is built with the forwarded intent, so the jump parameter reaches it as
        // the system would deliver it.
        Activity start = Robolectric.buildActivity(StartActivity.class, forwarded).setup().get();
        // Five seconds of main looper time lets the start screen's posted and delayed work run
        // before the caller inspects what it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return start;
    }

    @Test
    public void myBooksLinkOpensMyProjects() {
        // This test uses the wrenda scheme and the others use wrendaapp; both are expected to
        // route.
        Intent opened = shadowOf(open("wrenda://open?jump=my_books")).getNextStartedActivity();
        assertEquals(WDMyProjectsActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Signed out, a link to a tab of my books asks for the sign-in first, which then forwards to the projects page; its screen lays out its terms. */
    @Test
    public void signedOutMyBooksTabLinkOpensSignInFirst() {
        // The text after the bar names the tab. Because the user is signed out, the app opens
        // SigninActivity and passes a ForwardPage extra that names the page to open after sign-in.
        Intent opened = shadowOf(open("wrendaapp://open?jump=my_books|inprogress")).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("WDMyProjectsActivity", opened.getStringExtra("ForwardPage"));
        Activity signin = Robolectric.buildActivity(SigninActivity.class, opened).setup().get();
        // One second of looper time lets the sign-in screen lay out, so isShown reflects the final
        // layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(signin.findViewById(R.id.btnCreateAccount).isShown());
    }

    /** A social book link opens the photo picker on its source's tab, not on the phone's photos. */
    @Test
    public void instagramBookLinkOpensThePickerOnInstagram() throws Exception {
        DesignPhotoBookTest.startWithLibrary();
        Intent opened = shadowOf(open("wrendaapp://open?jump=social_book|instagram")).getNextStartedActivity();
        // The picker is built from the intent the start screen launched, so its extras decide
        // which tab opens first.
        ActivityController<SelectPhotoActivity> picker = Robolectric.buildActivity(SelectPhotoActivity.class, opened).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pages = picker.get().findViewById(R.id.view_pager);
        // The indicator's tab is looked up by the pager's current item, so both its label and its
        // selected state show which source is on screen.
        TextView tab = ((FPTabPageIndicator) picker.get().findViewById(R.id.tab_indicator)).getTextViewByIndex(pages.getCurrentItem());
        assertEquals("Instagram", tab.getText().toString());
        assertTrue(tab.isSelected());
        // The picker is paused and stopped before the test ends.
        picker.pause().stop();
    }

    @Test
    public void unknownLinkOnlyStartsTheApp() {
        Activity start = open("wrendaapp://open?jump=nowhere");
        // An unknown jump value starts nothing, and the start screen stays open.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
    }
}
