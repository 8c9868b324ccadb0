/*
 * Drives EventsRecording, Video_Record, ImageAdapter and Google_Map as a user would, and checks
 * what ends up in the database, in the report folder and in the started intents. setUp prepares
 * the device, seeds the lookup data, stores the device id under preference key imie, writes an
 * initial_details row and creates BSM/<DB>. openEvents() starts EventsRecording on that report,
 * fillEvent() completes the form except for the priority, and backup() reads the database copy
 * that a save writes into the report folder. Tests that change process-wide state (the default
 * locale, MapFragment.servicesAvailable) restore it in finally, so later tests are not affected.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording an event at a bridge (EventsRecording) and the map of bridges (Google_Map). */
@RunWith(RobolectricTestRunner.class)
public class EventsAndMapTest {
    /**
     * Device id stored in preferences under imie; the tests expect it at the start of form ids and
     * media file names.
     */
    static final String IMEI = "359881030314356";
    /**
     * Report folder and database name: bridge code, device id, a number and the _E suffix, in the
     * shape NewHome's reports use.
     */
    static final String DB = "KA-001_" + IMEI + "_1715661000000_E";
    /**
     * Passed through the date extra, and expected unchanged, tab included, in the saved row's date
     * column.
     */
    static final String DATE = "2024-05-14\t10:30";

    Application app;
    File reportDir;

    @Before
    public void setUp() throws Exception {
        // Empties external storage, so the mkdirs below returns true on every run.
        app = Device.prepare();
        Device.seedLookup(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imie", IMEI).commit();
        Initial_details_Model details = new Initial_details_Model();
        details.bridgeCode = "KA-001";
        details.bridgeName = "Thapathali Bridge";
        details.date = DATE;
        // The form id of the initial_details row; EventsRecording generates its own formId for the
        // event, which the tests read from screen.formId.
        details.formId = IMEI + "_1715661000000_E_9";
        details.imei = IMEI;
        new SqliteController(app).insertInitialDetails(details);
        reportDir = new File(Environment.getExternalStorageDirectory(), "BSM/" + DB);
        // The folder must exist before a save, because the database copy and the media are written
        // into it.
        assertTrue(reportDir.mkdirs());
    }

    /** Forms' "record an event" start: dbname, bridge_code, date, status. */
    ActivityController<EventsRecording> openEvents() {
        Intent intent = new Intent(app, EventsRecording.class).putExtra("dbname", DB)
                .putExtra("bridge_code", "KA-001").putExtra("date", DATE).putExtra("status", "new");
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready to click.
        return Robolectric.buildActivity(EventsRecording.class, intent).setup();
    }

    void fillEvent(EventsRecording screen) {
        ((Spinner) screen.findViewById(R.id.events)).setSelection(1);
        // Opens the location dialog, whose listener must be registered before the fix below
        // arrives, because feedLocation reaches only listeners registered at that moment.
        screen.findViewById(R.id.latlong).performClick();
        Device.feedLocation(screen, 27.6931, 85.3182, 4f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No priority is chosen here: noPriorityNothingSaved depends on that, and other tests
        // click a priority themselves.
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.remarks)).setText("Scour at pier 2");
        ((EditText) screen.findViewById(R.id.observations)).setText("Riverbed lowered about 1 m");
    }

