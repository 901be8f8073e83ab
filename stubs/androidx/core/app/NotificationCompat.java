// Stand-in for androidx.core.app.NotificationCompat (core AAR): its Builder and styles hand on to
// the framework Notification.Builder and styles. The code calls some members by short names
// (listed at each).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public abstract static class Style {
        abstract Notification.Style framework();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }

        /** bigText(text) */
        public BigTextStyle a(CharSequence text) {
            return bigText(text);
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle mStyle = new Notification.BigPictureStyle();

        public BigPictureStyle() {
        }

        public BigPictureStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence text) {
            mStyle.setSummaryText(text);
            return this;
        }

        public BigPictureStyle bigPicture(Bitmap b) {
            mStyle.bigPicture(b);
            return this;
        }

        /** setBigContentTitle(title) */
        public BigPictureStyle a(CharSequence title) {
            return setBigContentTitle(title);
        }

        /** setSummaryText(text) */
        public BigPictureStyle b(CharSequence text) {
            return setSummaryText(text);
        }

        /** bigPicture(bitmap) */
        public BigPictureStyle a(Bitmap b) {
            return bigPicture(b);
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }


        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder setColor(int argb) {
            mBuilder.setColor(argb);
            return this;
        }

        public Builder setCategory(String category) {
            mBuilder.setCategory(category);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        /**
         * Calls the API 26 framework method with no version check; NotificationCompat skips it on
         * older platforms.
         */
        public Builder setChannelId(String channelId) {
            mBuilder.setChannelId(channelId);
            return this;
        }

        public Builder setPriority(int pri) {
            mBuilder.setPriority(pri);
            return this;
        }

        public Builder setStyle(Style style) {
            mBuilder.setStyle(style == null ? null : style.framework());
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }

        // ---- the short names the code calls ----

        /** setSmallIcon(icon) */
        public Builder a(int icon) {
            return setSmallIcon(icon);
        }

        /** setColor(argb) */
        public Builder e(int argb) {
            return setColor(argb);
        }

        /** setTicker(text) */
        public Builder d(CharSequence tickerText) {
            return setTicker(tickerText);
        }

        /** setWhen(when) */
        public Builder a(long when) {
            return setWhen(when);
        }

        /** setContentTitle(title) */
        public Builder a(CharSequence title) {
            return setContentTitle(title);
        }

        /** setContentText(text) */
        public Builder b(CharSequence text) {
            return setContentText(text);
        }

        /** setContentIntent(intent) */
        public Builder a(PendingIntent intent) {
            return setContentIntent(intent);
        }

        /** setChannelId(channelId) */
        public Builder b(String channelId) {
            return setChannelId(channelId);
        }

        /** setPriority(pri) */
        public Builder g(int pri) {
            return setPriority(pri);
        }

        /** build() */
        public Notification b() {
            return build();
        }
    }
}
