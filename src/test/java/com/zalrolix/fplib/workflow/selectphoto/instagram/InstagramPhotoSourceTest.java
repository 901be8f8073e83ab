package com.zalrolix.fplib.workflow.selectphoto.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalPhotoSourceTest;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
// The app's own Application class is not in the build yet.
@Config(application = Application.class)
public class InstagramPhotoSourceTest {
    private BackendServer backend;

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
        LocalPhotoSourceTest.Recorder recorder = new LocalPhotoSourceTest.Recorder();

        InstagramPhotoSource source = new InstagramPhotoSource(recorder);
        source.canSelect(null, true);
        long end = System.currentTimeMillis() + 10000;
        while (!recorder.opened && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(recorder.opened);
        // Signed in, and no load runs once the album is open.
        assertTrue(source.isLoggedIn());
        assertFalse(source.isLoading());
        assertEquals(3, recorder.photos.size());
        assertEquals(backend.baseUrl() + "photo-api/files/Family/garden.png?from=instagram", recorder.photos.get(0).path);
    }
}
