/*
 * Stores page-layout templates and their sentiment entries in a local SQLite database, keyed by
 * templateId plus templateVersion for templates and templateId plus sentiment_key for sentiments.
 * The save, insert and update methods first call getFileName or getSentiment to learn whether a
 * row exists, then either insert or update it. Reads go through readTemplate or readSentiment,
 * which turn one cursor row into a LayoutTemplate or a LayoutTemplateManager.Sentiment. The name
 * queries keep only the newest enabled version of each template, filter on shape, type, category
 * or position, and then reorder their results with sortByOrder, which uses the sort orders held by
 * LayoutTemplateManager.
 */
package com.zalrolix.wrenda.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.zalrolix.wrenda.tools.PhotobookLogger;

public class TemplateDbHelper extends SQLiteOpenHelper {
    /**
     * Projection used by the query() calls. readTemplate reads columns by position (2, 4 and 6 to
     * 9), so reordering this array changes what it reads. sortOrder is listed last and read by
     * name.
     */
    protected static final String[] templateColumns = new String[]{"templateId", "templateVersion", "fileName", "photoCount", "flag", "type", "templatefile", "position", "relatedTemplateId", "category", "hidden", "rear_cover_template_id", "manual_hide", "template_shape", "sortOrder"};
    /**
     * readSentiment reads these by position 0 to 4, and getSentiment takes index 1 as the key
     * column name, so their order matters.
     */
    protected static final String[] sentimentColumns = new String[]{"templateId", "sentiment_key", "is_hidden", "is_default", "sort_index"};
    /**
     * The SQL in the constructor and in the field initialisers is built from this value once,
     * while the rawQuery strings below hard-code templatetable and do not follow it.
     */
    protected static String templateTable = "templatetable";
    protected static String sentimentTable = "sentiment_table";
    protected static String dbName = "template.db";
    private static String TAG = "k";
    private final String createTemplateSql;
    private final String dropTemplateSql;
    /**
     * Binds the templateId first and the version second, and is shared by getTemplate and
     * getFileName.
     */
    private final String templateVersionWhere;
    private final String addTemplateFileSql;
    private final String addPositionSql;
    private final String addRelatedIdSql;
    private final String addCategorySql;
    private final String addSortOrderSql;
    private final String addHiddenSql;
    private final String addRearCoverSql;
    private final String addManualHideSql;
    private final String addTemplateShapeSql;
    /**
     * IF NOT EXISTS lets onUpgrade run this in any branch without failing when the table is
     * already there.
     */
    private final String createSentimentSql =
            "CREATE TABLE IF NOT EXISTS " + sentimentTable + " (templateId TEXT, sentiment_key TEXT, is_hidden BOOLEAN NOT NULL DEFAULT 0," +
                    "is_default BOOLEAN NOT NULL DEFAULT 0,sort_index INT not null default 0);";
    private final String dropSentimentSql =
            "DROP TABLE IF EXISTS " + sentimentTable + ";";
    /**
     * Filters on templateId alone, so getSentiments returns every sentiment row of that template.
     */
    private final String hiddenWhereClause = "templateId=? ";

    public TemplateDbHelper(Context context) {
        // Schema version 8: a file stored at a lower version is passed to onUpgrade with
        // newVersion 8 the first time a database is requested.
        super(context, dbName, null, 8);
        this.createTemplateSql = "CREATE TABLE IF NOT EXISTS " + templateTable + " (templateId TEXT, templateVersion INT not null default 1, fileName TEXT, photoCount INT not null default 1, flag BOOLEAN NOT NULL,type INT not null default 0,templatefile TEXT,position INT,relatedTemplateId TEXT,category INT, sortOrder INT DEFAULT 999, hidden BOOLEAN NOT NULL DEFAULT 0,rear_cover_template_id TEXT DEFAULT NULL , manual_hide BOOLEAN NOT NULL DEFAULT 0, template_shape INT not null default 0);";
        this.dropTemplateSql = "DROP TABLE IF EXISTS " + templateTable + ";";
        this.templateVersionWhere = new StringBuilder().append("templateId=? And ").append("templateVersion").append(" =? ").toString();
        this.addTemplateFileSql = "ALTER TABLE " + templateTable + " ADD COLUMN templatefile TEXT";
        this.addPositionSql = "ALTER TABLE " + templateTable + " ADD COLUMN position INT";
        this.addRelatedIdSql = "ALTER TABLE " + templateTable + " ADD COLUMN relatedTemplateId TEXT";
        this.addCategorySql = "ALTER TABLE " + templateTable + " ADD COLUMN category INT";
        this.addSortOrderSql = "ALTER TABLE " + templateTable + " ADD COLUMN sortOrder INT DEFAULT 999";
        this.addHiddenSql = "ALTER TABLE " + templateTable + " ADD COLUMN hidden BOOLEAN DEFAULT 0";
        this.addRearCoverSql = "ALTER TABLE " + templateTable + " ADD COLUMN rear_cover_template_id TEXT DEFAULT NULL";
        this.addManualHideSql = "ALTER TABLE " + templateTable + " ADD COLUMN manual_hide BOOLEAN DEFAULT 0";
        this.addTemplateShapeSql = "ALTER TABLE " + templateTable + " ADD COLUMN template_shape INT DEFAULT 0";

    }

