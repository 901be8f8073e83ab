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
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;

/** Sign-up and log-in on the sign-in screen, after a launch, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SigninActivityTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        System.clearProperty("wrenda.server");
        backend.stop();
    }

    /** Launches the app (install id and country), then opens the sign-in screen. */
    private static SigninActivity openSignin() {
        Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Lets the main looper run while the backend answers on the network threads. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void signUpCreatesTheAccountAndSignsInUntilSignOut() {
        SigninActivity activity = openSignin();
        ((EditText) activity.findViewById(R.id.edtFirstname)).setText("Ada");
        ((EditText) activity.findViewById(R.id.edtLastname)).setText("Lovelace");
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("ada@example.com");
        ((EditText) activity.findViewById(R.id.edtPassword)).setText("engine42");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertTrue(AccountManager.hasLogin());
        assertEquals("Ada", backend.store().accounts.get("ada@example.com").firstName);

        AccountManager.logoutByUser();
        waitFor(() -> backend.store().sessions.isEmpty());
        assertTrue(backend.store().sessions.isEmpty());
        assertFalse(AccountManager.hasLogin());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheUserStaysSignedOut() {
        Store.Account account = new Store.Account();
        account.email = "grace@example.com";
        account.passwordHash = Store.hash("compiler1");
        account.clientId = "C900";
        account.inviteCode = "INVC900";
        backend.store().accounts.put(account.email, account);
        SigninActivity activity = openSignin();
        activity.selectPage(1);
        ((EditText) activity.findViewById(R.id.edtEmail_login)).setText("grace@example.com");
        ((EditText) activity.findViewById(R.id.edtPassword_login)).setText("compiler2");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> latestDialogMessage().contains("password is not correct"));

        assertEquals("The e-mail address or password is not correct.", latestDialogMessage());
        assertFalse(AccountManager.hasLogin());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgottenPasswordSendsTheResetOnlyForAKnownAddress() {
        Store.Account account = new Store.Account();
        account.email = "alan@example.com";
        account.passwordHash = Store.hash("enigma12");
        account.clientId = "C901";
        account.inviteCode = "INVC901";
        backend.store().accounts.put(account.email, account);
        SigninActivity signin = openSignin();
        signin.selectPage(1);
        signin.findViewById(R.id.btnForgetPassword).performClick();
        Intent next = shadowOf(signin).getNextStartedActivity();
        FBYForgetPasswordViewController activity = Robolectric.buildActivity(FBYForgetPasswordViewController.class, next).setup().get();
        EditText email = activity.findViewById(R.id.forgetpassword_email);

        email.setText("nobody@example.com");
        activity.findViewById(R.id.forgetpassword_reset).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No account uses this e-mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        email.setText("alan@example.com");
        activity.findViewById(R.id.forgetpassword_reset).performClick();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("We have sent you an e-mail to reset your password.", ShadowToast.getTextOfLatestToast());
        assertNotNull(account.resetToken);
    }
}
