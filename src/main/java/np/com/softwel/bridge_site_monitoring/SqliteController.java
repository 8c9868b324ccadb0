/*
 * Stores and reads bridge site survey data in a local SQLite database, "bridge_site_db.db" by
 * default, through Android's SQLiteOpenHelper, and copies the database file to external storage.
 * onCreate builds four tables: initial details, construction observations, event records and files
 * with an optional blob; onUpgrade alters or rebuilds them. The insert, update, delete and query
 * methods each open the helper's database, do one statement or cursor pass, and most close it
 * again before returning. Several query methods clear and refill a list held in a field and return
 * that same list object, so a later call replaces what an earlier caller still holds. Construction
 * types come from the separate InternalDatabase helper, not from this file.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SqliteController extends SQLiteOpenHelper {
	
	/**
	 * Kept so getConstructionTypes can open an InternalDatabase helper on the same context.
	 */
	private final Context context;

    /**
     * Shared result list for getFilesByType, getFilesByFormId and getFilesByTypeAndFormId; each of
     * them clears it first, so a list returned earlier is emptied and refilled by the next file
     * query.
     */
    private ArrayList<File_Model> files = new ArrayList<>();
    private ArrayList<Construction_type_Model> constructionTypes = new ArrayList<>();
    private ArrayList<Initial_details_Model> initialDetails = new ArrayList<>();
    private ArrayList<Construction_Observation_Model> constructionObservations = new ArrayList<>();
    private ArrayList<Bridge_code_Model> bridgeCodes = new ArrayList<>();
    private ArrayList<Bridge_code_Model> bridgeCodeList = new ArrayList<>();
    private ArrayList<HighwayAbbrModel> highwayAbbrs = new ArrayList<>();
    private ArrayList<DistrictAbbrModel> districtAbbrs = new ArrayList<>();
    private ArrayList<Bridge_code_Model> filteredBridgeCodes = new ArrayList<>();
    private ArrayList<Bridge_code_Model> selectedBridgeCodes = new ArrayList<>();
    private ArrayList<Construction_Observation_Model> observationList = new ArrayList<>();
    private ArrayList<Construction_type_Model> constructionTypeList = new ArrayList<>();
    private ArrayList<DistrictAbbrModel> districtAbbrList = new ArrayList<>();
    private ArrayList<EventsSpinnerModel> eventsSpinnerItems = new ArrayList<>();
    private ArrayList<UserDetailModel> userDetails = new ArrayList<>();

    /**
     * Table names used by the insert, update, delete and upgrade code; ohs_observation_detail is
     * only dropped on upgrade, as onCreate never creates it.
     */
    public final String ohsObservationTable = "ohs_observation_detail";
    public final String constructionObservationTable = "construction_observation_detail";
    public final String eventRecordingTable = "event_recording";
    public final String fileTable = "file";
    public final String initialDetailsTable = "initial_details";

    /**
     * Opening is lazy: the first getWritableDatabase or getReadableDatabase call creates the file
     * and runs onCreate, or runs onUpgrade when the stored version is below 2.
     */
    public SqliteController(Context context) {
        super(context, "bridge_site_db.db", null, 2);
        this.context = context;
        Log.d("created","created");
    }

    public SqliteController(Context context, String databaseName) {
        // databaseName is passed to the helper as its database name. Both constructors use schema
        // version 2, so the same onCreate and onUpgrade rules apply.
        super(context, databaseName, null, 2);
        this.context = context;
        Log.d("created","created");
    }

    private static String databasePath = Environment.getDataDirectory() + "/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";

    /**
     * Inserts a caller-built row into any table. SQLiteDatabase.insert returns the new row id, or
     * -1 on failure, so the result is true only when a row with a positive id was written, which
     * covers the AUTOINCREMENT keys these tables use.
     */
    public boolean insertValues(ContentValues ctv, String tableName) {
        SQLiteDatabase database = this.getWritableDatabase();
        long value = database.insert(tableName, null, ctv);
        database.close();

        return value > 0;
    }

    /**
     * Reads every row of the named table into Observation_Model objects, ordered by form_id
     * descending as text. The table must have cons_id, form_id, observation_category and
     * construction_type columns, as construction_observation_detail does, or getColumnIndex yields
     * -1 for the missing one. Unlike the file queries, this builds a fresh list on each call.
     */
    public ArrayList<Observation_Model> getObservations(String formId, String tableName) {
        ArrayList<Observation_Model> observations = new ArrayList<>();

        SQLiteDatabase lite_data = this.getWritableDatabase();

        String catQuery = "SELECT * FROM "+tableName+" ORDER BY form_id DESC";

        Cursor cur = lite_data.rawQuery(catQuery, null);

        // An empty result skips the loop, so the caller gets an empty list rather than null; the
        // other cursor loops here follow the same rule.
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                Observation_Model task = new Observation_Model();
                task.observationId = cur.getInt(cur.getColumnIndex("cons_id"));
                task.formId = cur.getString(cur.getColumnIndex("form_id"));
                task.observationCategory = cur.getString(cur.getColumnIndex("observation_category"));
                task.constructionType = cur.getString(cur.getColumnIndex("construction_type"));

                observations.add(task);
            } while (cur.moveToNext());
        }

        cur.close();
        lite_data.close();
        // return list
        return observations;
    }

    /**
     * Returns every file row of one file_type, newest file_id first, with its full blob loaded
     * into content. The list returned is the shared files field.
     */
    public ArrayList<File_Model> getFilesByType(String type) {
        files.clear();

        SQLiteDatabase lite_data = this.getWritableDatabase();

        String catQuery = "SELECT * FROM file where file_type=? ORDER BY file_id DESC";

        Cursor cur = lite_data.rawQuery(catQuery, new String[]{String.valueOf(type)});

        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                File_Model task = new File_Model();
                task.fileNumber = cur.getInt(cur.getColumnIndex("file_id"));
                task.formId = cur.getString(cur.getColumnIndex("form_id"));
                task.fileName = cur.getString(cur.getColumnIndex("file_name"));
                task.caption = cur.getString(cur.getColumnIndex("file_note"));
                task.fileType = cur.getString(cur.getColumnIndex("file_type"));
                task.checksum = cur.getString(cur.getColumnIndex("unique_file"));
                task.content = cur.getBlob(cur.getColumnIndex("file_b"));
                files.add(task);
            } while (cur.moveToNext());
        }
        cur.close();
        lite_data.close();
        return files;
    }

    public ArrayList<File_Model> getFilesByFormId(String formId) {
        // Rows come back in no set order. file_b is not read, so content keeps its empty default.
        files.clear();

        SQLiteDatabase lite_data = this.getWritableDatabase();

        String catQuery = "SELECT * FROM file where form_id=?";

        Cursor cur = lite_data.rawQuery(catQuery, new String[]{String.valueOf(formId)});

        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                File_Model task = new File_Model();
                task.fileNumber = cur.getInt(cur.getColumnIndex("file_id"));
                task.formId = cur.getString(cur.getColumnIndex("form_id"));
                task.fileName = cur.getString(cur.getColumnIndex("file_name"));
                task.caption = cur.getString(cur.getColumnIndex("file_note"));
                task.fileType = cur.getString(cur.getColumnIndex("file_type"));
                task.checksum = cur.getString(cur.getColumnIndex("unique_file"));

                files.add(task);
            } while (cur.moveToNext());
        }

        cur.close();
        lite_data.close();
        // return list
        return files;
    }

    /**
     * Counts construction observations whose category was never filled, treating NULL and the
     * empty string alike. longForQuery reads the single value of the first row, which COUNT always
     * yields, so an empty table gives 0.
     */
    public int countMissingCategories() {
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT COUNT (*) FROM construction_observation_detail " +
                "WHERE observation_category is NULL OR observation_category = ''";
        long count = DatabaseUtils.longForQuery(database, query, new String[0]);
        database.close();

        return (int) count;
    }

    /**
     * Returns all initial details rows, newest ini_id first, in the shared initialDetails list;
     * email and imei are not read into the models.
     */
    public ArrayList<Initial_details_Model> getInitialDetails() {
        initialDetails.clear();

        SQLiteDatabase lite_data = this.getReadableDatabase();

        String catQuery = "SELECT * FROM initial_details ORDER BY ini_id DESC";

        Cursor cur = lite_data.rawQuery(catQuery, null);

        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                Initial_details_Model task = new Initial_details_Model();
                task.iniId = cur.getInt(cur.getColumnIndex("ini_id"));
                task.bridgeCode = cur.getString(cur.getColumnIndex("bridge_code"));
                task.date = cur.getString(cur.getColumnIndex("date"));
                task.observerName = cur.getString(cur.getColumnIndex("observer_name"));
                task.designation = cur.getString(cur.getColumnIndex("designation"));
                task.formId = cur.getString(cur.getColumnIndex("form_id"));
                task.bridgeName = cur.getString(cur.getColumnIndex("bridge_name"));

                initialDetails.add(task);
            } while (cur.moveToNext());
        }

        cur.close();
        lite_data.close();
        // return list
        return initialDetails;
    }

    /**
     * Clears and refills the shared constructionTypes list with every type row in ascending
     * cons_id order.
     */
    public ArrayList<Construction_type_Model> getConstructionTypes() {
        constructionTypes.clear();

        // The construction types are lookup data, kept in InternalDatabase's file.
        SQLiteDatabase lite_data = new InternalDatabase(context).getWritableDatabase();

        String catQuery = "SELECT * FROM construction_type ORDER BY cons_id ASC";

        Cursor cur = lite_data.rawQuery(catQuery, null);

        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                Construction_type_Model task = new Construction_type_Model();
                task.typeId = cur.getInt(cur.getColumnIndex("cons_id"));
                task.name = cur.getString(cur.getColumnIndex("type"));

                constructionTypes.add(task);
            } while (cur.moveToNext());
        }

        cur.close();
        lite_data.close();
        // return list
        return constructionTypes;
    }

    /**
     * Deletes every file row with this exact file_name. The result is true when at least one row
     * went; a missing name or a caught exception gives false. The database is left open here,
     * unlike the void delete methods.
     */
    public boolean deleteFileByName(String fileName) {
        int result = 0;
        try {
            String whereClause = "file_name=?";
            String[] whereArgs = new String[]{fileName};
            result = this.getWritableDatabase().delete(fileTable, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result > 0;
    }

    /**
     * Deletes all file rows of one form and reports whether any were removed; false covers both no
     * match and a caught exception.
     */
    public boolean deleteFilesByFormIdChecked(String formId) {
        int result = 0;
        try {
            String whereClause = "form_id=?";
            String[] whereArgs = new String[]{formId};
            result = this.getWritableDatabase().delete(fileTable, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result > 0;
    }

    /**
     * Same deletion by file_id as removeFileById, but with no result and with the database closed
     * afterwards; a failure is only printed.
     */
    public void deleteFileById(String fileId) {
        try {
            String whereClause = "file_id=?";
            String[] whereArgs = new String[]{fileId};
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(fileTable, whereClause, whereArgs);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every file row of a form and closes the database; unlike deleteFilesByFormIdChecked,
     * the caller learns nothing about how many rows went.
     */
    public void deleteFormFiles(String formId) {
        try {
            String whereClause = "form_id=?";
            String[] whereArgs = new String[]{formId};
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(fileTable, whereClause, whereArgs);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all construction observations of one form; other tables keep their rows for that
     * form_id.
     */
    public void deleteObservationsByFormId(String formId) {
        try {
            String whereClause = "form_id=?";
            String[] whereArgs = new String[]{formId};
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(constructionObservationTable, whereClause, whereArgs);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once, when the database file is first created, or from onUpgrade after tables are
     * dropped. If any CREATE fails, the exception is printed and later tables in the sequence are
     * not created.
     */
    @Override
	public void onCreate(SQLiteDatabase database) {
        try {
            // construction detail
            database.execSQL("CREATE TABLE construction_observation_detail (" +
                    "    cons_id           INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    form_id           VARCHAR (128)," +
                    "    observation_category VARCHAR," +
                    "    construction_type VARCHAR (128)," +
                    "    location          VARCHAR (128)," +
                    "    observation_notes VARCHAR (128)," +
                    "    quality_rating    VARCHAR (128)," +
                    "    latitude          REAL (50)," +
                    "    longitude         REAL (50)," +
                    "    altitude          REAL (50)," +
                    "    bridge_code       VARCHAR (128)," +
                    "    date              VARCHAR (128)" +
                    ");");

            // event recording detail
            database.execSQL("CREATE TABLE event_recording (" +
                    "    district     VARCHAR (128)," +
                    "    road_link    VARCHAR (128)," +
                    "    bridge_code  VARCHAR (128)," +
                    "    river_name   VARCHAR (128)," +
                    "    latitude     REAL (50)," +
                    "    longitude    REAL (50)," +
                    "    division     VARCHAR (128)," +
                    "    events       VARCHAR (128)," +
                    "    remarks      VARCHAR (256)," +
                    "    observations VARCHAR (256)," +
                    "    msg_priority VARCHAR (128)," +
                    "    event_id     INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    form_id      VARCHAR (128)," +
                    "    date         VARCHAR (128)" +
                    ");");

            //file
            database.execSQL("CREATE TABLE file (" +
                    "    file_id     INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    form_id     VARCHAR (128)," +
                    "    file_name   VARCHAR (256)," +
                    "    file_note   VARCHAR (128)," +
                    "    unique_file VARCHAR (128)," +
                    "    file_type   VARCHAR (128)," +
                    "    file_b BLOB" +
                    ");");

            //initial detail
            database.execSQL("CREATE TABLE initial_details (" +
                    "    ini_id        INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    bridge_code   VARCHAR (128)," +
                    "    date          VARCHAR (128)," +
                    "    observer_name VARCHAR (256)," +
                    "    designation   VARCHAR (128)," +
                    "    form_id       VARCHAR (128)," +
                    "    bridge_name   VARCHAR (128)," +
                    "    email         VARCHAR (1024)," +
                    "    imei          VARCHAR (128)" +
                    ");");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The branch is chosen by database.getVersion(), not by oldVersion. From 1, only the
        // category column and the file blob column are added, leaving data in place; version 2
        // drops all five named tables, losing their rows, and rebuilds through onCreate; any other
        // version changes nothing.
        switch (database.getVersion()) {
            case 1:
                database.execSQL("ALTER TABLE construction_observation_detail ADD COLUMN observation_category VARCHAR;");
                database.execSQL("ALTER TABLE file ADD COLUMN file_b BLOB;");
                break;
            case 2:
                database.execSQL("DROP TABLE IF EXISTS "+initialDetailsTable);
                database.execSQL("DROP TABLE IF EXISTS "+constructionObservationTable);
                database.execSQL("DROP TABLE IF EXISTS "+fileTable);
                database.execSQL("DROP TABLE IF EXISTS "+eventRecordingTable);
                database.execSQL("DROP TABLE IF EXISTS "+ohsObservationTable);

                onCreate(database);
                break;
            default:
                break;
        }
    }

    // insert initial details
    public long insertInitialDetails(Initial_details_Model model) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("bridge_code", model.bridgeCode);
        values.put("date", model.date);
        values.put("observer_name", model.observerName);
        values.put("designation", model.designation);
        values.put("form_id", model.formId);
        values.put("bridge_name", model.bridgeName);
        values.put("email", model.email);
        values.put("imei", model.imei);

        long value = db.insert(initialDetailsTable, null, values);
        db.close();

        return value;
    }

    // get observation category
    public String getObservationCategory(String formId) {
        String observationCategory = "";
        SQLiteDatabase liteData = this.getWritableDatabase();

        String cat_query = "SELECT * FROM construction_observation_detail WHERE form_id=? ORDER BY form_id DESC";

        Cursor cur = liteData.rawQuery(cat_query, new String[]{String.valueOf(formId)});

        // Every matching row shares the same form_id, so the ORDER BY sets no order among them;
        // the loop overwrites the value each time, so whichever row the cursor yields last
        // supplies the category.
        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {

                observationCategory = cur.getString(cur.getColumnIndex("observation_category"));

            } while (cur.moveToNext());
        }
        cur.close();
        liteData.close();

        // return category
        return observationCategory == null ? "" : observationCategory;
    }

    /**
     * Deletes the row with this file_id and returns true only if one was removed; the key is
     * passed as a bound argument, so a non-numeric string simply matches nothing.
     */
    public boolean removeFileById(String fileId) {
        int result = 0;
        try {
            String whereClause = "file_id=?";
            String[] whereArgs = new String[]{fileId};
            result = this.getWritableDatabase().delete(fileTable, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result > 0;
    }

    // get construction observations of a form
    public ArrayList<Construction_Observation_Model> getObservationsByFormId(String formId) {
        constructionObservations.clear();

        SQLiteDatabase liteData = this.getWritableDatabase();

        String cat_query = "SELECT * FROM construction_observation_detail WHERE form_id=? ORDER BY cons_id DESC";

        Cursor cur = liteData.rawQuery(cat_query, new String[]{String.valueOf(formId)});

        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                Construction_Observation_Model task = new Construction_Observation_Model();
                task.recordNumber = cur.getInt(cur.getColumnIndex("cons_id"));
                task.observationCategory = cur.getString(cur.getColumnIndex("observation_category"));
                task.constructionType = cur.getString(cur.getColumnIndex("construction_type"));
                task.location = cur.getString(cur.getColumnIndex("location"));
                task.notes = cur.getString(cur.getColumnIndex("observation_notes"));
                task.qualityRating = cur.getString(cur.getColumnIndex("quality_rating"));
                task.latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                task.longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                task.elevation = cur.getDouble(cur.getColumnIndex("altitude"));
                task.formCode = cur.getString(cur.getColumnIndex("form_id"));

                constructionObservations.add(task);
            } while (cur.moveToNext());
        }

        cur.close();
        liteData.close();
        // return list
        return constructionObservations;
    }

    // insert construction observations
    public long insertObservation(Construction_Observation_Model model) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        values.put("form_id", model.formCode);
        values.put("observation_category", model.observationCategory);
        values.put("construction_type", model.constructionType);
        values.put("location", model.location);
        values.put("observation_notes", model.notes);
        values.put("quality_rating", model.qualityRating);
        values.put("latitude", model.latitude);
        values.put("longitude", model.longitude);
        values.put("altitude", model.elevation);
        values.put("bridge_code", model.bridgeCode);
        values.put("date", model.surveyDate);

        long value = db.insert(constructionObservationTable, null, values);
        db.close();

        return value;
    }

    // reset initial details
    public void clearInitialDetails() {
        try {
            SQLiteDatabase lite_data = this.getWritableDatabase();
            lite_data.execSQL("delete from "+ initialDetailsTable);
            lite_data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // update initial details
    public long updateInitialDetails(Initial_details_Model initialDetails) {
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bridge_code", initialDetails.bridgeCode);
        values.put("date", initialDetails.date);
        values.put("bridge_name", initialDetails.bridgeName);
        values.put("form_id", initialDetails.formId);

        // updating row
        long value = database.update(initialDetailsTable, values, "ini_id=" + initialDetails.iniId, null);
        database.close();
        return value;
    }

    // get row count of a table
    public int countRows(String tableName) {
        SQLiteDatabase database = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(database, tableName);
        database.close();
        return (int) count;
    }

    // reset file
    public void clearFiles() {
        try {
            SQLiteDatabase liteData = this.getWritableDatabase();
            liteData.execSQL("delete from " + fileTable);
            liteData.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a new file row from the model; file_id is generated, and unique_file is not set, so
     * it stays NULL until written some other way. The insert result is ignored, so a failed insert
     * is not reported.
     */
    public void insertFile(File_Model fileModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("form_id", fileModel.formId);
        values.put("file_name", fileModel.fileName);
        values.put("file_note", fileModel.caption);
        values.put("file_type", fileModel.fileType);
        values.put("file_b", fileModel.content);

        db.insert(fileTable, null, values);
        db.close();
    }

    // update bridge code
    public boolean updateBridgeCode(String table, String bridgeCode, String whereClause) {
        SQLiteDatabase liteData = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bridge_code", bridgeCode);

        long num = liteData.update(table, values, whereClause, null);
        liteData.close();
        return num > 0;
    }

    /**
     * Inserts an event record; event_id is generated and the division column is not written, so it
     * stays NULL. Failures from insert are not reported.
     */
    public void insertEvent(EventsRecordingModel eventsModel) {
        ContentValues values = new ContentValues();
        SQLiteDatabase liteData = this.getWritableDatabase();

        values.put("district", eventsModel.district);
        values.put("road_link", eventsModel.roadLink);
        values.put("bridge_code", eventsModel.bridgeCode);
        values.put("river_name", eventsModel.riverName);
        values.put("latitude", eventsModel.latitude);
        values.put("longitude", eventsModel.longitude);
        values.put("events", eventsModel.events);
        values.put("remarks", eventsModel.remarks);
        values.put("observations", eventsModel.observations);
        values.put("msg_priority", eventsModel.msgPriority);
        values.put("form_id", eventsModel.formId);
        values.put("date", eventsModel.date);

        liteData.insert(eventRecordingTable, null, values);
        liteData.close();
    }

    /**
     * Changes only the email of the row matched by ini_id; nothing is returned, so a missing row
     * goes unnoticed.
     */
    public void updateInitialEmail(Initial_details_Model initialDetails) {
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("email", initialDetails.email);
        // updating row
        database.update(initialDetailsTable, values, "ini_id=" + initialDetails.iniId, null);
        database.close();
    }

    // update construction observation
    public long updateObservation(Construction_Observation_Model model) {
        SQLiteDatabase liteData = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("observation_category", model.observationCategory);
        values.put("construction_type", model.constructionType);
        values.put("location", model.location);
        values.put("observation_notes", model.notes);
        values.put("quality_rating", model.qualityRating);
        values.put("latitude", model.latitude);
        values.put("longitude", model.longitude);
        values.put("altitude", model.elevation);
        values.put("form_id", model.formCode);
        values.put("bridge_code", model.bridgeCode);
        values.put("date", model.surveyDate);

        long value = liteData.update(constructionObservationTable, values, "cons_id=" + model.recordNumber, null);
        liteData.close();
        return value;
    }

    /**
     * Returns one form's files of one type, newest first, in the shared files list; blobs above
     * 2,000,000 bytes are left out while their other fields are still listed.
     */
    public ArrayList<File_Model> getFilesByTypeAndFormId(String type, String formId) {
        files.clear();

        SQLiteDatabase lite_data = this.getWritableDatabase();

        // file_b is selected only within the limit below, so a larger blob never fills the
        // cursor window.
        String catQuery = "SELECT file_id, form_id, file_name, file_note, file_type, unique_file, CASE WHEN LENGTH(file_b) <= 2000000 THEN file_b END as file_b, LENGTH(file_b) as blob_len FROM file where file_type=? and form_id=? ORDER BY file_id DESC";

        Cursor cur = lite_data.rawQuery(catQuery, new String[]{String.valueOf(type), String.valueOf(formId)});

        if (cur.getCount() != 0 && cur.moveToFirst()) {
            do {
                File_Model task = new File_Model();
                task.fileNumber = cur.getInt(cur.getColumnIndex("file_id"));
                task.formId = cur.getString(cur.getColumnIndex("form_id"));
                task.fileName = cur.getString(cur.getColumnIndex("file_name"));
                task.caption = cur.getString(cur.getColumnIndex("file_note"));
                task.fileType = cur.getString(cur.getColumnIndex("file_type"));
                task.checksum = cur.getString(cur.getColumnIndex("unique_file"));

                // blob_len is the real blob size even when the CASE has dropped file_b. For a
                // 3,000,000-byte file, file_b comes back NULL and blob_len is 3,000,000, so the
                // check fails and content keeps its default; for 1,500,000 bytes both pass and the
                // blob is loaded. A row with no blob has NULL for both columns.
                int blobLength = cur.getInt(cur.getColumnIndex("blob_len"));

                // large blobs are not loaded
                if (blobLength <= 2000000) {
                    task.content = cur.getBlob(cur.getColumnIndex("file_b"));
                }

                files.add(task);
            } while (cur.moveToNext());
        }

        cur.close();
        lite_data.close();
        return files;
    }

    // update file
    public void updateFile(File_Model model) {
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("file_type", model.fileType);
        values.put("file_name", model.fileName);
        values.put("file_note", model.caption);
        values.put("form_id", model.formId);
        // A model with null content writes NULL into file_b, replacing any stored blob.
        values.put("file_b", model.content);

        // updating row
        database.update(fileTable, values, "file_id=" + model.fileNumber, null);
        database.close();
    }

    /**
     * Deletes every event record; errors are printed and not rethrown.
     */
    public void clearEvents() {
        try {
            SQLiteDatabase liteData = this.getWritableDatabase();
            liteData.execSQL("delete from " + eventRecordingTable);
            liteData.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every construction observation for all forms; file and initial details rows are
     * untouched.
     */
    public void clearObservations() {
        try {
            SQLiteDatabase liteData = this.getWritableDatabase();
            liteData.execSQL("delete from " + constructionObservationTable);
            liteData.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // check database
    public boolean databaseExists(String databaseName) {
        SQLiteDatabase checkDB = null;

        try {
            String myPath = "/data/" + databaseName;
            File dbfile = new File(myPath);
            if (dbfile.exists()&&!dbfile.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            }

        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies a database file byte for byte to external storage as
     * <external>/<directory>/<formId>/<formId>.db; with formId "F12" and directory "Bridge" the
     * copy lands in Bridge/F12/F12.db.
     */
    public void exportDatabase(String formId, final String directory, final String databaseName) {
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        File dest = new File(sd + "/" + directory + "/" + formId);
        // The form folder is created first because FileOutputStream cannot create missing parent
        // directories; the mkdirs result is not checked.
        if (!dest.exists()) {
            dest.mkdirs();
        }

        String backupDBPath = formId+".db";
        // databaseName is resolved against the data directory, so it must be a path below it, not
        // a bare file name.
        File currentDB = new File(data,databaseName);
        File backupDB = new File(sd + "/" + directory + "/" +  formId+"/", backupDBPath);

        // Both streams sit in try-with-resources, so they are closed even when the copy throws; an
        // IOException is only printed, leaving the caller no sign of failure.
        try (FileInputStream fileInputStream = new FileInputStream(currentDB);
             FileOutputStream fileOutputStream = new FileOutputStream(backupDB)) {
            FileChannel src = fileInputStream.getChannel();
            FileChannel dst = fileOutputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
