/*
 * Checks the SQLite data layer the way the screens use it. Each case writes through
 * SqliteController or InternalDatabase and reads the rows back, either with a raw query through
 * row() or through the same list methods the screens call. The observation and media helpers build
 * fully filled models, so each case changes only what it is about. setUp must run first, since
 * every case works on the app and database it prepares.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Application app;
    private SqliteController db;

    @Before
    public void setUp() throws Exception {
        // Device.prepare supplies the application, and the working database is opened by the file
        // name bridge_site_db.db.
        app = Device.prepare();
        db = new SqliteController(app, "bridge_site_db.db");
    }

    /** Initial details saved as InitialDetails_new does, read back, updated as InitialDetails_new_edit does. */
    @Test
    public void initialDetailsSavedReadAndUpdatedKeepingFormId() {
        Initial_details_Model model = new Initial_details_Model();
        model.bridgeCode = "KA-001";
        model.date = "2024-05-01 10:00";
        model.formId = "356_1714_9";
        model.bridgeName = "Thapathali Bridge";
        model.observerName = "ram";
        model.imei = "356";
        // insertInitialDetails returns the new row id, so any positive value means a row went in.
        assertTrue(db.insertInitialDetails(model) > 0);

        Initial_details_Model read = db.getInitialDetails().get(0);
        Initial_details_Model edit = new Initial_details_Model();
        // Id, date and form id are copied from the stored row, while observer name and imei are
        // left unset on the edit.
        edit.iniId = read.getIniId();
        edit.bridgeCode = "KA-002";
        edit.date = read.getDate();
        edit.formId = read.getFormId();
        edit.bridgeName = "Tinkune Bridge";
        // The update returns the number of rows changed, and exactly one row matches the id.
        assertEquals(1, db.updateInitialDetails(edit));

        // observer_name and imei still hold their first values, so the update leaves untouched the
        // columns the edit model did not fill.
        assertArrayEquals(new String[]{"KA-002", "2024-05-01 10:00", "356_1714_9", "Tinkune Bridge", "ram", "356"},
                row("SELECT bridge_code, date, form_id, bridge_name, observer_name, imei FROM initial_details"));
    }

    /** A construction observation saved as NewConstructionObservation does, listed, updated and deleted. */
    @Test
    public void constructionObservationSavedListedUpdatedDeleted() {
        Construction_Observation_Model model = observation("F1", "Substructure", "Pier");
        assertTrue(db.insertObservation(model) > 0);
        // Doubles read back as text, such as 27.7 and 1312.5. form_id comes from formCode,
        // altitude from elevation and date from surveyDate.
        assertArrayEquals(new String[]{"F1", "Substructure", "Pier", "Left bank", "Cracks", "Good", "27.7", "85.3",
                        "1312.5", "KA-001", "2024-05-01"},
                row("SELECT form_id, observation_category, construction_type, location, observation_notes, quality_rating,"
                        + " latitude, longitude, altitude, bridge_code, date FROM construction_observation_detail"));

        Construction_Observation_Model listed = db.getObservationsByFormId("F1").get(0);
        assertEquals("Substructure", listed.getObservationCategory());
        assertEquals("Pier", listed.getConstructionType());
        assertEquals("Cracks", listed.getNotes());
        assertEquals(1312.5, listed.getElevation(), 0);

        Construction_Observation_Model edit = observation("F1", "Superstructure", "Deck Slab");
        // The record number from the listed row is what picks the row to update.
        edit.recordNumber = listed.getRecordNumber();
        assertEquals(1, db.updateObservation(edit));
        // bridge_code is unchanged, so the update carries it from the model rather than clearing
        // it.
        assertArrayEquals(new String[]{"Superstructure", "Deck Slab", "KA-001"},
                row("SELECT observation_category, construction_type, bridge_code FROM construction_observation_detail"));

        db.deleteObservationsByFormId("F1");
        // Deleting by form id leaves the table empty, because every row here shares F1.
        assertEquals(0, db.countRows("construction_observation_detail"));
    }

    /** A photo row saved as NewConstructionObservationEdit does, listed by kind and form id, deleted by id. */
    @Test
    public void mediaFileSavedListedAndDeletedById() {
        File_Model image = media("F1", "IMG_1.jpg", "Pier crack", "Image", new byte[]{1, 2, 3});
        db.insertFile(image);
        // hex(file_b) giving 010203 shows the blob is stored byte for byte.
        assertArrayEquals(new String[]{"F1", "IMG_1.jpg", "Pier crack", "Image", "010203"},
                row("SELECT form_id, file_name, file_note, file_type, hex(file_b) FROM file"));

        File_Model listed = db.getFilesByTypeAndFormId("Image", "F1").get(0);
        assertEquals("F1", listed.getFormId());
        assertEquals("IMG_1.jpg", listed.getFileName());
        assertEquals("Pier crack", listed.getCaption());
        assertEquals("Image", listed.getFileType());
        assertArrayEquals(new byte[]{1, 2, 3}, listed.getContent());
        assertEquals("IMG_1.jpg", db.getFilesByType("Image").get(0).getFileName());
        // Listing by type filters on both keys, so the same form id under Video finds nothing.
        assertEquals(0, db.getFilesByTypeAndFormId("Video", "F1").size());

        // The id is passed as a string, and the call returns true when a row was removed.
        assertTrue(db.removeFileById(String.valueOf(listed.getFileNumber())));
        assertEquals(0, db.countRows("file"));
    }

    /** A video row too big for the cursor window lists with its details but without its blob. */
    @Test
    public void oversizedVideoListedWithoutItsBlob() {
        // Three million zero bytes make a row larger than the cursor window.
        db.insertFile(media("F1", "VID_1.mp4", "Abutment", "Video", new byte[3000000]));
        File_Model listed = db.getFilesByTypeAndFormId("Video", "F1").get(0);
        assertEquals("VID_1.mp4", listed.getFileName());
        // The listing still returns the row, with its content as an empty array rather than
        // failing.
        assertEquals(0, listed.getContent().length);
    }

    /** Deleting media by file name (audio) and by form id matches only those rows and reports it. */
    @Test
    public void fileDeletesByNameAndFormIdMatchOnlyTheirRows() {
        // Null bytes are allowed, since these rows test deletion only.
        db.insertFile(media("F1", "a_1.3gp", "", "Audio", null));
        db.insertFile(media("F1", "IMG_1.jpg", "x", "Image", null));
        db.insertFile(media("F2", "IMG_2.jpg", "y", "Image", null));

        assertTrue(db.deleteFileByName("a_1.3gp"));
        // A second delete of the same name matches nothing and returns false, so the result
        // reports whether any row matched.
        assertFalse(db.deleteFileByName("a_1.3gp"));
        // An unknown form id such as F9 returns false and removes nothing.
        assertFalse(db.deleteFilesByFormIdChecked("F9"));
        assertTrue(db.deleteFilesByFormIdChecked("F1"));
        // group_concat over what is left shows only F2's row survived.
        assertArrayEquals(new String[]{"F2"}, row("SELECT group_concat(form_id) FROM file"));
    }

    /** An event record saved as EventsRecording does. */
    @Test
    public void eventRecordSaved() {
        EventsRecordingModel event = new EventsRecordingModel();
        event.setRecBridgeCode("KA-001");
        event.setEvLatitude(27.7);
        event.setEvLongitude(85.3);
        event.setEventName("Flood");
        event.setEvRemarks("water high");
        event.setEvObservations("scour at pier");
        event.setEvSelectedRadio("High");
        event.setEventFormId("E1");
        event.setEvDate("2024-05-01");
        db.insertEvent(event);

        // The last column, district, reads back null, since the model has no setter for it.
        assertArrayEquals(new String[]{"KA-001", "27.7", "85.3", "Flood", "water high", "scour at pier", "High", "E1",
                        "2024-05-01", null},
                row("SELECT bridge_code, latitude, longitude, events, remarks, observations, msg_priority, form_id, date,"
                        + " district FROM event_recording"));
    }

    /** Lookup tables filled as Home's download does and queried as the screens do. */
    @Test
    public void lookupTablesFilledAndQueried() {
        // Device.seedLookup fills the lookup tables with the rows the assertions below expect.
        Device.seedLookup(app);
        InternalDatabase lookup = new InternalDatabase(app);

        List<String> codes = new ArrayList<>();
        // The prefix KA matches two codes, listed in this order.
        for (Bridge_code_Model b : lookup.searchBridgesByCodePrefix("KA")) {
            codes.add(b.getBridgeCode() + "/" + b.getBridgeName());
        }
        assertEquals("[KA-001/Thapathali Bridge, KA-002/Tinkune Bridge]", codes.toString());
        // Of the seeded bridges, only KA-001 falls in the area built from these four numbers.
        ArrayList<Bridge_code_Model> near = lookup.getBridgesInArea(27.69, 85.32, 0.01, 0.01);
        assertEquals(1, near.size());
        assertEquals("KA-001", near.get(0).getBridgeCode());
        // The longitude comes back as a double, although the download stores it as text.
        assertEquals(85.318, near.get(0).getLongitude(), 1e-9);

        assertEquals("LA", lookup.getDistrictAbbrByName("Lalitpur").get(0).getAbbreviation());
        assertEquals("Kathmandu", lookup.getDistrictNamesByAbbr("KA").get(0).getName());
        assertEquals(2, lookup.getAllDistricts().size());

        List<String> names = new ArrayList<>();
        for (Construction_type_Model c : lookup.getConstructionCategories()) {
            names.add(c.getLabel());
        }
        for (Construction_type_Model t : lookup.getConstructionTypesByCategory("Substructure")) {
            names.add(t.getName());
        }
        for (EventsSpinnerModel e : lookup.getEvents()) {
            names.add(e.getEventName());
        }
        // The order follows the three loops: categories, then Substructure's types, then events.
        assertEquals("[Events, Substructure, Superstructure, Other, Pier, Flood, Landslide]", names.toString());
    }

    /** A bridge batch with a missing key is rolled back whole. */
    @Test
    public void bridgeBatchWithMissingKeyRollsBack() {
        InternalDatabase lookup = new InternalDatabase(app);
        ContentValues good = new ContentValues();
        good.put("bridge_code", "KA-001");
        good.put("bridge_name", "Thapathali Bridge");
        good.put("latitude", "27.693");
        good.put("longitude", "85.318");
        // Copied from the good row, then stripped of latitude, so only that key is missing.
        ContentValues noLatitude = new ContentValues(good);
        noLatitude.remove("latitude");
        try {
            // insertBridges throws NullPointerException on the row missing its key.
            lookup.insertBridges(new ContentValues[]{good, noLatitude});
            fail("missing key accepted");
        } catch (NullPointerException expected) {
        }
        // The good row from the same batch is gone too, so the batch is all or nothing.
        assertEquals(0, lookup.countBridgesWithCode("KA-001"));
    }

    /** Observation_List's Add guard and NCOE's filled check see the category: empty row, then filled. */
    @Test
    public void observationCategoryGuardsFollowTheCategory() {
        ContentValues added = new ContentValues();
        added.put("form_id", "F1");
        added.put("bridge_code", "KA-001");
        // The row gets only form_id and bridge_code, as Observation_List's Add does.
        assertTrue(db.insertValues(added, "construction_observation_detail"));
        assertNull(db.getObservations("cons", "construction_observation_detail").get(0).getObservationCategory());
        // getObservationCategory gives an empty string where the list method gives null, and
        // countMissingCategories counts this row as 1.
        assertEquals("", db.getObservationCategory("F1"));
        assertEquals(1, db.countMissingCategories());

        Construction_Observation_Model filled = observation("F1", "Substructure", "Pier");
        // The record number of the bare row is reused, so the update fills that row instead of
        // adding one.
        filled.recordNumber = db.getObservationsByFormId("F1").get(0).getRecordNumber();
        db.updateObservation(filled);
        assertEquals("Substructure", db.getObservations("cons", "construction_observation_detail").get(0).getObservationCategory());
        assertEquals("Substructure", db.getObservationCategory("F1"));
        assertEquals(0, db.countMissingCategories());
    }

    /** Validation: an empty or blank field is marked Required; a filled one is cleared. */
    @Test
    public void validationMarksEmptyAndClearsFilled() {
        EditText field = new EditText(app);
        // A new EditText is empty, so the check fails and sets the error.
        assertFalse(Validation.validateRequired(field));
        assertEquals("Required", field.getError().toString());
        // Three spaces still count as empty after trimming.
        field.setText("   ");
        assertFalse(Validation.validateRequired(field));
        field.setText("Pier");
        assertTrue(Validation.validateRequired(field));
        assertNull(field.getError());
    }

    /**
     * Builds a model with every column filled; the first test shows which field lands in which
     * column.
     */
    private static Construction_Observation_Model observation(String formId, String category, String type) {
        Construction_Observation_Model model = new Construction_Observation_Model();
        model.formCode = formId;
        model.observationCategory = category;
        model.constructionType = type;
        model.location = "Left bank";
        model.notes = "Cracks";
        model.qualityRating = "Good";
        model.latitude = 27.7;
        model.longitude = 85.3;
        model.elevation = 1312.5;
        model.bridgeCode = "KA-001";
        model.surveyDate = "2024-05-01";
        return model;
    }

    /**
     * Builds a media row; content may be null when only the other columns matter.
     */
    private static File_Model media(String formId, String name, String caption, String kind, byte[] bytes) {
        File_Model model = new File_Model();
        model.formId = formId;
        model.fileName = name;
        model.caption = caption;
        model.fileType = kind;
        model.content = bytes;
        return model;
    }

    /**
     * Returns the first row of the query as strings, failing when there is none. Each value goes
     * through getString, so numbers come back as their text, and try-with-resources closes the
     * cursor.
     */
    private String[] row(String sql) {
        try (Cursor cur = db.getReadableDatabase().rawQuery(sql, null)) {
            assertTrue("no row: " + sql, cur.moveToFirst());
            String[] values = new String[cur.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cur.getString(i);
            }
            return values;
        }
    }
}
