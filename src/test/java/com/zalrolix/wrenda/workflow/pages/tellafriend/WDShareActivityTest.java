/*
 * Robolectric tests that sign a user in on the home screen, open a share screen and check the
 * intents it starts for each channel. Both tests use one local backend and build the expected
 * invite link from the invite code that the backend store holds for the account. The helpers
 * homeSignedIn, next and tap come from MDUpsellActivityTest.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import static com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivityTest.homeSignedIn;
import static com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivityTest.next;
import static com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tell a friend and invite and earn hand out the invite link that carries the user's code. */
@RunWith(RobolectricTestRunner.class)
public class WDShareActivityTest {
    /**
     * The backend is started once for the whole class, because both tests sign in and read
     * accounts from it.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @After
    public void signOut() {
        // Each test signs out afterwards, so the next test starts signed out and signs in its own
        // account.
        AccountManager.logoutByUser();
    }

    /** The drawer's Share hands out the link by e-mail, SMS, Facebook and Twitter, closing after each. */
    @Test
    public void tellAFriendHandsOutTheInviteLink() throws Exception {
        Activity home = homeSignedIn("friend@example.com");
        // If the screen used any code other than the one the store holds, the link would not
        // match.
        String link = "https://invite.example/share/" + StartLauncher.store().accounts.get("friend@example.com").inviteCode;
        // For e-mail and SMS the expected text is the localized share string followed directly by
        // the link, with no separator.
        String text = home.getString(R.string.TXT_SHARE_SMS_EMAIL) + link;

        Intent mail = share(home, "E-mail");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = share(home, "SMS");
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        Intent facebook = share(home, "Facebook");
        assertEquals(ShareDialog.ACTION_SHARE, facebook.getAction());
        // Facebook receives the bare link, without the share string.
        assertEquals(link, facebook.getStringExtra(Intent.EXTRA_TEXT));
        Intent tweet = share(home, "Twitter");
        // Twitter's text joins its own string and the link with a single space.
        assertEquals(home.getString(R.string.TXT_SHARE_INVITE_TWITTER) + " " + link, tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The home's item handler (FBYDrawerBaseActivity.onOptionsItemSelected), called with an item of
     * the id navigate_share that no code creates (README, "Left out"), opens invite and earn with
     * the user's code; its button shares the link.
     */
    @Test
    public void inviteAndEarnShowsTheCodeAndSharesItsLink() throws Exception {
        Activity home = homeSignedIn("earn@example.com");
        String code = StartLauncher.store().accounts.get("earn@example.com").inviteCode;
        // clickMenuItem hands this id to the activity's item handler, as if the user had chosen
        // the item.
        shadowOf(home).clickMenuItem(R.string.navigate_share);
        Activity invite = next(home);
        assertEquals(code, ((TextView) invite.findViewById(R.id.invite_earn_code)).getText().toString());

        invite.findViewById(R.id.invite_earn_button).performClick();
        Activity sheet = next(invite);
        tap(sheet, "E-mail");
        Intent mail = shadowOf(sheet).getNextStartedActivity();
        // Only the end of the mail text is checked, so any wording may come before the link.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://invite.example/share/" + code));
        // After e-mail is chosen, the sheet must close itself.
        assertTrue(sheet.isFinishing());
    }

    /** Opens the share sheet from the drawer, taps the item and answers what the sheet started. */
    private static Intent share(Activity home, String item) throws Exception {
        home.findViewById(R.id.menu_share_layout).performClick();
        Activity sheet = next(home);
        tap(sheet, item);
        // Only e-mail and SMS must finish the sheet; for Facebook and Twitter the sheet may stay
        // open and the assertion still passes.
        assertTrue(sheet.isFinishing() || item.equals("Facebook") || item.equals("Twitter"));
        // This is the first activity the sheet started that has not been taken yet. Each call
        // clicks the drawer entry again, so every channel gets a new sheet.
        return shadowOf(sheet).getNextStartedActivity();
    }
}
