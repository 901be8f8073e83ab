package com.zalrolix.fplib.workflow.selectphoto.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;

import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The app's own Application class is not in the build yet.
@Config(application = Application.class)
public class InstagramPhotoSourceTest {
    private BackendServer backend;

    private static class Recorder implements PhotoSelectionListener {
        final List<Photo> photos = new ArrayList<>();
        boolean opened;

        @Override
        public void onPhotoSelected(Album album, Photo photo) {
            photos.add(photo);
        }

        @Override
        public boolean shouldOpenAlbum(Album selectedAlbum) {
            opened = true;
            return true;
        }

        @Override
        public void onAlbumChanged(Album album) {
        }

        @Override
        public void onShowProgress() {
        }

        @Override
        public void onHideProgress() {
        }

        @Override
        public void onNoPhotos() {
        }

        @Override
        public void onFolderChanged() {
        }

        @Override
        public void onLoadError() {
        }
    }

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @After
    public void stopBackend() {
        InstagramPhotoSource.saveToken(null);
        System.clearProperty("wrenda.server");
        backend.stop();
    }

    @Test
    public void aSignedInUserGetsTheMediaOfTheServerOneByOneThenTheAlbumOpens() throws Exception {
        InstagramPhotoSource.saveToken("token-1");
        Recorder recorder = new Recorder();

        new InstagramPhotoSource(recorder).canSelect(null, true);
        long end = System.currentTimeMillis() + 10000;
        while (!recorder.opened && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(recorder.opened);
        assertEquals(3, recorder.photos.size());
        assertEquals(backend.baseUrl() + "photo-api/files/Family/garden.png", recorder.photos.get(0).path);
    }
}
