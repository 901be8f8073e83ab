/*
 * Uploads one selected photo to the server for Slazzer processing and reports the outcome to a
 * listener. The constructor captures the photo's source, path and metadata. upload() runs
 * performUpload and passes its raw JSON reply to parseResult. Local files and already cached
 * Google Drive copies are sent as a multipart upload; other photos are sent as a URL plus metadata
 * for the server to fetch. Google Drive photos without a cached copy are first downloaded into the
 * cache. All requests use Retrofit's blocking execute(), so upload must run off the main thread.
 */
package com.zalrolix.slazzer2;

import android.text.TextUtils;

import com.onedrive.sdk.extensions.Item;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.ConfigStore;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.ProgressRequestBody;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.NetworkManager;
import com.alnoro.wrenda.commonlibrary.tools.net.UrlRedirectResolver;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;

public class SlazzerPhotoUpload {
    private String sourceUrl;
    private String fallbackUrl;
    private boolean isLocal;
    private String cacheKey;
    private String fileSize = null;
    private String checkSum = null;
    private String photoId = null;
    private long fetchedTime = 0;
    private long selectedTime = 0;
    private long photoTimestamp;
    private PhotoSource source;
    private String cartId;
    private SlazzerUploadListener listener = null;

    public interface SlazzerUploadListener {
        void onSuccess(SlazzerPhotoUpload photo, String dateTime, String cartId, String jobId);

        void onFailure(SlazzerPhotoUpload photo);

        void onProgress(SlazzerPhotoUpload photo, float progress);
    }

    public SlazzerPhotoUpload(String uri, Photo osPhoto) {
        sourceUrl = uri.replaceFirst("file://", "");
        cacheKey = buildCacheKey(osPhoto);
        // One upper-case random UUID per instance; it is sent as CartID and returned through
        // onSuccess.
        cartId = UUID.randomUUID().toString().toUpperCase();
        isLocal = uri.startsWith("file://");
        // DropboxListAll is folded into Dropbox, so later source checks only need the Dropbox
        // value.
        source = osPhoto.from == PhotoSource.DropboxListAll ? PhotoSource.Dropbox : osPhoto.from;
        if (!isLocal) {
            // Only remote photos keep a fallback URL, used for Instagram redirects and sent as
            // imageFallbackUrl.
            fallbackUrl = osPhoto.pathFallBack;
        }
        photoTimestamp = osPhoto.timestamp;
        fileSize = osPhoto.size;
        checkSum = osPhoto.checkSum;
        photoId = osPhoto.id;
        fetchedTime = osPhoto.timestampFetched;
        selectedTime = System.currentTimeMillis();
    }

    /**
     * Hashes FREEPRINTS ids as they stand, the low-res path for Dropbox photos and the path
     * otherwise. The current time in milliseconds is appended first, so the key also depends on
     * when the instance was made. The key names both the uploaded file and the Google Drive cache
     * file.
     */
    private static String buildCacheKey(Photo photo) {
        String uid = photo.id != null && photo.id.startsWith("FREEPRINTS")
                ? photo.id
                : (photo.from == PhotoSource.Dropbox || photo.from == PhotoSource.DropboxListAll)
                ? photo.lowResPath : photo.path;
        return NetworkManager.getStringHash(uid + System.currentTimeMillis());
    }

    /**
     * The listener is stored on the instance because notifyProgress and parseResult report to it.
     */
    public JSONObject upload(SlazzerUploadListener listener) {
        this.listener = listener;
        return parseResult(performUpload());
    }