    /**
     * Runs only when no database file exists yet, and creates both tables already at the version 8
     * layout, so no ALTER step is needed afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(this.createTemplateSql);
        database.execSQL(this.createSentimentSql);
    }

    // Known older schemas are migrated to version 8; anything else is dropped and recreated.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // Each branch adds only the columns that the old version lacks, so a version 3 file,
            // which already has position, relatedTemplateId and category, starts at sortOrder. An
            // ALTER for a column that already exists fails, and the catch below then skips the
            // rest of that branch.
            if (oldVersion == 1 && newVersion == 8) {
                database.execSQL(this.addTemplateFileSql);
                database.execSQL(this.addPositionSql);
                database.execSQL(this.addRelatedIdSql);
                database.execSQL(this.addCategorySql);
                database.execSQL(this.addSortOrderSql);
                database.execSQL(this.addHiddenSql);
                database.execSQL(this.addRearCoverSql);
                // The sentiment table first appears at version 6, so every branch from version 5
                // or lower creates it.
                database.execSQL(this.createSentimentSql);
                database.execSQL(this.addManualHideSql);
                database.execSQL(this.addTemplateShapeSql);
            } else if (oldVersion == 2 && newVersion == 8) {
                database.execSQL(this.addPositionSql);
                database.execSQL(this.addRelatedIdSql);
                database.execSQL(this.addCategorySql);
                database.execSQL(this.addSortOrderSql);
                database.execSQL(this.addHiddenSql);
                database.execSQL(this.addRearCoverSql);
                database.execSQL(this.createSentimentSql);
                database.execSQL(this.addManualHideSql);
                database.execSQL(this.addTemplateShapeSql);
            } else if (oldVersion == 3 && newVersion == 8) {
                database.execSQL(this.addSortOrderSql);
                database.execSQL(this.addHiddenSql);
                database.execSQL(this.addRearCoverSql);
                database.execSQL(this.createSentimentSql);
                database.execSQL(this.addManualHideSql);
                database.execSQL(this.addTemplateShapeSql);
            } else if (oldVersion == 4 && newVersion == 8) {
                database.execSQL(this.addHiddenSql);
                database.execSQL(this.addRearCoverSql);
                database.execSQL(this.createSentimentSql);
                database.execSQL(this.addManualHideSql);
                database.execSQL(this.addTemplateShapeSql);
            } else if (oldVersion == 5 && newVersion == 8) {
                database.execSQL(this.createSentimentSql);
                database.execSQL(this.addManualHideSql);
                database.execSQL(this.addTemplateShapeSql);
            } else if (oldVersion == 6 && newVersion == 8) {
                database.execSQL(this.addManualHideSql);
                database.execSQL(this.addTemplateShapeSql);
            } else if (oldVersion == 7 && newVersion == 8) {
                database.execSQL(this.addTemplateShapeSql);
            } else {
                // Any other pair of versions drops both tables, so every stored template and
                // sentiment row is lost before onCreate rebuilds them empty.
                database.execSQL(this.dropTemplateSql);
                database.execSQL(this.dropSentimentSql);
                this.onCreate(database);
            }
        } catch (Exception err) {
            // The exception is logged under TAG and not rethrown, so SQLiteOpenHelper still treats
            // the upgrade as finished.
            PhotobookLogger.log(TAG, err.toString());
        }

    }

    /**
     * Returns true only when exactly one row matched. Two rows with the same id and version are
     * both deleted but give false, as do no match and any exception.
     */
    public boolean deleteTemplate(String templateId, String version) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String[] params = new String[]{templateId, version};
            if (database.delete(templateTable, "templateId=? and templateVersion=?", params) == 1) {
                return true;
            }
        } catch (Exception err) {
            PhotobookLogger.error(err.toString());

        }
        return false;
    }

    /**
     * Unlike insertTemplateIfAbsent, photoCount, layout kind, position and category come from the
     * arguments rather than from the template. The method returns true only when no row existed
     * for this id and version and the insert ran without throwing.
     */
    public boolean insertTemplateRow(String templateId, int version, int photoCount, int layoutKind, int horizontalAlign, int bookType, String parentId, LayoutTemplate template) {
        boolean result = false;
        try {
            // getFileName doubles as the existence check here: null means no row holds this
            // templateId and version.
            String lastName = this.getFileName(templateId, String.valueOf(version));
            SQLiteDatabase database = this.getWritableDatabase();
            if (lastName == null) {
                ContentValues newRow = new ContentValues();
                newRow.put("templateId", templateId);
                newRow.put("templateVersion", version);
                // For templateId tpl7 and version 3 this stores tpl7.3, the same name.version form
                // that getTemplate splits back apart.
                newRow.put("fileName", templateId + "." + String.valueOf(version));
                newRow.put("photoCount", photoCount);
                newRow.put("flag", template.getEnabled());
                newRow.put("type", layoutKind);
                newRow.put("templatefile", template.toJsonString());
                // When parentId is null or empty the column is left out, so relatedTemplateId
                // stays NULL. The same holds for rear_cover_template_id below.
                if (!TextUtils.isEmpty(parentId)) {
                    newRow.put("relatedTemplateId", parentId);
                }

                newRow.put("position", horizontalAlign);
                newRow.put("category", bookType);
                newRow.put("sortOrder", template.getPriority());
                newRow.put("hidden", template.isHidden());
                newRow.put("manual_hide", template.isModified());
                newRow.put("template_shape", template.getShape());
                if (!TextUtils.isEmpty(template.getRearCoverTemplateId())) {
                    newRow.put("rear_cover_template_id", template.getRearCoverTemplateId());
                }

                long rowIdOrExitCode = database.insert(templateTable, (String) null, newRow);
                int resultCode = rowIdOrExitCode < -1 ? -1 : (rowIdOrExitCode == -1 ? 0 : 1);
                // Set once insert has been called, even if insert returned -1.
                result = true;
            }
        } catch (Exception err) {
            PhotobookLogger.error(err.toString());
        }

        return result;
    }

    /**
     * Inserts a full row built only from the template's getters when no row exists for its id and
     * version. It returns true whether or not a row was added; only an exception gives false.
     */
    public boolean insertTemplateIfAbsent(LayoutTemplate template) {
        boolean result = false;
        try {
            // A non-null file name means the row is already there, and nothing is written.
            String fileName = this.getFileName(template.getTemplateId(), String.valueOf(template.getVersion()));
            SQLiteDatabase database = this.getWritableDatabase();
            if (fileName == null) {
                ContentValues values = new ContentValues();
                values.put("templateId", template.getTemplateId());
                values.put("templateVersion", template.getVersion());
                values.put("fileName", template.getTemplateId() + "." + String.valueOf(template.getVersion()));
                values.put("photoCount", template.getPhotoCount());
                values.put("flag", template.getEnabled());
                values.put("type", template.getLayoutKind());
                values.put("templatefile", template.toJsonString());
                if (!TextUtils.isEmpty(template.getParentId())) {
                    values.put("relatedTemplateId", template.getParentId());
                }

                values.put("position", template.getHorizontalAlign());
                values.put("category", template.getBookType());
                values.put("sortOrder", template.getPriority());
                values.put("hidden", template.isHidden());
                values.put("manual_hide", template.isModified());
                values.put("template_shape", template.getShape());
                if (!TextUtils.isEmpty(template.getRearCoverTemplateId())) {
                    values.put("rear_cover_template_id", template.getRearCoverTemplateId());
                }

                long rowId = database.insert(templateTable, (String) null, values);
                int resultCode = rowId < -1 ? -1 : (rowId == -1 ? 0 : 1);
            }

            result = true;
        } catch (Exception err) {
            PhotobookLogger.error(err.toString());
        }

        return result;
    }

    /**
     * Upsert: when a row for the template's id and version exists, every column is rewritten from
     * the template, including fileName; otherwise the call goes to insertTemplateIfAbsent.
     */
    public boolean saveTemplate(LayoutTemplate template) {
        boolean result = false;
        try {
            String fileName = this.getFileName(template.getTemplateId(), String.valueOf(template.getVersion()));
            SQLiteDatabase database = this.getWritableDatabase();
            if (fileName == null) {
                result = this.insertTemplateIfAbsent(template);
            } else {
                ContentValues values = new ContentValues();
                values.put("templateId", template.getTemplateId());
                values.put("templateVersion", template.getVersion());
                values.put("fileName", template.getTemplateId() + "." + String.valueOf(template.getVersion()));
                values.put("photoCount", template.getPhotoCount());
                values.put("flag", template.getEnabled());
                values.put("type", template.getLayoutKind());
                values.put("templatefile", template.toJsonString());
                if (!TextUtils.isEmpty(template.getParentId())) {
                    values.put("relatedTemplateId", template.getParentId());
                }

                values.put("position", template.getHorizontalAlign());
                values.put("category", template.getBookType());
                values.put("sortOrder", template.getPriority());
                values.put("hidden", template.isHidden());
                values.put("manual_hide", template.isModified());
                values.put("template_shape", template.getShape());
                if (!TextUtils.isEmpty(template.getRearCoverTemplateId())) {
                    values.put("rear_cover_template_id", template.getRearCoverTemplateId());
                }

                // Updates every row that matches the id and version pair. The columns for parentId
                // and the rear cover id are left untouched when the template's values are empty,
                // so their old values stay.
                long rowCount = (long) database.update(templateTable, values, "templateId = ? AND templateVersion = ?", new String[]{template.getTemplateId(), String.valueOf(template.getVersion())});
                int resultCode = rowCount < -1 ? -1 : (rowCount == -1 ? 0 : 1);
                // True after the update call no matter how many rows changed, zero included.
                result = true;
            }
        } catch (Exception err) {
            PhotobookLogger.error(err.toString());
        }

        return result;
    }

    /**
     * Rewrites only the templatefile JSON of an existing row and leaves flag, sortOrder, hidden
     * and the other columns as they are. A missing row is inserted in full instead. Exceptions are
     * swallowed and give false.
     */
    public boolean updateTemplateFile(LayoutTemplate template) {
        boolean result = false;
        SQLiteDatabase database = this.getReadableDatabase();
        try {
            String dbName = this.getFileName(template.getTemplateId(), String.valueOf(template.getVersion()));
            if (dbName == null) {
                result = this.insertTemplateIfAbsent(template);
            } else {
                ContentValues values = new ContentValues();
                values.put("templatefile", template.toJsonString());
                int returnInt = database.update(templateTable, values, "templateId = ? AND templateVersion = ?", new String[]{template.getTemplateId(), String.valueOf(template.getVersion())});
                // SQLiteDatabase.update returns a row count, so any result other than -1, zero
                // included, counts as success.
                result = returnInt != -1;
            }
        } catch (Exception err) {
        }

        return result;
    }

    /**
     * Expects a name.version string such as tpl7.3. A string without a dot, or one whose version
     * part is not an integer, throws inside the try, is logged and gives null.
     */
    public LayoutTemplate getTemplate(String versionedName) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor curr = null;

        try {
            // Everything before the first dot is the id. For tpl7.3.json the remainder 3.json
            // fails Integer.valueOf, so that form returns null.
            String name = versionedName.substring(0, versionedName.indexOf("."));
            // The round trip through Integer normalises the version text, so tpl7.03 looks up
            // version 3.
            String version = String.valueOf( Integer.valueOf(versionedName.substring(versionedName.indexOf(".") + 1, versionedName.length())));
            String whereClause = this.templateVersionWhere;
            String[] params = new String[]{name, version};
            // The templateColumns projection is used so that the fixed positions in readTemplate
            // line up with the columns they expect.
            curr = database.query(templateTable, templateColumns, whereClause, params, (String)null, (String)null, "templateId DESC");
            if (curr != null) {
                // Returns the first row whose JSON parses. Rows with empty or unparseable JSON are
                // skipped, and null comes back when none qualifies.
                while (curr.moveToNext()) {
                    LayoutTemplate template = this.readTemplate(curr);
                    if (template != null) {
                        return template;
                    }
                }
            }
        } catch (Exception err) {
            PhotobookLogger.log(err.toString());
        } finally {
            if (curr != null) {
                curr.close();
            }

        }
        return null;
    }

    /**
     * Builds the template from the JSON in the templatefile column (index 6), then overwrites
     * several of its fields with column values. It returns null for a null or empty string and for
     * JSON that fails to parse. Index-based reads assume the templateColumns order.
     */
    private LayoutTemplate readTemplate(Cursor curr) {
        String json = curr.getString(6);
        int horizontalAlign = 0;
        // A NULL position becomes 0 rather than failing getInt.
        if (!curr.isNull(7)) {
            horizontalAlign = curr.getInt(7);
        }

        String familyId = null;
        // Index 8 is relatedTemplateId in the projection and ends up in setParentId.
        if (!curr.isNull(8)) {
            familyId = curr.getString(8);
        }

        int templateShape = 0;
        // Index 9 is category in the projection, and this value is passed to setBookType below,
        // with 0 when it is NULL.
        if (!curr.isNull(9)) {
            templateShape = curr.getInt(9);
        }

        // sortOrder is looked up by name and becomes the template's priority. It is -1 when the
        // column is absent from the cursor or NULL.
        int rearCover = -1;
        int sortOrderIndex = curr.getColumnIndex("sortOrder");
        if (sortOrderIndex != -1 && !curr.isNull(sortOrderIndex)) {
            rearCover = curr.getInt(sortOrderIndex);
        }

        // flag is stored as 0 or 1, and only 1 counts as enabled.
        boolean isEnabled = curr.getInt(4) == 1;
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                LayoutTemplate template = new LayoutTemplate(jsonObj);
                template.setEnabled(isEnabled);
                // These two columns are found by name, so they do not depend on the projection
                // order.
                template.setModified(curr.getInt(curr.getColumnIndex("manual_hide")) == 1);
                template.setShape(curr.getInt(curr.getColumnIndex("template_shape")));
                template.setParentId(familyId);
                template.setHorizontalAlign(horizontalAlign);
                template.setBookType(templateShape);
                template.setPriority(rearCover);
                return template;
            } catch (JSONException err) {
                // A parse failure is reported through PhotobookLogger and the row yields null.
                PhotobookLogger.sendExceptionToGA(err);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the highest stored version of the template that has flag 0 and manual_hide 0, or
     * null when there is none. For tpl7.3 only tpl7 is matched, so the version part of the
     * argument is ignored.
     */
    public LayoutTemplate getVisibleTemplate(String templateName) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor curr = null;

        try {
            String whereClause = "templateId = ? AND " + "flag" + " = 0 AND manual_hide = 0";
            String templateId = templateName;
            // A name without a dot is used whole as the templateId.
            if (templateName.indexOf(".") != -1) {
                templateId = templateName.substring(0, templateName.indexOf("."));
            }

            String[] params = new String[]{templateId};
            // Descending version order puts the newest version first, and only that first row is
            // read, even if its JSON does not parse.
            curr = database.query(templateTable, templateColumns, whereClause, params, (String) null, (String) null, "templateVersion DESC");
            if (curr != null && curr.moveToNext()) {
                return this.readTemplate(curr);
            }
        } catch (Exception err) {
            PhotobookLogger.log(err.toString());
        } finally {
            if (curr != null) {
                curr.close();
            }

        }

        return null;
    }

    /**
     * Returns the fileName column of the first row that matches both the id and the version, or
     * null when no row matches or the query throws. The insert and save methods use this null
     * result to decide whether to insert.
     */
    public String getFileName(String templateId, String version) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor queryResult = null;
        String resultString = null;

        try {
            String whereClause = this.templateVersionWhere;
            String[] params = new String[]{templateId, version};
            queryResult = database.query(templateTable, templateColumns, whereClause, params, (String) null, (String) null, "templateId DESC");
            if (queryResult != null && queryResult.moveToNext()) {
                // Index 2 is fileName in templateColumns.
                resultString = queryResult.getString(2);
                return resultString;
            }
        } catch (Exception err) {
            PhotobookLogger.log(err.toString());
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }

        }

        return null;
    }

    /**
     * Returns every distinct file name in the table, lowercased and with any .json removed. The
     * list uses a contains check, so each new name costs a scan of the list.
     */
    public ArrayList<String> getTemplateNames() {
        ArrayList<String> result = new ArrayList<>();
        Cursor curr = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // SELECT * returns the table's own column order, so index 2 below is fileName only as
            // long as the table keeps that order.
            curr = database.rawQuery("SELECT * from templatetable", new String[0]);

            while(curr.moveToNext()) {
                // A NULL fileName throws here before the null check, and the outer catch then ends
                // the loop with the names gathered so far.
                String fileName = curr.getString(2).toLowerCase().replace(".json", "");
                if (fileName != null && !fileName.isEmpty()) {
                    try {
                        if (!result.contains(fileName)) {
                            result.add(fileName);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }

        }

        return result;
    }



    /**
     * Collects one template per versioned id from rows whose template reports getEnabled false,
     * that is flag 0. A row that throws is skipped and the loop goes on.
     */
    public ArrayList<LayoutTemplate> getAllTemplates() {
        ArrayList<LayoutTemplate> result = new ArrayList<>();
        ArrayList<String> idDetails = new ArrayList<>();
        Cursor curr = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // Here readTemplate reads positions from a SELECT * cursor, so they follow the table's
            // column order rather than templateColumns.
            curr = database.rawQuery("SELECT * from templatetable", new String[0]);

            while(curr.moveToNext()) {
                try {
                    LayoutTemplate template = this.readTemplate(curr);
                    // idDetails stops a second row with the same versioned id from being added
                    // twice.
                    if (template != null && !template.getEnabled() && !idDetails.contains(template.getVersionedId())) {
                        idDetails.add(template.getVersionedId());
                        result.add(template);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }

        }

        return result;

    }


    /**
     * Lists names of the newest enabled versions in category 1 for the given shape, optionally
     * limited to one position. Names are lowercased with .json removed, then ordered by
     * sortByOrder.
     */
    ArrayList<String> getTemplateNamesByPosition(int shape, int position) {
        ArrayList<String> result = new ArrayList<>();
        Cursor curr = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            String queryString;
            String[] args;
            // -1 means no position filter and selects the second query.
            if (position != -1) {
                // Inside the subquery, WHERE fg = 0 keeps only flag-0 rows before grouping, so mv
                // is the highest version among enabled rows of each templateId. The join keeps
                // that row only when its manual_hide is 0 and it matches the filters.
                queryString = "SELECT t1.* FROM templatetable t1 INNER JOIN (SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg , manual_hide FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND t1.manual_hide = 0 AND t1.position = ? AND t1.category = ? AND t1.template_shape = ? order by t1.sortOrder ASC, t1.templateId ASC";
                // The category placeholder is always bound to 1.
                args = new String[]{String.valueOf(position), String.valueOf(1), String.valueOf(shape)};
            } else {
                queryString = "SELECT t1.* FROM templatetable t1 INNER JOIN (SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg , manual_hide FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND t1.manual_hide = 0 AND t1.category = ? AND t1.template_shape = ? order by t1.sortOrder ASC, t1.templateId ASC";
                args = new String[]{String.valueOf(1), String.valueOf(shape)};
            }

            curr = database.rawQuery(queryString, args);

            while(curr.moveToNext()) {
                // Several rows can share the same id and newest version, so the contains check
                // below keeps each name once.
                String fileName = curr.getString(2).toLowerCase().replace(".json", "");
                if (fileName != null && !fileName.isEmpty()) {
                    try {
                        if (!result.contains(fileName)) {
                            result.add(fileName);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            // Reorders the list in place after the SQL ordering. Because the sort is stable, names
            // with equal keys keep the sortOrder, templateId order from the query.
            this.sortByOrder(result);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }

        }

        return result;
    }

    /**
     * Names of the newest enabled versions whose category is NULL or 0 and whose type and shape
     * match, reordered by sortByOrder. File names are kept as stored, with no lowercasing or
     * de-duplication.
     */
    public ArrayList<String> getTemplateNamesByType(int shape, int photoCount, int layoutKind) {
        ArrayList<String> hashResult = new ArrayList<>();
        Cursor curr = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // Next to MAX, SQLite takes the bare photoCount from the row that holds the highest
            // version, so HAVING keeps a templateId only when its newest enabled row has the
            // requested photo count.
            String queryString = "SELECT t1.* FROM templatetable t1 INNER JOIN (SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,manual_hide, photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId HAVING photoCount = ?) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND t1.manual_hide = 0 AND (t1.category IS NULL OR t1.category = 0) AND t1.type = ? AND t1.template_shape = ? order by t1.sortOrder ASC, t1.templateId ASC";

            // Arguments follow the order of the placeholders: photoCount for HAVING, then type,
            // then shape.
            curr = database.rawQuery(queryString, new String[]{String.valueOf(photoCount), String.valueOf(layoutKind), String.valueOf(shape)});
            while (curr.moveToNext()) {
                String fileName = curr.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    hashResult.add(fileName);
                }
            }

            sortByOrder(hashResult);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }
        }

        return hashResult;
    }

    /**
     * Same selection as getTemplateNamesByType, except that category may also equal bookType. The
     * IS NULL test is there because a NULL category would fail the equality.
     */
    public ArrayList<String> getTemplateNamesByTypeAndCategory(int shape, int photoCount, int layoutKind, int bookType) {
        ArrayList<String> hashResult = new ArrayList<>();
        Cursor curr = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            String queryString = "SELECT t1.* FROM templatetable t1 INNER JOIN (SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,manual_hide, photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId HAVING photoCount = ?) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND t1.manual_hide = 0 AND (t1.category IS NULL OR t1.category = ?) AND t1.type = ? AND t1.template_shape = ? order by t1.sortOrder ASC, t1.templateId ASC";

            // bookType binds to the category placeholder, which sits between the HAVING value and
            // the type value.
            curr  = database.rawQuery(queryString, new String[]{String.valueOf(photoCount), String.valueOf(bookType),  String.valueOf(layoutKind), String.valueOf(shape)});
            while (curr.moveToNext()) {
                String fileName = curr.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    hashResult.add(fileName);
                }
            }

            sortByOrder(hashResult);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }
        }

        return hashResult;
    }

    /**
     * Newest enabled versions for the shape, with category NULL or anything but 1. isHidden true
     * adds a filter that keeps only rows whose hidden column is 0, and false applies no hidden
     * filter at all.
     */
    public ArrayList<String> getTemplateNamesByHidden(int shape, int photoCount, boolean isHidden) {

        ArrayList<String> hashResult = new ArrayList<>();
        Cursor curr = null;

        try {
            // Spliced in with String.format, so the SQL holds either an empty string or this fixed
            // clause, and never a user value.
            String hidden = "";
            if (isHidden) {
                hidden = " AND t1.hidden = 0";
            }

            SQLiteDatabase database = this.getReadableDatabase();


            String queryString = String.format("SELECT t1.* FROM templatetable t1 INNER JOIN (SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,manual_hide, photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId) " +
                    "t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND t1.manual_hide = 0 AND (t1.category IS NULL OR t1.category <> 1) AND t1.type = ? %s AND t1.template_shape = ? order by t1.sortOrder ASC, t1.templateId ASC", hidden);

            // Only two placeholders exist, t1.type and t1.template_shape, so photoCount binds to
            // t1.type and shape to template_shape.
            curr = database.rawQuery(queryString, new String[]{String.valueOf(photoCount), String.valueOf(shape)});
            while (curr.moveToNext()) {
                String fileName = curr.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    hashResult.add(fileName);
                }
            }

            sortByOrder(hashResult);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }
        }

        return hashResult;
    }

    /**
     * Newest enabled versions of the given type and shape whose category is NULL or is neither 1
     * nor bookType. For bookType 2, categories 1 and 2 are excluded and NULL, 0 and 3 pass.
     */
    public ArrayList<String> getTemplateNamesExcludingCategory(int layoutKind, int bookType, int shape) {
        ArrayList<String> hashResult = new ArrayList<>();
        Cursor curr = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // In SQL, NULL <> 1 is not true, so without the explicit IS NULL test rows with no
            // category would drop out.
            String queryString = "SELECT t1.* FROM templatetable t1 INNER JOIN (SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg, manual_hide, photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId) " +
                    "t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND t1.manual_hide = 0 AND (t1.category IS NULL OR (t1.category <> 1 AND t1.category <> ?)) AND t1.type = ? AND t1.template_shape = ? order by t1.sortOrder ASC, t1.templateId ASC";

            // Argument order follows the placeholders: bookType, then type, then shape.
            curr = database.rawQuery(queryString, new String[]{String.valueOf(bookType), String.valueOf(layoutKind), String.valueOf(shape)});
            while (curr.moveToNext()) {
                String fileName = curr.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    hashResult.add(fileName);
                }
            }

            sortByOrder(hashResult);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }
        }

        return hashResult;
    }

    /**
     * Sorts the list in place by the map returned from LayoutTemplateManager. Names with a sort
     * order come first, in ascending order, and names without one come after them. A null or empty
     * list, or a null or empty map, leaves the list unchanged.
     */
    public void sortByOrder(ArrayList<String> targetList) {
        // Keys must match the strings in the list exactly. The position query passes lowercased
        // names without .json, while the other queries pass file names as stored.
        final HashMap<String, Integer> hashMap = LayoutTemplateManager.getInstance().getSortOrders();
        final HashMap<String, Integer> sortOrders = hashMap;
        if (targetList != null && targetList.size() > 0) {
            if (sortOrders != null && sortOrders.size() > 0) {
                Collections.sort(targetList, new Comparator<String>() {
                    @Override
                    public int compare(String str1, String str2) {
                        return this.compareSortIndex(str1, str2);
                    }

                    public int compareSortIndex(String str1, String str2) {
                        Integer order1 = sortOrders.get(str1);
                        Integer order2 = sortOrders.get(str2);
                        // With the map {a: 2, b: 1}, the list [c, a, b] becomes [b, a, c]: b and a
                        // compare by value, and c has no entry so it sorts after both.
                        if (order1 != null && order2 != null) {
                            return order1 - order2;
                        } else if (order1 != null && order2 == null) {
                            return -1;
                        } else {
                            // Two unmapped names compare equal, so the stable sort keeps them in
                            // their incoming order. An unmapped first name against a mapped second
                            // one gives 1.
                            return order1 != null || order2 == null ? 0 : 1;
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads positions 0 to 4 in sentimentColumns order. A NULL column leaves the field at whatever
     * the new Sentiment holds, and the method never returns null.
     */
    private LayoutTemplateManager.Sentiment readSentiment(Cursor curr) {
        LayoutTemplateManager.Sentiment sentiment = new LayoutTemplateManager.Sentiment();
        if (!curr.isNull(0)) {
            sentiment.setTemplateId(curr.getString(0));
        }

        if (!curr.isNull(1)) {
            sentiment.setName(curr.getString(1));
        }

        if (!curr.isNull(2)) {
            sentiment.setHidden(curr.getInt(2) == 1);
        }

        if (!curr.isNull(3)) {
            sentiment.setDefault(curr.getInt(3) == 1);
        }

        if (!curr.isNull(4)) {
            sentiment.setSortIndex(curr.getInt(4));
        }

        return sentiment;
    }

    /**
     * Returns every sentiment of the template, ordered by sort_index ascending. The list is empty
     * when there are none or when the query throws.
     */
    public ArrayList<LayoutTemplateManager.Sentiment> getSentiments(String templateId) {
        ArrayList<LayoutTemplateManager.Sentiment> result = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor curr = null;

        try {
            String whereClause = this.hiddenWhereClause;
            String[] params = new String[]{templateId};
            // Uses sentimentColumns so that the fixed positions in readSentiment match.
            curr = database.query(sentimentTable, sentimentColumns, whereClause, params, (String) null, (String) null, "sort_index ASC");
            if (curr != null) {
                while (curr.moveToNext()) {
                    LayoutTemplateManager.Sentiment sentiment = this.readSentiment(curr);
                    if (sentiment != null) {
                        result.add(sentiment);
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }

        }

        return result;
    }

    /**
     * Looks up one sentiment by templateId and sentiment_key, returning the first match or null
     * when there is none or the query throws.
     */
    public LayoutTemplateManager.Sentiment getSentiment(String templateId, String sentiment) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor curr = null;

        try {
            // sentimentColumns[1] is sentiment_key, so this builds templateId=? And sentiment_key
            // =? with the id bound first.
            String whereClause = new StringBuilder().append("templateId=? And ").append(TemplateDbHelper.sentimentColumns[1]).append(" =? ").toString();
            String[] params = new String[]{templateId, sentiment};
            curr = database.query(sentimentTable, sentimentColumns, whereClause, params, (String) null, (String) null, "sort_index ASC");
            if (curr != null && curr.moveToNext()) {
                LayoutTemplateManager.Sentiment found = this.readSentiment(curr);
                return found;
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (curr != null) {
                curr.close();
            }

        }

        return null;
    }

    /**
     * Adds a row only when getSentiment finds none for this templateId and key. It returns true
     * whether or not a row was added, and false only when an exception is thrown.
     */
    public boolean insertSentiment(LayoutTemplateManager.Sentiment sentiment) {
        boolean result = false;
        try {
            LayoutTemplateManager.Sentiment localSentiment = this.getSentiment(sentiment.getTemplateId(), sentiment.getName());
            SQLiteDatabase database = this.getWritableDatabase();
            if (localSentiment == null) {
                ContentValues newRow = new ContentValues();
                newRow.put("templateId", sentiment.getTemplateId());
                newRow.put("sentiment_key", sentiment.getName());
                newRow.put("is_hidden", sentiment.isHidden());
                newRow.put("is_default", sentiment.isDefault());
                newRow.put("sort_index", sentiment.getSortIndex());
                long rowId = database.insert(sentimentTable, (String) null, newRow);
                int resultCode = rowId < -1 ? -1 : (rowId == -1 ? 0 : 1);
            }
            result = true;
        } catch (Exception err) {
            PhotobookLogger.error(err.toString());
        }
        return result;
    }

    public boolean saveSentiment(LayoutTemplateManager.Sentiment sentiment) {
        boolean result = false;
        try {
            LayoutTemplateManager.Sentiment local = this.getSentiment(sentiment.getTemplateId(), sentiment.getName());
            SQLiteDatabase database = this.getWritableDatabase();
            if (local == null) {
                // When no row exists, the result comes from insertSentiment.
                result = this.insertSentiment(sentiment);
            } else {
                ContentValues newValues = new ContentValues();
                newValues.put("templateId", sentiment.getTemplateId());
                newValues.put("sentiment_key", sentiment.getName());
                newValues.put("is_hidden", sentiment.isHidden());
                newValues.put("is_default", sentiment.isDefault());
                newValues.put("sort_index", sentiment.getSortIndex());
                // Rewrites all five columns of every row matching the templateId and key pair.
                long rowId = (long) database.update(sentimentTable, newValues, "templateId = ? AND sentiment_key = ?", new String[]{sentiment.getTemplateId(), sentiment.getName()});
                int resultCode = rowId < -1 ? -1 : (rowId == -1 ? 0 : 1);
                // True after the update call no matter how many rows changed.
                result = true;
            }
        } catch (Exception err) {
            PhotobookLogger.error(err.toString());
        }

        return result;
    }
}
