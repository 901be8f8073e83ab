// Stand-in for the Facebook SDK's ShareDialog. show() starts the (absent) Facebook share screen
// for a result under the Share request code; the result handed back through
// CallbackManager.onActivityResult decides: RESULT_OK is a post, RESULT_CANCELED a cancel,
// anything else an error. Shared contents are kept in memory.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.stubs.SHARE";

    private static final List<Object> shown = new ArrayList<>();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        // Only link content counts as showable here; the SDK can also show other content types,
        // such as photos, depending on what is installed.
        return contentType == ShareLinkContent.class;
    }

    /** The contents shown so far in this process. */
    public static synchronized List<Object> getShownContents() {
        return new ArrayList<>(shown);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            // The post id is a random UUID made here; the SDK reports the id of
                            // the real post, which may be null.
                            callback.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("Share failed with result " + resultCode));
                        }
                        return true;
                    }
                });
    }

    public void show(ShareLinkContent content) {
        synchronized (ShareDialog.class) {
            shown.add(content);
        }
        Intent intent = new Intent(ACTION_SHARE);
        if (content.getContentUrl() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        }
        intent.putExtra(Intent.EXTRA_TITLE, content.getContentTitle());
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }
}
