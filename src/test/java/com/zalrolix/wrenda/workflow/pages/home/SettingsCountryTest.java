/*
 * Robolectric tests of the settings page that the home screen's drawer opens: its country and
 * language spinners, and the sign-out row of a photo source. Each test starts the app through
 * StartLauncher against the shared backend. It reads the outcome back from AppPreferences and from
 * the activity's locale. The country is reset to the default after every test, because
 * CountryManager's shared manager outlives the test. chooseCountry follows the same path for other
 * tests that need a country chosen first.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.BaseCountryManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSource;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsCountryTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @After
    public void restoreDefaultCountry() {
        CountryManager.sharedManager().applyDefaultCountry();
    }

    /** Done keeps the chosen country; the settings page, added over the home page, is opaque and takes the touches. */
    @Test
    public void choosingCountryIsKeptAndApplied() {
        Activity activity = StartLauncher.start();
        SigninActivityTest.tapDrawerRow(activity, R.id.menu_settings_layout);
        ListView list = activity.findViewById(R.id.about_list);
        View page = (View) list.getParent();
        // The list's parent is the settings page; being clickable and opaque, it hides the home
        // page and keeps touches from reaching it.
        assertTrue(page.isClickable() && page.getBackground().getOpacity() == PixelFormat.OPAQUE);
        // A ListView creates only the rows in view; scrolling to the last row and idling lays out
        // the end of the list, where the spinner is then looked up.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner countries = activity.findViewById(R.id.setting_country_spinner);
        // Each country of the list shows its own name.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < countries.getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each position; the set drops
            // repeats, so equal sizes mean no two countries share a name.
            names.add(((TextView) countries.getAdapter().getView(i, null, countries)).getText().toString());
        }
        assertEquals(countries.getCount(), names.size());
        // Relies on the spinner listing the countries in the order of getCountryList.
        countries.setSelection(CountryManager.sharedManager().getCountryList().indexOf(BaseCountryManager.Country.COUNTRY_UK));

        SigninActivityTest.tapText(activity, "Done");

        // The preference keeps the two-letter ISO code, "GB" for the UK, and Locale.UK is English
        // in that country.
        assertEquals("GB", AppPreferences.instance().getString("APP_CURRENT_COUNTRY", ""));
        assertEquals(Locale.UK, activity.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void choosingLanguageKeepsCountry() {
        // The user chose Belgium (in Dutch) in the settings before.
        chooseCountry(StartLauncher.start(), "Belgium");
        // Choosing Belgium also set the language; this checks that before the language is changed.
        assertEquals("nl", AppPreferences.instance().getString("APP_CURRENT_LANGUAGE", ""));
        Activity activity = StartLauncher.start();
        SigninActivityTest.tapDrawerRow(activity, R.id.menu_settings_layout);
        ListView list = activity.findViewById(R.id.about_list);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner languages = null;
        // The country and language rows both carry the id setting_country_spinner; the loop keeps
        // the last one found among the visible rows, and that one is used as the language spinner.
        for (int i = 0; i < list.getChildCount(); i++) {
            Spinner spinner = list.getChildAt(i).findViewById(R.id.setting_country_spinner);
            languages = spinner != null ? spinner : languages;
        }
        // Position 1 must be the language the checks below expect, "fr".
        languages.setSelection(1);

        SigninActivityTest.tapText(activity, "Done");

        assertEquals("BE", AppPreferences.instance().getString("APP_CURRENT_COUNTRY", ""));
        assertEquals("fr", AppPreferences.instance().getString("APP_CURRENT_LANGUAGE", ""));
        // The locale joins the new language to the country that was kept, giving fr_BE.
        assertEquals(new Locale("fr", "BE"), activity.getResources().getConfiguration().getLocales().get(0));
    }

    /**
     * Signed in to OneDrive in the picker, the user scrolls the settings down to the end and back:
     * OneDrive's row (the eleventh, shown again in a recycled row) shows OneDrive, and its Sign out
     * signs out of OneDrive.
     */
    @Test
    public void sourceRowShownAgainAfterAScrollSignsOutOfItsSource() throws Exception {
        Activity home = StartLauncher.start();
        SelectPhotoActivityTest.tapGetStarted(home);
        ActivityController<SelectPhotoActivity> picker =
                Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Tapping the source's text starts its sign-in; waitFor lets the main looper run until the
        // status turns true.
        SigninActivityTest.tapText(picker.get(), "OneDrive");
        WDMyProjectsActivityTest.waitFor(OneDriveSource::getSignStatus);
        assertTrue(OneDriveSource.getSignStatus());
        // Back leaves the picker for the home screen.
        picker.get().onBackPressed();
        assertTrue(picker.get().isFinishing());
        // Takes the finishing picker through pause, stop and destroy, so it does not stay alive
        // under the home screen.
        picker.pause().stop().destroy();

        SigninActivityTest.tapDrawerRow(home, R.id.menu_settings_layout);
        ListView list = home.findViewById(R.id.about_list);
        // End, top, then row 11: the row views used at the end of the list come back for the top,
        // so row 11 is shown in a reused view.
        for (int position : new int[] {list.getCount() - 1, 0, 11}) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Child indexes count from the first visible row; with row 9 first in view, row 11 is
        // child 2.
        View oneDrive = list.getChildAt(11 - list.getFirstVisiblePosition());
        assertEquals("OneDrive", ((TextView) oneDrive.findViewById(R.id.item_header)).getText().toString());
        oneDrive.findViewById(R.id.ctrl_switch).performClick();
        WDMyProjectsActivityTest.waitFor(() -> !OneDriveSource.getSignStatus());
        assertFalse(OneDriveSource.getSignStatus());
    }

    /** From the home screen: Menu, Settings, the country of that name in the settings' list, Done. */
    public static void chooseCountry(Activity home, String name) {
        SigninActivityTest.tapDrawerRow(home, R.id.menu_settings_layout);
        ListView list = home.findViewById(R.id.about_list);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner countries = home.findViewById(R.id.setting_country_spinner);
        // Compares the text each row shows. If several rows match, the last one is chosen; if none
        // does, the selection stays as it was and Done still applies it.
        for (int i = 0; i < countries.getCount(); i++) {
            if (name.equals(((TextView) countries.getAdapter().getView(i, null, countries)).getText().toString())) {
                countries.setSelection(i);
            }
        }
        // Lets a selection callback posted to the main looper run before Done reads the choice.
        shadowOf(Looper.getMainLooper()).idle();
        SigninActivityTest.tapText(home, "Done");
    }
}
