/*
 * Drives the account screens under Robolectric against the backend StartLauncher starts once for
 * the class, whose store the tests seed and inspect. Helpers reach each screen as a user would:
 * they tap the drawer's Menu and a row, tap views found by their shown text, and build each next
 * activity from the intent the previous one started. The backend answers on other threads, so
 * waits advance the main looper in small steps with short real sleeps until a condition holds.
 * Tests reset the preference and system property they change.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivityTest;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Json;
import backend.Store;

/** Sign-up, log-in and log-out from the home drawer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    private static void idle(int millis) {
        // Advances the main looper's clock, running the posted and delayed tasks that fall due
        // within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper run while the backend answers on the network threads. */
    static void waitFor(BooleanSupplier done) {
        // Gives up after 200 rounds, about 20 seconds of looper time, without failing; the
        // assertions that follow then report the condition that never came true. The real sleep
        // gives the network threads time to answer.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the drawer's Menu button, then the row; the drawer handles a row tap 300 ms later. */
    public static void tapDrawerRow(Activity home, int row) {
        home.findViewById(R.id.welcome_drawer_button).performClick();
        // 500 ms lets the drawer open before its row is tapped; the 1000 ms afterwards covers the
        // row's delayed handling.
        idle(500);
        home.findViewById(row).performClick();
        idle(1000);
    }

    /** Taps the shown view of the activity's window that shows the text (an action item, a tab, a button). */
    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown view under root (a dialog's window, say) that shows the text. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        idle(500);
    }

    private static View find(View view, String text) {
        // Hidden views and everything under them are skipped, so a text on a gone layout or
        // unshown tab is never matched.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            // A text view that is not clickable is taken as the label of its parent, and the
            // parent is returned for the click instead.
            return view.isClickable() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so the first shown match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the activity the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the started screen is of another class. Otherwise the same intent builds the
        // activity through create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** From the start: Menu, Sign in. */
    private static SigninActivity openSignin(Activity home) {
        tapDrawerRow(home, R.id.menu_login_layout);
        return next(home, SigninActivity.class);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // An empty string when no dialog or message view exists lets callers apply contains while
        // waiting.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void signUpShowsItsFormSignsUpAndLogOutEndsTheSession() {
        Activity home = StartLauncher.start();
        SigninActivity signin = openSignin(home);
        // Sign up switches the screen to its account form. The height checks show the fields were
        // laid out, not merely present in the tree.
        tapText(signin, "Sign up");
        EditText firstName = signin.findViewById(R.id.edtFirstname);
        assertTrue(firstName.isShown() && firstName.getHeight() > 0 && signin.findViewById(R.id.btnCreateAccount).getHeight() > 0);
        firstName.setText("Ada");
        ((EditText) signin.findViewById(R.id.edtLastname)).setText("Lovelace");
        ((EditText) signin.findViewById(R.id.edtEmail)).setText("ada@example.com");
        ((EditText) signin.findViewById(R.id.edtPassword)).setText("engine42");
        tapText(signin, "Create account");
        // The screen finishes once the backend has answered the sign-up, and then the account and
        // session are checked in the store.
        waitFor(signin::isFinishing);

        assertTrue(AccountManager.hasLogin());
        // The store keys accounts by e-mail, so the typed address finds the new account.
        assertEquals("Ada", StartLauncher.store().accounts.get("ada@example.com").firstName);
        assertFalse(StartLauncher.store().sessions.isEmpty());

        // Account settings offers Log out in the action bar; it ends the backend's session.
        tapDrawerRow(home, R.id.menu_account_layout);
        // The drawer counts the one free book a new customer holds until the first order.
        assertEquals("1", ((TextView) home.findViewById(R.id.sliding_menu_remaining_count)).getText().toString());
        tapText(home, "Log out");
        // Waiting on the store's sessions rather than on app state confirms that the backend
        // itself ended the session.
        waitFor(() -> StartLauncher.store().sessions.isEmpty());
        assertTrue(StartLauncher.store().sessions.isEmpty());
        assertFalse(AccountManager.hasLogin());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheUserStaysSignedOut() {
        // The account goes straight into the store with the hash of a password other than the one
        // typed below.
        Store.Account account = new Store.Account();
        account.email = "grace@example.com";
        account.passwordHash = Store.hash("compiler1");
        account.clientId = "C900";
        account.inviteCode = "INVC900";
        StartLauncher.store().accounts.put(account.email, account);
        SigninActivity activity = openSignin(StartLauncher.start());
        ((EditText) activity.findViewById(R.id.edtEmail_login)).setText("grace@example.com");
        ((EditText) activity.findViewById(R.id.edtPassword_login)).setText("compiler2");
        activity.findViewById(R.id.btnSignIn).performClick();
        // Waits for the refusal dialog. The screen must stay open and the user signed out.
        waitFor(() -> latestDialogMessage().contains("password is not correct"));

        assertEquals("The e-mail address or password is not correct.", latestDialogMessage());
        assertFalse(AccountManager.hasLogin());
        assertFalse(activity.isFinishing());
    }

    /** The shop's password rules show as tips while the password is typed (its length rule only as the message). */
    @Test
    public void passwordTipsShowTheRulesTheTypedPasswordMeets() {
        // The launch data's preferences reach the app when it starts, so the rules are put in
        // before StartLauncher.start.
        Map<String, Object> preferences = Store.asMap(StartLauncher.store().launch.get("preferences"));
        preferences.put("passwordRequirement", Arrays.asList(Json.obj("rule", ".{8,}", "title", "Length", "required", "YES"),
                Json.obj("rule", ".*[a-z].*", "title", "Lowercase"), Json.obj("rule", ".*[0-9].*", "title", "Number")));
        try {
            Activity home = StartLauncher.start();
            // Goes on only once the app holds all three rules.
            waitFor(() -> DeveloperPreference.getPasswordRequirement() != null && DeveloperPreference.getPasswordRequirement().length() == 3);
            SigninActivity signin = openSignin(home);
            tapText(signin, "Sign up");
            ((EditText) signin.findViewById(R.id.edtPassword)).setText("ABCD1");

            View root = signin.getWindow().getDecorView();
            // ABCD1 has no lowercase letter, so the Lowercase tip turns red. Its digit meets the
            // Number rule, whose tip keeps the normal tip colour.
            assertEquals(signin.getResources().getColor(R.color.clrRed), ((TextView) WDMyProjectsActivityTest.find(root, "Lowercase")).getCurrentTextColor());
            assertEquals(signin.getResources().getColor(R.color.password_tip_txt), ((TextView) WDMyProjectsActivityTest.find(root, "Number")).getCurrentTextColor());
        } finally {
            // Empties the rules again so later tests sign up without them.
            preferences.put("passwordRequirement", new ArrayList<>());
        }
    }

    /** The Facebook and Google log-ins hand back RESULT_OK; each signs in with the account it names. */
    @Test
    public void facebookAndGoogleLogInSignIn() {
        String[][] logins = {{"Continue with Facebook", "fern@example.com"}, {"Continue with Google", "gus@example.com"}};
        try {
            for (String[] login : logins) {
                // Names the e-mail the log-in hands back in this round.
                System.setProperty("stubs.account.email", login[1]);
                Activity home = StartLauncher.start();
                SigninActivity signin = openSignin(home);
                tapText(signin, login[0]);
                // The log-in screen hands back what it was asked with, now granted.
                Intent request = shadowOf(signin).getNextStartedActivity();
                shadowOf(signin).receiveResult(request, Activity.RESULT_OK, request);
                waitFor(signin::isFinishing);

                assertTrue(login[0], AccountManager.hasLogin());
                assertEquals(login[1], AccountManager.getEmail());
                // The log-in also creates the named account in the backend's store.
                assertTrue(StartLauncher.store().accounts.containsKey(login[1]));
                // Logging out and waiting for the session to end lets the next round start signed
                // out.
                tapDrawerRow(home, R.id.menu_account_layout);
                tapText(home, "Log out");
                waitFor(() -> StartLauncher.store().sessions.isEmpty());
            }
        } finally {
            // Cleared even when an assertion fails, so no later test gets this account from the
            // property.
            System.clearProperty("stubs.account.email");
        }
    }

    /**
     * A Google sign-in that comes back without an account (it failed) takes the progress dialog
     * away and leaves the user signed out on the sign-in screen.
     */
    @Test
    public void failedGoogleSignInEndsTheProgress() {
        SigninActivity signin = openSignin(StartLauncher.start());
        tapText(signin, "Continue with Google");
        Intent request = shadowOf(signin).getNextStartedActivity();
        // An OK result whose intent carries no account data is handled as a failed sign-in.
        shadowOf(signin).receiveResult(request, Activity.RESULT_OK, new Intent());
        idle(1000);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AccountManager.hasLogin());
        assertFalse(signin.isFinishing());
    }

    /** Account settings changes the password of a signed-in account with no saved address, so no phone. */
    @Test
    public void accountSettingsChangesThePassword() throws Exception {
        WDPurchasedBookDetailActivityTest.signIn("pw@example.com");
        Activity home = StartLauncher.start();
        tapDrawerRow(home, R.id.menu_account_layout);
        ((EditText) home.findViewById(R.id.change_password_old)).setText("secret12");
        ((EditText) home.findViewById(R.id.change_password_new)).setText("lattice34");
        ((EditText) home.findViewById(R.id.change_password_confirm)).setText("lattice34");
        ShadowToast.reset();
        home.findViewById(R.id.change_password_save).performClick();
        // Waits for either the success toast or the form's error line, so a refusal ends the wait
        // at once rather than after the full timeout.
        waitFor(() -> ShadowToast.getLatestToast() != null || home.findViewById(R.id.change_password_error).isShown());
        // Signs out before the assertions, so the session ends even when one of them fails.
        AccountManager.logoutByUser();

        assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());
        // The backend's account now holds the hash of the new password.
        assertEquals(Store.hash("lattice34"), StartLauncher.store().accounts.get("pw@example.com").passwordHash);
    }

    @Test
    public void forgottenPasswordSendsTheResetOnlyForAKnownAddress() {
        Store.Account account = new Store.Account();
        account.email = "alan@example.com";
        account.passwordHash = Store.hash("enigma12");
        account.clientId = "C901";
        account.inviteCode = "INVC901";
        StartLauncher.store().accounts.put(account.email, account);
        SigninActivity signin = openSignin(StartLauncher.start());
        signin.findViewById(R.id.btnForgetPassword).performClick();
        // The forgot-password button must open its own screen, checked by class.
        FBYForgetPasswordViewController activity = next(signin, FBYForgetPasswordViewController.class);
        EditText email = activity.findViewById(R.id.forgetpassword_email);

        email.setText("nobody@example.com");
        activity.findViewById(R.id.forgetpassword_reset).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // An unknown address gets this toast and leaves the screen open.
        assertEquals("No account uses this e-mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        email.setText("alan@example.com");
        activity.findViewById(R.id.forgetpassword_reset).performClick();
        // For the known address the screen closes and the store's account gets a reset token.
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("We have sent you an e-mail to reset your password.", ShadowToast.getTextOfLatestToast());
        assertNotNull(account.resetToken);
    }
}
