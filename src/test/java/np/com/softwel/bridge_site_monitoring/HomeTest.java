/*
 * Runs NewHome's jobs from start to end. report() builds a report folder the way the survey
 * screens leave one, and choose() picks that report through the dialog spinner. Each test then
 * checks the started intent, the restored working database, or, for upload and download, the files
 * the server stored under RECEIVED and the toast from the background task, awaited with
 * awaitToast(). Upload and download need the server at server_url to be running. Report names
 * include System.nanoTime(), so a rerun does not meet an earlier upload with the same name in
 * RECEIVED.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's jobs, from the screen SplashScreen opens, against the survey server
 * stand-in on server_url. Where the stand-in stores uploads: system property survey.received
 * (default stubs/server/received, the server being run from the project folder).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A relative default is resolved against the working directory of the test JVM.
     */
    static final File RECEIVED = new File(System.getProperty("survey.received", "stubs/server/received"));
    Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
    }

    /** New construction survey, new survey of an unlisted bridge and new event record open their screens. */
    @Test
    public void newSurveyButtonsOpenTheirScreens() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advances the main looper's clock by 2 seconds, so the splash screen's delayed start runs
        // and its intent is recorded.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent started = shadowOf(splash).getNextStartedActivity();
        NewHome home = Robolectric.buildActivity(NewHome.class, started).setup().get();
        int[] buttons = {R.id.new_construction, R.id.new_bridge, R.id.new_event};
        // Parallel arrays: index i pairs a button with the screen and direction extra it must
        // start.
        Class<?>[] screens = {Initial_details.class, InitialDetails_new.class, Initial_details.class};
        String[] directions = {"cons", "cons", "event"};
        for (int i = 0; i < 3; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(directions[i], intent.getStringExtra("direction"));
        }
    }

    /** Edit restores the report's database and opens the edit screen its bridge and suffix call for. */
    @Test
    public void editRestoresReportAndOpensMatchingEditScreen() throws Exception {
        Device.seedLookup(app);
        // Two reports: a listed bridge with the _E suffix, and an unlisted bridge code with no
        // suffix; the suffix and the listing choose the edit screen.
        String listedEvent = report("KA-001", "_E");
        String unlisted = report("XX-009", "");
        NewHome home = home();
        Object[][] cases = {{listedEvent, Initial_details_edit.class, "event", "KA-001"},
                {unlisted, InitialDetails_new_edit.class, "cons", "XX-009"}};
        for (Object[] c : cases) {
            choose(home, R.id.edit_report, (String) c[0]);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
            assertEquals(c[0], intent.getStringExtra("dbname"));
            assertEquals(c[2], intent.getStringExtra("direction"));
            // report() leaves the working initial_details empty, so this row can only come from
            // the restored copy of the chosen report.
            assertEquals(c[3], new SqliteController(app).getInitialDetails().get(0).bridgeCode);
        }
    }

    /** Add a form restores the report and opens Forms on it with status "add". */
    @Test
    public void addFormOpensFormsOnRestoredReport() throws Exception {
        String name = report("KA-002", "");
        NewHome home = home();
        choose(home, R.id.add_form, name);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Forms.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("dbname"));
        assertEquals("KA-002", intent.getStringExtra("bridge_code"));
        // The date report() stored in the row, read back from the restored database into the date
        // extra.
        assertEquals("2024-05-01", intent.getStringExtra("date"));
        assertEquals("add", intent.getStringExtra("status"));
    }

    /**
     * Upload sends the report's database and media zip, drops the zip and makes the report
     * U_<report>/U_<report>.db; edited (date, then bridge code) it keeps the edits and uploads again.
     */
    @Test
    public void uploadSendsDbAndZipAndRenamesFolder() throws Exception {
        Device.seedLookup(app);
        // The media file is what the zip must contain; its bytes only need to exist.
        String name = report("KA-103", "", "photo.jpg");
        String uploaded = "U_" + name;
        NewHome home = home();
        choose(home, R.id.upload_report, name);
        // Upload runs in the background; the first toast reports the outcome.
        assertEquals("Report uploaded", awaitToast(1));
        File bsm = new File(home.bsmFolder);
        assertFalse(new File(bsm, name).exists());
        assertFalse(new File(bsm, name + ".zip").exists());
        assertFalse(new File(bsm, uploaded + "/" + name + ".db").exists());
        // After upload the folder and its database are both renamed with a U_ prefix, and the
        // bytes kept locally must equal the bytes the server received under the old name.
        byte[] db = Files.readAllBytes(new File(bsm, uploaded + "/" + uploaded + ".db").toPath());
        assertArrayEquals(db, Files.readAllBytes(new File(RECEIVED, name + ".db").toPath()));
        try (ZipFile zip = new ZipFile(new File(RECEIVED, name + ".zip"))) {
            assertEquals("photo.jpg", Collections.list(zip.entries()).get(0).getName());
        }

        InitialDetails_new_edit edit = editScreen(home, uploaded);
        // dateEdit is a static field of the edit screen, so it refers to the instance created
        // last.
        InitialDetails_new_edit.dateEdit.setText("2024-06-02 10:00");
        edit.saveButton.performClick();
        assertEquals("Data Saved Successfully!!!", ShadowToast.getTextOfLatestToast());
        // Reopened to show the new date survived the save in the uploaded report.
        edit = editScreen(home, uploaded);
        assertEquals("2024-06-02 10:00", InitialDetails_new_edit.dateEdit.getText().toString());
        edit.bridgeCodeEdit.setText("104");
        edit.saveButton.performClick();
        assertEquals("Data Saved Successfully!!!", ShadowToast.getTextOfLatestToast());
        // Only the number after KA- is typed: for example KA-103_35345_123 becomes
        // U_KA-104_35345_123, because name.substring(6) keeps everything from the first underscore
        // on.
        String renamed = "U_KA-104" + name.substring(6);
        assertFalse(new File(bsm, uploaded).exists());

        choose(home, R.id.upload_report, renamed);
        // The fourth toast: the first upload, two saves, then this upload.
        assertEquals("Report uploaded", awaitToast(4));
        assertArrayEquals(Files.readAllBytes(new File(bsm, renamed + "/" + renamed + ".db").toPath()),
                Files.readAllBytes(new File(RECEIVED, renamed + ".db").toPath()));
    }

    /** Media that cannot be zipped stop the upload: the user is told and the report stays as it was. */
    @Test
    public void unzippableMediaStopUploadAndTellUser() throws Exception {
        String name = report("KA-105", "", "photo.jpg");
        NewHome home = home();
        // A directory named like a video cannot be zipped as a file, so the zip step fails before
        // anything is sent.
        assertTrue(new File(home.bsmFolder, name + "/clip.mp4").mkdir());
        choose(home, R.id.upload_report, name);
        assertEquals("The media could not be zipped", awaitToast(1));
        // The database has not moved: the report keeps its name and no U_ folder or zip is left.
        assertTrue(new File(home.bsmFolder, name + "/" + name + ".db").exists());
        assertFalse(new File(home.bsmFolder, name + ".zip").exists());
        assertFalse(new File(RECEIVED, name + ".db").exists());
    }

    /** Download data replaces the lookup tables with the server's data. */
    @Test
    public void downloadFillsLookupTables() throws Exception {
        Device.seedLookup(app);
        NewHome home = home();
        shadowOf(home).clickMenuItem(R.id.action_download);
        assertEquals("Data downloaded", awaitToast(1));
        InternalDatabase lookup = new InternalDatabase(app);
        // These counts exceed or differ from the seeded ones (3 bridges, 2 districts, 2 events),
        // and 3 districts in place of 2 shows the tables were replaced rather than added to.
        assertEquals(7, lookup.getAllBridges().size());
        assertEquals(3, lookup.getAllDistricts().size());
        assertEquals(1, lookup.countBridgesWithCode("BH-001"));
        assertEquals(3, lookup.getEvents().size());
        assertEquals(3, lookup.getConstructionTypesByCategory("Superstructure").size());
    }

    /** Map opens Google_Map. */
    @Test
    public void mapOpensGoogleMap() throws Exception {
        NewHome home = home();
        shadowOf(home).clickMenuItem(R.id.action_map);
        assertEquals(Google_Map.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** An unreachable server leaves the report and the lookup tables as they were, and says so. */
    @Test
    public void unreachableServerChangesNothingAndTellsUser() throws Exception {
        Device.seedLookup(app);
        String name = report("KA-004", "", "photo.jpg");
        NewHome home = home();
        // Binds a free port and closes the socket when the try block ends, so the URL points at a
        // port with nothing listening and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            home.serverUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        choose(home, R.id.upload_report, name);
        assertEquals("No connection to the server", awaitToast(1));
        assertTrue(new File(home.bsmFolder, name + "/" + name + ".db").exists());
        assertFalse(new File(home.bsmFolder, "U_" + name).exists());
        assertFalse(new File(RECEIVED, name + ".db").exists());
        shadowOf(home).clickMenuItem(R.id.action_download);
        // The second toast, after the failed upload's first; the 3 seeded bridges must still be
        // there.
        assertEquals("Download failed, the data was left unchanged", awaitToast(2));
        assertEquals(3, new InternalDatabase(app).getAllBridges().size());
    }

    /** The screen SplashScreen opens, started with the intent it sends. */
    private NewHome home() {
        // An explicit intent with no extras, as SplashScreen sends it.
        return Robolectric.buildActivity(NewHome.class, new Intent(app, NewHome.class)).setup().get();
    }

    /**
     * A report made as the survey screens make one: an initial_details row written to the working
     * database, copied to BSM/name/name.db, with the given media files beside it.
     */
    private String report(String code, String suffix, String... media) throws Exception {
        // System.nanoTime() keeps names unique within and across runs; suffix _E marks an event
        // report for the edit dispatch.
        String name = code + "_35345_" + System.nanoTime() + suffix;
        SqliteController db = new SqliteController(app);
        // Cleared before and after, so the copied database holds exactly this one row and the
        // working database is left empty for the next step.
        db.clearInitialDetails();
        Initial_details_Model row = new Initial_details_Model();
        row.bridgeCode = code;
        row.date = "2024-05-01";
        row.formId = name;
        row.observerName = "Ram";
        db.insertInitialDetails(row);
        File folder = new File(Environment.getExternalStorageDirectory(), "BSM/" + name);
        assertTrue(folder.mkdirs());
        // Copies the whole working database file, the same file the app opens, into the report
        // folder under the report's name.
        Files.copy(app.getDatabasePath("bridge_site_db.db").toPath(), new File(folder, name + ".db").toPath());
        for (String file : media) {
            // Placeholder media content; only the file's existence and name matter for zipping.
            Files.write(new File(folder, file).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        db.clearInitialDetails();
        return name;
    }

    /** Edit a Report on a report whose bridge is not listed: the screen it opens. */
    private InitialDetails_new_edit editScreen(NewHome home, String report) {
        // Only for unlisted bridges, where edit opens InitialDetails_new_edit; a listed bridge
        // would start another screen and the build would fail.
        choose(home, R.id.edit_report, report);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(InitialDetails_new_edit.class, intent).setup().get();
    }

    /** Clicks a report button, picks the report in the dialog's spinner and confirms. */
    private static void choose(NewHome home, int button, String report) {
        home.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Selects the matching entry; if none matches, the spinner keeps its current selection and
        // the wrong report is confirmed.
        for (int i = 0; i < home.spinner.getCount(); i++) {
            if (home.spinner.getItemAtPosition(i).equals(report)) {
                home.spinner.setSelection(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main thread before the caller checks intents
        // or toasts.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits (up to 20 s) for the background task to show its count-th toast and returns its text. */
    private static String awaitToast(int count) throws InterruptedException {
        // Polls every 50 ms for at most 400 rounds (20 s), idling the main looper so the
        // background task's toast can appear.
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Returns the latest toast even after a timeout, so a missing toast shows up as a failed
        // text assertion in the caller.
        return ShadowToast.getTextOfLatestToast();
    }
}
