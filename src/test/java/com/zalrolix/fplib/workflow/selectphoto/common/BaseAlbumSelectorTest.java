/*
 * Runs the photo picker against a backend that DesignPhotoBookTest starts once for the whole
 * class, and checks that a folder reopens scrolled to the photo picked in it. The test flings the
 * grid near its end and taps the last photo visible. It then backs out to the folder list, reopens
 * the folder and checks that the picked position is inside the visible range. Finally it confirms
 * Done so the book is made. Because the picker's shown flag is static and shared between tests, it
 * is reset after each one.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialogTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseAlbumSelectorTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** The picker's shown flag is static; a picker that was never stopped keeps it set. */
    @After
    public void forgetPicker() {
        SelectPhotoPicker.resetIsShown();
    }

    /**
     * The user drags the phone's folder of 40 photos up to its end and picks the last photo shown,
     * goes back to the folders with Back and opens the folder again: it opens at that photo.
     */
    @Test
    public void folderOpensAgainAtThePhotoLastPicked() throws Exception {
        Activity picker = SelectPhotoActivityTest.openPicker(0, 40);
        RecyclerView grid = picker.findViewById(R.id.photo_grid);
        long t = SystemClock.uptimeMillis();
        // Finger down at x=100, 10 px above the grid's bottom edge; every later event reuses t as
        // its down time so they form one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, grid.getHeight() - 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each 20 ms later and 200 px higher, carry the finger 2000 px up in 200
            // ms, fast enough to fling the list toward its end.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, grid.getHeight() - 10 - 200 * i, 0));
        }
        // The lift point is height-2010, the same spot as the last move (height-10-2000), so
        // lifting adds no distance and only ends the gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, grid.getHeight() - 2010, 0));
        // One second of looper time lets the fling settle before visible positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LinearLayoutManager layout = (LinearLayoutManager) grid.getLayoutManager();
        int picked = layout.findLastVisibleItemPosition();
        // Over 30 of the 40 positions shows the drag really reached near the end of the folder.
        assertTrue(picked > 30);
        grid.findViewHolderForLayoutPosition(picked).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        picker.onBackPressed();
        // The grid holding a view with albumNameText marks that it now shows folders rather than
        // photos.
        AddPagesDialogTest.waitFor(() -> grid.findViewById(R.id.albumNameText) != null);
        grid.getChildAt(0).performClick();
        // The folder rows must be gone and more than one photo laid out before the scroll position
        // means anything.
        AddPagesDialogTest.waitFor(() -> grid.findViewById(R.id.albumNameText) == null && grid.getChildCount() > 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A first visible position above 0 shows the folder did not simply reopen at its top.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertTrue(layout.findFirstVisibleItemPosition() <= picked && picked <= layout.findLastVisibleItemPosition());

        // Done and Finish make the book of the picked photo.
        SelectPhotoActivityTest.tapBarItem(picker, R.string.menu_done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time let the book work finish before the picker flag is reset in
        // the @After method.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
