/*
 * Adds two local key schemes to the Universal Image Loader downloader: Dropbox thumbnail keys
 * resolve to a file through DropboxController, template keys to a file path, and both are opened
 * as plain file streams. Anything else, null included, goes to the base downloader.
 */
package com.zalrolix.imageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The loader's downloader for the app's own keys: "dropboxthumbnail:\..." is a Dropbox thumbnail
 * in DropboxController's cache, "templatethumbnail:\..." a layout template file the template
 * download saved in the app's files. Every other address goes the loader's usual way.
 */
public class AppImageDownloader extends BaseImageDownloader {
    static final String DROPBOX_THUMBNAIL = "dropboxthumbnail:";
    static final String TEMPLATE_THUMBNAIL = "templatethumbnail:";

    public AppImageDownloader(Context context) {
        super(context);
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        if (imageUri != null && imageUri.startsWith(DROPBOX_THUMBNAIL)) {
            // The whole key, prefix included, is handed to thumbnailFile().
            return open(DropboxController.sharedController().thumbnailFile(imageUri));
        }
        if (imageUri != null && imageUri.startsWith(TEMPLATE_THUMBNAIL)) {
            String name = imageUri.substring(TEMPLATE_THUMBNAIL.length());
            // One leading backslash after the prefix is dropped, e.g.
            // "templatethumbnail:\layouts/a.png" leaves "layouts/a.png", which is then opened
            // under the app's files directory.
            if (name.startsWith("\\")) {
                name = name.substring(1);
            }
            // A name starting with the separator is taken as an absolute path; any other name is
            // relative to getFilesDir().
            File file = name.startsWith(File.separator) ? new File(name) : new File(context.getFilesDir(), name);
            return open(file);
        }
        return super.getStream(imageUri, extra);
    }

    private static InputStream open(File file) throws IOException {
        // A missing file or a directory fails with FileNotFoundException naming the path, instead
        // of giving an empty stream.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new FileInputStream(file);
    }
}
