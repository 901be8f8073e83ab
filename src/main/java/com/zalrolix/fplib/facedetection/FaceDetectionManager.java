/*
 * Keeps detected face results per book item id and starts background detection for photos that
 * have none yet. detectFaces first looks in the results map, then uses the detecting set to
 * prevent a second run for the same id, and the background task tries FaceDetector's cache before
 * a full detection. handOn copies every saved result onto the current book's matching CartItem,
 * and a finished detection is broadcast locally with the item id. Both collections are touched
 * only while holding this object's lock.
 */
package com.zalrolix.fplib.facedetection;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrolix.fplib.tools.BackgroundTask;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The face results of the photos in the book, by the book item's id (CartItem.getItemIDByPhoto),
 * found in the background as photos are added or handed over by the picker. Each result goes to
 * the current book's item of that id, and the end of a detection is broadcast with the item's id.
 */
public class FaceDetectionManager {
    private static FaceDetectionManager instance;

    /**
     * Entries are added or replaced but never removed here, so results last for the life of the
     * singleton.
     */
    private final Map<String, WDFaceResult> results = new HashMap<>();
    /**
     * Ids whose detection is running; an id is added when a task starts and removed when that task
     * posts its result.
     */
    private final Set<String> detecting = new HashSet<>();

    public static synchronized FaceDetectionManager getInstance() {
        if (instance == null) {
            instance = new FaceDetectionManager();
        }
        return instance;
    }

    public void init(Context context) {
        FaceDetector.getInstance().init(context);
    }

    public void saveResult(WDFaceResult result, Photo photo) {
        String itemId = CartItem.getItemIDByPhoto(photo);
        // A null result, or a photo without an item id, is dropped without storing or applying
        // anything.
        if (result != null && itemId != null) {
            synchronized (this) {
                results.put(itemId, result);
            }
            handOn(itemId, result);
        }
    }

    /** The current book's item of the id takes the faces, as CartItem.load takes them. */
    private static void handOn(String itemId, WDFaceResult result) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // With no current book, or no item for the id, the result stays stored but is applied to
        // nothing.
        CartItem item = book == null ? null : book.findByFileId(itemId);
        if (item != null) {
            PointF center = result.getCenter();
            // -1 marks a missing face center on both axes.
            item.setFaceCenterX(center != null ? center.x : -1);
            item.setFaceCenterY(center != null ? center.y : -1);
            item.setFaces(result.getFaces());
            item.setFace(result.getDefaultFace());
        }
    }

    /**
     * saveFaceResult, setFaceResult, storeResult and recordFaceResult all do exactly what
     * saveResult does.
     */
    public void saveFaceResult(WDFaceResult result, Photo photo) {
        saveResult(result, photo);
    }

    public void setFaceResult(WDFaceResult result, Photo photo) {
        saveResult(result, photo);
    }

    public void storeResult(WDFaceResult result, Photo photo) {
        saveResult(result, photo);
    }

    public void recordFaceResult(WDFaceResult result, Photo photo) {
        saveResult(result, photo);
    }

    public synchronized WDFaceResult getFaceResult(String itemId) {
        return itemId == null ? null : results.get(itemId);
    }

    public synchronized boolean isDetecting(String itemId) {
        return detecting.contains(itemId);
    }

    /**
     * Finds the photo's faces in the background unless its result is known or on the way.
     */
    public void detectFaces(final Photo photo) {
        final String itemId = CartItem.getItemIDByPhoto(photo);
        if (itemId == null) {
            return;
        }
        WDFaceResult known;
        synchronized (this) {
            known = results.get(itemId);
            // Set.add returns false when the id is already present, so a second call made while a
            // task runs returns here; for example, calling detectFaces twice for one photo before
            // the first finishes starts a single task.
            if (known == null && !detecting.add(itemId)) {
                return;
            }
        }
        // A known result is applied again to the current book, and no new broadcast is sent.
        if (known != null) {
            handOn(itemId, known);
            return;
        }
        new BackgroundTask() {
            private WDFaceResult result;

            @Override
            protected void doInBackground() {
                result = FaceDetector.getInstance().getCachedResult(photo);
                // The cache is tried first; only a cache miss runs the full detection.
                if (result == null) {
                    result = FaceDetector.getInstance().detect(photo);
                }
            }

            @Override
            protected void onPostExecute() {
                synchronized (FaceDetectionManager.this) {
                    // Cleared before saving, even when detection gave null, so a later detectFaces
                    // call can try the same id again.
                    detecting.remove(itemId);
                }
                saveResult(result, photo);
                // A page showing the photo waits for this before it applies the photo.
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(
                        new Intent("com.zalrolix.fplib.face_detection_finished").putExtra("item_id", itemId));
            }
        }.execute();
    }
}
