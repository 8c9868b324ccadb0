/*
 * Keeps the app's local SQLite lookup data in one database that SQLiteOpenHelper creates and
 * upgrades: districts with abbreviations, bridges with codes and coordinates, construction types
 * grouped by observation category, events and user rows. Bulk inserts and clear methods refill the
 * tables, and query methods turn cursor rows into model objects. Each query clears a list field
 * held by the helper, refills it and returns that same list, so callers share it, and some methods
 * share one list with another. Most other methods open the database per call and close it before
 * returning.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class InternalDatabase extends SQLiteOpenHelper {

    final Context context;
    /**
     * Result buffer of getAllDistricts and getDistrictAbbrByName; both return this one list, so
     * either call empties what the other returned.
     */
    private ArrayList<DistrictAbbrModel> districts = new ArrayList<>();
    /**
     * Shared by getConstructionCategories and getConstructionTypesByCategory, so a call to one
     * clears the list the other returned.
     */
    private ArrayList<Construction_type_Model> constructionTypes = new ArrayList<>();
    /**
     * Returned by getAllBridges; a caller holding it sees it emptied and refilled by the next
     * call.
     */
    private ArrayList<Bridge_code_Model> allBridges = new ArrayList<Bridge_code_Model>();
    /**
     * Shared by the two bridge code prefix searches.
     */
    private ArrayList<Bridge_code_Model> bridgeCodeMatches = new ArrayList<>();
    private ArrayList<HighwayAbbrModel> highways = new ArrayList<>();
    /**
     * Shared by getBridgeList and getBridgesInArea.
     */
    private ArrayList<Bridge_code_Model> bridgeList = new ArrayList<>();
    private ArrayList<Bridge_code_Model> bridgeNames = new ArrayList<>();
    private ArrayList<DistrictAbbrModel> districtsByAbbr = new ArrayList<>();
    private ArrayList<EventsSpinnerModel> events = new ArrayList<>();

    public InternalDatabase(Context context) {
        // Version 3 is the schema this code expects. Opening a file at an older version makes
        // SQLiteOpenHelper call onUpgrade, so a schema change needs this number raised and a
        // matching case there.
        super(context, "bcrwme_internal.db", null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, and again from onUpgrade after the
        // tables are dropped. An exception from any CREATE is printed, and the statements after it
        // are skipped.
        try {
            db.execSQL("CREATE TABLE abbr_district (" +
                    "    id            INTEGER       PRIMARY KEY AUTOINCREMENT," +
                    "    district_name VARCHAR (128)," +
                    "    district_abbr VARCHAR (128)" +
                    ");");
            db.execSQL("CREATE TABLE abbr_highway (" +
                    "    id           INTEGER       PRIMARY KEY AUTOINCREMENT," +
                    "    highway_name VARCHAR (128)," +
                    "    highway_abbr VARCHAR (128)" +
                    ");");
            // SQLite keeps the declared sizes only as part of the type name; REAL (128) still
            // gives the coordinate columns REAL affinity, so numeric text bound by insertBridges
            // is stored as a number.
            db.execSQL("CREATE TABLE bridge_code (" +
                    "    id          INTEGER       PRIMARY KEY AUTOINCREMENT," +
                    "    bridge_code VARCHAR (256)," +
                    "    bridge_name VARCHAR (128)," +
                    "    latitude    REAL (128)," +
                    "    longitude   REAL (128)" +
                    ");");
            // There is no primary key and no AUTOINCREMENT, so identical rows can repeat and
            // clearConstructionTypes has no sequence to reset.
            db.execSQL("CREATE TABLE construction_type (" +
                    "    cons_id INTEGER, observation_category VARCHAR," +
                    "    type    VARCHAR (128) " +
                    ");");
            db.execSQL("CREATE TABLE events (" +
                    "    event_id INTEGER       PRIMARY KEY AUTOINCREMENT," +
                    "    events   VARCHAR (128) " +
                    ");");
            db.execSQL("CREATE TABLE user_detail (" +
                    "    id        INTEGER       PRIMARY KEY AUTOINCREMENT," +
                    "    username  VARCHAR (128)," +
                    "    password  VARCHAR (256)," +
                    "    user_type VARCHAR (128)" +
                    ");");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Inside onUpgrade the database still reports the old version, so the case picks the
        // starting schema. From 1, the category column is added and abbr_highway is dropped
        // without being created again. From 2, all six tables are dropped and rebuilt, discarding
        // their rows. Any other version matches no case and changes nothing.
        switch (db.getVersion()) {
            case 1:
                db.execSQL("ALTER TABLE construction_type ADD COLUMN observation_category VARCHAR;");
                db.execSQL("DROP TABLE IF EXISTS abbr_highway");
                break;
            case 2:
                db.execSQL("DROP TABLE IF EXISTS abbr_district");
                db.execSQL("DROP TABLE IF EXISTS abbr_highway");
                db.execSQL("DROP TABLE IF EXISTS bridge_code");
                db.execSQL("DROP TABLE IF EXISTS construction_type");
                db.execSQL("DROP TABLE IF EXISTS events");
                db.execSQL("DROP TABLE IF EXISTS user_detail");
                // Recreates the full current schema, which already includes observation_category.
                onCreate(db);
                break;
        }

    }

    /**
     * All rows go in one transaction, and setTransactionSuccessful is reached only after the last
     * row. An exception on any row therefore makes endTransaction roll back every row of this
     * call. Each ContentValues must hold all four keys, because a missing key gives null and
     * toString throws. The database is left open afterwards.
     */
    public void insertBridges(ContentValues[] cvArray) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "bridge_code");
        try {
            db.beginTransaction();
            for (ContentValues cv : cvArray) {
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex("bridge_code"), cv.get("bridge_code").toString());
                ih.bind(ih.getColumnIndex("bridge_name"), cv.get("bridge_name").toString());
                // Coordinates are bound as text; the REAL column affinity stores numeric text such
                // as "27.7" as the number 27.7.
                ih.bind(ih.getColumnIndex("latitude"), cv.get("latitude").toString());
                ih.bind(ih.getColumnIndex("longitude"), cv.get("longitude").toString());
                ih.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ih.close();
        }
    }

    /**
     * Uses the same all-or-nothing transaction as insertBridges, for the two district columns; id
     * comes from AUTOINCREMENT.
     */
    public void insertDistricts(ContentValues[] cvArray) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "abbr_district");
        try {
            db.beginTransaction();
            for (ContentValues cv : cvArray) {
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex("district_name"), cv.get("district_name").toString());
                ih.bind(ih.getColumnIndex("district_abbr"), cv.get("district_abbr").toString());
                ih.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ih.close();
        }
    }

    /**
     * Matches by prefix through LIKE, since the input gets a trailing %: "KL" finds "KL-01" and
     * "KL" itself. SQLite's default LIKE ignores ASCII case, and any % or _ in the input acts as a
     * wildcard. Fills index, bridgeCode and bridgeName into bridgeCodeMatches, which
     * searchBridgeNamesByCodePrefix also clears.
     */
    public ArrayList<Bridge_code_Model> searchBridgesByCodePrefix(String s) {
        bridgeCodeMatches.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM bridge_code where bridge_code LIKE ?", new String[]{s + "%"});
        // On an empty result the list stays empty, and the cursor and database are still closed
        // below.
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    Bridge_code_Model bcm = new Bridge_code_Model();
                    bcm.index = cur.getInt(cur.getColumnIndex("id"));
                    bcm.bridgeCode = cur.getString(cur.getColumnIndex("bridge_code"));
                    bcm.bridgeName = cur.getString(cur.getColumnIndex("bridge_name"));
                    bridgeCodeMatches.add(bcm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return bridgeCodeMatches;
    }

    /**
     * Sorted by name for display; duplicate rows in the table appear as separate entries.
     */
    public ArrayList<DistrictAbbrModel> getAllDistricts() {
        districts.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT district_name, district_abbr FROM abbr_district ORDER BY district_name ASC", null);
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    DistrictAbbrModel dam = new DistrictAbbrModel();
                    dam.name = cur.getString(cur.getColumnIndex("district_name"));
                    dam.abbreviation = cur.getString(cur.getColumnIndex("district_abbr"));
                    districts.add(dam);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return districts;
    }

    /**
     * Returns how many rows carry exactly this code, compared case-sensitively by =, so 0 means
     * the code is not stored yet. String.valueOf turns a null code into the text "null".
     */
    public int countBridgesWithCode(String code) {
        SQLiteDatabase sqldb = getReadableDatabase();
        SQLiteStatement simpleStmt = sqldb.compileStatement("select count(*) from bridge_code where bridge_code=?;");
        simpleStmt.bindString(1, String.valueOf(code));
        long count = simpleStmt.simpleQueryForLong();
        simpleStmt.close();
        sqldb.close();
        return ((int) count);
    }

    /**
     * Adds one row per call without checking for an existing category/type pair, so calling it
     * twice stores two rows.
     */
    public void insertConstructionType(Construction_type_Model construction_type_model) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("observation_category", construction_type_model.label);
        values.put("type", construction_type_model.name);
        db.insert("construction_type", null, values);
        db.close();
    }

    /**
     * Deleting rows does not reset AUTOINCREMENT; setting the sqlite_sequence entry to 0 makes the
     * next insertEvent get event_id 1 again. Failures are printed and swallowed, so callers get no
     * signal.
     */
    public void clearEvents() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from events");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='events'");
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only rows are deleted, since this table has no AUTOINCREMENT sequence to reset.
     */
    public void clearConstructionTypes() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from construction_type");
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the table and restarts its id sequence, so the next insertBridges numbers rows from
     * 1 again.
     */
    public void clearBridges() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from bridge_code");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='bridge_code'");
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like clearBridges, for abbr_district.
     */
    public void clearDistricts() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from abbr_district");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='abbr_district'");
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest id first, with all five fields filled, including index from id.
     */
    public ArrayList<Bridge_code_Model> getAllBridges() {
        allBridges.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM bridge_code ORDER BY id DESC", null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                Bridge_code_Model bridge;
                do {
                    bridge = new Bridge_code_Model();
                    bridge.index = cursor.getInt(cursor.getColumnIndex("id"));
                    bridge.bridgeCode = cursor.getString(cursor.getColumnIndex("bridge_code"));
                    bridge.bridgeName = cursor.getString(cursor.getColumnIndex("bridge_name"));
                    bridge.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    bridge.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    allBridges.add(bridge);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return allBridges;
    }

    /**
     * Without ORDER BY, the row order is whatever SQLite returns. index is not set here.
     */
    public ArrayList<Bridge_code_Model> getBridgeList() {
        bridgeList.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM bridge_code", null);
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    Bridge_code_Model bcm = new Bridge_code_Model();
                    bcm.bridgeCode = cur.getString(cur.getColumnIndex("bridge_code"));
                    bcm.bridgeName = cur.getString(cur.getColumnIndex("bridge_name"));
                    bcm.latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                    bcm.longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                    bridgeList.add(bcm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return bridgeList;
    }

    /**
     * Builds the category list for a first choice, and getConstructionTypesByCategory then reads
     * the types of the chosen one. Both use constructionTypes, so the second call empties the list
     * the first returned.
     */
    public ArrayList<Construction_type_Model> getConstructionCategories() {
        constructionTypes.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        // One entry per distinct category, with only label filled; a NULL category,
        // if present, sorts first as its own entry.
        Cursor cur = db.rawQuery("SELECT DISTINCT observation_category FROM construction_type ORDER BY observation_category ASC", null);
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    Construction_type_Model ctm = new Construction_type_Model();
                    ctm.label = cur.getString(cur.getColumnIndex("observation_category"));
                    constructionTypes.add(ctm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return constructionTypes;
    }

    /**
     * Only typeId and name are filled; insertConstructionType never sets cons_id.
     */
    public ArrayList<Construction_type_Model> getConstructionTypesByCategory(String category) {
        constructionTypes.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        // = never matches NULL, so types stored without a category are not returned for any
        // argument.
        Cursor cur = db.rawQuery("SELECT * FROM construction_type WHERE observation_category=? ORDER BY type ASC", new String[]{String.valueOf(category)});
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    Construction_type_Model ctm = new Construction_type_Model();
                    ctm.typeId = cur.getInt(cur.getColumnIndex("cons_id"));
                    ctm.name = cur.getString(cur.getColumnIndex("type"));
                    constructionTypes.add(ctm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return constructionTypes;
    }

    /**
     * Fills only abbreviation. A name stored more than once yields one entry per row, and an
     * unknown name yields an empty list.
     */
    public ArrayList<DistrictAbbrModel> getDistrictAbbrByName(String district_name) {
        districts.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT district_abbr FROM abbr_district where district_name=?", new String[]{String.valueOf(district_name)});
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    DistrictAbbrModel dam = new DistrictAbbrModel();
                    dam.abbreviation = cur.getString(cur.getColumnIndex("district_abbr"));
                    districts.add(dam);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return districts;
    }

    /**
     * Reverse lookup of getDistrictAbbrByName: fills only name, highest id first.
     */
    public ArrayList<DistrictAbbrModel> getDistrictNamesByAbbr(String abbr) {
        districtsByAbbr.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM abbr_district WHERE district_abbr=? ORDER BY id DESC", new String[]{String.valueOf(abbr)});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                DistrictAbbrModel district;
                do {
                    district = new DistrictAbbrModel();
                    district.name = cursor.getString(cursor.getColumnIndex("district_name"));
                    districtsByAbbr.add(district);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return districtsByAbbr;
    }

    /**
     * Fills event_id and name for each row, with no ORDER BY.
     */
    public ArrayList<EventsSpinnerModel> getEvents() {
        events.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM events", null);
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    EventsSpinnerModel esm = new EventsSpinnerModel();
                    esm.eventId = cur.getInt(cur.getColumnIndex("event_id"));
                    esm.eventName = cur.getString(cur.getColumnIndex("events"));
                    events.add(esm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return events;
    }

    /**
     * event_id is assigned by AUTOINCREMENT, and numbering restarts at 1 after clearEvents.
     */
    public void insertEvent(EventsSpinnerModel eventsSpinnerModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("events", eventsSpinnerModel.eventName);
        db.insert("events", null, values);
        db.close();
    }

    /**
     * Stores username and password as given; user_type is left NULL.
     */
    public void insertUser(UserDetailModel userDetailModel) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        values.put("username", userDetailModel.username);
        values.put("password", userDetailModel.password);
        db.insert("user_detail", null, values);
        db.close();
    }

    /**
     * Deletes every user row. Unlike clearEvents, it leaves the id sequence as it was, so new ids
     * continue after the highest one used.
     */
    public void clearUserDetails() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from user_detail");
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inclusive bounding box: latitude lat±latMargin, longitude lng±lngMargin. Example: lat 27.70 with
     * latMargin 0.05 spans latitudes of about 27.65 to 27.75. The bounds are doubles formatted into
     * the SQL text, not bound parameters.
     */
    public ArrayList<Bridge_code_Model> getBridgesInArea(double lat, double lng, double latMargin, double lngMargin) {
        bridgeList.clear();
        double minLat = lat - latMargin, maxLat = lat + latMargin, minLng = lng - lngMargin, maxLng = lng + lngMargin;
        SQLiteDatabase db = this.getWritableDatabase();
        // Concatenating a double uses Double.toString, which always writes a dot decimal point,
        // for example 27.65 or 1.0E-4, and SQLite reads both as numbers. A negative margin makes
        // the minimum greater than the maximum, and BETWEEN then matches nothing.
        Cursor cur = db.rawQuery("SELECT * FROM bridge_code WHERE latitude BETWEEN " + minLat+" AND "+maxLat +" AND longitude BETWEEN "+minLng +" AND "+maxLng, null);
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    Bridge_code_Model bcm = new Bridge_code_Model();
                    bcm.bridgeCode = cur.getString(cur.getColumnIndex("bridge_code"));
                    bcm.bridgeName = cur.getString(cur.getColumnIndex("bridge_name"));
                    bcm.latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                    bcm.longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                    bridgeList.add(bcm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return bridgeList;
    }

    /**
     * The loop overwrites bcode on every row, so the result is the last code the cursor returns.
     * An unknown name returns the empty string set above.
     */
    public String getBridgeCodeByName(String bridgeName) {
        String bcode = "";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT Distinct bridge_code FROM bridge_code WHERE bridge_name=? ORDER BY id DESC", new String[]{String.valueOf(bridgeName)});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    bcode = cursor.getString(cursor.getColumnIndex("bridge_code"));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return bcode;
    }

    /**
     * Fills only bridgeName, highest id first; a code stored several times gives several entries.
     */
    public ArrayList<Bridge_code_Model> getBridgeNamesByCode(String bridgeCode) {
        bridgeNames.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT bridge_name FROM bridge_code WHERE bridge_code=? ORDER BY id DESC", new String[]{String.valueOf(bridgeCode)});
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                Bridge_code_Model bridge;
                do {
                    bridge = new Bridge_code_Model();
                    bridge.bridgeName = cursor.getString(cursor.getColumnIndex("bridge_name"));
                    bridgeNames.add(bridge);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return bridgeNames;
    }

    /**
     * Runs the same LIKE prefix query as searchBridgesByCodePrefix but fills only index and
     * bridgeName. It uses the same bridgeCodeMatches list, so calling one empties the list the
     * other returned.
     */
    public ArrayList<Bridge_code_Model> searchBridgeNamesByCodePrefix(String s) {
        bridgeCodeMatches.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM bridge_code where bridge_code LIKE ?", new String[]{s + "%"});
        if (cur.getCount() != 0) {
            if (cur.moveToFirst()) {
                do {
                    Bridge_code_Model bcm = new Bridge_code_Model();
                    bcm.index = cur.getInt(cur.getColumnIndex("id"));
                    bcm.bridgeName = cur.getString(cur.getColumnIndex("bridge_name"));
                    bridgeCodeMatches.add(bcm);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        db.close();
        return bridgeCodeMatches;
    }

}
