/*
 * Robolectric tests drive three observation screens by clicking their views and dialogs: the
 * editor (NewConstructionObservationEdit), NewConstructionObservation opened from Forms, and
 * Video_Record. Results are checked in two SQLite databases, the working one opened through
 * SqliteController and the copy file named after DB inside the BSM folder on external storage.
 * setUp gives every test one unsaved observation row for FORM. Helpers build the intents, open the
 * activities and idle the main looper so posted work has finished before anything is asserted;
 * row() closes whatever database it is handed. Three nested shadows replace the behaviour of
 * MediaRecorder.start, the MediaPlayer data sources and MediaStore picture loading for the tests
 * that name them.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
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

/** Observation screens: the editor, Forms with the new-observation form, and Video_Record. */
@RunWith(RobolectricTestRunner.class)
public class ObservationScreensTest {
    /**
     * DB names both the subfolder under BSM and the copy database file inside it. FORM is the form
     * id of the seeded observation row. CODE and DATE are written into that row and sent as
     * extras, so assertList can compare them with what each screen passes on.
     */
    private static final String DB = "KA-001_357_1700000000000", FORM = "357_1700000000001",
            CODE = "KA-001", DATE = "2024-05-01\t10:00";
    /**
     * Returned by Device.prepare and used as the context for every SqliteController and intent.
     */
    private Application app;
    /**
     * External-storage folder BSM/DB; tests look here for the copy database and check that media
     * files are removed from it.
     */
    private File folder;

