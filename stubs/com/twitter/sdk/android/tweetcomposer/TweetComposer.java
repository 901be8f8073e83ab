// Stand-in for the Twitter Kit's TweetComposer: with no Twitter app on this machine, the tweet is
// offered through the system share sheet (ACTION_SEND with the text and the URL).
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private String text;
        private URL url;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /**
         * This stub never targets an app, whereas Twitter Kit's createIntent falls back to an
         * ACTION_VIEW intent for its web compose page when the Twitter app is absent.
         */
        public Intent createIntent() {
            StringBuilder message = new StringBuilder(text == null ? "" : text);
            if (url != null) {
                if (message.length() > 0) {
                    message.append(' ');
                }
                message.append(url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.toString());
            return intent;
        }
    }
}
