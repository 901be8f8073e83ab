package com.zalrolix.fplib.workflow.selectphoto.snapfish;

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
public class SnapFishSourceTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @After
    public void stopBackend() {
        SnapFishSource.clearToken();
        System.clearProperty("wrenda.server");
        backend.stop();
    }

    @Test
    public void signInThroughTheCallbackAddressThenListsTheAlbumsOfTheServer() throws Exception {
        LocalPhotoSourceTest.Recorder recorder = new LocalPhotoSourceTest.Recorder();
        SnapFishSource source = new SnapFishSource(recorder);
        // Signed out, the sign-in page to open is the server's.
        assertTrue(source.getSourceName().startsWith(backend.baseUrl() + "photo-api/www.snapfish.com/oauth2/auth"));

        source.onSourceChanged(SnapFishSource.callbackUrl + "#access_token=token-1&token_type=bearer");
        assertTrue(source.isLoggedIn());

        assertTrue(source.supportsSearch());
        long end = System.currentTimeMillis() + 10000;
        while (!recorder.opened && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(recorder.opened);
        // Signed in, and no load runs once the albums are listed.
        assertFalse(source.isLoading());
        assertEquals(2, recorder.albums.size());
        assertEquals("Family", recorder.albums.get(0).name);
        assertEquals("Holiday", recorder.albums.get(1).name);
        // The cover is the first photo's thumbnail, fetched from the server too.
        assertTrue(recorder.albums.get(0).path.startsWith(backend.baseUrl() + "photo-api/tnl.snapfish.com/"));
    }
}
