/*
 * Simulates the phone the Robolectric tests run on. prepare() is called first in each test's
 * setup: it links the app's fixed data path, empties and registers external storage and grants
 * permissions. seedLookup() then fills the lookup tables through the app's own insert methods. The
 * remaining helpers act on demand as the camera app, the GPS receiver and the video hardware, and
 * they rely on the storage folder and permissions that prepare() set up.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's and the user's part for the tests: the fixed database path, granted
 * permissions, lookup data, a camera that answers with a JPEG, and GPS fixes.
 */
final class Device {
    /**
     * Granted all at once in prepare(), so no test meets a runtime permission check; a permission
     * left off this list stays ungranted in every test.
     */
    static final String[] PERMISSIONS = {"android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.FOREGROUND_SERVICE"};

    /**
     * The phone's external storage: one folder for the app's whole life, as the static
     * CommonActivity.bsmFolderPath assumes; emptied for each test.
     */
    static final Path STORAGE = Paths.get("target", "external-storage").toAbsolutePath();

    /**
     * Only static helpers; never instantiated.
     */
    private Device() {
    }

    /** Links the code's fixed /data/data/<package> path to Robolectric's data folder. */
    static void linkDataFolder(Context context) throws Exception {
        // A symlink at this absolute path makes every database the app opens there resolve inside
        // the folder Robolectric assigns as the application's data directory.
        Path link = Paths.get("/data/data/" + context.getPackageName());
        Files.createDirectories(link.getParent());
        // Removes the link an earlier test left, because createSymbolicLink throws
        // FileAlreadyExistsException when the path exists; deleting a symlink removes only the
        // link, not the folder it points to.
        Files.deleteIfExists(link);
        Path target = Paths.get(context.getApplicationInfo().dataDir);
        // The databases subfolder must exist before anything opens a database through the link,
        // since SQLite does not create missing parent folders.
        Files.createDirectories(target.resolve("databases"));
        Files.createSymbolicLink(link, target);
    }

    /** The usual start of a test: data folder linked, empty external storage, every permission granted. */
    static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        linkDataFolder(app);
        // On the very first run the folder does not exist yet, and walking it would throw
        // NoSuchFileException.
        if (Files.exists(STORAGE)) {
            try (Stream<Path> paths = Files.walk(STORAGE)) {
                // Reverse order puts children before their parents, e.g. STORAGE/BSM/r/r.db, then
                // STORAGE/BSM/r, then STORAGE/BSM, then STORAGE, because File.delete fails on a
                // folder that still has entries; STORAGE itself is deleted too and recreated
                // below.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(STORAGE);
        // Environment.getExternalStorageDirectory() now returns this folder, which the tests use
        // to build their BSM/<report> paths.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        shadowOf(app).grantPermissions(PERMISSIONS);
        return app;
    }

    /** Fills the lookup database through InternalDatabase's own insert methods. */
    static void seedLookup(Context context) {
        // The tests rely on these counts: 2 districts, 3 bridges (three map markers, and 3 still
        // present after a failed download), 4 construction types and 2 events, inserted Flood
        // before Landslide so that spinner position 1 is Landslide.
        InternalDatabase db = new InternalDatabase(context);
        db.insertDistricts(new ContentValues[]{district("Kathmandu", "KA"), district("Lalitpur", "LA")});
        db.insertBridges(new ContentValues[]{bridge("KA-001", "Thapathali Bridge", 27.6930, 85.3180),
                bridge("KA-002", "Tinkune Bridge", 27.6865, 85.3470),
                bridge("LA-001", "Sankhamul Bridge", 27.6830, 85.3350)});
        String[][] types = {{"Substructure", "Pier"}, {"Substructure", "Other"},
                {"Superstructure", "Deck Slab"}, {"Events", "Scour"}};
        for (String[] t : types) {
            Construction_type_Model model = new Construction_type_Model();
            model.label = t[0];
            model.name = t[1];
            db.insertConstructionType(model);
        }
        for (String name : new String[]{"Flood", "Landslide"}) {
            EventsSpinnerModel event = new EventsSpinnerModel();
            event.eventName = name;
            db.insertEvent(event);
        }
        // Closed here so the next test step opens the lookup database afresh rather than sharing
        // this helper's handle.
        db.close();
    }

    private static ContentValues district(String name, String abbr) {
        ContentValues cv = new ContentValues();
        cv.put("district_name", name);
        cv.put("district_abbr", abbr);
        return cv;
    }

    private static ContentValues bridge(String code, String name, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put("bridge_code", code);
        cv.put("bridge_name", name);
        cv.put("latitude", lat);
        cv.put("longitude", lon);
        return cv;
    }

    /** Installs a camera app, so that ACTION_IMAGE_CAPTURE resolves. */
    static void installCamera(Context context) {
        // Package and class names only need to be unique; whether the capture intent resolves
        // depends on the filter added below.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        try {
            IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            // An implicit intent sent with startActivity matches only activities whose filter
            // lists CATEGORY_DEFAULT, so without this line the capture intent would find no
            // activity.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, filter);
        } catch (Exception e) {
            // Wrapped as an unchecked exception so callers do not have to declare a checked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the activity's pending camera request as a camera app would: writes a JPEG to the
     * EXTRA_OUTPUT Uri and returns RESULT_OK.
     */
    static void answerCamera(Activity activity) throws Exception {
        // Takes the next recorded start-for-result off the queue; the activity must already have
        // launched the capture, otherwise request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Size and colour do not matter; the content only has to be a decodable JPEG at the Uri
        // the activity supplied.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(70, 130, 180));
        // Written through the content resolver to the activity's own EXTRA_OUTPUT Uri, as a real
        // camera app would write it.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries an empty Intent with no data, so the activity can find the picture
        // only at the Uri it passed out itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // Runs the work the result handler posted to the main thread before the caller inspects
        // files or rows.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A GPS fix delivered to every listener of the location service; stamped with the clock, so a
     * later fix passes a listener's update interval once the clock has moved on.
     */
    static void feedLocation(Context context, double lat, double lon, float accuracy) {
        // Callers who do not care about altitude get 1300 here; the second overload takes an
        // explicit value.
        feedLocation(context, lat, lon, 1300, accuracy);
    }

    /** The same, at the given altitude. */
    static void feedLocation(Context context, double lat, double lon, double altitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp are set, so any listener that
        // compares fix ages sees a current, increasing time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to every listener currently registered with the shadow location manager; a
        // listener registered later does not receive it.
        shadowOf(manager).simulateLocation(location);
        // Runs the UI work the listeners posted, so screens show the fix as soon as this method
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** The phone's part for Video_Record: a back camera with a QVGA camcorder profile. */
    static void installCamcorder() {
        // Camera id 0 is registered as the back-facing camera so that a camera lookup by id finds
        // it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Registered under camera 0 and QUALITY_QVGA, so a CamcorderProfile lookup for that pair
        // returns this profile instead of finding none.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_QVGA, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                690000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }
}
