/*
 * Holds one page of a media listing as parsed from JSON: a list of items, each with id, type, URL
 * and timestamp, plus the paging link to the next page. Fields are filled by reflection and read
 * only through getters, so any key missing from the answer reads back as null.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import java.util.List;

/**
 * One page of the user's media as the Instagram API lists it (read with Gson): the items and the
 * address of the next page.
 */
public class MediaListObject {
    private List<DataBean> data;
    private PagingBean paging;

    public List<DataBean> getData() {
        return data;
    }

    public PagingBean getPaging() {
        return paging;
    }

    /** One media item. */
    public static class DataBean {
        private String id;
        /**
         * Field names match the JSON keys exactly, which is why they keep the underscores;
         * renaming one stops it being filled.
         */
        private String media_type;
        private String media_url;
        private String timestamp;

        public String getId() {
            return id;
        }

        public String getMedia_type() {
            return media_type;
        }

        public String getMedia_url() {
            return media_url;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    /** Where the next page is; null on the last page. */
    public static class PagingBean {
        private String next;

        public String getNext() {
            return next;
        }
    }
}
