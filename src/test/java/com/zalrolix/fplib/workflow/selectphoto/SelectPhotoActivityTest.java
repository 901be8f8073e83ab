package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalPhotoSourceTest;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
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
    }

    /** A JPEG the camera wrote and its row in the phone's image table, which gives its size. */
    public static ContentValues cameraPhoto(File dir, long id, long size) throws Exception {
        File file = new File(dir, "IMG_" + id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media._ID, id);
        values.put(MediaStore.Images.Media.BUCKET_ID, "10");
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.WIDTH, 800);
        values.put(MediaStore.Images.Media.HEIGHT, 600);
        values.put(MediaStore.Images.Media.SIZE, String.valueOf(size > 0 ? size : file.length()));
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * id);
        return values;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A photo can be picked once its thumbnail shows; the image loader loads them on its threads. */
    private static void waitForThumbnails(RecyclerView grid) throws InterruptedException {
        for (int i = 0; i < 100 && !thumbnailsShown(grid); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean thumbnailsShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            BorderImageView image = grid.getChildAt(i).findViewById(R.id.image);
            if (image == null || !image.isCanSelected()) {
                return false;
            }
        }
        return grid.getChildCount() == 3;
    }

    /**
     * From the home screen, Get Started opens the picker on the phone's photos: one folder of
     * three, the one with tooLargeId (if any) listed as 60 MB. Returns the picker.
     */
    private static Activity openPicker(long tooLargeId) throws Exception {
        Activity home = DesignPhotoBookTest.startWithLibrary();
        LocalPhotoSourceTest.ImagesProvider images =
                Robolectric.setupContentProvider(LocalPhotoSourceTest.ImagesProvider.class, MediaStore.AUTHORITY);
        File camera = home.getExternalFilesDir("DCIM");
        for (long id = 1; id <= 3; id++) {
            images.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cameraPhoto(camera, id, id == tooLargeId ? 60L * 1024 * 1024 : 0));
        }
        shadowOf(home.getApplication()).grantPermissions(SelectPhotoFragment.PERMISSIONS);

        HomeFragment.startSelectPhoto((FragmentActivity) home);
        idle();
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, opened).setup().get();
        idle();
        RecyclerView grid = picker.findViewById(R.id.photo_grid);
        assertEquals("Camera", ((TextView) grid.findViewById(R.id.albumNameText)).getText().toString());
        assertEquals("3", ((TextView) grid.findViewById(R.id.albumCountText)).getText().toString());
        grid.getChildAt(0).performClick();
        idle();
        waitForThumbnails(grid);
        return picker;
    }

    @Test
    public void phonePhotosPickedOnTheGetStartedPickerMakeTheNewBook() throws Exception {
        Activity picker = openPicker(0);
        RecyclerView grid = picker.findViewById(R.id.photo_grid);
        assertEquals(3, grid.getAdapter().getItemCount());

        // The first and the last photo are picked; Done, then Finish in the leave dialog.
        grid.getChildAt(0).performClick();
        idle();
        grid.getChildAt(2).performClick();
        idle();
        shadowOf(picker).clickMenuItem(R.string.menu_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<String> picked = new ArrayList<>();
        for (CartItem item : PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems()) {
            picked.add(item.getPhotoId());
        }
        assertEquals(Arrays.asList("1", "3"), picked);
        assertTrue(picker.isFinishing());
        assertEquals(WDDesignPhotoBookActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoOverFiftyMegabytesIsRefusedWithTheTooLargeDialog() throws Exception {
        Activity picker = openPicker(3);
        RecyclerView grid = picker.findViewById(R.id.photo_grid);

        grid.getChildAt(2).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(picker.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_INFO),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems().isEmpty());
    }
}
