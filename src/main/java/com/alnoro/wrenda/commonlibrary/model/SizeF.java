/*
 * An immutable float size whose a and b copy width and height at construction. Equality and
 * hashing use width and height only.
 */
package com.alnoro.wrenda.commonlibrary.model;

import java.io.Serializable;

/**
 * An immutable width and height in floats. The fields {@code a} and {@code b} and the methods
 * {@link #a()} and {@link #b()} are the short names of width and height.
 */
public class SizeF implements Serializable {

    public final float width;
    public final float height;
    public final float a;
    public final float b;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
        this.a = width;
        this.b = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float a() {
        return width;
    }

    public float b() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SizeF)) return false;
        SizeF other = (SizeF) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This matches
        // floatToIntBits in hashCode, so equal sizes hash alike.
        return Float.compare(width, other.width) == 0 && Float.compare(height, other.height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        // A 4 by 6 size prints as "4.0x6.0".
        return width + "x" + height;
    }
}