    private JSONObject performUpload() {
        JSONObject result = null;
        ProgressRequestBody.ProgressListener progressListener = progress -> notifyProgress(progress);
        try {
            String fileName = null;
            boolean needRemoteUpload = true;
            fileName = cacheKey + ".jpg";
            // A local upload clears needRemoteUpload, but the source-specific blocks below still
            // run; they only rewrite sourceUrl.
            if (isLocal) {
                // 如果是 local photo，则直接本地上传
                result = uploadLocalFile(progressListener, new File(sourceUrl));
                needRemoteUpload = false;
            }
            // 如果是 Google Drive，需要先下载到本地然后上传。
            if (source == PhotoSource.GoogleDrive) {
                File cacheFolder = AppContext.getApplication().getCacheDir();
                // Same path that downloadAndUpload writes to, so a copy downloaded earlier for
                // this key is reused rather than fetched again.
                String localPath = cacheFolder.getAbsolutePath() + "/source-gd-" + cacheKey;
                File file = new File(localPath);
                if (file.exists()) {
                    result = uploadLocalFile(progressListener, file);
                    needRemoteUpload = false;
                }
            }

            if (source == PhotoSource.OneDrive) {
                // 上传前重新获取一下 url
                try {
                    Item item = OneDriveSource.getOneDriveClient().b().a(photoId).a().a();
                    JSONObject temp = new JSONObject(item.a().toString());
                    // On an exception the old sourceUrl is kept; if the key is missing, optString
                    // makes sourceUrl empty.
                    sourceUrl = temp.optString("@content.downloadUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (source == PhotoSource.Instagram) {
                // Only Instagram media links of this form are resolved; the redirect target is
                // used, or fallbackUrl when no redirect is found.
                if (sourceUrl.contains("/media?size=l")) {
                    String n = UrlRedirectResolver.getRedirectURL(sourceUrl);
                    if (TextUtils.isEmpty(n)) {
                        sourceUrl = fallbackUrl;
                    } else {
                        sourceUrl = n;
                    }
                }
            }

            if (needRemoteUpload) {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("fileName", fileName);
                if (cartId != null) {
                    args.put("CartID", cartId);
                }
                // add photoCreateTime param
                try {
                    // photoTimestamp is read as epoch milliseconds and formatted in UTC, e.g. 0
                    // gives "1970-01-01 00:00:00".
                    final String utcFormat = "yyyy-MM-dd HH:mm:ss";
                    final SimpleDateFormat sdf = new SimpleDateFormat(utcFormat, Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    final String utcTime = sdf.format(new Date(photoTimestamp));

                    args.put("photoCreateTime", utcTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String sourceParam = "";
                // A null URL returns null, which parseResult turns into a failure callback.
                if (sourceUrl == null) {
                    return null;
                }

                if (sourceUrl.startsWith("https://db.tt")) {
                    // Dropbox, use sdk to get temporary url
                    sourceUrl = sourceUrl.replaceFirst("https://db.tt", "");
                    String url = null;
                    try {
                        url = DropboxPhotoSource.DropboxClientHolder.getClient().files().getTemporaryLink(sourceUrl).getLink();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (url == null) {
                        return null;
                    }
                    args.put("imageUrl", url);
                } else {
                    if (source == PhotoSource.GoogleDrive) {
                        // replace the access token in the url with the current one
                        int curToken1 = sourceUrl.indexOf("&access_token");
                        if (curToken1 > 0) {
                            sourceUrl = sourceUrl.substring(0, curToken1);
                            sourceUrl = sourceUrl + "&access_token=" + GoogleSignInHelper.getInstance().getAccessToken();
                        }
                        // When the config flag is on, "downloadLocalDebug" is appended to both
                        // imageUrl and imageFallbackUrl.
                        if (ConfigStore.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false)) {
                            sourceParam = "downloadLocalDebug";
                        }
                    }
                    args.put("imageUrl", sourceUrl + sourceParam);
                }
                if (!TextUtils.isEmpty(fallbackUrl)) {
                    args.put("imageFallbackUrl", fallbackUrl.replaceFirst("file://", "") + sourceParam);
                }

                if (fileSize != null) {
                    args.put("file_size", fileSize);
                }

                // The hash type follows the source: sha256 for Dropbox, sha1 for OneDrive, md5
                // otherwise. Both fields are sent only when the checksum is non-empty.
                if (checkSum != null) {
                    // checksum
                    String hashType = "md5";
                    if (source == PhotoSource.Dropbox || source == PhotoSource.DropboxListAll) {
                        hashType = "sha256";
                    } else if (source == PhotoSource.OneDrive) {
                        hashType = "sha1";
                    } else {
                        hashType = "md5";
                    }

                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(checkSum)) {
                        args.put("hashType", hashType);
                        args.put("hash", checkSum);
                    }
                }

                // Enum name in lower case, e.g. GoogleDrive becomes "googledrive".
                args.put("source", source.name().toLowerCase());
                args.put("timestamp_fetched", String.valueOf(fetchedTime));
                args.put("timestamp_selected", String.valueOf(selectedTime));
                args.put("timestamp_start_upload", String.valueOf(System.currentTimeMillis()));

                args.put("slazzerPhoto", "1");

                // Google Drive photos bypass the remote endpoint and go through download and
                // multipart upload.
                if (source == PhotoSource.GoogleDrive) {
                    // Google Drive photos are downloaded to local first and then uploaded
                    result = downloadAndUpload(photoId, checkSum, sourceUrl, progressListener);
                } else {
                    result = postRemoteUpload(args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void notifyProgress(float progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    /**
     * Posts the arguments to the upload base URL plus "prints.upload.remote"; an IOException
     * yields null.
     */
    private JSONObject postRemoteUpload(HashMap<String, String> args) {
        JSONObject result = null;
        try {
            String url = AppContext.urlUpload() + "prints.upload.remote";
            FPApiStores apis = RetrofitClient.getService(FPApiStores.class);
            Call<JSONObject> remoteUpload = apis.remoteUpload(url, args);
            result = remoteUpload.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the file as the "Filedata" part; ProgressRequestBody reports progress to the given
     * listener. A null call or any exception returns null.
     */
    private JSONObject uploadLocalFile(ProgressRequestBody.ProgressListener listener, File file) {
        ProgressRequestBody requestFile = new ProgressRequestBody(file, listener);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("Filedata", file.getName(), requestFile);

        try {
            FPApiStores apis = RetrofitClient.getService(FPApiStores.class);
            Call<JSONObject> request = apis.uploadLocalPhotoForSlazzer(filePart);
            if (request != null) {
                return request.execute().body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads only if downloadFile reports success and the file exists at the cache path;
     * otherwise returns null.
     */
    private JSONObject downloadAndUpload(String id, String checksum, String path, ProgressRequestBody.ProgressListener listener) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        JSONObject result = null;
        GoogleSignInHelper gsignin = GoogleSignInHelper.getInstance();
        File cacheFolder = AppContext.getApplication().getCacheDir();
        String localPath = cacheFolder.getAbsolutePath() + "/" + "source-gd-" + cacheKey;
        if (gsignin.getDriveSession().downloadFile(id, checksum, localPath)) {
            File file = new File(localPath);
            if (file.exists()) {
                result = uploadLocalFile(listener, file);
            }
        }
        return result;
    }

    /**
     * Success needs "result" to be a Boolean true, so {"result":"true"} as a string counts as
     * failure. On success the output holds url, isUrl and guid, and onSuccess gets datetime,
     * cartId and guid as the job id. The raw reply is always added under slazzerResult.
     */
    public JSONObject parseResult(JSONObject result) {
        final JSONObject _result = new JSONObject();
        try {
            boolean ret = result != null && result.has("result") && (result.get("result") instanceof Boolean) && (Boolean) result.get("result");
            if (ret) {
                final JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    String url = data.optString("output_image_url");
                    _result.put("url", url);
                    _result.put("isUrl", (!TextUtils.isEmpty(url)));
                }

                String guid = result.optString("guid");
                _result.put("guid", guid);

                if (listener != null) {
                    String datetime = result.optString("datetime");
                    listener.onSuccess(this, datetime, this.cartId, guid);
                }
            } else {
                if (listener != null) {
                    listener.onFailure(this);
                }
            }
            _result.put("slazzerResult", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _result;
    }
}