    /**
     * Runs before each test, so each test starts with one initial-details row and one observation
     * row for FORM that holds no category yet.
     */
    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
        Device.seedLookup(app);
        // Tests expect generated media names to begin with "357", the value stored here under
        // "imie"; commit() writes it synchronously, before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imie", "357").commit();
        SqliteController db = new SqliteController(app);
        Initial_details_Model details = new Initial_details_Model();
        details.bridgeCode = CODE;
        details.date = DATE;
        details.formId = "357_1700000000000_9";
        details.bridgeName = "Thapathali Bridge";
        details.imei = "357";
        db.insertInitialDetails(details);
        // Only form_id, bridge_code and date are set, so getObservationCategory(FORM) reads ""
        // until a screen saves the row.
        db.insertValues(placeholder(FORM), "construction_observation_detail");
        // mkdirs creates BSM and the DB subfolder together; if they already exist its false result
        // is ignored.
        folder = new File(Environment.getExternalStorageDirectory(), "BSM/" + DB);
        folder.mkdirs();
    }

    /** Add job: category gives its types, "Other" a text field; GPS, notes, rating saved into the row, BSM copy, list. */
    @Test
    public void editorSavesObservationWithCategoryTypeAndGps() {
        // openEditor idles the looper, so spinner contents filled by posted work are already
        // present.
        NewConstructionObservationEdit a = openEditor();
        assertEquals(Arrays.asList("Severe", "Moderate", "Minor"), items(a, R.id.quality_rating));
        // Choosing a category refills construction_type; for "Substructure" the list is exactly
        // "Other" then "Pier".
        select(a, R.id.obs_category, "Substructure");
        assertEquals(Arrays.asList("Other", "Pier"), items(a, R.id.construction_type));
        // Picking "Other" shows the free-text field, and its text rather than "Other" is what ends
        // up in construction_type.
        select(a, R.id.construction_type, "Other");
        assertEquals(View.VISIBLE, a.findViewById(R.id.other).getVisibility());
        type(a, R.id.other, "Gabion wall");
        type(a, R.id.location, "Left abutment");
        type(a, R.id.observation_notes, "Scour below footing");
        select(a, R.id.quality_rating, "Poor");
        // Opens the location dialog, feeds 27.693 / 85.318 and confirms, so the coordinate fields
        // are filled before Save.
        setGps(a);
        a.findViewById(R.id.save).performClick();

        // Columns are read with getString, so the REAL latitude 27.693 comes back as the text
        // "27.693".
        List<String> expected = Arrays.asList("Substructure", "Gabion wall", "Left abutment", "Scour below footing",
                "Poor", "27.693", "85.318", CODE);
        String sql = "SELECT observation_category, construction_type, location, observation_notes, quality_rating,"
                + " latitude, longitude, bridge_code FROM construction_observation_detail WHERE form_id=?";
        // The same row must appear in the working database and in the BSM copy, so one Save writes
        // both.
        assertEquals(expected, row(working(), sql, FORM));
        assertEquals(expected, row(copy(), sql, FORM));
        // A count of 1 shows that Save updated the seeded row for FORM rather than inserting a
        // second one.
        assertEquals("1", row(working(), "SELECT count(*) FROM construction_observation_detail").get(0));
        assertList(shadowOf(a).getNextStartedActivity());
    }

    /** Edit job: Observation_List's Edit opens a saved observation filled in (typed type under "Other") and updates its row. */
    @Test
    public void editorLoadsSavedObservationAndUpdatesIt() {
        // No WHERE clause is needed because setUp leaves exactly one observation row.
        exec("UPDATE construction_observation_detail SET observation_category='Substructure',"
                + " construction_type='Bank cut', quality_rating='Fair', latitude=27.5, longitude=85.5, altitude=1300");
        // const_type and id identify the saved observation, as Observation_List's Edit would
        // supply them.
        Intent edit = editorIntent().putExtra("const_type", "Bank cut").putExtra("id", "1");
        NewConstructionObservationEdit a = Robolectric.buildActivity(NewConstructionObservationEdit.class, edit).setup().get();
        idle();
        assertEquals("Substructure", ((Spinner) a.findViewById(R.id.obs_category)).getSelectedItem());
        // "Bank cut" is not in Substructure's type list, so the editor selects "Other" and places
        // the saved text in the free-text field.
        assertEquals("Other", ((Spinner) a.findViewById(R.id.construction_type)).getSelectedItem());
        assertEquals("Bank cut", text(a, R.id.other));
        assertEquals("Fair", ((Spinner) a.findViewById(R.id.quality_rating)).getSelectedItem());
        assertEquals("27.5", text(a, R.id.latitude));
        type(a, R.id.observation_notes, "Bank eroded");
        a.findViewById(R.id.save).performClick();

        // count(*) is still 1, which shows the edit overwrote the existing row.
        assertEquals(Arrays.asList("1", "Substructure", "Bank cut", "Bank eroded", "Fair"), row(working(),
                "SELECT count(*), observation_category, construction_type, observation_notes, quality_rating"
                        + " FROM construction_observation_detail"));
        assertList(shadowOf(a).getNextStartedActivity());
    }

    /** Photo job: only with a GPS fix; the capture is watermarked, kept as bytes in an "Image" row, its file deleted. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingMediaStore.class)
    public void editorStoresGeotaggedWatermarkedPhoto() throws Exception {
        // Installs something that answers the capture intent; Device.answerCamera later returns
        // its result to the activity.
        Device.installCamera(app);
        NewConstructionObservationEdit a = openEditor();
        // Tapping the image opens the caption dialog; its positive button is what asks for the
        // camera.
        a.findViewById(R.id.iv_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without a location the positive button only reveals tv_warning and starts no capture.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_warning).getVisibility());
        assertNull(shadowOf(a).peekNextStartedActivityForResult());

        // With a position of 27.693 / 85.318 at accuracy 4 delivered, the same positive button now
        // starts the capture.
        Device.feedLocation(a, 27.693, 85.318, 4f);
        type(a, R.id.et_img_caption, "Pier crack");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.answerCamera(a);

        // get(0) fails the test if no "Image" row was stored for FORM.
        File_Model image = new SqliteController(app).getFilesByTypeAndFormId("Image", FORM).get(0);
        assertEquals("Pier crack", image.getCaption());
        // The editor keeps the picture only as bytes in the row, so no file by that name may
        // remain in the folder.
        assertFalse(new File(folder, image.getFileName()).exists());
        // Decodes the stored bytes; NATIVE graphics mode makes the pixels real enough for
        // assertWatermarked to inspect.
        Bitmap photo = BitmapFactory.decodeByteArray(image.getContent(), 0, image.getContent().length);
        assertWatermarked(photo);
        assertEquals(1, ((GridView) a.findViewById(R.id.gv_image)).getAdapter().getCount());
    }

    /** View/delete photo job: tapping a thumbnail shows it with its caption; Delete removes its row. */
    @Test
    public void editorShowsAndDeletesPhoto() {
        // jpeg() gives decodable bytes, so the thumbnail and the viewer dialog both get a
        // drawable.
        storeFile("Image", "357_20240501_100000.jpg", "Deck view", jpeg());
        NewConstructionObservationEdit a = openEditor();
        GridView grid = a.findViewById(R.id.gv_image);
        grid.getChildAt(0).findViewById(R.id.photo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_view_image)).getDrawable());
        assertEquals("Deck view", ((TextView) dialog.findViewById(R.id.tv_image_desc)).getText().toString());
        // The negative button of the viewer dialog deletes the picture.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the deletion and the grid refresh run before the counts are read.
        idle();
        assertEquals("0", row(working(), "SELECT count(*) FROM file").get(0));
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** Audio job: Record, then Stop stores the recorder's .mp3 as bytes of an "Audio" row, deletes it and lists it. */
    @Test
    public void editorStoresVoiceNote() throws Exception {
        NewConstructionObservationEdit a = openEditor();
        // Starting a recording also sets audioFileName, which is read directly below.
        a.findViewById(R.id.record).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_recording_text).getVisibility());
        // Robolectric's recorder writes no file, so the test writes the bytes the screen will pick
        // up from this path.
        File mp3 = new File(folder, a.audioFileName);
        Files.write(mp3.toPath(), new byte[]{1, 2, 3, 4});
        a.findViewById(R.id.stop).performClick();

        // hex() turns the stored blob into text: bytes 1, 2, 3, 4 give "01020304".
        assertEquals(Arrays.asList(a.audioFileName, "01020304"), row(working(),
                "SELECT file_name, hex(file_b) FROM file WHERE file_type='Audio' AND form_id=?", FORM));
        assertFalse(mp3.exists());
        assertEquals(a.audioFileName, text(a, R.id.tv_audio_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tl_audio_list).getVisibility());
    }

    /** Audio rule: a recording ended by the recorder's 5-minute limit is stored as Stop stores it. */
    @Test
    public void editorStoresVoiceNoteEndedByTimeLimit() throws Exception {
        NewConstructionObservationEdit a = openEditor();
        a.findViewById(R.id.record).performClick();
        Files.write(new File(folder, a.audioFileName).toPath(), new byte[]{5});
        // audioRecorder is private, so reflection fetches the recorder whose info listener the
        // screen registered.
        Field field = NewConstructionObservationEdit.class.getDeclaredField("audioRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(a);
        // Calls the listener exactly as a device's recorder does when the maximum duration is
        // reached.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // The single byte 5 reads back as "05"; with only this one file row, no filter is needed.
        assertEquals(Arrays.asList(a.audioFileName, "05"), row(working(), "SELECT file_name, hex(file_b) FROM file"));
    }

    /** Video job: refused while audio records; then starts Video_Record with the clip path, name and form. */
    @Test
    public void editorStartsVideoRecordAfterAudioStops() throws Exception {
        NewConstructionObservationEdit a = openEditor();
        a.findViewById(R.id.record).performClick();
        // While audio is recording, tapping video starts nothing.
        a.findViewById(R.id.iv_video).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        Files.write(new File(folder, a.audioFileName).toPath(), new byte[]{1});
        // A file must exist at audioFileName before Stop, or Stop has nothing to store.
        a.findViewById(R.id.stop).performClick();
        a.findViewById(R.id.iv_video).performClick();

        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Video_Record.class.getName(), video.getComponent().getClassName());
        String name = video.getStringExtra("v_name");
        // Expected form: the "357" prefix, eight digits, six digits, then ".mp4".
        assertTrue(name.matches("357_\\d{8}_\\d{6}\\.mp4"));
        // videoName carries the full path in the BSM folder, and v_name only the file name.
        assertEquals(new File(folder, name).getPath(), video.getStringExtra("videoName"));
        assertEquals(Arrays.asList(FORM, DB, DATE, "cons"), Arrays.asList(video.getStringExtra("form_id"),
                video.getStringExtra("dbname"), video.getStringExtra("date"), video.getStringExtra("direction")));
    }

    /** Save rule: an observation without coordinates (placeholder "0.0") is refused and stays unsaved. */
    @Test
    public void editorRefusesSaveWithoutCoordinates() {
        NewConstructionObservationEdit a = openEditor();
        type(a, R.id.observation_notes, "Crack");
        a.findViewById(R.id.save).performClick();
        // latitude and longitude are never set, so the screen refuses Save and shows this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Coordinates cannot be empty."));
        // The category stays "", which confirms the row was not written.
        assertEquals("", new SqliteController(app).getObservationCategory(FORM));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Cancel rule: a never-saved observation loses its rows and media rows; a saved one keeps them. */
    @Test
    public void editorCancelDeletesOnlyNeverSavedObservation() {
        // Stored before the editor opens, so it belongs to the observation that is about to be
        // cancelled.
        storeFile("Audio", "357_a.mp3", "", new byte[]{1});
        NewConstructionObservationEdit a = openEditor();
        a.findViewById(R.id.btn_cancel).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Read from the BSM copy: cancelling a never-saved observation must leave neither its file
        // rows nor its observation row there.
        assertEquals(Arrays.asList("0", "0"), row(copy(), "SELECT (SELECT count(*) FROM file),"
                + " (SELECT count(*) FROM construction_observation_detail)"));
        assertList(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());

        // A second observation, made saved by giving it a category, checks the other branch of
        // cancel.
        new SqliteController(app).insertValues(placeholder("357_2"), "construction_observation_detail");
        saveCategory("357_2", "Superstructure");
        Intent saved = editorIntent().putExtra("form_id", "357_2");
        Robolectric.buildActivity(NewConstructionObservationEdit.class, saved).setup().get()
                .findViewById(R.id.btn_cancel).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Cancelling a saved observation leaves its category, and so its row, untouched.
        assertEquals("Superstructure", new SqliteController(app).getObservationCategory("357_2"));
    }

    /** Back rule: leaving a never-saved observation restores the working database from the BSM copy. */
    @Test
    public void editorBackRestoresWorkingDatabase() throws Exception {
        // Snapshots the working database into the BSM folder while it has no file rows; back must
        // bring this snapshot back.
        Files.copy(new File(app.getDatabasePath("bridge_site_db.db").getPath()).toPath(),
                new File(folder, DB + ".db").toPath());
        NewConstructionObservationEdit a = openEditor();
        // Added after the snapshot, so only a restore from the copy can remove it.
        storeFile("Audio", "357_a.mp3", "", new byte[]{1});
        a.onBackPressed();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Zero file rows show the working database was replaced by the snapshot.
        assertEquals("0", row(working(), "SELECT count(*) FROM file").get(0));
        assertList(shadowOf(a).getNextStartedActivity());
    }

    /** Forms -> NewConstructionObservation: category, type, GPS, notes and one voice note saved as a new observation. */
    @Test
    public void formsNewObservationIsSavedWithCategory() {
        // Reached through Forms' cons button, so the form id is one the screen creates itself,
        // read back as a.formId.
        NewConstructionObservation a = openNewObservation();
        select(a, R.id.obs_category, "Superstructure");
        select(a, R.id.construction_type, "Deck Slab");
        type(a, R.id.location, "Span 1");
        type(a, R.id.observation_notes, "Spalling");
        setGps(a);
        // Record opens a dialog; confirming it leaves the audio list showing one entry.
        a.findViewById(R.id.record).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tl_audio_list).getVisibility());
        a.findViewById(R.id.save).performClick();

        // The subquery counts Audio rows for the same form, so the form id is bound twice, once
        // for each placeholder.
        String sql = "SELECT observation_category, construction_type, location, observation_notes, latitude, bridge_code,"
                + " (SELECT count(*) FROM file WHERE file_type='Audio' AND form_id=?) FROM construction_observation_detail"
                + " WHERE form_id=?";
        List<String> expected = Arrays.asList("Superstructure", "Deck Slab", "Span 1", "Spalling", "27.693", CODE, "1");
        assertEquals(expected, row(working(), sql, a.formId, a.formId));
        assertEquals(expected, row(copy(), sql, a.formId, a.formId));
        assertList(shadowOf(a).getNextStartedActivity());
    }

    /** Save rule: without a position Save asks for one; its OK opens the location dialog, whose Set lets the save through. */
    @Test
    public void formsNewObservationWithoutPositionOpensLocationDialog() {
        NewConstructionObservation a = openNewObservation();
        type(a, R.id.location, "Span 2");
        type(a, R.id.observation_notes, "Crack");
        // Save with no position shows a prompt instead of saving.
        a.findViewById(R.id.save).performClick();
        // OK on that prompt opens the location dialog, which then receives a position and is
        // confirmed with Set.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Device.feedLocation(a, 27.7, 85.324, 4f);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Both fields are compared as the exact text of the delivered position.
        assertEquals(Arrays.asList("27.7", "85.324"), Arrays.asList(text(a, R.id.latitude), text(a, R.id.longitude)));
        a.findViewById(R.id.save).performClick();
        assertEquals(Arrays.asList("Crack", "27.7"), row(working(),
                "SELECT observation_notes, latitude FROM construction_observation_detail WHERE form_id=?", a.formId));
        assertList(shadowOf(a).getNextStartedActivity());
    }

    /** NewConstructionObservation photo job: the capture is watermarked on disk and listed as an "Image" row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingMediaStore.class)
    public void formsNewObservationStoresWatermarkedPhoto() throws Exception {
        Device.installCamera(app);
        NewConstructionObservation a = openNewObservation();
        // The caption is typed before the camera is opened and is stored as file_note.
        type(a, R.id.et_img_caption, "Bearing");
        a.findViewById(R.id.iv_image).performClick();
        Device.answerCamera(a);

        List<String> image = row(copy(), "SELECT file_name, file_note FROM file WHERE file_type='Image' AND form_id=?", a.formId);
        assertEquals("Bearing", image.get(1));
        // Unlike the editor, this screen leaves the watermarked picture on disk under file_name,
        // so it is decoded from the folder.
        Bitmap photo = BitmapFactory.decodeFile(new File(folder, image.get(0)).getPath());
        assertWatermarked(photo);
        assertEquals(1, ((GridView) a.findViewById(R.id.gv_image)).getAdapter().getCount());
    }

    /** Forms -> EventsRecording: the button passes the report's extras on. */
    @Test
    public void formsStartsEventsRecording() {
        Forms forms = Robolectric.buildActivity(Forms.class, formsIntent()).setup().get();
        forms.findViewById(R.id.events).performClick();
        Intent next = shadowOf(forms).getNextStartedActivity();
        assertEquals(EventsRecording.class.getName(), next.getComponent().getClassName());
        // "add" comes from formsIntent's status extra and is passed on unchanged.
        assertEquals(Arrays.asList(DB, CODE, DATE, "add"), Arrays.asList(next.getStringExtra("dbname"),
                next.getStringExtra("bridge_code"), next.getStringExtra("date"), next.getStringExtra("status")));
    }

    /** Video_Record job: REC then STOP stores the recorded .mp4 as the form's "Video" row and deletes it. */
    @Test
    public void videoRecordStoresClipAsVideoRow() throws Exception {
        // Makes a camcorder available so Video_Record can set up recording.
        Device.installCamcorder();
        File mp4 = new File(folder, "357_20240501_100000.mp4");
        Intent intent = new Intent(app, Video_Record.class).putExtra("videoName", mp4.getPath())
                .putExtra("v_name", mp4.getName()).putExtra("form_id", FORM).putExtra("dbname", DB)
                .putExtra("date", DATE).putExtra("direction", "cons");
        Video_Record v = Robolectric.buildActivity(Video_Record.class, intent).setup().get();
        type(v, R.id.video_desc, "Flood flow");
        // The same button starts and stops; its label changes to "STOP" once recording starts.
        Button rec = v.findViewById(R.id.mybutton);
        rec.performClick();
        assertEquals("STOP", rec.getText().toString());
        // The shadow recorder writes nothing, so the clip bytes are written here before the second
        // click stops the recording.
        Files.write(mp4.toPath(), new byte[]{9, 8, 7});
        rec.performClick();

        // Bytes 9, 8, 7 read back as "090807"; the note comes from video_desc.
        assertEquals(Arrays.asList("Video", mp4.getName(), FORM, "Flood flow", "090807"), row(working(),
                "SELECT file_type, file_name, form_id, file_note, hex(file_b) FROM file"));
        assertFalse(mp4.exists());
        assertTrue(v.isFinishing());
    }

    /** Audio rule: a recorder that fails to start (microphone busy) is told, not shown as recording or stored. */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordingThatFailsToStartIsNotStored() {
        // BusyMicrophone makes MediaRecorder.start throw, so the screen must catch the failure and
        // show a toast.
        NewConstructionObservation n = openNewObservation();
        n.findViewById(R.id.record).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("could not start"));
        // The Record button stays enabled, so another attempt remains possible after the failure.
        assertTrue(n.findViewById(R.id.record).isEnabled());

        NewConstructionObservationEdit a = openEditor();
        a.findViewById(R.id.record).performClick();
        // The editor must not show the recording label when start failed.
        assertEquals(View.GONE, a.findViewById(R.id.tv_recording_text).getVisibility());
        // Stop after a failed start must store no file row.
        a.findViewById(R.id.stop).performClick();
        assertEquals("0", row(working(), "SELECT count(*) FROM file").get(0));
    }

    /** Play rule: audio the player cannot open (file gone, bytes no audio) is refused without a crash; Stop still works. */
    @Test
    @Config(shadows = RefusingPlayer.class)
    public void playingAudioThePlayerRefusesDoesNotCrash() {
        // Every new player uses EMULATE, so calls made in the wrong state act as a device's player
        // would.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        NewConstructionObservation n = openNewObservation();
        // The recording's file is never written, so playing it reaches RefusingPlayer's path
        // overload and gets FileNotFoundException.
        n.findViewById(R.id.record).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        n.findViewById(R.id.btn_play).performClick();
        n.findViewById(R.id.btn_stop).performClick();

        // Stored bytes are played through a file descriptor, which RefusingPlayer refuses with an
        // IOException.
        storeFile("Audio", "357_a.mp3", "", new byte[]{1, 2});
        NewConstructionObservationEdit a = openEditor();
        a.findViewById(R.id.btn_play).performClick();
        a.findViewById(R.id.btn_stop).performClick();
        // Stop still runs after the failed Play and reports with this toast.
        assertEquals("Audio stopped", ShadowToast.getTextOfLatestToast());
    }

    /** Play rule: a second Play in the editor releases the first player instead of leaving it playing. */
    @Test
    public void editorSecondPlayReleasesFirstPlayer() {
        // Every source reports a 60000 ms duration and no preparation delay, so Play can start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Players are collected in creation order, so index 0 is the first Play's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        storeFile("Audio", "357_a.mp3", "", new byte[]{1, 2});
        NewConstructionObservationEdit a = openEditor();
        a.findViewById(R.id.btn_play).performClick();
        a.findViewById(R.id.btn_play).performClick();
        // END is the state a released player reaches; the first player must have been released by
        // the second Play.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    /** GPS rule: fixes show under a comma-decimal locale; reopened dialogs keep one listener, removed when the screen goes. */
    @Test
    public void gpsDialogsWorkUnderGermanLocaleWithOneListener() {
        Locale locale = Locale.getDefault();
        // Under GERMANY the default number format writes a decimal comma, yet the fields must
        // still show "27.693".
        Locale.setDefault(Locale.GERMANY);
        try {
            LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            ActivityController<NewConstructionObservation> n = newObservation();
            // latlong is tapped here and again inside setGps; two openings must still leave a
            // single location listener.
            n.get().findViewById(R.id.latlong).performClick();
            setGps(n.get());
            assertEquals("27.693", text(n.get(), R.id.latitude));
            assertEquals(1, shadowOf(gps).getRequestLocationUpdateListeners().size());
            // Destroying the activity must unregister its listener.
            n.destroy();
            assertEquals(0, shadowOf(gps).getRequestLocationUpdateListeners().size());

            ActivityController<NewConstructionObservationEdit> e =
                    Robolectric.buildActivity(NewConstructionObservationEdit.class, editorIntent()).setup();
            // The photo dialog of the editor also asks for location updates before setGps opens
            // the location dialog.
            e.get().findViewById(R.id.iv_image).performClick();
            setGps(e.get());
            assertEquals("85.318", text(e.get(), R.id.longitude));
            assertEquals(1, shadowOf(gps).getRequestLocationUpdateListeners().size());
            e.destroy();
            assertEquals(0, shadowOf(gps).getRequestLocationUpdateListeners().size());
        } finally {
            // Restores the JVM default locale so later tests format numbers as before.
            Locale.setDefault(locale);
        }
    }

    /** Rotation rule: both screens survive recreation; the new observation keeps its form id, so its voice note stays listed. */
    @Test
    public void observationScreensSurviveRecreation() {
        ActivityController<NewConstructionObservation> c = newObservation();
        String formId = c.get().formId;
        c.get().findViewById(R.id.record).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Moves the clock on 5 s while recording, then recreates the activity as a rotation would.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        c.recreate();
        // The form id must survive recreation, or the recorded voice note would belong to another
        // form and vanish from the list.
        assertEquals(formId, c.get().formId);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.tl_audio_list).getVisibility());

        ActivityController<NewConstructionObservationEdit> e =
                Robolectric.buildActivity(NewConstructionObservationEdit.class, editorIntent()).setup();
        type(e.get(), R.id.observation_notes, "Crack");
        e.recreate();
        // Idling lets any posted reload run before the notes field is read.
        idle();
        assertEquals("Crack", text(e.get(), R.id.observation_notes));
    }

    /** A phone's microphone held by another app: start() fails as MediaRecorder's does. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Throws the exception a device's MediaRecorder.start throws when the microphone cannot be
         * used.
         */
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("start failed.");
        }
    }

    /** A phone's player: the .mp3 Robolectric's recorder never wrote is missing, and stored bytes that are no audio fail. */
    @Implements(MediaPlayer.class)
    public static class RefusingPlayer extends ShadowMediaPlayer {
        /**
         * Path-based sources always fail as a missing file, matching a recording that was never
         * written.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            throw new FileNotFoundException(path);
        }

        /**
         * Descriptor-based sources always fail with an IOException, matching stored bytes that
         * hold no audio.
         */
        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            throw new IOException("setDataSourceFD failed.: status=0x80000000");
        }
    }

    /** The camera's steel-blue picture, a dark band with yellow text across its top and bottom strips. */
    private static void assertWatermarked(Bitmap photo) {
        // The picture must be 320 px wide; the strips scanned below run from row 0 to 29 and from
        // row 210 to 239, so it must also be at least 240 px tall.
        assertEquals(320, photo.getWidth());
        // The centre pixel (160, 120) must keep the camera picture's strong blue, so the watermark
        // covers only the strips.
        assertTrue(Color.blue(photo.getPixel(160, 120)) > 160);
        // Each strip is 30 rows tall and needs both a dark band pixel and a text pixel somewhere
        // inside it.
        for (int y0 : new int[]{0, 210}) {
            boolean band = false, text = false;
            for (int y = y0; y < y0 + 30; y++) {
                for (int x = 0; x < 320; x++) {
                    int p = photo.getPixel(x, y);
                    // A band pixel is dark, with blue under 140 and red under 60; for example (20,
                    // 20, 40) counts.
                    band |= Color.blue(p) < 140 && Color.red(p) < 60;
                    // A text pixel is yellowish, with red over 150 and blue under 120; for example
                    // (255, 220, 0) counts.
                    text |= Color.red(p) > 150 && Color.blue(p) < 120;
                }
            }
            assertTrue(band && text);
        }
    }

    /** Robolectric's MediaStore.Images.Media.getBitmap returns a blank bitmap; a phone's decodes the Uri's picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        /**
         * Reads the Uri through the resolver and decodes it; try-with-resources closes the stream,
         * and the result is null when the bytes do not decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Extras the editor needs to open FORM; "cons" is the direction extra, which the editor also
     * passes on to Video_Record.
     */
    private Intent editorIntent() {
        return new Intent(app, NewConstructionObservationEdit.class).putExtra("dbname", DB).putExtra("form_id", FORM)
                .putExtra("bridge_code", CODE).putExtra("date", DATE).putExtra("direction", "cons");
    }

    /**
     * setup() takes the editor through create, start and resume; the idle that follows runs work
     * it posted.
     */
    private NewConstructionObservationEdit openEditor() {
        NewConstructionObservationEdit a = Robolectric.buildActivity(NewConstructionObservationEdit.class, editorIntent())
                .setup().get();
        idle();
        return a;
    }

    /**
     * Forms passes these extras on to the screens it opens, and "add" reaches EventsRecording as
     * status.
     */
    private Intent formsIntent() {
        return new Intent(app, Forms.class).putExtra("dbname", DB).putExtra("bridge_code", CODE)
                .putExtra("date", DATE).putExtra("status", "add");
    }

    private NewConstructionObservation openNewObservation() {
        return newObservation().get();
    }

    /**
     * Clicks Forms' cons button and builds the new screen from exactly the intent Forms started;
     * the controller is returned so tests can destroy or recreate it.
     */
    private ActivityController<NewConstructionObservation> newObservation() {
        Forms forms = Robolectric.buildActivity(Forms.class, formsIntent()).setup().get();
        forms.findViewById(R.id.cons).performClick();
        Intent next = shadowOf(forms).getNextStartedActivity();
        ActivityController<NewConstructionObservation> a = Robolectric.buildActivity(NewConstructionObservation.class, next).setup();
        idle();
        return a;
    }

    /**
     * Requires a screen whose latlong button opens the location dialog; delivers 27.693 / 85.318
     * at accuracy 4 before confirming it with OK.
     */
    private void setGps(Activity a) {
        a.findViewById(R.id.latlong).performClick();
        Device.feedLocation(a, 27.693, 85.318, 4f);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Checks that the next started activity is Observation_List with the report's dbname,
     * bridge_code and date extras.
     */
    private void assertList(Intent next) {
        assertEquals(Observation_List.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(DB, CODE, DATE), Arrays.asList(next.getStringExtra("dbname"),
                next.getStringExtra("bridge_code"), next.getStringExtra("date")));
    }

    /**
     * Minimal observation row: with no category set, the screens treat it as not yet saved.
     */
    private ContentValues placeholder(String formId) {
        ContentValues cv = new ContentValues();
        cv.put("form_id", formId);
        cv.put("bridge_code", CODE);
        cv.put("date", DATE);
        return cv;
    }

    /**
     * Giving a row a category is what marks it as saved for the cancel rule.
     */
    private void saveCategory(String formId, String category) {
        exec("UPDATE construction_observation_detail SET observation_category=? WHERE form_id=?", category, formId);
    }

    /**
     * Opens its own writable connection and closes it, so the screens under test see the change.
     */
    private void exec(String sql, Object... args) {
        SQLiteDatabase db = new SqliteController(app).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    /**
     * Always attaches the file to FORM, so the editor opened by openEditor lists it.
     */
    private void storeFile(String kind, String name, String note, byte[] bytes) {
        File_Model file = new File_Model();
        file.fileType = kind;
        file.fileName = name;
        file.caption = note;
        file.formId = FORM;
        file.content = bytes;
        new SqliteController(app).insertFile(file);
    }

    /**
     * A blank 40 x 30 bitmap compressed as JPEG at quality 90, giving real bytes that
     * BitmapFactory can decode.
     */
    private static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A fresh connection on each call, because row() closes the database it is given.
     */
    private SQLiteDatabase working() {
        return new SqliteController(app).getReadableDatabase();
    }

    /**
     * Read-only; opening fails if no copy database has been written to the folder yet.
     */
    private SQLiteDatabase copy() {
        return SQLiteDatabase.openDatabase(new File(folder, DB + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Returns the first row's columns as strings, or null when there is no row; for example REAL
     * 27.5 comes back as "27.5". The cursor and the database are closed even if the query throws.
     */
    private static List<String> row(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            List<String> values = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                values.add(c.getString(i));
            }
            return values;
        } finally {
            db.close();
        }
    }

    /**
     * indexOf gives -1 when the item is absent, and that value is passed to setSelection; the idle
     * lets the selection listener run.
     */
    private static void select(Activity a, int id, String item) {
        Spinner spinner = a.findViewById(id);
        spinner.setSelection(items(a, id).indexOf(item));
        idle();
    }

    /**
     * Reads each adapter item through toString, in display order.
     */
    private static List<String> items(Activity a, int id) {
        Spinner spinner = a.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Presses a button on the most recently shown dialog, then idles so its handler's posted work
     * completes.
     */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Runs every task queued on the main looper, including delayed posts that are already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
