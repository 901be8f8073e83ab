/*
 * Uploads one cart photo to the server on a background thread and reports progress, success or
 * failure through an UploadListener. Calling setListener starts the thread, which runs upload.
 * upload first tries a post by local name, then a direct file upload for local photos or a cached
 * Google Drive download. Otherwise it posts parameters so the server fetches the image from a
 * remote URL, after source-specific steps rewrite imageUrl for OneDrive, Instagram, Dropbox and
 * Google Drive. handleResponse turns each JSON reply into an onSuccess call and updates the saved
 * CartItem. The finally block of upload reports failure and always notifies UploadController.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.onedrive.sdk.extensions.Item;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader {

    /**
     * Set at construction; elapsedMillis measures from here for the timings in logStatus.
     */
    private long startTime;
    private String imageUrl;
    /**
     * Only set for remote photos; sent as imageFallbackUrl and used when an Instagram redirect
     * can't be resolved.
     */
    private String fallbackUrl;
    private String fileName;
    /**
     * Only set for local photos; when non-empty it triggers the first, name-based post in upload.
     */
    private String localName;
    private String cartId;
    private boolean localFile;
    private CartItem photo = null;
    /**
     * Starts at 0 and is only read by the analytics event in logStatus.
     */
    private long uploadedBytes;
    /**
     * Epoch milliseconds, passed to file uploads and formatted as photoCreateTime for URL posts.
     */
    private long photoTimestamp;

    /**
     * onSuccess and onFailure are called from the upload thread, not from the thread that set the
     * listener.
     */
    public interface UploadListener {
        public void onProgress(PhotoUploader uploader, float progress);

        public void onSuccess(PhotoUploader uploader, String dateTime, String cartId, String guid);

        public void onFailure(PhotoUploader uploader);
    }

    private UploadListener listener = null;

    public PhotoUploader(CartItem photo, boolean islocal, String localName, long photoTimestamp) {
        super();
        this.photo = photo;
        imageUrl = stripFileScheme(photo);
        fileName = photo.getItemId();
        cartId = photo.getPhotobookId();
        localFile = islocal;
        uploadedBytes = 0;
        // Remote photos get a fallback URL and no local name, local photos the reverse, so the two
        // are never both set here.
        if (!islocal) {
            fallbackUrl = photo.getFallbackUri();
        } else {
            this.localName = localName;
        }
        startTime = System.currentTimeMillis();
        this.photoTimestamp = photoTimestamp;
    }

    public CartItem getPhoto() {
        return photo;
    }

    private String stripFileScheme(CartItem item) {
        return item.getUri().replaceFirst("file://", "");
    }

    /**
     * Setting the listener is what starts the work: each call stores it, then starts a new thread
     * that runs upload once. The listener is stored first so callbacks from that thread can reach
     * it.
     */
    public void setListener(UploadListener l) {
        listener = l;
        UploadRunnable r = new UploadRunnable(this);
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Returns false and logs a "Zombie" status when no listener has been set.
     */
    public boolean isAttached() {
        if (listener == null) {
            logStatus("Zombie");
            return false;
        }
        return true;
    }

    class UploadRunnable implements Runnable {
        PhotoUploader uploader = null;

        public UploadRunnable(PhotoUploader up) {
            uploader = up;
        }

        @Override
        public void run() {
            if (uploader != null) {
                uploader.upload();
            }
        }
    }

    /**
     * Positions the stream at its last 4 KB: with 10,000 bytes available it skips 5,904, leaving
     * 4,096; with 4,096 or fewer it skips nothing. Returns null if available or skip throws.
     */
    private InputStream skipToTail(FileInputStream fis) {
        try {
            int maxBytes = 1024 * 4;
            int len = fis.available() - maxBytes;
            if (len > 0) {
                fis.skip(len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fis;
    }

    // only read the last 4 KBs for hash
    private String computeFileHash(String fpath) {
        // Any failure gives an empty hash; the stream is closed in finally whether or not hashing
        // worked.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fpath);
            InputStream fis1 = skipToTail(fis);
            String ret = FileHashUtil.getStreamHash(fis1);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers learn the outcome through the listener: onSuccess comes from handleResponse,
     * onFailure from the finally block when no step succeeded.
     */
    public boolean upload() {
        boolean transmitSuccess = false;
        boolean isLocalUpload = false;

        // Forwards progress from the HTTP layer to the current listener; it uses self() because
        // this inside the anonymous class is the progress listener.
        ProgressRequestBody.ProgressListener progListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(float progress) {
                if (listener != null) {
                    listener.onProgress(self(), progress);
                }
            }
        };

        try {
            Logger.d("Uploading===", "start: " + fileName);

            HashMap<String, String> params = new HashMap<>();
            // First attempt: when a local name exists, the server is sent name, cart, path and
            // source. On success the method returns at once, skipping every later step.
            if (localName != null && !localName.isEmpty()) {
                params.put("fileName", localName + ".jpg");
                params.put("CartID", cartId);
                params.put("imageUrl", imageUrl);
                params.put("source", photo.getPhotoSource().name().toLowerCase());
                if (fallbackUrl != null) {
                    params.put("imageFallbackUrl", fallbackUrl);
                }
                transmitSuccess = handleResponse(postParams(params));

            }

            // This return still passes through finally, so finishUpload runs and onFailure does
            // not.
            if (transmitSuccess) {
                return true;
            }

            // The server-side name is the item id plus .jpg, e.g. item "abc" becomes "abc.jpg".
            String pparams = fileName + ".jpg";
            // Local photos are sent as file bytes with a tail hash. isLocalUpload is set whatever
            // the result, so a failed local upload still skips the URL post below.
            if (localFile) {
                String fileHash = computeFileHash(imageUrl);
                isLocalUpload = true;
                transmitSuccess = handleResponse(localUpload(progListener, imageUrl, pparams, new File(imageUrl), fileHash));
            }

            // Reuses a Google Drive file already downloaded by uploadFromGoogleDrive, whose cache
            // path is built the same way.
            if (photo.getPhotoSource() == PhotoSource.GoogleDrive) {
                String downloadFilePath = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/source-gd-" + fileName;
                File downloadedFile = new File(downloadFilePath);
                if (downloadedFile.exists()) {
                    String fileHash = computeFileHash(downloadFilePath);
                    transmitSuccess = handleResponse(localUpload(progListener, downloadFilePath, pparams, downloadedFile, fileHash));
                    isLocalUpload = true;
                }
            }

            // Replaces imageUrl with the item's @content.downloadUrl, or an empty string if that
            // field is missing; if the lookup throws, imageUrl keeps its previous value.
            if (photo.getPhotoSource() == PhotoSource.OneDrive) {
                try {
                    Item result = OneDriveSource.getOneDriveClient().b().a(photo.getPhotoId()).a().a();
                    JSONObject jobj = new JSONObject(result.a().toString());
                    imageUrl = jobj.optString("@content.downloadUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Resolve the `/media?size=l` link to the URL it redirects to.
            if (photo.getPhotoSource() == PhotoSource.Instagram) {
                // An unresolved redirect falls back to fallbackUrl, which may be null and then
                // ends in the failure callback below.
                if (imageUrl.contains("/media?size=l")) {
                    String redirectURL = HttpHelper.getRedirectURL(imageUrl);
                    if (TextUtils.isEmpty(redirectURL)) {
                        imageUrl = fallbackUrl;
                    } else {
                        imageUrl = redirectURL;
                    }
                }
            }

            // URL path, taken only when no local file upload was attempted: the server gets a link
            // to fetch plus metadata.
            if (!isLocalUpload) {
                params = new HashMap<>();
                params.put("fileName", pparams);
                params.put("CartID", cartId);
                try {
                    // Formats in UTC whatever the device time zone, e.g. timestamp 0 gives
                    // "1970-01-01 00:00:00".
                    SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

                    params.put("photoCreateTime", dateFormatUTC.format(new Date(photoTimestamp)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A null URL ends the upload with a failure callback before any request.
                if (imageUrl == null) {
                    listener.onFailure(self());
                    return false;
                }
                
                if (imageUrl.startsWith("https://db.tt")) {   // Dropbox: get the temporary link to upload.
                    imageUrl = imageUrl.replaceFirst("https://db.tt", "");
                    String url = DropboxPhotoSource.DropboxClientHolder.getClient().files().getTemporaryLink(imageUrl).getLink();
                    if (TextUtils.isEmpty(url)) {
                        listener.onFailure(self());
                        return false;
                    }
                    params.put("imageUrl", url);
                } else {
                    // Replace the access token in Google Drive URLs with the current one.
                    if (photo.getPhotoSource() == PhotoSource.GoogleDrive) {
                        // E.g. "...?id=1&access_token=old&x=2" becomes "...?id=1&access_token="
                        // plus the current token; all text after the first &access_token is
                        // dropped. A URL that starts with the parameter, index 0, is left as is.
                        int parameterStart = imageUrl.indexOf("&access_token");
                        if (parameterStart > 0) {
                            imageUrl = imageUrl.substring(0, parameterStart);
                            imageUrl = imageUrl + "&access_token=" + GoogleSignInHelper.getInstance().getAccessToken();
                        }
                    }

                    // Debug preference that appends a marker to Google Drive URLs.
                    String suffixedToUrl = "";
                    if (photo.getPhotoSource() == PhotoSource.GoogleDrive) {
                        if (AppPreferences.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false)) {
                            suffixedToUrl = "downloadLocalDebug";
                        }
                    }

                    params.put("imageUrl", imageUrl + suffixedToUrl);
                    if (fallbackUrl != null) {
                        params.put("imageFallbackUrl", fallbackUrl + suffixedToUrl);
                    }
                }

                // OneDrive photos never send file_size.
                if (photo.fileSize != null && photo.getPhotoSource() != PhotoSource.OneDrive) {
                    params.put("file_size", photo.fileSize);
                }

                // The md5 field holds the source's own hash: sha256 for Dropbox, sha1 for
                // OneDrive, md5 otherwise. Hash and type are sent only when it is non-empty.
                if (photo.md5 != null) {
                    String hashType = "";
                    if (photo.getPhotoSource() == PhotoSource.Dropbox) {
                        hashType = "sha256";
                    } else if (photo.getPhotoSource() == PhotoSource.OneDrive) {
                        hashType = "sha1";
                    } else {
                        hashType = "md5";
                    }
                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(photo.md5)) {
                        params.put("hashType", hashType);
                        params.put("hash", photo.md5);
                    }
                }

                params.put("source", photo.getPhotoSource().name().toLowerCase());

                // Non-local Google Drive photos are downloaded and then uploaded as files instead
                // of being posted as URLs.
                if (photo.getPhotoSource() == PhotoSource.GoogleDrive) {
                    transmitSuccess = uploadFromGoogleDrive(photo.getPhotoId(), photo.getUri(), photo.md5, progListener);
                } else {
                    transmitSuccess = handleResponse(postParams(params));
                    // A failed Picasa post is retried once with a fresh Google Photos URL, reusing
                    // the other params.
                    if (!transmitSuccess && photo.getPhotoSource() == PhotoSource.Picasa) {
                        String picasaUrl = fetchGooglePhotoUrl();
                        if (!TextUtils.isEmpty(picasaUrl)) {
                            params.put("imageUrl", picasaUrl);
                            transmitSuccess = handleResponse(postParams(params));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are sent to analytics; finally then reports failure, since
            // transmitSuccess stays false unless a step succeeded.
            PhotobookLogger.sendExceptionToGA(e, "For analyze uploading error issue!");
        } finally {
            if (!transmitSuccess && listener != null) {
                listener.onFailure(this);
            }

            // Runs on every exit from the try, including both early returns, so the controller
            // learns this photo is finished.
            UploadController.sharedController().finishUpload(photo);
        }

        return false;
    }

    /**
     * Lets anonymous inner classes pass this uploader instead of themselves.
     */
    public PhotoUploader self() {
        return this;
    }

    /**
     * Posts the params to the configured upload URL; the JSON reply, possibly null, goes to
     * handleResponse.
     */
    private JSONObject postParams(HashMap<String, String> params) {
        return NetworkManager.getsInstance().serverUpload(AppContext.urlUpload(), params);
    }

    /**
     * Sends the file bytes with name, cart, tail hash, timestamp and source, reporting progress to
     * progListener.
     */
    private JSONObject localUpload(ProgressRequestBody.ProgressListener progListener, String imageUrl, String pparams, File monoImageFile, String fileHash) {
        return HttpHelper.localUploadWithHttpUrlConnection(pparams, imageUrl, cartId, fileHash, photoTimestamp, monoImageFile, progListener, photo.photoSource);
    }

    /**
     * Returns false without any upload when remoteURL is empty or the download fails. The download
     * goes to the cache path that upload checks, so a later attempt can reuse it. Exceptions from
     * the download or handleResponse propagate to upload.
     */
    public boolean uploadFromGoogleDrive(String fileId, String remoteURL, String fileMd5, ProgressRequestBody.ProgressListener progressListener) throws Exception {
        boolean transmitSuccess = false;

        if (TextUtils.isEmpty(remoteURL)) {
            return transmitSuccess;
        }

        // A small nonzero progress marks the photo as started before any bytes are reported.
        photo.uploadProgress = 0.01f;

        File file;
        String downloadFilePath = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/source-gd-" + fileName;

        // Download the Google Drive file into the cache first, then upload it as a local file.
        GoogleSignInHelper instance = GoogleSignInHelper.getInstance();
        boolean downloaded = instance.getDriveSession().downloadFile(fileId, fileMd5, downloadFilePath);

        if (!downloaded) {
            return transmitSuccess;
        }

        photo.uploadProgress = 0.01f;
        logStatus("GD Download");

        file = new File(downloadFilePath);
        if (file.exists()) {
            String fileHash = computeFileHash(downloadFilePath);
            transmitSuccess = handleResponse(NetworkManager.getsInstance().uploadFile(fileName + ".jpg", downloadFilePath, cartId, fileHash, photoTimestamp, file, progressListener, photo.photoSource));
        }

        return transmitSuccess;
    }

    /**
     * Success needs a "result" key holding true; anything else, including a null reply, returns
     * false with no callback. On success, datetime (empty if absent), cart id and guid (empty if
     * absent) go to onSuccess.
     */
    private boolean handleResponse(JSONObject responsejson) throws JSONException {
        boolean transmitSuccess = responsejson != null && responsejson.has("result") && responsejson.optBoolean("result");
        if (!transmitSuccess) {
            return transmitSuccess;
        }
        String responseString = "";

        if (responsejson.has("datetime")) {
            responseString = (String) responsejson.get("datetime");
        }

        // A backup_url in the reply becomes the photo's fallback URI and is saved.
        if (!TextUtils.isEmpty(responsejson.optString("backup_url")) && photo != null) {
            photo.setFallbackUri(responsejson.optString("backup_url"));
            photo.save();
        }
        if (listener != null) {
            listener.onSuccess(self(), responseString, cartId, responsejson.optString("guid"));
        }
        return transmitSuccess;
    }

    /**
     * Returns the full-size URL or null. A stale token gets one refresh; if still stale, nothing
     * is fetched. E.g. baseUrl B with width 4032 and height 3024 gives "B=w4032-h3024", while
     * preview and thumbnail use fixed 800 and 256 sizes. Missing fields throw, are caught, and
     * give null.
     */
    private String fetchGooglePhotoUrl() {
        try {
            if (!GoogleSignInHelper.getInstance().isTokenFresh()) {
                GoogleSignInHelper.getInstance().ensureValidToken();
            }
            if (!GoogleSignInHelper.getInstance().isTokenFresh()) {
                return null;
            }

            String urlpath = TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/", photo.getPhotoId()).toString();
            JSONObject responseJson = HttpHelper.get_clouddrive(urlpath, GoogleSignInHelper.getInstance().getAccessToken(), null);
            if (responseJson != null) {
                String baseUrl = responseJson.getString("baseUrl");
                JSONObject mm = responseJson.getJSONObject("mediaMetadata");
                String url = TextUtils.concat(baseUrl, "=w", mm.getString("width"), "-", "h", mm.getString("height")).toString();
                if (!TextUtils.isEmpty(url) && photo != null) {
                    photo.uri = url;
                    photo.preview = TextUtils.concat(baseUrl, "=w800-h800").toString();
                    photo.thumbnail = TextUtils.concat(baseUrl, "=w256-h256").toString();
                    photo.save();
                }
                return url;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Milliseconds since construction, e.g. 2500 is logged as 2.5 seconds.
     */
    private long elapsedMillis() {
        return (System.currentTimeMillis() - startTime);
    }

    /**
     * Writes one error-level log line and one analytics event with the connection type, elapsed
     * seconds, cart id, file name and local flag. Any exception is swallowed so logging never
     * breaks an upload.
     */
    public void logStatus(String action) {
        try {
            // Keep access tokens out of the log.
            String loggedUrl = imageUrl;
            // Cuts the URL at the first &access_token, e.g. "...?id=1&access_token=old" logs as
            // "...?id=1".
            if (loggedUrl != null && loggedUrl.indexOf("&access_token") > 0) {
                loggedUrl = loggedUrl.substring(0, loggedUrl.indexOf("&access_token"));
            }

            Logger.e("FBYUploading Thread", action + " uploading: "
                    + DisplayUtils.connectionType(com.zalrolix.wrenda.AppContext.getCurrentContext()) + " "
                    + (float) elapsedMillis() / 1000.0f + " secs "
                    + loggedUrl + " " + fileName + " " + cartId + " " + localFile);

            AnalyticsTracker.sendEvent(com.zalrolix.wrenda.AppContext.getCurrentContext(),
                    "FBYUploading", action + " uploading",
                    DisplayUtils.connectionType(com.zalrolix.wrenda.AppContext.getCurrentContext()) + " " + (float) elapsedMillis() / 1000.0f + " "
                            + cartId + " " + fileName + " " + localFile + " " + uploadedBytes,
                    1l);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
