package com.zalrolix.fplib.facedetection;

import android.content.Context;

import com.zalrolix.fplib.tools.BackgroundTask;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The face results of the photos in the book, by photo id (the book item's id), found in the
 * background as photos are added or handed over by the picker.
 */
public class FaceDetectionManager {
    private static FaceDetectionManager instance;

    private final Map<String, WDFaceResult> results = new HashMap<>();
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

    public synchronized void saveResult(WDFaceResult result, Photo photo) {
        if (result != null && photo != null && photo.id != null) {
            results.put(photo.id, result);
        }
    }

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
        if (photo == null || photo.id == null) {
            return;
        }
        synchronized (this) {
            if (results.containsKey(photo.id) || !detecting.add(photo.id)) {
                return;
            }
        }
        new BackgroundTask() {
            private WDFaceResult result;

            @Override
            protected void doInBackground() {
                result = FaceDetector.getInstance().getCachedResult(photo);
                if (result == null) {
                    result = FaceDetector.getInstance().detect(photo);
                }
            }

            @Override
            protected void onPostExecute() {
                synchronized (FaceDetectionManager.this) {
                    detecting.remove(photo.id);
                }
                saveResult(result, photo);
            }
        }.execute();
    }
}
