package com.zalrolix.fplib.workflow.selectphoto.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalrolix.fplib.workflow.selectphoto.local.LocalPhotoSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The app's own Application class is not in the build yet.
@Config(application = Application.class)
public class BaseAlbumSelectorTest {

    @Test
    public void rememberedScrollPositionSurvivesBeingSavedToPreferences() {
        Album album = new Album();
        album.id = "10";
        album.name = "Camera";
        album.from = PhotoSource.Local;
        // As the picker page does: the album carries its position when it is remembered.
        album.latestPosition = 42;
        new LocalPhotoSource(null).rememberPosition(album, PhotoSource.Local, 42);

        // Saving empties the in-memory lists, so the next selector reads the albums back.
        BaseAlbumSelector.saveAllSelectedAlbumsToPersitData();
        LocalPhotoSource next = new LocalPhotoSource(null);
        next.getAlbums();

        Album same = new Album();
        same.id = "10";
        same.from = PhotoSource.Local;
        assertEquals(42, next.getLatestPosition(same, PhotoSource.Local));
    }
}
