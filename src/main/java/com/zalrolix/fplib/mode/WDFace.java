/*
 * A mutable box in fractions of a photo's size that can be written to a Parcel and to JSON. The
 * fields are public and unchecked, so nothing here keeps them within 0..1.
 */
package com.zalrolix.fplib.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One face found in a photo: its box as fractions (0..1) of the photo's width and height.
 */
public class WDFace implements Parcelable {
    public float x;
    public float y;
    public float width;
    public float height;

    public WDFace(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads x, y, width, height in the order writeToParcel writes them; changing one order without
     * the other shifts every value.
     */
    protected WDFace(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
    }

    /**
     * Each float is stored as a double under its field name. JSONObject.put throws for NaN or
     * infinite values, and then the whole result is null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WDFace> CREATOR = new Creator<WDFace>() {
        @Override
        public WDFace createFromParcel(Parcel in) {
            return new WDFace(in);
        }

        @Override
        public WDFace[] newArray(int size) {
            return new WDFace[size];
        }
    };
}
