/*
 * Decodes a photo from a file path, content URI, web URL or Dropbox path into a small RGB_565
 * bitmap, runs android.media.FaceDetector over it and turns each hit into a WDFace box in
 * fractions of the decoded size. detect drives the path: decode opens the source twice (once for
 * bounds, once for pixels), findFaces runs, and the result is stored in a map keyed by photo path
 * that getCachedResult reads. init must be called first for content URIs to open. Without a
 * context they reach the FileInputStream branch, which fails, so detect returns null. Only the map
 * is guarded by the instance lock.
 */
package com.zalrolix.fplib.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;

import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the faces in a picked photo with the platform's face detector and keeps each result by
 * photo path, so a photo is examined once.
 */
public class FaceDetector {
    /**
     * Sizes both the result array and the platform detector, so faces beyond this count are
     * dropped.
     */
    private static final int MAX_FACES = 10;
    /**
     * Longest side in pixels the decoded bitmap may keep; decode doubles the sample size until
     * both sides fit.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Created lazily under the class lock by getInstance and kept for the process.
     */
    private static FaceDetector instance;

    private Context context;
    private final Map<String, WDFaceResult> results = new HashMap<>();

    public static synchronized FaceDetector getInstance() {
        if (instance == null) {
            instance = new FaceDetector();
        }
        return instance;
    }

    /**
     * Keeps the application context, not the one passed in, so the singleton holds no activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns only what an earlier detect stored for the same path: null for a null photo or path,
     * or for a photo not yet examined.
     */
    public synchronized WDFaceResult getCachedResult(Photo photo) {
        return photo == null || photo.path == null ? null : results.get(photo.path);
    }

    /**
     * Examines the photo's image; null when it can't be read.
     */
    public WDFaceResult detect(Photo photo) {
        if (photo == null || photo.path == null) {
            return null;
        }
        Bitmap bitmap = decode(photo.path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // findFaces fills this array from index 0 and returns how many slots it used.
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(bitmap, found);
        // The pixels are freed here; from now on only width and height are used.
        bitmap.recycle();

        List<WDFace> faces = new ArrayList<>();
        PointF eyeCenter = null;
        float largestEyes = 0;
        for (int i = 0; i < count; i++) {
            android.media.FaceDetector.Face face = found[i];
            PointF mid = new PointF();
            face.getMidPoint(mid);
            float eyes = face.eyesDistance();
            // A face spans about two eye distances across and three from brow to chin.
            float left = Math.max(0, mid.x - eyes);
            // Clamping keeps the box inside the bitmap, so every fraction below stays within 0..1.
            float top = Math.max(0, mid.y - eyes);
            float right = Math.min(width, mid.x + eyes);
            float bottom = Math.min(height, mid.y + 2 * eyes);
            // Example: on a 1000×800 bitmap, midpoint (500, 300) and eye distance 100 give left
            // 400, top 200, right 600, bottom 500, so WDFace(0.4, 0.25, 0.2, 0.375).
            faces.add(new WDFace(left / width, top / height, (right - left) / width, (bottom - top) / height));
            // The eye centre follows the face with the widest eye distance. With the strict
            // comparison, the first of equal faces wins. It stays null when no face is found.
            if (eyes > largestEyes) {
                largestEyes = eyes;
                eyeCenter = new PointF(mid.x / width, mid.y / height);
            }
        }
        WDFaceResult result = new WDFaceResult(faces, eyeCenter);
        // Only the map write is locked, so two detects of the same path may both run and the later
        // one's result is kept.
        synchronized (this) {
            results.put(photo.path, result);
        }
        return result;
    }

    /**
     * Any exception from opening, the Dropbox call or decoding is printed and turned into null.
     */
    private Bitmap decode(String path) {
        try {
            Uri uri = Uri.parse(path);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(uri, path)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            // Example: a 4000×3000 image tries 1 (4000 too wide), 2 (2000 too wide), then 4,
            // giving 1000×750, so sample is 4.
            while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // The platform detector takes RGB_565 bitmaps of even width only.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap;
            try (InputStream in = open(uri, path)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // An odd width loses its last column, e.g. 1001 becomes 1000, and the crop is copied
            // back to RGB_565.
            if (bitmap != null && bitmap.getWidth() % 2 != 0) {
                Bitmap even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
                if (even != bitmap) {
                    bitmap.recycle();
                }
                bitmap = even.copy(Bitmap.Config.RGB_565, false);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The order of checks matters: a Dropbox path is first swapped for a temporary https link, so
     * the http branch below opens it. Content URIs need a context. Anything else is read as a
     * file, with file: URIs by their path part.
     */
    private InputStream open(Uri uri, String path) throws Exception {
        if (path.startsWith("https://db.tt")) {
            // A Dropbox photo is read from its temporary link, as its upload takes it.
            path = DropboxPhotoSource.DropboxClientHolder.getClient().files().getTemporaryLink(path.substring("https://db.tt".length())).getLink();
            uri = Uri.parse(path);
        }
        if ("content".equals(uri.getScheme()) && context != null) {
            return context.getContentResolver().openInputStream(uri);
        }
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new java.net.URL(path).openStream();
        }
        String file = "file".equals(uri.getScheme()) ? uri.getPath() : path;
        return new java.io.FileInputStream(file);
    }
}
