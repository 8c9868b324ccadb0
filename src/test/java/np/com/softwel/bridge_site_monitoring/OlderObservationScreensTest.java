/*
 * Drives the older add and edit observation screens under Robolectric against a working database
 * prepared by Device. Each test builds the screen from an intent carrying the report name, bridge
 * code and date. It types into fields through the helpers shared from ObservationScreensTest and
 * clicks save. It then checks the latest toast, the stored row and the next started screen. Rows
 * are read back through SQL that joins a count and several columns into one "|"-separated string,
 * so a single equality checks both how many rows exist and what they hold.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import static np.com.softwel.bridge_site_monitoring.ObservationScreensTest.clickDialog;
import static np.com.softwel.bridge_site_monitoring.ObservationScreensTest.text;
import static np.com.softwel.bridge_site_monitoring.ObservationScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The older observation screens: Construction_Observation (add) and Construction_Observation_edit. */
@RunWith(RobolectricTestRunner.class)
public class OlderObservationScreensTest {
    /**
     * FORM is both the seeded row's form_id and the edit intent's form_id extra, so the edit
     * screen loads that row; DATE keeps a tab between date and time and is compared exactly as
     * written.
     */
    private static final String DB = "KA-001_357_1700000000000", FORM = "357_1700000000001",
            CODE = "KA-001", DATE = "2024-05-01\t10:00";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts from the state Device.prepare and seedLookup
        // give.
        app = Device.prepare();
        Device.seedLookup(app);
        // The "imie" preference is 357, the same value that sits inside DB and FORM.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imie", "357").commit();
    }

    /** Add job: a voice note that cannot start (no BSM folder yet) is no recording; a bad coordinate is not saved. */
    @Test
    @Config(shadows = PhoneRecorder.class)
    public void addSavesWithoutAudioWhenRecordingFails() {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // clicks.
        Activity a = Robolectric.buildActivity(Construction_Observation.class, addIntent()).setup().get();
        // PhoneRecorder makes prepare() throw because the report folder does not exist yet; the
        // screen must report "Recording failed" and leave Stop disabled.
        a.findViewById(R.id.record).performClick();
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.stop).isEnabled());
        type(a, R.id.location, "Span 1");
        type(a, R.id.observation_notes, "Spalling");
        // "-" is not a number, so this save is refused; the later count of 1 shows that no row was
        // written by it.
        type(a, R.id.latitude, "-");
        a.findViewById(R.id.save).performClick();
        assertEquals("Not Saved", ShadowToast.getTextOfLatestToast());

        type(a, R.id.latitude, "27.693");
        type(a, R.id.longitude, "85.318");
        a.findViewById(R.id.save).performClick();
        // The leading "1|" proves the refused save and the accepted save together left exactly one
        // row.
        assertEquals("1|Pier|Span 1|Spalling|27.693|" + CODE, row("SELECT count(*)||'|'||construction_type||'|'||"
                + "location||'|'||observation_notes||'|'||latitude||'|'||bridge_code FROM construction_observation_detail"));
        // The failed recording must leave no file row behind.
        assertEquals("0", row("SELECT count(*) FROM file"));
        assertEquals(Image_Video.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Edit job: a coordinate that is no number keeps the saved observation; a valid edit replaces it. */
    @Test
    public void editKeepsObservationOnBadCoordinateAndSavesValidEdit() {
        // The row is inserted directly, so the edit screen has a saved observation to load.
        ContentValues cv = new ContentValues();
        cv.put("form_id", FORM);
        cv.put("construction_type", "Pier");
        cv.put("location", "Pier 2");
        cv.put("observation_notes", "Crack");
        cv.put("quality_rating", "Fair");
        cv.put("latitude", 27.5);
        cv.put("longitude", 85.5);
        cv.put("altitude", 1300);
        cv.put("bridge_code", CODE);
        cv.put("date", DATE);
        new SqliteController(app).insertValues(cv, "construction_observation_detail");
        Activity a = Robolectric.buildActivity(Construction_Observation_edit.class, editIntent()).setup().get();
        assertEquals("Pier 2", text(a, R.id.location));
        type(a, R.id.latitude, "-");
        a.findViewById(R.id.save).performClick();
        assertEquals("Not Saved", ShadowToast.getTextOfLatestToast());
        String sql = "SELECT count(*)||'|'||construction_type||'|'||observation_notes||'|'||latitude||'|'||form_id"
                + " FROM construction_observation_detail";
        // After the refused save, count, notes and latitude are still the seeded 1, Crack and
        // 27.5.
        assertEquals("1|Pier|Crack|27.5|" + FORM, row(sql));

        type(a, R.id.latitude, "27.6");
        type(a, R.id.observation_notes, "Crack widened");
        a.findViewById(R.id.save).performClick();
        // The count stays 1 and form_id stays FORM, so a valid edit replaces the row rather than
        // adding one.
        assertEquals("1|Pier|Crack widened|27.6|" + FORM, row(sql));
        assertEquals(Observation_List.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * GPS on both screens: the zero-coordinate alert opens the location dialog, which shows a fix in
     * a comma-decimal locale; opened again, one listener runs, and none is left once the screen is gone.
     */
    @Test
    public void locationDialogShowsFixWithOneListenerInGermanLocale() {
        // The previous default locale is restored in finally, so later tests do not inherit the
        // German one.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            checkLocation(Robolectric.buildActivity(Construction_Observation.class, addIntent()));
            checkLocation(Robolectric.buildActivity(Construction_Observation_edit.class, editIntent()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void checkLocation(ActivityController<? extends Activity> controller) {
        Activity a = controller.setup().get();
        // Saving with no coordinates raises the zero-coordinate alert, and its positive button
        // opens the location dialog.
        a.findViewById(R.id.save).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Altitude 1340.456 with accuracy 4 m is the fix the dialog must show.
        Device.feedLocation(a, 27.693, 85.318, 1340.456, 4f);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("27.693", ((TextView) dialog.findViewById(R.id.editText)).getText().toString());
        // 1340.456 rounds to 1340.46, shown with a dot even though the German locale would format
        // it as 1340,46.
        assertEquals("1340.46", ((TextView) dialog.findViewById(R.id.editText3)).getText().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1340.46", text(a, R.id.elevation));

        // Opening, cancelling and opening again must leave a single registered listener, not two.
        a.findViewById(R.id.latlong).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        a.findViewById(R.id.latlong).performClick();
        assertEquals(1, shadowOf(manager).getRequestLocationUpdateListeners().size());
        // Destroying the screen must remove its listener.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(manager).getRequestLocationUpdateListeners().size());
    }

    /** A phone's MediaRecorder opens its output file in prepare(), and fails when the folder is missing. */
    @Implements(MediaRecorder.class)
    public static class PhoneRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // Fails like a phone does when the output file's parent folder is missing.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) {
                // T is inferred as RuntimeException, so the compiler accepts the throw without a
                // throws clause; after erasure the cast does nothing and the IOException itself
                // propagates from prepare().
                PhoneRecorder.<RuntimeException>raise(new IOException("ENOENT: " + getOutputPath()));
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }
    }

    private Intent addIntent() {
        // Status "add" is what the add screen receives for a new observation.
        return new Intent(app, Construction_Observation.class).putExtra("dbname", DB).putExtra("bridge_code", CODE)
                .putExtra("date", DATE).putExtra("status", "add");
    }

    private Intent editIntent() {
        // const_type and form_id point the edit screen at the seeded Pier row.
        return new Intent(app, Construction_Observation_edit.class).putExtra("dbname", DB)
                .putExtra("const_type", "Pier").putExtra("form_id", FORM).putExtra("bridge_code", CODE)
                .putExtra("date", DATE).putExtra("direction", "cons");
    }

    /** The query's one value, or its first row's columns joined by "|" in the SQL. */
    private String row(String sql) {
        // stringForQuery returns the first column of the first row, and try-with-resources closes
        // the database after each query.
        try (SQLiteDatabase db = new SqliteController(app).getReadableDatabase()) {
            return DatabaseUtils.stringForQuery(db, sql, null);
        }
    }
}
