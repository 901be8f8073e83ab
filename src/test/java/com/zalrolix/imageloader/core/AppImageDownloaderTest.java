/*
 * Checks that AppImageDownloader turns two kinds of image key into local files. A
 * "templatethumbnail:\\" key followed by a file name is read from the app's files folder. A
 * Dropbox thumbnail key is read from the file DropboxController's thumbnailFile gives for that
 * same key. A template file that is not on disk makes getStream throw FileNotFoundException.
 */
package com.zalrolix.imageloader.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
// The app's own Application class is not in the build yet.
@Config(application = Application.class)
public class AppImageDownloaderTest {

    /**
     * Reads the whole stream as UTF-8, and try-with-resources closes it even when the read fails.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readsTemplateFilesAndDropboxThumbnailsFromTheirFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file name matches the part of the template key after its prefix on the assertion
        // below.
        Files.write(new File(app.getFilesDir(), "layouttemplateThumbnail_5.png").toPath(), "template".getBytes(StandardCharsets.UTF_8));
        String dropboxKey = "dropboxthumbnail:\\/a/b.jpg/thumb-r1B.jpg";
        // The file is written where thumbnailFile puts this key, so the downloader's lookup for
        // the same key finds it.
        Files.write(DropboxController.sharedController().thumbnailFile(dropboxKey).toPath(), "dropbox".getBytes(StandardCharsets.UTF_8));

        AppImageDownloader downloader = new AppImageDownloader(app);

        assertEquals("template", read(downloader.getStream("templatethumbnail:\\layouttemplateThumbnail_5.png", null)));
        assertEquals("dropbox", read(downloader.getStream(dropboxKey, null)));
    }

    @Test(expected = FileNotFoundException.class)
    public void aTemplateFileNotDownloadedYetFailsTheLoad() throws Exception {
        new AppImageDownloader(RuntimeEnvironment.getApplication())
                .getStream("templatethumbnail:\\layouttemplateThumbnail_missing.png", null);
    }
}
