/*
 * Runs the photo picker end to end, starting from the home screen's Get started. Photos come from
 * three places: image rows inserted into a content provider registered under the media authority,
 * a folder of files named by a system property, and the class-wide backend. The tests tap through
 * grids, tabs and the action bar and check what ends up in the current photo book. Waiting is done
 * by polling, which sleeps the test thread so loader threads can run and then idles the paused
 * main looper so posted UI work runs. cameraPhoto, openPicker, tapBarItem and tapGetStarted are
 * public and static for use by other tests.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalPhotoSourceTest;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishSource;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend is started once per class and shared by all tests.
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** The picker's shown flag is static; a picker that was never stopped keeps it set. */
    @After
    public void forgetPicker() {
        SelectPhotoPicker.resetIsShown();
        // The sign-in from the all-sources test would otherwise carry into the next test.
        AccountManager.logoutByUser();
        // The service token is cleared for the same reason.
        SnapFishSource.clearToken();
        // The albums folder property is removed so that a later test does not list another test's
        // photos.
        System.clearProperty("stubs.albums.dir");
    }

    /** A JPEG the camera wrote and its row in the phone's image table, which gives its size. */
    public static ContentValues cameraPhoto(File dir, long id, long size) throws Exception {
        // The file name comes from the id: id 2 gives IMG_2.jpg.
        File file = new File(dir, "IMG_" + id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 800 by 600 JPEG at quality 90 is written, so the image loader has something
            // it can decode into a thumbnail.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        // The row id is also the photo id that the book reports later, so "1" and "3" in the first
        // test are these ids.
        values.put(MediaStore.Images.Media._ID, id);
        // Every row shares one bucket id and the name "Camera", so the rows form a single folder.
        values.put(MediaStore.Images.Media.BUCKET_ID, "10");
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The width and height match the bitmap written above.
        values.put(MediaStore.Images.Media.WIDTH, 800);
        values.put(MediaStore.Images.Media.HEIGHT, 600);
        // A positive size replaces the real file length. openPicker passes 60 times 1024 times
        // 1024, which is 62,914,560 bytes. The value is stored as a string.
        values.put(MediaStore.Images.Media.SIZE, String.valueOf(size > 0 ? size : file.length()));
        // Dates taken are distinct and grow with the id: id 3 gives 3000 ms.
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * id);
        return values;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 5 seconds, running tasks that are due within
        // that time as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A photo can be picked once its thumbnail shows; the image loader loads them on its threads. */
    private static void waitForThumbnails(RecyclerView grid) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds. A timeout does not fail here; the
        // taps and assertions that follow fail instead.
        for (int i = 0; i < 100 && !thumbnailsShown(grid); i++) {
            // The real sleep lets the loader's threads finish, and the idle then delivers their
            // results on the main thread.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean thumbnailsShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            BorderImageView image = grid.getChildAt(i).findViewById(R.id.image);
            // Any child with no image view, or with an image not yet selectable, means the grid is
            // not ready.
            if (image == null || !image.isCanSelected()) {
                return false;
            }
        }
        // At least two children are needed, so an empty grid, which passes the loop above
        // trivially, does not count as ready.
        return grid.getChildCount() > 1;
    }

    /**
     * From the home screen, Get Started opens the picker on the phone's photos: one folder of
     * three, the one with tooLargeId (if any) listed as 60 MB. Returns the picker.
     */
    public static Activity openPicker(long tooLargeId) throws Exception {
        // The default folder holds three photos.
        return openPicker(tooLargeId, 3);
    }

    /** As openPicker, on a folder of that many photos. */
    public static Activity openPicker(long tooLargeId, int photos) throws Exception {
        Activity home = DesignPhotoBookTest.startWithLibrary();
        // Registered under MediaStore.AUTHORITY, so the picker's image queries reach these
        // inserted rows.
        LocalPhotoSourceTest.ImagesProvider images =
                Robolectric.setupContentProvider(LocalPhotoSourceTest.ImagesProvider.class, MediaStore.AUTHORITY);
        File camera = home.getExternalFilesDir("DCIM");
        for (long id = 1; id <= photos; id++) {
            // tooLargeId 3 makes the third row 60 MB while the others keep their real size. An id
            // of 0 matches no row, so then no photo is too large.
            images.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cameraPhoto(camera, id, id == tooLargeId ? 60L * 1024 * 1024 : 0));
        }
        // The permissions are granted first, so the picker does not stop at a permission request.
        shadowOf(home.getApplication()).grantPermissions(SelectPhotoFragment.PERMISSIONS);

        tapGetStarted(home);
        idle();
        // Get started only records its intent. The picker activity is then built from that intent
        // here.
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, opened).setup().get();
        idle();
        RecyclerView grid = picker.findViewById(R.id.photo_grid);
        // The grid first shows the folder, with the name and count taken from the provider's rows.
        assertEquals("Camera", ((TextView) grid.findViewById(R.id.albumNameText)).getText().toString());
        assertEquals(String.valueOf(photos), ((TextView) grid.findViewById(R.id.albumCountText)).getText().toString());
        // Tapping the folder row opens its photos.
        grid.getChildAt(0).performClick();
        idle();
        waitForThumbnails(grid);
        return picker;
    }

    /** A tap on the item that the picker's action bar shows with the title (Done, Continue, Add). */
    public static void tapBarItem(Activity picker, int title) {
        // The bar item is found as a view whose parent is an ActionMenuView and whose text is the
        // title. The cast assumes that every such view is a TextView.
        View item = DesignPhotoBookTest.find(picker.getWindow().getDecorView(), view -> view.getParent() instanceof ActionMenuView
                && picker.getString(title).contentEquals(((TextView) view).getText()));
        // The null check sits inside assertTrue, so a missing item fails as an assertion rather
        // than as a null dereference.
        assertTrue(item != null && item.isShown());
        item.performClick();
    }

    @Test
    public void phonePhotosPickedOnTheGetStartedPickerMakeTheNewBook() throws Exception {
        Activity picker = openPicker(0);
        RecyclerView grid = picker.findViewById(R.id.photo_grid);
        // After the folder opens, the adapter holds all three photos.
        assertEquals(3, grid.getAdapter().getItemCount());
        // The picker shows below its action bar, without the flow mode's Back, Confirm and Next.
        int[] tabsAt = new int[2];
        picker.findViewById(R.id.tab_indicator).getLocationInWindow(tabsAt);
        // The top of the tab strip must be at or below the action bar's height.
        assertTrue(tabsAt[1] >= picker.getActionBar().getHeight());
        assertFalse(picker.findViewById(R.id.back_button).isShown());

        // The first and the last photo are picked; Done, then Finish in the leave dialog.
        grid.getChildAt(0).performClick();
        idle();
        grid.getChildAt(2).performClick();
        idle();
        tapBarItem(picker, R.string.menu_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<String> picked = new ArrayList<>();
        for (CartItem item : PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems()) {
            picked.add(item.getPhotoId());
        }
        // Grid positions 0 and 2 are rows 1 and 3, listed in the order they were picked.
        assertEquals(Arrays.asList("1", "3"), picked);
        // The picker closes and the next started activity is the book designer.
        assertTrue(picker.isFinishing());
        assertEquals(WDDesignPhotoBookActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoOverFiftyMegabytesIsRefusedWithTheTooLargeDialog() throws Exception {
        // With openPicker(3), the photo at grid position 2 is the 60 MB one.
        Activity picker = openPicker(3);
        RecyclerView grid = picker.findViewById(R.id.photo_grid);

        grid.getChildAt(2).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected text is read from the app's string resource, so the check follows whatever
        // the resource holds.
        assertEquals(picker.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_INFO),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refused photo does not reach the book.
        assertTrue(PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().isEmpty());
    }

    /**
     * Uses the same polling as waitForThumbnails, with at most 100 rounds of 100 ms, for any
     * condition.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A tap on Get started: its row takes it, or the start area around it when the row has no listener. */
    public static void tapGetStarted(Activity home) {
        // Clicking a view that has no listener does nothing, so the tap falls back to the start
        // area that holds the row.
        View row = home.findViewById(com.zalrolix.wrendafr.R.id.getStarted);
        (row.hasOnClickListeners() ? row : home.findViewById(com.zalrolix.wrendafr.R.id.startinfo)).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and returns the first shown match, so hidden pager pages are
        // skipped.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Signs in to the shown tab's service as its sign-in screens do: Facebook's and Google's hand
     * the account back, Dropbox's browser page and the Instagram and Snapfish pages (the stand-in's)
     * send the user back to the app's address.
     */
    private static void signIn(ActivityController<SelectPhotoActivity> picker, View page) throws Exception {
        // A screen started for a result is answered with RESULT_OK, using its own intent as the
        // returned data.
        ShadowActivity.IntentForResult login = shadowOf(picker.get()).getNextStartedActivityForResult();
        if (login != null) {
            shadowOf(picker.get()).receiveResult(login.intent, Activity.RESULT_OK, login.intent);
        }
        // Drains every activity the application started, but acts only on the Dropbox auth one.
        for (Intent started; (started = shadowOf(picker.get().getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(AuthActivity.class.getName())) {
                ActivityController<AuthActivity> dropbox = Robolectric.buildActivity(AuthActivity.class, started).setup();
                // The page the auth activity opened carries a state value, and the return address
                // sent back below echoes it.
                Uri dropboxPage = shadowOf(dropbox.get()).getNextStartedActivity().getData();
                dropbox.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-wrenda-photo-picker://1/connect?oauth_token=oauth2:"
                        + "&oauth_token_secret=dropbox-token&uid=7&state=" + dropboxPage.getQueryParameter("state"))));
                // Pausing and resuming gives the picker the lifecycle pass it goes through when
                // the user returns from the browser.
                picker.pause().resume();
            }
        }
        // Sources that sign in inside the page use a WebView. Without one, the url is null and
        // nothing more is done.
        WebView web = find(page, WebView.class);
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (url != null && url.startsWith("http")) {
            HttpURLConnection signInPage = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the Location header, the address to return to, can be
            // read.
            signInPage.setInstanceFollowRedirects(false);
            String back = signInPage.getHeaderField("Location");
            // If the client does not take over that address, onPageFinished is given it instead,
            // as if the page had loaded.
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back)) {
                shadowOf(web).getWebViewClient().onPageFinished(web, back);
            }
        }
    }

    /** The shown grid of the page (of its shown inner page) once it lists something, or null. */
    private static RecyclerView grid(View view) {
        // Only a shown grid that already has children is returned, so the result stays null until
        // something is listed, which waitFor relies on.
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() > 0) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Works like thumbnailsShown but also accepts null, because grid(page) is null until something
     * is listed.
     */
    private static boolean selectable(RecyclerView grid) {
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            BorderImageView image = grid.getChildAt(i).findViewById(R.id.image);
            if (image == null || !image.isCanSelected()) {
                return false;
            }
        }
        return grid != null && grid.getChildCount() > 1;
    }

    @Test
    public void aDriveFolderNamedBeetrootOpensWithItsPhotos() throws Exception {
        // The user's Drive holds one folder, "Beetroot", of two photos.
        File drive = Files.createTempDirectory("drive").toFile();
        File beetroot = new File(drive, "Beetroot");
        assertTrue(beetroot.mkdir());
        for (String name : new String[]{"beach", "sunset"}) {
            // Copies the two PNGs from the repository's Holiday folder into Beetroot under the
            // same names.
            Files.copy(new File("stubs/backend/photos/Holiday/" + name + ".png").toPath(), new File(beetroot, name + ".png").toPath());
        }
        // The property is set before the home screen starts and is read when the Drive tab lists
        // its folders.
        System.setProperty("stubs.albums.dir", drive.getAbsolutePath());
        Activity home = DesignPhotoBookTest.startWithLibrary();
        shadowOf(home.getApplication()).grantPermissions(SelectPhotoFragment.PERMISSIONS);
        tapGetStarted(home);
        idle();
        ActivityController<SelectPhotoActivity> picker =
                Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();

        Fragment main = picker.get().getSupportFragmentManager().getFragments().get(0);
        FPTabPageIndicator tabs = picker.get().findViewById(R.id.tab_indicator);
        int t = 0;
        // The Drive tab's index is found by its label, and that index also names its page fragment
        // below.
        while (!"Drive".contentEquals(tabs.getTextViewByIndex(t).getText())) {
            t++;
        }
        tabs.getTextViewByIndex(t).performClick();
        idle();
        // "android:switcher:" followed by the pager id and the position is the tag
        // FragmentPagerAdapter gives its page fragments.
        View page = main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + t).getView();
        signIn(picker, page);
        // Waits until album rows, not just any grid, are listed.
        waitFor(() -> grid(page) != null && grid(page).findViewById(R.id.albumNameText) != null);
        RecyclerView albums = grid(page);
        for (int i = 0; i < albums.getChildCount(); i++) {
            TextView name = albums.getChildAt(i).findViewById(R.id.albumNameText);
            if (name != null && "Beetroot".contentEquals(name.getText())) {
                // Taps every row named Beetroot, without stopping at the first match.
                albums.getChildAt(i).performClick();
            }
        }
        // The folder opens on its two photos, and the user picks one.
        waitFor(() -> selectable(grid(page)));
        assertTrue(selectable(grid(page)));
        assertEquals(2, grid(page).getAdapter().getItemCount());
        grid(page).getChildAt(0).performClick();
        // The photo reaches the book asynchronously, so the test waits for the count to reach 1.
        waitFor(() -> PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().size() == 1);
        assertEquals(1, PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().size());
    }

    @Test
    public void twoPhotosOfEverySourceGoIntoOneNewBook() throws Exception {
        // The user's phone photos, online albums (the stand-ins' folder) and two photos kept in the
        // shop's albums of the signed-in user.
        Activity home = DesignPhotoBookTest.startWithLibrary();
        LocalPhotoSourceTest.ImagesProvider images =
                Robolectric.setupContentProvider(LocalPhotoSourceTest.ImagesProvider.class, MediaStore.AUTHORITY);
        // Three camera photos at their real size, so none is refused.
        for (long id = 1; id <= 3; id++) {
            images.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cameraPhoto(home.getExternalFilesDir("DCIM"), id, 0));
        }
        shadowOf(home.getApplication()).grantPermissions(SelectPhotoFragment.PERMISSIONS);
        // Points the album listings at the repository's photo folder, which holds the Holiday
        // album.
        System.setProperty("stubs.albums.dir", new File("stubs/backend/photos").getAbsolutePath());
        // The user signs up on the sign-up form of the drawer's Sign in.
        SigninActivityTest.tapDrawerRow(home, com.zalrolix.wrendafr.R.id.menu_login_layout);
        Activity signin = Robolectric.buildActivity(SigninActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SigninActivityTest.tapText(signin, "Sign up");
        // The values line up with the fields array below: first name, last name, email, password.
        String[] form = {"Ada", "Lovelace", "ada@example.com", "engine42"};
        int[] fields = {com.zalrolix.wrendafr.R.id.edtFirstname, com.zalrolix.wrendafr.R.id.edtLastname,
                com.zalrolix.wrendafr.R.id.edtEmail, com.zalrolix.wrendafr.R.id.edtPassword};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signin.findViewById(fields[i])).setText(form[i]);
        }
        SigninActivityTest.tapText(signin, "Create account");
        // Each photo's bytes go into photoData and its record into photos, with the url built from
        // the wrenda.server property and cart C1. This gives the shop's album tab a "Cart C1"
        // album.
        for (String name : new String[]{"beach", "sunset"}) {
            StartLauncher.store().photoData.put(name, Files.readAllBytes(new File("stubs/backend/photos/Holiday/" + name + ".png").toPath()));
            Map<String, Object> kept = new LinkedHashMap<>();
            kept.put("photo_id", name);
            kept.put("url", System.getProperty("wrenda.server") + "photos/" + name);
            kept.put("cartID", "C1");
            kept.put("datetime", "2024-06-01 10:00:00");
            StartLauncher.store().photos.put(name, kept);
        }
        // Waits until sign-up has closed its screen and DeveloperPreference reports ready.
        waitFor(() -> signin.isFinishing() && DeveloperPreference.isReady());

        tapGetStarted(home);
        idle();
        ActivityController<SelectPhotoActivity> picker =
                Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        // Done before any photo is picked only says what to do.
        tapBarItem(picker.get(), R.string.menu_done);
        // With nothing picked, Done only shows the hint toast and the picker stays open.
        assertEquals(picker.get().getString(R.string.select_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.get().isFinishing());

        Fragment main = picker.get().getSupportFragmentManager().getFragments().get(0);
        FPTabPageIndicator tabs = picker.get().findViewById(R.id.tab_indicator);
        List<String> sources = new ArrayList<>();
        // Walks the tabs until getTextViewByIndex returns null past the last one.
        for (int t = 0; tabs.getTextViewByIndex(t) != null; t++) {
            sources.add(tabs.getTextViewByIndex(t).getText().toString());
            tabs.getTextViewByIndex(t).performClick();
            idle();
            View page = main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + t).getView();
            signIn(picker, page);
            waitFor(() -> grid(page) != null);
            // Where the source lists albums, the one with two or more photos opens.
            RecyclerView albums = grid(page);
            for (int i = albums.getChildCount() - 1; i >= 0; i--) {
                TextView name = albums.getChildAt(i).findViewById(R.id.albumNameText);
                // Opens only albums named Camera, Holiday or Cart C1, each of which holds at least
                // two photos.
                if (name != null && Arrays.asList("Camera", "Holiday", "Cart C1").contains(name.getText().toString())) {
                    albums.getChildAt(i).performClick();
                    waitFor(() -> selectable(grid(page)));
                }
            }
            waitFor(() -> selectable(grid(page)));
            // Picks the first two items, waiting after each tap until the count grows so that the
            // taps do not overlap.
            for (int i = 0; i < 2; i++) {
                // The count is taken before the tap as a final local, so the lambda can compare
                // against it.
                int picked = PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().size();
                grid(page).getChildAt(i).performClick();
                waitFor(() -> PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().size() > picked);
            }
            // This is a running check: after the third tab the book holds 6 photos. The message
            // lists the tabs visited so far.
            assertEquals(sources.toString(), 2 * sources.size(), PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().size());
        }
        // The nine tab labels, in the order the strip shows them.
        assertEquals(Arrays.asList("Photos", "Facebook", "Instagram", "Dropbox", "FreePrints", "Drive", "OneDrive",
                "Google Photos", "Snapfish"), sources);

        tapBarItem(picker.get(), R.string.menu_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Set<Object> from = new HashSet<>();
        for (CartItem item : PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems()) {
            from.add(item.getPhotoSource());
        }
        // The 18 photos come from 9 distinct sources, because each tab's two photos share one
        // source value.
        assertEquals(9, from.size());
        // Confirming the leave dialog starts the book designer.
        assertEquals(WDDesignPhotoBookActivity.class.getName(),
                shadowOf(picker.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
