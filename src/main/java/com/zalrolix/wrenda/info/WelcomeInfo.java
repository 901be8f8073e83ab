/*
 * Holds the welcome slides as public lists, one for portrait and one for landscape. Each page has
 * a picture URL, a local path and a slide position, plus banners whose text is restyled in parts,
 * where each part covers a range of the banner's content.
 */
package com.zalrolix.wrenda.info;

import java.util.List;

/**
 * The welcome slides from the server: one page list for portrait and one for landscape, in
 * slide order, each with its picture and banner texts.
 */
public class WelcomeInfo {
    public List<PageBean> portrait;
    public List<PageBean> landscape;

    public static class PageBean {
        /** The picture's URL. */
        public String image;
        /** The picture's local file, once it is there. */
        public String path;
        /**
         * The slide's position in the order the slides are shown.
         */
        public int slide_pos;
        public List<BannerBean> banner;
    }

    public static class BannerBean {
        public String content;
        public String color;
        public String font;
        public float size;
        public int line_height;
        public int spacing;
        public float top_margin;
        /**
         * Styled runs within the content; each one applies its own color, font and size to its
         * text_range.
         */
        public List<PartBean> parts;
    }

    /** A styled run of the banner text. */
    public static class PartBean {
        public String color;
        public String font;
        public float size;
        public TextRange text_range;
    }

    /**
     * start is the index of the run's first character and length counts characters, so start 4
     * with length 5 covers indexes 4 to 8.
     */
    public static class TextRange {
        public int start;
        public int length;
    }
}