    SQLiteDatabase backup() {
        // Read-only because the test only checks the copy; callers close it with
        // try-with-resources so the file is not left open.
        return SQLiteDatabase.openDatabase(new File(reportDir, DB + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** Record an event: type from the events table, GPS, remarks, observations, priority -> row, DB copy, NewHome. */
    @Test
    public void savesEventWithGpsAndPriority() {
        // A row named like a prompt, added on top of the two seeded events; the count of 2 below
        // shows the spinner leaves it out.
        EventsSpinnerModel placeholder = new EventsSpinnerModel();
        placeholder.eventName = "Select An Event";
        new InternalDatabase(app).insertEvent(placeholder);
        EventsRecording screen = openEvents().get();
        Spinner events = screen.findViewById(R.id.events);
        assertEquals(2, events.getCount());
        assertEquals("Flood", events.getItemAtPosition(0));

        // Brings the lookup in the dialog and the form text; Medium is then chosen as the priority
        // before saving.
        fillEvent(screen);
        assertEquals("27.6931", ((EditText) screen.findViewById(R.id.latitude)).getText().toString());
        screen.findViewById(R.id.rb_medium).performClick();
        screen.findViewById(R.id.save).performClick();

        // Queries the copy in the report folder rather than the working database, which shows that
        // save copies the database after inserting the row.
        try (SQLiteDatabase copy = backup(); Cursor row = copy.rawQuery("SELECT bridge_code, latitude, longitude,"
                + " events, remarks, observations, msg_priority, form_id, date FROM event_recording", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("KA-001", row.getString(0));
            assertEquals(27.6931, row.getDouble(1), 1e-9);
            assertEquals(85.3182, row.getDouble(2), 1e-9);
            // Landslide comes from spinner position 1, Medium from rb_medium, and the form id must
            // be the one the screen generated.
            assertEquals(Arrays.asList("Landslide", "Scour at pier 2", "Riverbed lowered about 1 m", "Medium",
                    screen.formId, DATE), Arrays.asList(row.getString(3), row.getString(4), row.getString(5),
                    row.getString(6), row.getString(7), row.getString(8)));
        }
        assertTrue(screen.formId.startsWith(IMEI + "_"));
        // After a save the screen starts NewHome with direction event and the same form id and
        // database name.
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewHome.class.getName(), home.getComponent().getClassName());
        assertEquals("event", home.getStringExtra("direction"));
        assertEquals(screen.formId, home.getStringExtra("form_id"));
        assertEquals(DB, home.getStringExtra("dbname"));
    }

    /** Without a priority chosen, Save stores nothing and stays on the screen. */
    @Test
    public void noPriorityNothingSaved() {
        EventsRecording screen = openEvents().get();
        fillEvent(screen);
        screen.findViewById(R.id.save).performClick();
        // Counted in the working database: with no priority chosen, no row is inserted at all.
        assertEquals(0, new SqliteController(app).countRows("event_recording"));
        // Null means no screen was started, so the user stays on the form.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Up to 4 photos with captions -> resized JPEGs in BSM/<dbname>/, "Image" rows, DB copy; the 5th is refused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takesUpToFourPhotos() throws Exception {
        EventsRecording screen = openEvents().get();
        // Without a resolvable capture activity the screen has nothing to launch and answerCamera
        // would find no request.
        Device.installCamera(screen);
        for (int i = 1; i <= 4; i++) {
            ((EditText) screen.findViewById(R.id.et_img_caption)).setText("Pier " + i);
            screen.findViewById(R.id.iv_image).performClick();
            Device.answerCamera(screen);
        }
        screen.findViewById(R.id.iv_image).performClick();
        // The fifth click starts no capture; the toast below is the only response.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals("The maximum limit has reached.", ShadowToast.getTextOfLatestToast());

        List<String> captions = new ArrayList<>();
        // Rows come back newest first, which is why the expected captions run Pier 4 down to Pier
        // 1.
        for (File_Model row : new SqliteController(app).getFilesByType("Image")) {
            captions.add(row.getCaption());
            assertEquals(screen.formId, row.getFormId());
            // Name pattern: device id, 8 digits, 6 digits, .jpg; the file is looked up in the
            // report folder and must decode as an image.
            assertTrue(row.getFileName(), row.getFileName().matches(IMEI + "_\\d{8}_\\d{6}\\.jpg"));
            assertNotNull(BitmapFactory.decodeFile(new File(reportDir, row.getFileName()).getPath()));
        }
        assertEquals(Arrays.asList("Pier 4", "Pier 3", "Pier 2", "Pier 1"), captions);
        // The caption field is cleared after each photo, so the next photo does not reuse the old
        // caption.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_img_caption)).getText().toString());
        try (SQLiteDatabase copy = backup()) {
            // The photo rows must also be in the copy in the report folder, not only in the
            // working database.
            assertEquals(4, android.database.DatabaseUtils.queryNumEntries(copy, "file", "file_type='Image'"));
        }
    }

    /** One video: Video_Record gets the path in BSM/<dbname>/ and the form id; once saved, a second is refused. */
    @Test
    public void recordsOneVideo() throws Exception {
        ActivityController<EventsRecording> controller = openEvents();
        EventsRecording screen = controller.get();
        screen.findViewById(R.id.iv_video).performClick();
        // Clicking video starts Video_Record with a plain startActivity, not for a result.
        Intent record = shadowOf(screen).getNextStartedActivity();
        assertEquals(Video_Record.class.getName(), record.getComponent().getClassName());
        String name = record.getStringExtra("v_name");
        assertTrue(name, name.matches(IMEI + "_\\d{8}_\\d{6}\\.mp4"));
        // videoName is the full path inside the report folder; v_name is only the file name.
        assertEquals(new File(reportDir, name).getPath(), record.getStringExtra("videoName"));
        assertEquals(screen.formId, record.getStringExtra("form_id"));
        assertEquals(DB, record.getStringExtra("dbname"));

        // Video_Record needs a camera and a camcorder profile, which exist only after this call.
        Device.installCamcorder();
        // EventsRecording is paused while Video_Record is in front and resumed after it finishes,
        // the order in which they would run on a phone.
        controller.pause();
        Video_Record recorder = Robolectric.buildActivity(Video_Record.class, record).setup().get();
        recorder.findViewById(R.id.mybutton).performClick();
        // Writes a few bytes to the target path between the two clicks, so the file exists and is
        // not empty when recording stops.
        try (FileOutputStream out = new FileOutputStream(record.getStringExtra("videoName"))) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The second click stops recording; the test expects Video_Record to finish itself.
        recorder.findViewById(R.id.mybutton).performClick();
        assertTrue(recorder.isFinishing());
        controller.resume();

        // One video is the limit, so a second click starts nothing and shows the limit toast.
        screen.findViewById(R.id.iv_video).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("The maximum limit has reached.", ShadowToast.getTextOfLatestToast());
    }

    static GoogleMap mapOf(Google_Map screen) {
        // The map comes from the fragment inside layout R.id.map; tests read its markers and
        // camera position.
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Home's map item: the map opens over Kathmandu (27.7, 85.3333) at zoom 13. */
    @Test
    public void mapOpensCentred() {
        // Only the starting camera is checked, with no location fed.
        CameraPosition camera = mapOf(Robolectric.buildActivity(Google_Map.class).setup().get()).getCameraPosition();
        assertEquals(27.7, camera.target.latitude, 1e-9);
        assertEquals(85.3333, camera.target.longitude, 1e-9);
        assertEquals(13f, camera.zoom, 0f);
    }

    /** A GPS fix puts one green marker at the device (no geocoder here: "No address"); a later fix moves it. */
    @Test
    public void gpsFixMarksDevice() {
        ActivityController<Google_Map> controller = Robolectric.buildActivity(Google_Map.class).setup();
        GoogleMap map = mapOf(controller.get());
        Device.feedLocation(app, 27.6931, 85.3182, 5f);
        // Pausing and resuming between the two fixes makes the screen stop and restart location
        // updates; the second fix must still move the single marker, not add another.
        controller.pause().resume();
        Device.feedLocation(app, 27.6866, 85.3471, 5f);

        assertEquals(1, map.getMarkers().size());
        Marker me = map.getMarkers().get(0);
        assertEquals(27.6866, me.getPosition().latitude, 1e-9);
        assertEquals(85.3471, me.getPosition().longitude, 1e-9);
        // The title expected when no geocoder is available; 16 is the zoom the screen applies
        // after a fix.
        assertEquals("No address", me.getTitle());
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    /** GPS switched off: an alert asks to enable it, and the my-location button refuses. */
    @Test
    public void gpsOffRefusesMyLocation() {
        Google_Map screen = Robolectric.buildActivity(Google_Map.class).setup().get();
        // Turning GPS off through the shadow location manager notifies the screen; the idle below
        // runs that callback so the alert is showing when checked.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ViewGroup mapView = (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.map).getView();
        // The first child of the map fragment's view is the view clicked as the my-location
        // button; with GPS off it must only toast.
        mapView.getChildAt(0).performClick();
        assertEquals("GPS not available!", ShadowToast.getTextOfLatestToast());
    }

    /** Menu "load bridges": one marker per stored bridge, titled "name, code". */
    @Test
    public void menuShowsAllBridges() throws Exception {
        Google_Map screen = Robolectric.buildActivity(Google_Map.class).setup().get();
        GoogleMap map = mapOf(screen);
        // The menu item id is action_settings even though the item loads the bridges.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_settings));
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // Bridges load in the background: it sleeps and idles every 10 ms for at most 500 rounds
        // (about 5 s), and stops once 3 markers exist and the progress dialog has closed.
        for (int i = 0; i < 500 && (map.getMarkers().size() < 3 || progress.isShowing()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Markers appear in reverse order of insertion, so index 2 is Thapathali Bridge with its
        // seeded coordinates.
        assertEquals(Arrays.asList("Sankhamul Bridge, LA-001", "Tinkune Bridge, KA-002", "Thapathali Bridge, KA-001"),
                titles);
        assertEquals(27.6930, map.getMarkers().get(2).getPosition().latitude, 1e-9);
        assertEquals(85.3180, map.getMarkers().get(2).getPosition().longitude, 1e-9);
        // If the loop above timed out with the dialog still open, this assertion fails.
        assertFalse(progress.isShowing());
    }

    /** Location dialog opened twice on a comma-decimal phone: the fix shows (altitude to 2 places), one GPS listener, gone on leaving. */
    @Test
    public void locationDialogInGermanLocale() {
        Locale locale = Locale.getDefault();
        // Germany's locale formats decimals with a comma, so the assertion below shows the
        // altitude is formatted with a dot, 1345.678 rounded to 1345.68.
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityController<EventsRecording> controller = openEvents();
            EventsRecording screen = controller.get();
            screen.findViewById(R.id.latlong).performClick();
            // The dialog is opened, dismissed and opened again; the listener count of 1 below
            // shows the reopened dialog does not add a second GPS listener.
            ShadowDialog.getLatestDialog().dismiss();
            screen.findViewById(R.id.latlong).performClick();
            LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
            // Fed after the second opening, while that dialog's listener is registered, so the
            // latest dialog shows the fix.
            Device.feedLocation(app, 27.6931, 85.3182, 1345.678, 4f);
            assertEquals("1345.68", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText3)).getText().toString());
            assertEquals(1, shadowOf(manager).getRequestLocationUpdateListeners().size());
            // Taking the activity through pause, stop and destroy must remove the GPS listener, as
            // the count of 0 shows.
            controller.pause().stop().destroy();
            assertEquals(0, shadowOf(manager).getRequestLocationUpdateListeners().size());
        } finally {
            // The default locale is process-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    /** Save with the latitude cleared, or with no events in the lookup data: a message, nothing stored. */
    @Test
    public void saveRefusesBadPositionOrNoEvent() {
        EventsRecording screen = openEvents().get();
        // A priority is chosen so that the save fails on the position or the event and not on a
        // missing priority.
        screen.findViewById(R.id.rb_medium).performClick();
        ((EditText) screen.findViewById(R.id.latitude)).setText("");
        screen.findViewById(R.id.save).performClick();
        assertEquals("Enter a valid latitude and longitude", ShadowToast.getTextOfLatestToast());

        // With the events table empty, the freshly opened screen has no event to offer, and its
        // save must stop with the message below.
        new InternalDatabase(app).clearEvents();
        screen = openEvents().get();
        screen.findViewById(R.id.rb_medium).performClick();
        screen.findViewById(R.id.save).performClick();
        assertEquals("No event to select", ShadowToast.getTextOfLatestToast());
        // One count covers both failed saves, because neither may write an event row.
        assertEquals(0, new SqliteController(app).countRows("event_recording"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The screen is recreated (a rotation) while the camera is open: the photo is stored under its name for the same form. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTakenAcrossRecreation() throws Exception {
        ActivityController<EventsRecording> controller = openEvents();
        // The camera is installed through the first activity instance; the package manager is
        // shared, so the recreated screen uses it too.
        Device.installCamera(controller.get());
        String formId = controller.get().formId;
        controller.get().findViewById(R.id.iv_image).performClick();
        // recreate() replaces the activity while the capture is pending; from here
        // controller.get() returns the new instance, which receives the result.
        controller.recreate();
        Device.answerCamera(controller.get());

        List<File_Model> rows = new SqliteController(app).getFilesByType("Image");
        assertEquals(1, rows.size());
        assertEquals(formId, rows.get(0).getFormId());
        // formId must survive recreation; otherwise the photo row would belong to a new form.
        assertEquals(formId, controller.get().formId);
        assertTrue(rows.get(0).getFileName(), rows.get(0).getFileName().matches(IMEI + "_\\d{8}_\\d{6}\\.jpg"));
        assertNotNull(BitmapFactory.decodeFile(new File(reportDir, rows.get(0).getFileName()).getPath()));
    }

    /** A phone without Google Play services: the map screen opens with its message and takes GPS fixes and the menu. */
    @Test
    public void mapWithoutPlayServices() {
        // A static flag, so it is reset in finally to keep it from affecting other tests.
        MapFragment.servicesAvailable = false;
        try {
            Google_Map screen = Robolectric.buildActivity(Google_Map.class).setup().get();
            assertEquals("Sorry! unable to create maps", ShadowToast.getTextOfLatestToast());
            // There are no assertions after the toast: feeding a fix and using the menu without a
            // map must simply not throw.
            Device.feedLocation(app, 27.6931, 85.3182, 5f);
            shadowOf(screen).clickMenuItem(R.id.action_settings);
            ShadowLooper.idleMainLooper();
        } finally {
            MapFragment.servicesAvailable = true;
        }
    }

    /** ImageAdapter: a recycled cell bound to undecodable bytes shows no earlier picture; Delete reloads the grid. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageAdapterRecyclesAndRefreshes() {
        SqliteController db = new SqliteController(app);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // One valid JPEG and three bytes that do not decode; file names are built from each
        // content's length, so the two rows differ.
        for (byte[] content : new byte[][]{jpeg.toByteArray(), {1, 2, 3}}) {
            File_Model file = new File_Model();
            file.formId = "F1";
            file.fileName = content.length + ".jpg";
            file.caption = "Pier";
            file.fileType = "Image";
            file.content = content;
            db.insertFile(file);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter's fields are set directly, so the test works without a hosting screen;
        // imageRoot is the BSM folder followed by a slash, and folderName selects the report
        // inside it.
        ImageAdapter adapter = new ImageAdapter();
        adapter.context = host;
        adapter.inflater = LayoutInflater.from(host);
        adapter.gridView = new GridView(host);
        adapter.database = db;
        adapter.formId = "F1";
        adapter.folderName = DB;
        adapter.imageRoot = reportDir.getParent() + "/";
        adapter.files = db.getFilesByTypeAndFormId("Image", "F1");

        // Passing null as the cell makes the adapter inflate a fresh cell, which position 1 fills
        // with a picture.
        View cell = adapter.getView(1, null, adapter.gridView);
        ImageView photo = cell.findViewById(R.id.photo);
        assertNotNull(photo.getDrawable());
        // Rebinds the same cell to position 0, whose content does not decode, so the picture from
        // position 1 must be cleared and not left behind.
        adapter.getView(0, cell, adapter.gridView);
        assertNull(photo.getDrawable());

        photo.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());
    }

    /** Video_Record paused and resumed: the recreated preview runs on a live camera; paused while recording, the camera is freed. */
    @Test
    public void videoRecordCameraAcrossPause() throws Exception {
        Device.installCamcorder();
        // Any name in the report folder will do; only its path is passed to the screen.
        File mp4 = new File(reportDir, IMEI + "_20240514_103000.mp4");
        Intent intent = new Intent(app, Video_Record.class).putExtra("videoName", mp4.getPath())
                .putExtra("v_name", mp4.getName()).putExtra("form_id", "F1").putExtra("dbname", DB);
        ActivityController<Video_Record> controller = Robolectric.buildActivity(Video_Record.class, intent).setup();
        // A pause and resume before the preview is examined: the preview found afterwards must
        // hold a camera that is open and previewing.
        Video_Record screen = controller.pause().resume().get();
        View preview = ((ViewGroup) screen.findViewById(R.id.videoview)).getChildAt(0);
        ((SurfaceHolder.Callback) preview).surfaceCreated(((SurfaceView) preview).getHolder());
        // Read by reflection from the private field named camera; renaming that field breaks this
        // test.
        Camera previewCamera = ReflectionHelpers.getField(preview, "camera");
        assertFalse(shadowOf(previewCamera).isReleased());
        assertTrue(shadowOf(previewCamera).isPreviewing());

        screen.findViewById(R.id.mybutton).performClick();
        // The camera field is read after recording starts; that camera must be released when the
        // screen is paused.
        Camera recording = ReflectionHelpers.getField(screen, "camera");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Pausing while recording must finish the screen and release its camera.
        controller.pause();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(recording).isReleased());
    }
}
