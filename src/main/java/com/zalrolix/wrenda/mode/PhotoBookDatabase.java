package com.zalrolix.wrenda.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared access point to photobook.db. It holds books, per-book photo upload records keyed
 * by (item_id, book_uuid), and per-photo face metadata keyed by item_id.
 */
public class PhotoBookDatabase {


    public static PhotoBookDatabase getInstance() {
        return PhotoBookDatabase.InstanceHolder.INSTANCE;
    }

    private PhotoBookDatabase(Context context) {
        helper = new DbHelper(context);
    }

    /**
     * The order of these columns matters: findUploadedPhoto reads ITEM_COLUMNS by index (1
     * book_uuid, 2 last_modify_time, 5 upload_completed_time).
     */
    public static final String[] BOOK_COLUMNS = {"version", "uuid", "create_time", "last_modify_time", "hide","type"};
    public static final String[] ITEM_COLUMNS = {"item_id", "book_uuid", "last_modify_time", "md5", "uploaded", "upload_completed_time"};
    public static final String[] ITEM_KEY_COLUMNS = {"book_uuid", "item_id"};
    private static final String[] UNIQUE_ITEM_COLUMNS = {"item_id", "eye_center_x", "eye_center_y", "faces", "totalFace", "last_modify_time", "item_uri", "item_orientation"};


    private DbHelper helper;


    @SuppressWarnings("ConstantConditions")
    public Cursor queryBooks(String selection, String[] selectionArgs, String orderBy) {

        // The caller owns the returned cursor and must close it.
        Cursor cursor = helper.getReadableDatabase()
                .query("photobook", BOOK_COLUMNS, selection, selectionArgs, null, null, orderBy);
        return cursor;
    }

    /**
     * Inserts metadata about the photobook
     * @param values Metadata
     * @return -1 if error occurred, row identifier otherwise
     */
    public long insertBook(ContentValues values) {
        return helper.getWritableDatabase().insert("photobook", null, values);
    }

    /**
     * Updates a records related to the photobook
     * @param uuid identifier of the photobook, must match one of records
     * @param values new metadata values
     * @return the number of records updated
     */
    public long updateBook(String uuid, ContentValues values) {
        // uuid is the primary key, so this updates at most one row and returns 0 when none
        // matches.
        return helper.getWritableDatabase().
                update("photobook", values, "uuid= ?", new String[] {uuid});
    }

    /**
     * Deletes metadata corresponding to this photobook
     * @param uuid book identifier
     * @return the number of records deleted
     */
    public long deleteBook(String uuid) {
        return (long) (helper.getWritableDatabase().
                delete("photobook", "uuid = ?", new String[]{uuid}));
    }

