/*
 * Holds the back cover settings as Serializable beans: a snipe picture reference, a dedication
 * with its area, size limit, alignment, face, placeholder and colours, and a logo with its area
 * and fixed flag. Areas are fractions of the page, and AnchorElement copies the logo's area into
 * its slot. Each class keeps its own fixed serialVersionUID, so earlier serialized instances can
 * still be read while the fields stay the same.
 */
package com.zalrolix.wrenda.info;

import java.io.Serializable;

/**
 * The back cover settings from the server's preferences: the badge picture ("snipe") and where
 * and how the dedication text sits.
 */
public class BackCoverConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String snipe;
    /**
     * The dedication and the logo are null when they were never set, and the getters return them
     * unchanged, so callers must check before going deeper.
     */
    private DedicationBean dedication;
    private LogoBean logo;

    public String getSnipe() {
        return snipe;
    }

    public DedicationBean getDedication() {
        return dedication;
    }

    public LogoBean getLogo() {
        return logo;
    }

    /** Where the logo sits on the back cover; a fixed logo is not moved with the layout. */
    public static class LogoBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private AreaBean area;
        private boolean fixed;

        public AreaBean getArea() {
            return area;
        }

        public boolean isFixed() {
            return fixed;
        }
    }

    /**
     * Everything the dedication text needs: its area on the page, its height limit, horizontal and
     * vertical alignment, face, placeholder and colour pair.
     */
    public static class DedicationBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private AreaBean area;
        /**
         * A float that stays 0 when it was never set.
         */
        private float max_h;
        private String align;
        private String verticalAlignment;
        private String face;
        private String place_holder;
        private ColorBean color;

        public AreaBean getArea() {
            return area;
        }

        public float getMax_h() {
            return max_h;
        }

        public String getAlign() {
            return align;
        }

        public String getVerticalAlignment() {
            return verticalAlignment;
        }

        public String getFace() {
            return face;
        }

        public String getPlace_holder() {
            return place_holder;
        }

        public ColorBean getColor() {
            return color;
        }
    }

    /** The text area, as fractions of the page. */
    public static class AreaBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private float x;
        private float y;
        private float w;
        private float h;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getW() {
            return w;
        }

        public float getH() {
            return h;
        }
    }

    /** The light and the dark text colour; a light background takes the dark one. */
    public static class ColorBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private String light;
        private String dark;

        public String getLight() {
            return light;
        }

        public String getDark() {
            return dark;
        }
    }
}
