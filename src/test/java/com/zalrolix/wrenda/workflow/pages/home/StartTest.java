package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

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
        assertTrue(activity instanceof StartActivity);
        assertTrue(activity.findViewById(R.id.welcome_fragment_viewpager).isShown());
    }

    @Test
    public void theStartsFirstRequestCarriesTheDeviceId() throws Exception {
        List<String> devices = StartLauncher.store().devices;
        int before = devices.size();
        StartLauncher.start();
        for (int i = 0; i < 100 && devices.size() <= before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(TextUtils.isEmpty(devices.get(before)));
    }

    /**
     * The settings' country list and the sign-in screen the drawer opens show words: no text or
     * hint reads as a resource name (a Btn/Title/Tab/Txt... prefix and the name's words) or keeps
     * an unfilled placeholder.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void countryListAndSignInScreenReadAsWords() {
        Activity home = StartLauncher.start();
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
        assertTrue(texts.toString(), texts.indexOf("United States\n") >= 0 && texts.indexOf("United Kingdom\n") >= 0);

        home.findViewById(R.id.menu_login_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent signin = shadowOf(home).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SigninActivity.class, signin).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Create account", ((TextView) screen.findViewById(R.id.btnCreateAccount)).getText().toString());
        assertEquals("Sign in", ((TextView) screen.findViewById(R.id.btnSignIn)).getText().toString());
        collectTexts(list, texts);
        collectTexts(screen.getWindow().getDecorView(), texts);
        for (String text : texts.toString().split("\n")) {
            assertFalse(text, text.matches("(?s)(Btn|Bnt|Button|Title|Tab|Txt|Menu|Edt|Tv|Ctrl|Country|Settings|About|bt) [a-z].*")
                    || text.matches("(?s).*%(\\d\\$)?[sd].*"));
        }
    }

    /** Appends each text and hint under the view, one a line. */
    private static void collectTexts(View view, StringBuilder texts) {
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
