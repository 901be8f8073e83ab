/*
 * Holds the WDFace boxes of one detection plus the eye centre. On each call it derives the largest
 * face, the enclosing box, its centre and RectF boxes from that list; nothing is cached. It is
 * Parcelable. faces is written before eyeCenter, and the Parcel constructor must read them in that
 * order.
 */
package com.zalrolix.fplib.facedetection;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.fplib.mode.WDFace;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces found in one photo, in fractions of its size: each face, the box around all of them
 * (total face), its centre, and the eye centre of the largest face (the default face).
 */
public class WDFaceResult implements Parcelable {
    /**
     * The constructor copies the list it is given, but getFaces hands out this list itself, so
     * changes made through it alter every later result.
     */
    private final ArrayList<WDFace> faces;
    /**
     * Null when no face was found.
     */
    private final PointF eyeCenter;

    public WDFaceResult(List<WDFace> faces, PointF eyeCenter) {
        this.faces = new ArrayList<>(faces);
        this.eyeCenter = eyeCenter;
    }

    protected WDFaceResult(Parcel in) {
        faces = in.createTypedArrayList(WDFace.CREATOR);
        eyeCenter = in.readParcelable(PointF.class.getClassLoader());
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public PointF getEyeCenter() {
        return eyeCenter;
    }

    /** The largest face, or null when none was found. */
    public WDFace getDefaultFace() {
        WDFace largest = null;
        for (WDFace face : faces) {
            // Compares areas; with the strict comparison, the first of equal-area faces is kept.
            if (largest == null || face.width * face.height > largest.width * largest.height) {
                largest = face;
            }
        }
        return largest;
    }

    /** The box around all faces, or null when none was found. */
    public WDFace getTotalFace() {
        if (faces.isEmpty()) {
            return null;
        }
        // The start values are the far ends of the 0..1 range, so the first face replaces them.
        // Example: faces (0.1, 0.2, 0.2, 0.2) and (0.5, 0.1, 0.3, 0.4) give the box (0.1, 0.1,
        // 0.7, 0.4).
        float left = 1, top = 1, right = 0, bottom = 0;
        for (WDFace face : faces) {
            left = Math.min(left, face.x);
            top = Math.min(top, face.y);
            right = Math.max(right, face.x + face.width);
            bottom = Math.max(bottom, face.y + face.height);
        }
        return new WDFace(left, top, right - left, bottom - top);
    }

    /** Centre of the box around all faces, or null when none was found. */
    public PointF getCenter() {
        WDFace total = getTotalFace();
        // For the box (0.1, 0.1, 0.7, 0.4) the centre is (0.45, 0.3).
        return total == null ? null : new PointF(total.x + total.width / 2, total.y + total.height / 2);
    }

    /** Centre of the faces, as getCenter; (-1, -1), the app's mark for no face, when none was found. */
    public PointF getFaceCenter() {
        PointF center = getCenter();
        return center != null ? center : new PointF(-1, -1);
    }

    /** Each face's box, in fractions of the photo's size. */
    public List<RectF> getFaceRects() {
        List<RectF> rects = new ArrayList<>();
        for (WDFace face : faces) {
            rects.add(new RectF(face.x, face.y, face.x + face.width, face.y + face.height));
        }
        return rects;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(faces);
        dest.writeParcelable(eyeCenter, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WDFaceResult> CREATOR = new Creator<WDFaceResult>() {
        @Override
        public WDFaceResult createFromParcel(Parcel in) {
            return new WDFaceResult(in);
        }

        @Override
        public WDFaceResult[] newArray(int size) {
            return new WDFaceResult[size];
        }
    };
}
