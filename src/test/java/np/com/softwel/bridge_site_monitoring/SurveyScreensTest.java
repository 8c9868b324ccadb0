/*
 * Exercises the survey start screens (Initial_details, InitialDetails_new and their edit screens)
 * and Observation_List under Robolectric. Every test opens a screen through start(), which keeps
 * its controller in started and idles the main looper. The test then drives the activity's public
 * fields and checks three things: the next started intent, the app's working database through
 * SqliteController, and the per-report copy database, which inCopy opens read-only at
 * bsm/<name>/<name>.db. Report names are built as code_IMEI_timestamp, so expected form ids are
 * derived by cutting the code prefix off the name with substring. The GPS tests feed fixes through
 * Device.feedLocation, and both looper idling and real sleeps are needed before the screen's
 * location manager or listeners appear.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The survey screens' jobs: a new report from the bridge list, a GPS fix or a typed
 * code; editing a report; the report's observation list.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyScreensTest {
    /**
     * Saved as the "imie" preference and expected inside every report name.
     */
    static final String IMEI = "358240051111110";
    Application app;
    File bsm;
    /**
     * Holds the controller of the latest start(), so a test can later pause, stop and destroy that
     * screen.
     */
    ActivityController<?> started;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
        Device.seedLookup(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "ram")
                .putString("password", "secret").putString("imie", IMEI).commit();
        // The report folders the screens create are listed and checked under this path.
        bsm = new File(InitialDetails_new_edit.bsmFolderPath);
    }

    /** Initial_details: district, code (name follows) and date saved; report copied; Observation_List next. */
    @Test
    public void initialDetailsSavesPickedBridgeAndOpensObservationList() {
        Initial_details screen = start(Initial_details.class, "direction", "cons");
        // Choosing code row 1 must make the name spinner follow after the looper runs.
        screen.bridge_code_spinner.setSelection(1);
        idle();
        assertEquals("Tinkune Bridge", screen.bridge_name_spinner.getSelectedItem());
        Initial_details.date_editTxt.setText("2024-05-01\t09:30");
        screen.save_btn.performClick();

        Intent next = next(screen, Observation_List.class);
        String db = next.getStringExtra("dbname");
        assertTrue(db, db.matches("KA-002_" + IMEI + "_\\d+"));
        assertEquals("cons", next.getStringExtra("direction"));
        Initial_details_Model row = new SqliteController(app).getInitialDetails().get(0);
        // db.substring(7) drops "KA-002_", seven characters; for example,
        // "KA-002_358240051111110_1700000000000" becomes "358240051111110_1700000000000", which
        // the expected formId then extends.
        assertEquals(Arrays.asList("KA-002", "Tinkune Bridge", "2024-05-01\t09:30", db.substring(7) + "_9", "ram"),
                Arrays.asList(row.bridgeCode, row.bridgeName, row.date, row.formId, row.observerName));
        assertEquals("KA-002", inCopy(db, "SELECT bridge_code FROM initial_details"));
    }

    /** Initial_details with direction "event": the report is named ..._E and EventsRecording opens. */
    @Test
    public void initialDetailsForEventOpensEventsRecording() {
        Initial_details screen = start(Initial_details.class, "direction", "event");
        // No bridge is picked, so the first code, KA-001, is the one saved.
        screen.save_btn.performClick();

        String db = next(screen, EventsRecording.class).getStringExtra("dbname");
        assertTrue(db, db.matches("KA-001_" + IMEI + "_\\d+_E"));
        assertEquals("KA-001", inCopy(db, "SELECT bridge_code FROM initial_details"));
    }

    /** Nearest bridges: a fix of 15 m or better offers them; Set selects district, code and name. */
    @Test
    public void gpsFixOffersNearestBridgesAndSetSelectsThem() throws Exception {
        Initial_details screen = searchNearby();
        // A 40 m fix is worse than the 15 m needed, so only the progress dialog is showing; the 8
        // m fix two seconds later is the one that produces the choice.
        Device.feedLocation(app, 27.6840, 85.3360, 40);
        assertSame(screen.progressDialog, ShadowDialog.getLatestDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.feedLocation(app, 27.6830, 85.3350, 8);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton nearest = dialog.findViewById(R.id.rbtn1);
        // The label is the code and the name separated by two spaces.
        assertEquals("LA-001  Sankhamul Bridge", nearest.getText().toString());
        nearest.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Lalitpur", "LA-001", "Sankhamul Bridge"),
                Arrays.asList(screen.district_Spinner.getSelectedItem(), screen.bridge_code_spinner.getSelectedItem(),
                        screen.bridge_name_spinner.getSelectedItem()));
    }

    /** The nearby search keeps to about 1 km east and west too (at 26.7°N a bridge 30 km away is not offered). */
    @Test
    public void gpsSearchLeavesOutFarBridges() throws Exception {
        ContentValues far = new ContentValues();
        far.put("bridge_code", "SA-001");
        far.put("bridge_name", "Far Bridge");
        // The fix at 85.6 is on the same latitude, so only the 0.3 degree longitude gap counts:
        // about 0.3 × 111.32 km × cos 26.7° ≈ 29.8 km, far beyond 1 km.
        far.put("latitude", 26.7000);
        far.put("longitude", 85.9000);
        new InternalDatabase(app).insertBridges(new ContentValues[]{far});
        searchNearby();
        Device.feedLocation(app, 26.7000, 85.6000, 5);

        assertEquals("No Bridge found nearer to the GPS Location within 1000 m (1 km).", ShadowToast.getTextOfLatestToast());
        // With nothing offered, the search dialog must be closed and no choice dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A comma-decimal locale: a fix at 1300.25 m offers the bridge 150 m away; Set with none checked selects nothing. */
    @Test
    public void commaLocaleFixOffersBridgeAndSetWithoutChoiceKeepsSelection() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Initial_details screen = searchNearby();
            // The altitude 1300.25 is formatted under a comma-decimal locale and must not break
            // the search.
            Device.feedLocation(screen, 27.6840, 85.3360, 1300.25, 8f);

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("LA-001  Sankhamul Bridge", ((RadioButton) dialog.findViewById(R.id.rbtn1)).getText().toString());
            // Set is pressed with no radio button checked, so the code spinner keeps KA-001.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("KA-001", screen.bridge_code_spinner.getSelectedItem());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The GPS search stops when its dialog is cancelled and when the screen is left. */
    @Test
    public void searchStopsGpsOnCancelAndOnLeaving() throws Exception {
        Initial_details screen = searchNearby();
        LocationManager gps = screen.locationManager;
        assertEquals(1, shadowOf(gps).getRequestLocationUpdateListeners().size());
        // The progress dialog's negative button cancels the search, which must unregister the
        // listener.
        screen.progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, shadowOf(gps).getRequestLocationUpdateListeners().size());

        screen.locationBtn.performClick();
        // The listener can appear after a delay, so this polls with real sleeps and looper idling
        // for up to about five seconds.
        for (int i = 0; i < 500 && shadowOf(gps).getRequestLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, shadowOf(gps).getRequestLocationUpdateListeners().size());
        // started is this screen's controller, and leaving the screen must remove the new
        // listener.
        started.pause().stop().destroy();
        assertEquals(0, shadowOf(gps).getRequestLocationUpdateListeners().size());
    }

    /** InitialDetails_new: the typed code is saved as <abbr>-<code>; report copied; Observation_List next. */
    @Test
    public void newReportSavesTypedCodeWithDistrictPrefix() {
        Intent next = newReport("12");
        String db = next.getStringExtra("dbname");
        // The first district gives the prefix KA, so the typed "12" becomes KA-12.
        assertTrue(db, db.matches("KA-12_" + IMEI + "_\\d+"));
        assertEquals("KA-12", next.getStringExtra("bridge_code"));
        Initial_details_Model row = new SqliteController(app).getInitialDetails().get(0);
        // substring(6) drops "KA-12_", six characters, leaving IMEI_timestamp.
        assertEquals(Arrays.asList("KA-12", "Bishnumati Bridge", db.substring(6) + "_9"),
                Arrays.asList(row.bridgeCode, row.bridgeName, row.formId));
        assertEquals("KA-12", inCopy(db, "SELECT bridge_code FROM initial_details"));
    }

    /** InitialDetails_new: a name is required; picking a district resets the code to <abbr>-NO-BRIDGE-ID. */
    @Test
    public void newReportNeedsNameAndDistrictResetsCode() {
        InitialDetails_new screen = start(InitialDetails_new.class, "direction", "cons");
        screen.bridgeCodeField.setText("12");
        screen.saveButton.performClick();
        assertEquals("Some fields are missing", ShadowToast.getTextOfLatestToast());
        // Without a name, nothing is saved and no screen is opened.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // District row 1 gives the prefix LA, and the typed code is replaced by LA-NO-BRIDGE-ID.
        screen.districtSpinner.setSelection(1);
        idle();
        screen.bridgeNameField.setText("Bagmati Bridge");
        screen.saveButton.performClick();
        assertTrue(next(screen, Observation_List.class).getStringExtra("dbname").startsWith("LA-NO-BRIDGE-ID_" + IMEI + "_"));
        assertEquals("LA-NO-BRIDGE-ID", new SqliteController(app).getInitialDetails().get(0).bridgeCode);
    }

    /** Initial_details_edit: the date is corrected, the copy updated, Observation_List next. */
    @Test
    public void editDateUpdatesReportAndGoesOn() {
        Initial_details screen = start(Initial_details.class, "direction", "cons");
        screen.save_btn.performClick();
        String db = next(screen, Observation_List.class).getStringExtra("dbname");

        // The edit screen loads the report named by the dbname extra.
        Initial_details_edit edit = start(Initial_details_edit.class, "dbname", db, "direction", "cons");
        assertEquals("KA-001", edit.bridgeCodeSpinner.getSelectedItem());
        Initial_details_edit.dateEdit.setText("2024-06-02\t10:00");
        edit.saveButton.performClick();

        Intent next = next(edit, Observation_List.class);
        Initial_details_Model row = new SqliteController(app).getInitialDetails().get(0);
        // The form_no extra must equal the stored row's formId.
        assertEquals(Arrays.asList(db, "KA-001", "2024-06-02\t10:00", row.formId),
                Arrays.asList(next.getStringExtra("dbname"), next.getStringExtra("bridge_code"),
                        next.getStringExtra("date"), next.getStringExtra("form_no")));
        assertEquals(Arrays.asList("2024-06-02\t10:00", db.substring(7) + "_9"), Arrays.asList(row.date, row.formId));
        assertEquals("2024-06-02\t10:00", inCopy(db, "SELECT date FROM initial_details"));
    }

    /** InitialDetails_new_edit: a new code renames folder and .db and carries the observations along. */
    @Test
    public void renameReportMovesFolderAndObservations() {
        String old = newReport("12").getStringExtra("dbname");
        // The observation is stored under bridge code KA-12, so the rename must carry it to the
        // new code.
        observation(IMEI + "_1714550000000", "Substructure", "Pier");
        InitialDetails_new_edit edit = start(InitialDetails_new_edit.class, "dbname", old, "direction", "cons");
        assertEquals("12", edit.bridgeCodeEdit.getText().toString());
        edit.bridgeCodeEdit.setText("34");
        edit.bridgeNameEdit.setText("Bishnumati Khola Bridge");
        InitialDetails_new_edit.dateEdit.setText("2024-06-02 10:00");
        edit.saveButton.performClick();

        // old.substring(5) keeps "_IMEI_timestamp" from "KA-12_IMEI_timestamp", so the renamed
        // report swaps only the code.
        String renamed = "KA-34" + old.substring(5);
        Intent next = next(edit, Observation_List.class);
        assertEquals(Arrays.asList(renamed, "KA-34", "2024-06-02 10:00"), Arrays.asList(next.getStringExtra("dbname"),
                next.getStringExtra("bridge_code"), next.getStringExtra("date")));
        assertFalse(new File(bsm, old).exists());
        Initial_details_Model row = new SqliteController(app).getInitialDetails().get(0);
        assertEquals(Arrays.asList("KA-34", "Bishnumati Khola Bridge", "2024-06-02 10:00", old.substring(6) + "_9"),
                Arrays.asList(row.bridgeCode, row.bridgeName, row.date, row.formId));
        assertEquals("KA-34", inCopy(renamed, "SELECT bridge_code FROM initial_details"));
        assertEquals("KA-34", inCopy(renamed, "SELECT bridge_code FROM construction_observation_detail"));

        // A second rename from the same screen starts from the already renamed report.
        edit.bridgeCodeEdit.setText("56");
        edit.saveButton.performClick();
        String again = "KA-56" + old.substring(5);
        assertEquals(again, next(edit, Observation_List.class).getStringExtra("dbname"));
        assertEquals("KA-56", inCopy(again, "SELECT bridge_code FROM construction_observation_detail"));
    }

    /** A refused rename (folder not movable, or another report's under the new code) leaves details and observations as they were. */
    @Test
    public void renameRefusedKeepsObservationsAndDetails() throws Exception {
        String old = newReport("12").getStringExtra("dbname");
        observation(IMEI + "_1714550000000", "Substructure", "Pier");
        InitialDetails_new_edit edit = renameOntoTakenFolder(old);
        File taken = new File(bsm, "KA-34" + old.substring(5));
        // After the refused rename, the working database still holds the observation under KA-12.
        assertEquals("KA-12", working("SELECT group_concat(bridge_code) FROM construction_observation_detail"));

        // With a .db also present in the taken folder, a second save is still refused.
        assertTrue(new File(taken, taken.getName() + ".db").createNewFile());
        // Clearing earlier toasts makes the next assertion see only the toast from this click.
        ShadowToast.reset();
        edit.saveButton.performClick();
        assertEquals("Data Not Saved!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals("KA-12", working("SELECT group_concat(bridge_code) FROM construction_observation_detail"));
        assertEquals("KA-12", working("SELECT group_concat(bridge_code) FROM initial_details"));
    }

    /** Saving again on a start screen (after returning, or after a failed insert) keeps the report's name and one details row. */
    @Test
    public void savingAgainKeepsReportNameAndOneRow() {
        InitialDetails_new typed = start(InitialDetails_new.class, "direction", "cons");
        typed.bridgeCodeField.setText("12");
        typed.bridgeNameField.setText("Bishnumati Bridge");
        typed.saveButton.performClick();
        String db = next(typed, Observation_List.class).getStringExtra("dbname");
        // A second click on the same screen must reuse the report name rather than create a new
        // one.
        typed.saveButton.performClick();
        assertEquals(db, next(typed, Observation_List.class).getStringExtra("dbname"));
        // Only one report folder exists after both clicks.
        assertEquals(Arrays.asList(db), Arrays.asList(bsm.list()));
        assertEquals(db.substring(6) + "_9", working("SELECT group_concat(form_id) FROM initial_details"));

        Initial_details picked = start(Initial_details.class, "direction", "event");
        picked.save_btn.performClick();
        String event = next(picked, EventsRecording.class).getStringExtra("dbname");
        picked.save_btn.performClick();
        assertEquals(event, next(picked, EventsRecording.class).getStringExtra("dbname"));
        assertEquals(event.substring(7) + "_9", working("SELECT group_concat(form_id) FROM initial_details"));
        // The typed report and the event report make two folders, with no extras from the repeated
        // saves.
        assertEquals(2, bsm.list().length);
    }

    /** InitialDetails_new_edit: "Data Not Saved!" when the new folder is taken or the .db cannot follow (folder moved back). */
    @Test
    public void renameRefusedKeepsReportWhereItWas() throws Exception {
        String old = newReport("12").getStringExtra("dbname");
        InitialDetails_new_edit edit = renameOntoTakenFolder(old);
        File taken = new File(bsm, "KA-34" + old.substring(5));
        assertTrue(new File(bsm, old + "/" + old + ".db").exists());

        // Emptying and removing the taken folder lets the folder move go ahead; deleting the old
        // .db then makes the .db move fail.
        assertTrue(new File(taken, "photo.jpg").delete() && taken.delete());
        assertTrue(new File(bsm, old + "/" + old + ".db").delete());
        ShadowToast.reset();
        edit.saveButton.performClick();
        assertEquals("Data Not Saved!", ShadowToast.getTextOfLatestToast());
        // The failed .db move must put the folder back where it was.
        assertTrue(new File(bsm, old).isDirectory());
        assertFalse(taken.exists());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals("KA-12", new SqliteController(app).getInitialDetails().get(0).bridgeCode);
    }

    /** Observation_List lists the observations; Add inserts a placeholder row and opens the editor on it. */
    @Test
    public void listShowsObservationsAndAddOpensEditor() {
        Intent toList = newReport("12");
        observation(IMEI + "_1714550000000", "Substructure", "Pier");
        observation(IMEI + "_1714560000000", "Superstructure", "");
        Observation_List list = open(toList);
        // The row with an empty construction type is labelled "Observation 2" and the Pier row
        // "Obs1 (Pier)", in that order.
        assertEquals(Arrays.asList("Observation 2", "Obs1 (Pier)"), labels(list));
        list.addButton.performClick();

        Intent next = next(list, NewConstructionObservationEdit.class);
        String formId = next.getStringExtra("form_id");
        assertTrue(formId, formId.matches(IMEI + "_\\d+"));
        assertEquals(Arrays.asList(toList.getStringExtra("dbname"), "KA-12", "cons"), Arrays.asList(
                next.getStringExtra("dbname"), next.getStringExtra("bridge_code"), next.getStringExtra("direction")));
        List<Observation_Model> rows = new SqliteController(app).getObservations(null, "construction_observation_detail");
        assertEquals(3, rows.size());
        // The first row returned is the new placeholder, whose category is still null.
        assertEquals(formId, rows.get(0).formId);
        assertNull(rows.get(0).observationCategory);
    }

    /** Observation_List refuses Add while the newest observation has no category. */
    @Test
    public void addRefusedWhileNewestObservationHasNoCategory() {
        Intent toList = newReport("12");
        observation(IMEI + "_1714550000000", "Substructure", "Pier");
        // The newest observation has no category, which is what makes Add refuse.
        observation(IMEI + "_1714560000000", null, null);
        Observation_List list = open(toList);
        list.addButton.performClick();

        assertEquals("Please fill the added observation first.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
        // The refusal adds no placeholder row.
        assertEquals(2, new SqliteController(app).countRows("construction_observation_detail"));

        // Once the unfilled observations are deleted, Add works again.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the first delete the list shrinks, so row 0 picks the remaining observation; with
        // both gone, Add is accepted.
        choose(list, 0, AlertDialog.BUTTON_NEGATIVE);
        choose(list, 0, AlertDialog.BUTTON_NEGATIVE);
        list.addButton.performClick();
        next(list, NewConstructionObservationEdit.class);
    }

    /** Observation_List: Edit on a row opens the editor on that observation. */
    @Test
    public void editOpensEditorOnObservation() {
        Intent toList = newReport("12");
        observation(IMEI + "_1714550000000", "Substructure", "Pier");
        Observation_List list = open(toList);
        // On the row dialog, the positive button is Edit.
        choose(list, 0, AlertDialog.BUTTON_POSITIVE);

        Intent next = next(list, NewConstructionObservationEdit.class);
        assertEquals(Arrays.asList(IMEI + "_1714550000000", "Pier", toList.getStringExtra("dbname"), "KA-12"), Arrays.asList(
                next.getStringExtra("form_id"), next.getStringExtra("const_type"), next.getStringExtra("dbname"),
                next.getStringExtra("bridge_code")));
    }

    /** Observation_List: Delete removes the observation's rows, file rows and files, and updates the copy. */
    @Test
    public void deleteRemovesObservationFilesAndUpdatesCopy() throws Exception {
        Intent toList = newReport("12");
        String db = toList.getStringExtra("dbname");
        String gone = IMEI + "_1714550000000", kept = IMEI + "_1714560000000";
        observation(gone, "Substructure", "Pier");
        observation(kept, "Superstructure", "Deck Slab");
        File goneJpg = photo(db, gone, "a.jpg"), keptJpg = photo(db, kept, "b.jpg");
        Observation_List list = open(toList);
        // Row 1 holds the older observation, gone, as the remaining label shows; the negative
        // button deletes it.
        choose(list, 1, AlertDialog.BUTTON_NEGATIVE);

        assertEquals("Record Deleted...", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Obs1 (Deck Slab)"), labels(list));
        assertFalse(goneJpg.exists());
        assertTrue(keptJpg.exists());
        SqliteController working = new SqliteController(app);
        assertEquals(0, working.getFilesByFormId(gone).size());
        assertEquals(1, working.getFilesByFormId(kept).size());
        assertEquals(kept, inCopy(db, "SELECT group_concat(form_id) FROM construction_observation_detail"));
        // The copy database must lose both the observation row and its file row.
        assertEquals(kept, inCopy(db, "SELECT group_concat(form_id) FROM file"));
    }

    /**
     * extras are read as key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started = controller;
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within 100 ms, enough for spinner callbacks and
        // posted work.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent next(Activity from, Class<?> screen) {
        // getNextStartedActivity consumes the intent, so each started screen can be checked only
        // once; with none started, next.getComponent() throws NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Home's "new bridge": InitialDetails_new, code typed on the first district; returns its intent to Observation_List. */
    private Intent newReport(String code) {
        InitialDetails_new screen = start(InitialDetails_new.class, "direction", "cons");
        // The code is typed while the first district is still selected, so the report name starts
        // with KA-.
        screen.bridgeCodeField.setText(code);
        screen.bridgeNameField.setText("Bishnumati Bridge");
        screen.saveButton.performClick();
        return next(screen, Observation_List.class);
    }

    /** InitialDetails_new_edit on report old, code 34 saved while folder KA-34... holds a photo: refused. */
    private InitialDetails_new_edit renameOntoTakenFolder(String old) throws Exception {
        // A folder already holding a photo under the new name makes the rename refuse.
        File taken = new File(bsm, "KA-34" + old.substring(5));
        assertTrue(new File(taken, "photo.jpg").getParentFile().mkdirs() && new File(taken, "photo.jpg").createNewFile());
        InitialDetails_new_edit edit = start(InitialDetails_new_edit.class, "dbname", old, "direction", "cons");
        edit.bridgeCodeEdit.setText("34");
        edit.saveButton.performClick();
        assertEquals("Data Not Saved!", ShadowToast.getTextOfLatestToast());
        return edit;
    }

    private Initial_details searchNearby() throws Exception {
        Initial_details screen = start(Initial_details.class, "direction", "cons");
        screen.locationBtn.performClick();
        // The location manager is set after a delay, so this polls for up to about five seconds
        // before failing.
        for (int i = 0; i < 500 && screen.locationManager == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(screen.locationManager);
        return screen;
    }

    private Observation_List open(Intent toList) {
        Observation_List list = Robolectric.buildActivity(Observation_List.class, toList).setup().get();
        idle();
        return list;
    }

    private void observation(String formId, String category, String type) {
        ContentValues row = new ContentValues();
        row.put("form_id", formId);
        row.put("observation_category", category);
        row.put("construction_type", type);
        // Every observation is stored under KA-12, the code that newReport("12") produces.
        row.put("bridge_code", "KA-12");
        assertTrue(new SqliteController(app).insertValues(row, "construction_observation_detail"));
    }

    private File photo(String db, String formId, String name) throws Exception {
        // The photo is created directly in the report folder, and a matching file row is stored in
        // the working database.
        File file = new File(bsm, db + "/" + name);
        assertTrue(file.createNewFile());
        File_Model model = new File_Model();
        model.formId = formId;
        model.fileName = name;
        model.fileType = "Image";
        new SqliteController(app).insertFile(model);
        return file;
    }

    private static List<String> labels(Observation_List list) {
        List<String> labels = new ArrayList<>();
        // Reads only the row views currently laid out in the ListView.
        for (int i = 0; i < list.listView.getChildCount(); i++) {
            labels.add(((TextView) list.listView.getChildAt(i).findViewById(R.id.txtdisplaypname)).getText().toString());
        }
        return labels;
    }

    private static void choose(Observation_List list, int row, int button) {
        // Clicking a row's name opens its dialog, and the given button picks Edit or Delete.
        list.listView.getChildAt(row).findViewById(R.id.txtdisplaypname).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private String working(String sql) {
        // Queries the app's working database, not a report's copy.
        return DatabaseUtils.stringForQuery(new SqliteController(app).getReadableDatabase(), sql, null);
    }

    private String inCopy(String db, String sql) {
        // Opened read-only, so checking the copy cannot change it.
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(bsm, db + "/" + db + ".db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(copy, sql, null);
        }
    }
}
