package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams String models (content:// and file:// addresses, or plain file paths) through the
 * context it was built with.
 */
public class ContextStreamLoader implements ModelLoaderFactory<String, InputStream> {
    private final Context context;

    public ContextStreamLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public InputStream open(String model) throws IOException {
        Uri uri = Uri.parse(model);
        if (uri.getScheme() == null) {
            return new FileInputStream(model);
        }
        return context.getContentResolver().openInputStream(uri);
    }
}
