/*
 * Starts the BackendServer on this machine and publishes its address in "wrenda.server". It then
 * builds StartActivity and follows each activity it starts until one stays, letting simulated
 * looper time pass between hops. Other test classes call startBackend and stopBackend from their
 * own class hooks and start() in between, so the server must be up before any launch; store()
 * gives them the server's data. The class's own test prints the final screen's visible view tree
 * and any dialog over it, and draws both into a PNG.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The start: through Robolectric, creates the application and the launcher activity as the
 * manifest joins them, with the backend stand-in running on this machine, lets the main looper
 * run, prints the visible screen's views and texts and writes a screenshot of the window.
 * Run: mvn -B -q test -Dtest=StartLauncher (README). StartTest starts the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    /**
     * Set by startBackend and read by store and stopBackend; it stays null until startBackend has
     * run.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        // Tests read this property back to build the URLs they expect.
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The backend stand-in's data, for tests that put in what a user already holds there. */
    public static backend.Store store() {
        return backend.store();
    }

    /** Creates the launcher activity, before any answer of the backend has arrived. */
    public static Activity launch() {
        return launcher().get();
    }

    /** The launcher activity's controller, created as launch() creates it, for a test that leaves the screen. */
    public static ActivityController<StartActivity> launcher() {
        // The device has free storage (Robolectric's StatFs reports none unless told).
        org.robolectric.shadows.ShadowStatFs.registerStats(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), 1_000_000, 500_000, 500_000);
        // and its external storage mounted (Robolectric's is not), so phone photos can upload.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // No looper time passes here, so no backend answer has been handled yet; start() does the
        // waiting.
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    /** Starts the launcher activity and follows the activities it starts until one stays. */
    public static Activity start() {
        Activity activity = launch();
        // Up to five hops. Each hop lets five seconds of looper time pass, so delayed messages
        // fire, then takes the activity the current one started, if any. If nothing was started,
        // the launcher itself is returned; a sixth started activity is not followed.
        for (int hop = 0; hop < 5; hop++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        // Gives the activity that stays the same five seconds to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent names its target class, which is loaded by name; a missing class is
            // rethrown as an unchecked IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root, "");
        // The bitmap has the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog the start shows (the privacy prompt) lies over the screen, in its middle.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog over the screen:");
            print(window, "");
            // Centres the dialog by moving the canvas half the leftover width and height; for
            // example, a 280-wide dialog on a 320-wide screen moves 20 pixels right.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Resolved against the working directory the tests run in.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view, String indent) {
        // Skips invisible and gone views together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with a positive id get a name, so NO_ID and negative ids print without one.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            // getResourceEntryName throws for an id that has no resource entry, such as one made
            // at run time; such views print without a name.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
