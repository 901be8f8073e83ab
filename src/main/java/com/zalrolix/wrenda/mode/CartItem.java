/*
 * Holds one photo picked into a photobook cart, with its upload state, image size and orientation,
 * social details and face-detection results, and stores it as a JSON file in internal storage.
 * save writes the fields to a file whose name comes from photobookId and itemId through
 * getFileName. load reads them back from a given path or from internal storage, converts stored
 * strings back to numbers and booleans, and fills the face fields from FaceDetectionManager by
 * itemId. setPhotoId saves at once, so photobookId and itemId must already hold their final values
 * or the file gets the wrong name. getItemIDByPhoto derives a repeatable item id by hashing a
 * photo's path or cloud id.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.database.BackupStorage;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class CartItem implements Serializable {
    private static final long serialVersionUID = 4590611596963273762L;
    public String itemId;
    public String guid;
    protected String albumName;
    public long createdTime;

    public long uploadTimestamp;

    public long downloadTimestamp;

    public String selectPhotoTime;

    public String uri;

    public String preview;
    public String thumbnail;
    public int imageWidth;
    public int imageHeight;
    public int orientation;
    /**
     * -1 means no client orientation is known; load puts it back to -1 whenever the stored file
     * has no "client_ori" value.
     */
    public int clientOrientation = -1;
    public String fileSize;
    public String md5;

    public PhotoSource photoSource;
    String photoId;
    String cartIndex;
    String photobookId;
    String photobookVersion;
    public String uploadTime;
    public long initTime;
    public long latestModifiedStamp;
    public boolean uploadCompleted;
    public boolean uploadInProgress;
    public float uploadProgress;
    public int retryCount;
    boolean fixedOrientationIssue;
    public String fallbackUri;

    public String comment;

    public String location;

    public int likesCount;

    /**
     * -1 in both coordinates means no face center is known; the constructors, load and
     * clearFaceInfo use this value.
     */
    public double faceCenterX;
    public double faceCenterY;
    public List<WDFace> faces;
    public WDFace face;
    /**
     * Used only by isSquare: width/height ratios from 0.9 to 1.1 inclusive count as square.
     */
    private static float _ASPECT_SQUARE_TOLERANCE = 0.1f;

    public CartItem() {
        // The chained assignment gives all four timestamps one identical currentTimeMillis
        // reading, and selectPhotoTime holds that same number as a decimal string.
        this.initTime = this.createdTime = this.uploadTimestamp = this.downloadTimestamp = System.currentTimeMillis();
        this.selectPhotoTime = String.valueOf(createdTime);
        this.faceCenterX = -1;
        this.faceCenterY = -1;
        this.uploadProgress = 0;
        this.uploadCompleted = false;
        this.retryCount = 0;
        this.uploadInProgress = false;

        this.photobookId = "";
        this.photobookVersion = photobookVersion;
        uri = "";
        preview = "";
        thumbnail = "";
        photoSource = PhotoSource.Local;
        cartIndex = "";
        photoId = "";
        imageWidth = 0;
        imageHeight = 0;
        orientation = 0;
        fileSize = null;
        md5 = null;
    }

    /**
     * Sets up the same starting state as the no-argument constructor but takes the book id and
     * version; the version matters to load, which compares it with "1.4" to decide whether stored
     * width and height are swapped.
     */
    public CartItem(String _photobookVersion, String _photobookId) {
        this.initTime = this.createdTime = this.uploadTimestamp = this.downloadTimestamp = System.currentTimeMillis();
        this.selectPhotoTime = String.valueOf(createdTime);
        this.faceCenterX = -1;
        this.faceCenterY = -1;
        this.uploadProgress = 0;
        this.uploadCompleted = false;
        this.retryCount = 0;
        this.uploadInProgress = false;

        this.photobookId = _photobookId;
        this.photobookVersion = _photobookVersion;
        uri = "";
        preview = "";
        thumbnail = "";
        photoSource = PhotoSource.Local;
        cartIndex = "";
        photoId = "";
        imageWidth = 0;
        imageHeight = 0;
        orientation = 0;
        fileSize = null;
        md5 = null;
    }

    /**
     * Clears progress, completion, retries and the in-progress flag but keeps uploadTime;
     * isUploaded still returns false afterwards because uploadCompleted is false.
     */
    public void resetUploadState() {
        uploadProgress = 0;
        uploadCompleted = false;
        retryCount = 0;
        uploadInProgress = false;
    }

    /**
     * Writes Local back into the field, so later direct reads of photoSource also see a value.
     */
    public PhotoSource getPhotoSource() {
        // The photo source may be unset; fall back to Local so callers never get null.
        if (photoSource == null) {
            photoSource = PhotoSource.Local;
        }
        return photoSource;
    }

    public String getPhotobookId() {
        return photobookId;
    }

    public void setPhotobookId(String photobookId) {
        this.photobookId = photobookId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int ori) {
        orientation = ori;
    }

    /**
     * Example: 1080x1000 gives 1.08, inside the tolerance, so true; 1200x1000 gives 1.2, so false.
     * A zero height skips the division and returns false.
     */
    public boolean isSquare() {
        if (imageHeight != 0) {
            float aspectRatio = (float) imageWidth / imageHeight;
            if (aspectRatio >= 1 - _ASPECT_SQUARE_TOLERANCE && aspectRatio <= 1 + _ASPECT_SQUARE_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    public String getUri() {
        return uri;
    }

    public String getFallbackUri() {
        return fallbackUri;
    }

    public void setFallbackUri(String uri) {
        this.fallbackUri = uri;
    }

    public String getPreview() {
        return preview;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPhotoId() {
        return photoId;
    }

    /**
     * The new id is stored first and then the whole item is saved under a lock on this item; a
     * failed save is only logged, so the field keeps the new value even when the file was not
     * written.
     */
    public void setPhotoId(String photoId) {
        this.photoId = photoId;
        synchronized (this) {
            boolean saved = save();
            if (!saved) {
                PhotobookLogger.error("can't create cart item cache file with carititem:" + uri);
            }
        }
    }

    public void setAlbumName(String name) {
        this.albumName = name;
    }

    /**
     * Both the completion flag and a server upload time are required; load keeps the two
     * consistent by refusing to restore the flag without an upload time.
     */
    public boolean isUploaded() {
        if (uploadCompleted && uploadTime != null) {
            return true;
        }
        return false;
    }

    /**
     * With fromOutside true the name is passed to BackupStorage.getJSONFormFile, otherwise it is
     * read from the app's internal storage. A missing or unreadable file returns false with
     * nothing changed. Each field is overwritten only when its key holds a non-null value, so
     * absent keys keep constructor defaults. Any exception, such as a non-numeric timestamp or an
     * unknown source name, is reported and returns false, but fields assigned before the failure
     * stay changed.
     */
    public boolean load(String filename, boolean fromOutside) {
        JSONObject json;
        if (fromOutside) {
            json = BackupStorage.getJSONFormFile(filename);
        } else {
            json = BackupStorage.getJSONFormInternalStorage(PurpleRainApp.getLastInstance(), filename);
        }

        if (json == null) {
            return false;
        }

        try {
            if (!json.isNull("itemID")) {
                this.itemId = json.getString("itemID");
            }
            if (!json.isNull("AlbumName")) {
                this.albumName = json.getString("AlbumName");
            }
            if (!json.isNull("CartIdx")) {
                this.cartIndex = json.getString("CartIdx");
            }
            if (!json.isNull("itemUploadTime")) {
                this.uploadTime = json.getString("itemUploadTime");
            }
            if (!json.isNull("selectPhotoTime")) {
                this.selectPhotoTime = json.getString("selectPhotoTime");
            }
            if (!json.isNull("timestampForDownload")) {
                // Timestamps may be stored as strings or as numbers (save writes createdTime as a
                // long); Android's org.json getString turns a number into its text, so
                // Long.valueOf accepts both forms.
                this.downloadTimestamp = Long.valueOf(json.getString("timestampForDownload"));
            }
            if (!json.isNull("timestampCreated")) {
                this.createdTime = Long.valueOf(json.getString("timestampCreated"));
            }

            if (!json.isNull("file_size")) {
                fileSize = json.optString("file_size");
            }
            if (!json.isNull("md5")) {
                md5 = json.optString("md5");
            }

            if (!json.isNull("itemstampPhotoLatestModified")) {
                this.latestModifiedStamp = Long.valueOf(json.getString("itemstampPhotoLatestModified"));
            }

            if (!json.isNull("uploadCompleted")) {
                String compl = json.getString("uploadCompleted");
                // This relies on "itemUploadTime" having been read above; moving this block
                // earlier would see uploadTime still null and always drop the flag.
                if (uploadTime == null) { // Ignore it if there is no same file on server!
                    this.uploadCompleted = false;
                } else {
                    this.uploadCompleted = Boolean.valueOf(compl);
                }
            }

            if (!json.isNull("guid")) {
                this.guid = json.optString("guid");
            }

            if (!json.isNull("kCartPhotoSource")) {
                String photoSourceStr = json.getString("kCartPhotoSource");
                // valueOf throws for a name that is not a PhotoSource constant, which ends the
                // load in the catch block with false.
                this.photoSource = PhotoSource.valueOf(photoSourceStr);
            }
            if (!json.isNull("uri")) {
                uri = json.getString("uri");
            }
            if (!json.isNull("uriFallBack")) {
                fallbackUri = json.getString("uriFallBack");
            }
            if (!json.isNull("preview")) {
                preview = json.getString("preview");
            }
            if (!json.isNull("thumbnail")) {
                thumbnail = json.getString("thumbnail");
            }
            if (!json.isNull("orientation")) {
                orientation = json.getInt("orientation");
            }
            if (!json.isNull("client_ori")) {
                clientOrientation = json.getInt("client_ori");
            } else {
                clientOrientation = -1;
            }
            // Must be read before the size block below, because it decides whether the stored size
            // is swapped.
            fixedOrientationIssue = json.optBoolean("fixedOrientationIssue", false);

            if (!json.isNull("imageWidth") && !json.isNull("imageHeight")) {

                int width = json.getInt("imageWidth");
                int height = json.getInt("imageHeight");

                // The version compared here is the one given to the constructor, since
                // "photobookversion" is only read further down. Example: a book older than 1.4
                // with orientation 90 and stored 4000x3000 ends with imageWidth 3000 and
                // imageHeight 4000; the flag is then set so a later save and reload does not swap
                // again.
                if (PageViewUtils.compareBookVersion(photobookVersion, "1.4") < 0 && !fixedOrientationIssue) {
                    // Books older than 1.4: swap the stored size for 90 and 270 degree orientations
                    if (orientation != 90 && orientation != 270) {
                        imageWidth = width;
                        imageHeight = height;
                    } else {
                        imageWidth = height;
                        imageHeight = width;
                    }
                    fixedOrientationIssue = true;
                } else {
                    setImageSize(width, height);
                }
            }

            if (!json.isNull("photoid")) {
                photoId = json.getString("photoid");
            }
            // An item without a stored photo id falls back to its uri as the id.
            if (TextUtils.isEmpty(photoId) && !TextUtils.isEmpty(uri)) {
                photoId = uri;
            }
            if (!json.isNull("photobookid")) {
                photobookId = json.getString("photobookid");
            }
            if (!json.isNull("photobookversion")) {
                photobookVersion = json.getString("photobookversion");
            }

            if (!json.isNull("comment")) {
                this.comment = json.optString("comment");
            }
            if (!json.isNull("likesCount")) {
                this.likesCount = json.optInt("likesCount");
            }
            if (!json.isNull("location")) {
                this.location = json.optString("location");
            }

            // Face data comes from FaceDetectionManager keyed by itemId, not from the JSON file;
            // with no result for this id the face fields keep whatever values they already had.
            FaceDetectionManager fdManager = FaceDetectionManager.getInstance();
            WDFaceResult faceResult = fdManager.getFaceResult(this.itemId);
            if (faceResult != null) {
                PointF cen = faceResult.getCenter();
                List<WDFace> arrFaces = faceResult.getFaces();
                WDFace defaultFace = faceResult.getDefaultFace();
                if (cen != null) {
                    this.faceCenterX = cen.x;
                    this.faceCenterY = cen.y;
                } else {
                    this.faceCenterX = -1;
                    this.faceCenterY = -1;
                }
                this.faces = arrFaces;
                this.face = defaultFace;
            }
            return true;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        return false;
    }

    public boolean loadFromInternalStorage(String filename) {
        return load(filename, false);
    }

    /**
     * Besides resetting the in-memory face fields, this removes the PhotoBookDatabase record keyed
     * by itemId.
     */
    public void clearFaceInfo() {
        this.faceCenterX = -1;
        this.faceCenterY = -1;
        this.faces = null;
        this.face = null;
        PhotoBookDatabase.getInstance().deleteUniqueItem(itemId);
    }

    /**
     * Writes every persisted field into one JSON object and stores it under getFileName. Optional
     * values are written only when present: the cart index when longer than one character, file
     * size and md5 when non-null, and book id, version and guid when non-empty. org.json's put
     * with a null value removes the key, so null fields are left out and load keeps its defaults
     * for them. Returns true only when the storage write reports success; any exception is
     * reported and gives false.
     */
    public boolean save() {
        boolean succeed = false;
        try {
            JSONObject json = new JSONObject();
            json.put("itemID", itemId);
            json.put("AlbumName", albumName);
            if (cartIndex.length() > 1) {
                json.put("CartIdx", cartIndex);
            }
            json.put("itemUploadTime", uploadTime);
            json.put("selectPhotoTime", selectPhotoTime);
            json.put("timestampCreated", this.createdTime);
            if (fileSize != null) {
                json.put("file_size", fileSize);
            }
            if (md5 != null) {
                json.put("md5", md5);
            }

            json.put("itemstampPhotoLatestModified", this.latestModifiedStamp);
            json.put("timestampForUpload", String.valueOf(this.uploadTimestamp));
            json.put("timestampForDownload", String.valueOf(this.downloadTimestamp));
            // The download timestamp and the completion flag are stored as strings; load turns
            // them back with Long.valueOf and Boolean.valueOf.
            json.put("uploadCompleted", String.valueOf(this.uploadCompleted));
            if (this.photoSource != null) {
                json.put("kCartPhotoSource", this.photoSource.name());
            } else {
                json.put("kCartPhotoSource", PhotoSource.Local.name());
            }

            json.put("uri", uri);
            json.put("uriFallBack", this.fallbackUri);
            json.put("preview", preview);
            json.put("thumbnail", thumbnail);
            json.put("imageWidth", imageWidth);
            json.put("imageHeight", imageHeight);
            json.put("orientation", orientation);
            json.put("client_ori", clientOrientation);
            json.put("photoid", photoId);
            json.put("comment", comment);
            json.put("likesCount", likesCount);
            json.put("location", location);
            json.put("fixedOrientationIssue", fixedOrientationIssue);
            if (!TextUtils.isEmpty(photobookId)) {
                json.put("photobookid", photobookId);
            }
            if (!TextUtils.isEmpty(photobookVersion)) {
                json.put("photobookversion", photobookVersion);
            }

            if (!TextUtils.isEmpty(guid)) {
                json.put("guid", guid);
            }

            boolean ret = BackupStorage.saveJSONToInternalStorage(PurpleRainApp.getLastInstance(), this.getFileName(), json);
            if (ret) {
                succeed = true;
            } else {
                succeed = false;
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return succeed;
    }

    public String getFileName() {
        return getPhotoItemFileName(photobookId, itemId);
    }

    public static String getPhotoItemFileName(String photobookId, String itemId) {
        // Example: photobookId "B1" and itemId "42" give "photoitem_B1_42"; String.format writes a
        // null part as "null".
        return String.format("photoitem_%s_%s", photobookId, itemId);
    }

    public boolean isLocalSource() {
        return getPhotoSource().isInstagram();
    }

    public void setFaceCenterX(double faceCenterX) {
        this.faceCenterX = faceCenterX;
    }

    public void setFaceCenterY(double faceCenterY) {
        this.faceCenterY = faceCenterY;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }

    /**
     * Returns null for a null photo and returns ids starting with FREEPRINTS unchanged. For any
     * other photo it hashes one source string, so the same photo always gets the same item id.
     */
    public static String getItemIDByPhoto(Photo photoInfo) {
        if (photoInfo == null) {
            return null;
        }
        // Free-print IDs are used as the item ID directly
        if (photoInfo.id != null && photoInfo.id.startsWith("FREEPRINTS")) {
            return photoInfo.id;
        }
        String hashItemSource = photoInfo.path;
        if (photoInfo.from == PhotoSource.Dropbox || photoInfo.from == PhotoSource.DropboxListAll) {
            hashItemSource = photoInfo.lowResPath;
        }
        // For OneDrive, Dropbox, DropboxListAll, GoogleDrive and FreePrints photos with a
        // non-empty id, the id replaces the path chosen above; Dropbox's lowResPath is therefore
        // used only when the id is empty.
        hashItemSource = (!TextUtils.isEmpty(photoInfo.id) && (photoInfo.from == PhotoSource.OneDrive || photoInfo.from == PhotoSource.Dropbox || photoInfo.from == PhotoSource.DropboxListAll || photoInfo.from == PhotoSource.GoogleDrive || photoInfo.from == PhotoSource.FreePrints)) ? photoInfo.id : hashItemSource;
        return FileHashUtil.getStringHash(hashItemSource);
    }

    /**
     * A photo from a social source carries a comment, a location or likes.
     */
    public boolean hasSocialInfo() {
        return !TextUtils.isEmpty(comment) || !TextUtils.isEmpty(location) || likesCount > 0;
    }

    public boolean hasFace() {
        return face != null;
    }

    public WDFace getFace() {
        return face;
    }

    public void setFace(WDFace face) {
        this.face = face;
    }

}
