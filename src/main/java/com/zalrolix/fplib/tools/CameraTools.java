package com.zalrolix.fplib.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app into the pictures folder and tells the media scanner about it.
 */
public class CameraTools {
    protected CameraTools() {
    }

    /**
     * Starts the camera for a new file named from the base name and the time, in a folder of the
     * pictures directory; returns the file's path, or null when no camera app is there.
     */
    public static String openCamera(Fragment fragment, String directoryName, String fileNameBase, int requestCode) {
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), directoryName);
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(directory, fileNameBase + "_" + stamp + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".photoBookProvider", file));
        fragment.startActivityForResult(intent, requestCode);
        return file.getAbsolutePath();
    }

    public static void scanMedia(Context context, File file) {
        if (context != null && file != null) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }
}