    /**
     * Retrieves keys of the photos belonging to the particular photobook
     * @param selection SQL selection
     * @param selectionArgs SQL selection
     * @param orderBy SQL order by
     * @return Cursor over the primary keys with <book_uuid, item_id> for each
     */
    public Cursor queryItems(String selection, String[] selectionArgs, String orderBy) {
        return helper.getReadableDatabase().query("photo_item", ITEM_KEY_COLUMNS, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Inserts the information about the photo belonging to the photobook
     * @param bookUuid photobook identifier
     * @param item photo about which the information is being dealt with
     * @return -1 if insert failed, the row identifier otherwise
     */
    public long saveItem(String bookUuid, CartItem item){
        ContentValues values = new ContentValues();
        values.put("book_uuid", bookUuid);
        values.put("item_id", item.getItemId());
        values.put("uploaded", item.isUploaded()?1:0);
        values.put("last_modify_time", item.latestModifiedStamp);
        values.put("upload_completed_time", item.uploadTime);
        // REPLACE on the (item_id, book_uuid) key deletes the old row and inserts a new one.
        // Columns not set here, such as md5, go back to null or their default.
        return helper.getWritableDatabase().replace("photo_item", null, values);
    }

    /**
     * Inserts metadata on the unique photo
     * @param photo the photo which was being processed when the metadata was detected
     * @param itemId the primary key in the database
     * @param r the object that contains the photo metadata
     * @return -1 if insert failed, the row identifier otherwise
     */
    public long saveUniqueItem(Photo photo, String itemId, WDFaceResult r) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        if (r.getEyeCenter() != null) {
            values.put("eye_center_x", r.getEyeCenter().x);
            values.put("eye_center_y", r.getEyeCenter().y);
        }else {
            // -2 marks that no eye center was found, which is different from the schema default of
            // -1.
            values.put("eye_center_x", -2);
            values.put("eye_center_y", -2);
        }
        values.put("last_modify_time", photo.latestmodifieditemstamp);
        values.put("item_uri", photo.path);
        values.put("item_orientation", photo.orientation);

        if (r.getFaces() != null && r.getFaces().size() > 0) {
            JSONArray facesJSONArray = new JSONArray();
            for (WDFace face : r.getFaces()) {
                JSONObject facesJSONObject = face.toJSON();
                if (facesJSONObject != null) {
                    facesJSONArray.put(facesJSONObject);
                }
            }
            values.put("faces", facesJSONArray.toString());
        }

        if (r.getTotalFace() != null) {
            JSONObject totalFaceJSONObject = r.getTotalFace().toJSON();
            if (totalFaceJSONObject != null) {
                values.put("totalFace", totalFaceJSONObject.toString());
            }
        }

        // REPLACE on item_id rewrites the whole row. When there are no faces or no total face,
        // those columns end up null rather than keeping earlier values.
        return helper.getWritableDatabase().replace("unique_photo_item", null, values);
    }

    /**
     * Deletes metadata corresponding to a specific item id
     * @param itemId the identifier to delete
     * @return the number of records deleted
     */
    public long deleteUniqueItem(String itemId) {
        return (long) (helper.getWritableDatabase().
                delete("unique_photo_item", "item_id = ?", new String[]{itemId}));
    }

    /**
     * The function finds if a photo has already been uploaded to a server, and returns the time when that occurred
     * @param itemId the photo identifier
     * @param photoSource  Photo source
     * @param latestModifiedItemStamp modification time
     * @return the first book in which the photo under consideration was found, with its upload time
     */
    public HashMap<String,String> findUploadedPhoto(String itemId, PhotoSource photoSource, Long latestModifiedItemStamp)  {

        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        HashMap<String,String> set = new HashMap<String,String>();
        HashMap<String,String> result = new HashMap<String,String>();
        Cursor cursor = null;
        try {
            String[] selectArgs = new String[]{itemId};
            // upload_completed_time is a TEXT column, so DESC sorts as strings: "9" comes before
            // "10". The row taken is the first one in that order, not always the latest upload by
            // number.
            cursor = sqLiteDatabase.query("photo_item", ITEM_COLUMNS,
                    "item_id=? and uploaded= 1",
                    selectArgs, null, null, "upload_completed_time DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        String book_id = cursor.getString(1);
                        String timeStamp = cursor.getString(5);
                        Long latestModifiedItemStampInDatabase = cursor.getLong(2);
                        if (book_id == null || book_id.isEmpty()){
                            continue;
                        }
                        if (set.keySet().contains(book_id)){
                            continue;
                        }

                        //we give preference to photos that was uploaded before
                        //if modification is detected, then it is not true
                        if (photoSource== PhotoSource.Local && latestModifiedItemStampInDatabase < latestModifiedItemStamp){
                                continue;
                        }
                        set.put(book_id,timeStamp);
                        
                        // Take only first one
                        if (result.size() == 0) {
                            result.put(book_id, timeStamp);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            PhotobookLogger.log("DBManager", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The map is empty when no row qualifies or when the query fails.
        return result;
    }

    private static class InstanceHolder {
        /**
         * Created on the first getInstance call, using the application instance available at that
         * moment as its context.
         */
        private static final PhotoBookDatabase INSTANCE = new PhotoBookDatabase(PurpleRainApp.getLastInstance());
    }

    @Override
    protected void finalize() {
        Log.d("DBManager", "DbHelper closed!");
    }

    private class DbHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes onUpgrade run on existing installs.
         */
        private static final int DATABASE_VERSION = 6;
        private static final String DATABASE_NAME = "photobook.db";


        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS photobook (version TEXT, "
                    + "uuid TEXT PRIMARY KEY, "
                    + "create_time long not null default 0, "
                    + "last_modify_time long not null default 0, "
                    + "hide integer not null default 0, type integer not null default 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS photo_item (item_id TEXT not null, "
                    + "book_uuid TEXT not null, "
                    + "last_modify_time long not null default 0, "
                    + "md5 TEXT, "
                    + "uploaded integer not null default 0,"
                    + " upload_completed_time TEXT,"
                    + " PRIMARY KEY (item_id, book_uuid));");

            db.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item (item_id TEXT not null, "
                    + "last_modify_time long not null default 0, "
                    + "eye_center_x double not null default -1, "
                    + "eye_center_y double not null default -1, "
                    + "faces TEXT, "
                    + "totalFace TEXT, "
                    + "item_uri TEXT, "
                    + "item_orientation integer not null default 0,"
                    + " PRIMARY KEY (item_id));");

        }

        /**
         * Runs whatever the old version is. photo_item is created only if it is missing, so its
         * rows survive. unique_photo_item is dropped and rebuilt, so cached face data is lost on
         * every upgrade. photobook is not touched here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("CREATE TABLE IF NOT EXISTS photo_item (item_id TEXT not null, "
                    + "book_uuid TEXT not null, "
                    + "last_modify_time long not null default 0, "
                    + "md5 TEXT, "
                    + "uploaded integer not null default 0,"
                    + " upload_completed_time TEXT,"
                    + " PRIMARY KEY (item_id, book_uuid));");

            db.execSQL("DROP TABLE IF EXISTS unique_photo_item;");
            db.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item (item_id TEXT not null, "
                    + "last_modify_time long not null default 0, "
                    + "eye_center_x double not null default -1, "
                    + "eye_center_y double not null default -1, "
                    + "faces TEXT, "
                    + "totalFace TEXT, "
                    + "item_uri TEXT, "
                    + "item_orientation integer not null default 0,"
                    + " PRIMARY KEY (item_id));");
        }
    }
}
