/*
 * Groups resource ids of picker texts under role names, in two nested holders named string and
 * strings. The values are ids, not texts, so callers turn them into words with
 * AppResources.getString or a Context.
 */
package com.zalrolix.fplib;

/**
 * Texts the picker's online sources and pages name by role: the Facebook album names, the empty
 * page message and the loading texts.
 */
public final class CheckoutFactory {
    private CheckoutFactory() {
    }

    /**
     * The private constructors here and in strings keep these holders from being instantiated, so
     * only their static ids are used.
     */
    public static final class string {
        public static final int facebookAlbumName = R.string.picker_facebook_album_name;
        public static final int coverPhotosName = R.string.picker_cover_photos_name;
        public static final int timelinePhotosName = R.string.picker_timeline_photos_name;
        public static final int profilePicturesName = R.string.picker_profile_pictures_name;
        public static final int mobileUploadsName = R.string.picker_mobile_uploads_name;
        public static final int empty_message = R.string.picker_empty_message;

        private string() {
        }
    }

    public static final class strings {
        public static final int loadingTitle = R.string.loading_title;
        public static final int loadingMessage = R.string.loading_message;

        private strings() {
        }
    }
}
