/*
 * Records one site event: a form with an event type, coordinates from a GPS dialog, remarks,
 * observations, a radio choice, up to four captioned photos and one video, all tied together by a
 * form id made of the device id and the creation time in milliseconds. Photos come back from the
 * camera in onActivityResult, are shrunk and rewritten as JPEG under BSM/<dbName> on external
 * storage, and are stored as file rows. Videos are recorded by a separate screen and picked up
 * when onResume reloads the video list. Both grids read the shared lists myPhotoList and
 * myVideoList, which the refresh runnables clear and refill from the database, keeping only rows
 * for the current form id. After each insert or delete, the whole SQLite file is copied to
 * BSM/<dbName>/<dbName>.db, and saving inserts the event row and opens the home screen with the
 * form id.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Form state lives in fields shared by the click handlers, the location listener, the two grid
 * adapters and the camera result, so these pieces talk through fields rather than through
 * parameters.
 */
public class EventsRecording extends AppCompatActivity {
    String dbName,date,status,direction,bridgeCode;
    /**
     * Name stored in the next photo row. captureImage sets it to deviceId_timestamp.jpg before the
     * camera opens, and this default value marks a row that has no picture, which ImageAdapter
     * then leaves blank.
     */
    String imageName = "no_image.jpg";
    Button save, latLongButton;
    private Spinner eventsSpinner;
    SqliteController sqliteController;
    EventsRecordingModel eventsRecordingModel;
    TextView latText,longText,altitudeText,accuracyText;
    EditText latitude, longitude, remarks, observations, captionImage;
    TextView imageText, videoText;
    RadioGroup radioGroup;
    RadioButton selected;
    protected LocationManager locationManager;
    /** One listener for every opening of the location dialog; removed in onDestroy. */
    final MyLocationListener locationListener = new MyLocationListener();
    SharedPreferences prefs;
    final Context context = this;
    ImageView addImage,addVideo;
    GridView listImageGrid,listVideoGrid;
    ImageAdapter imageAdapter;
    VideoAdapter videoAdapter;
    /**
     * Matches the camera launch in captureImage to its result in onActivityResult; results with
     * any other code are treated as not saved.
     */
    private int REQUEST_CODE_IMAGE = 1;
    /**
     * imageSaved becomes 1 once a photo has been written and 0 on any other camera result.
     * exitOnBack moves between 0 and 1 on each back press.
     */
    private int imageSaved, exitOnBack = 0;
    /**
     * Rows the image grid needs, computed at the end of loadImages and read by the grid's touch
     * listener to decide who scrolls.
     */
    private double gridRows = 0;
    /**
     * photoDir is set by captureImage, and again when the screen is restored, to BSM/<dbName>, the
     * folder where onActivityResult writes the final JPEG.
     */
    File photoDir, externalStorageDirectory = Environment.getExternalStorageDirectory();
    Long timeMillis;
    Runnable refreshImages;
    Runnable refreshVideos;
    String deviceId;
    ArrayList<String> imageNameInfos = new ArrayList<>();
    ArrayList<String> videoNameInfos = new ArrayList<>();
    ArrayList<String> imageSavePaths = new ArrayList<>();
    InternalDatabase internalDatabase;
    ArrayList<String> eventsSpinnerList = new ArrayList<>();
    public ArrayList<File_Model> myPhotoList = new ArrayList<>();
    public ArrayList<File_Model> myVideoList = new ArrayList<>();
    File_Model file;
    /**
     * timestamp is shared by captureImage and onActivityResult, so the rewritten JPEG gets exactly
     * the name the camera was told to write to.
     */
    String formId, timestamp, videoPath,videoFileName;
    /**
     * Static, so within one process it outlives a recreation of this activity, while formId,
     * timestamp and imageName travel through the saved-state bundle instead.
     */
    private static Uri photoUri;


    /**
     * Copies the live database file byte for byte to BSM/<dbName>/<dbName>.db on external storage.
     * It is called after every insert or delete of a file or event row.
     */
    final void backupDatabase(){
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String backUpFilename = dbName + ".db";
        // The source path is fixed to the app's own databases folder and does not depend on
        // dbName, while the backup name does.
        File currentDB = new File(data, "/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db");
        File backupDB = new File(sd+"/BSM/"+dbName+"/", backUpFilename);

        // Try-with-resources closes both channels even when opening the second one or the copy
        // fails.
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dest = new FileOutputStream(backupDB).getChannel()) {
            // Transfers from position 0 for the full source size, so the backup is replaced by a
            // complete copy of the database.
            dest.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            // Failures are only printed, and callers carry on as if the backup was made. For
            // example, a missing BSM/<dbName> folder makes FileOutputStream throw
            // FileNotFoundException, which is caught here.
            e.printStackTrace();
        }
    }

    /**
     * Refills the spinner with event names from the internal events table. Clearing the list first
     * means repeated calls do not add duplicate entries.
     */
    private void loadEvents() {

            eventsSpinnerList.clear();
            internalDatabase = new InternalDatabase(getApplicationContext());
            ArrayList<EventsSpinnerModel> listOfEvents = internalDatabase.getEvents();
            if (listOfEvents.size() > 0) {
                for (int i = 0; i < listOfEvents.size(); i++) {
                    String element = listOfEvents.get(i).getEventName();
                    // The placeholder entry is dropped, so the spinner holds only real events. If
                    // that entry is the only row, the spinner is empty and saveEvent refuses to
                    // save.
                    if(!element.equals("Select An Event")) {
                        eventsSpinnerList.add(element);
                    }
                }
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item,     eventsSpinnerList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            eventsSpinner.setAdapter(dataAdapter);

    }

    /**
     * With deviceId "abc" and a clock reading of 1000 ms, the form id becomes "abc_1000". Every
     * photo, video and event row of this screen carries this id.
     */
    public void buildFormId() {
        Calendar calendar = Calendar.getInstance();
        timeMillis = calendar.getTimeInMillis();
        formId = Long.toString(timeMillis);
        formId = deviceId + "_" + formId;
    }

    /**
     * Reads the phone's device id into deviceId when READ_PHONE_STATE has been granted. It runs
     * only from onRequestPermissionsResult.
     */
    public void readDeviceId() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without the permission, it returns and leaves deviceId at whatever onCreate read from
        // preferences.
        if (ContextCompat.checkSelfPermission(EventsRecording.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;

        deviceId = telephonyManager.getDeviceId();

        // Falls back to the build serial when the telephony service reports no device id.
        if (deviceId == null) {
            deviceId = Build.SERIAL;
        }

    }



    /**
     * Opens a non-cancelable dialog that shows live GPS readings and copies them into the form on
     * Set.
     */
    public void showLocationDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        final View promptView = layoutInflaterAndroid.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(promptView);
        // Each call rebinds these four fields to the views of the new dialog. The shared location
        // listener writes into whichever dialog was opened last.
        latText = promptView.findViewById(R.id.editText);
        longText = promptView.findViewById(R.id.editText1);
        accuracyText= promptView.findViewById(R.id.editText2);
        altitudeText= promptView.findViewById(R.id.editText3);
        // Set copies only latitude and longitude into the form. Accuracy and altitude are shown in
        // the dialog but not kept.
        builder.setCancelable(false)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        latitude.setText(latText.getText().toString());
                        longitude.setText(longText.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Updates start after the dialog is shown and keep running after it closes, until
        // onDestroy removes the listener.
        startLocationUpdates();
    }

    /**
     * Appends matching rows to myPhotoList without clearing it, so callers that reload must clear
     * the list first, as refreshImages does. Only rows whose form id equals the current formId
     * are kept.
     */
    public void loadImages() {
        ArrayList<File_Model> imageList = sqliteController.getFilesByType("Image");
        for (int i = 0; i < imageList.size(); i++) {
            int dbId = imageList.get(i).getFileNumber();
            String rowFormId = imageList.get(i).getFormId();
            String fileName = imageList.get(i).getFileName();
            String caption = imageList.get(i).getCaption();
            String fileType = imageList.get(i).getFileType();

            // Rows of other forms are skipped, so the grid and the four-photo limit count only
            // this form's photos.
            if(imageList.get(i).getFormId().equals(formId)) {

                File_Model imageFile = new File_Model();
                imageFile.setFileNumber(dbId);
                imageFile.setFormId(rowFormId);
                imageFile.setFileName(fileName);
                imageFile.setCaption(caption);
                imageFile.setFileType(fileType);
                myPhotoList.add(imageFile);
            }
        }
        // The grid is made visible when there are photos, but it is not hidden here when there are
        // none.
        if(myPhotoList.size()>0){
            listImageGrid.setVisibility(View.VISIBLE);
            imageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        // A fresh adapter is attached on every load, so the grid rebuilds from the refilled
        // myPhotoList.
        imageAdapter = new ImageAdapter(EventsRecording.this);
        listImageGrid.setAdapter(imageAdapter);
        // Rounds up the row count; for example, 3 photos in 2 columns give ceil(1.5) = 2 rows,
        // which turns on the grid's own scrolling.
        double count = listImageGrid.getCount();
        double numOfColumns = listImageGrid.getNumColumns();
        gridRows = Math.ceil(count/numOfColumns);
    }

    /**
     * Works like loadImages for video rows: it appends to myVideoList without clearing it and
     * keeps only rows whose form id equals formId.
     */
    public void loadVideos() {
        ArrayList<File_Model> videoList = sqliteController.getFilesByType("Video");
        for (int j = 0; j < videoList.size(); j++) {

            int dbId = videoList.get(j).getFileNumber();
            String rowFormId = videoList.get(j).getFormId();
            String fileName = videoList.get(j).getFileName();
            String caption = videoList.get(j).getCaption();
            String fileType = videoList.get(j).getFileType();

            if(videoList.get(j).getFormId().equals(formId)) {

                File_Model videoFile = new File_Model();
                videoFile.setFileNumber(dbId);
                videoFile.setFormId(rowFormId);
                videoFile.setFileName(fileName);
                videoFile.setCaption(caption);
                videoFile.setFileType(fileType);
                myVideoList.add(videoFile);
            }
        }
        if(myVideoList.size()>0){
            listVideoGrid.setVisibility(View.VISIBLE);
        }
        // Reuses the adapter made in onCreate, so the notifyDataSetChanged call in refreshVideos
        // reaches the grid.
        listVideoGrid.setAdapter(videoAdapter);

    }

    /**
     * Starts GPS updates into locationListener, which fills the fields of the open location
     * dialog.
     */
    public void startLocationUpdates() {

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Going on needs either fine or coarse location permission. Without both, it returns
        // silently and the dialog stays empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // Asks the GPS provider for a fix at most every 1000 ms and only after a move of at least
        // 1 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    /**
     * Pushes each fix into the text fields of the latest location dialog. It only formats values
     * for display and does not touch the form itself.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            String currentLatitude = Double.toString(location.getLatitude());
            String currentLongitude = Double.toString(location.getLongitude());
            // Accuracy is the fix's accuracy radius in metres, shown with an " m" suffix.
            String currentAccuracy = Double.toString(location.getAccuracy())+" m";
            double altitude = location.getAltitude();
            // US symbols make the decimal separator '.', so parseDouble can read the formatted
            // text in any locale. For example, 1345.678 becomes "1345.68" and then 1345.68.
            DecimalFormat df = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
            double altitudeTwoDecimal = Double.parseDouble(df.format(altitude));
            String currentAltitude = Double.toString(altitudeTwoDecimal);

            // Locks the latitude, longitude and accuracy fields, so the user cannot edit the
            // readings that Set copies.
            latText.setEnabled(false);
            accuracyText.setEnabled(false);
            longText.setEnabled(false);

            latText.setText(currentLatitude);
            longText.setText(currentLongitude);
            accuracyText.setText(currentAccuracy);
            altitudeText.setText(currentAltitude);


        }

        /**
         * Provider changes are ignored, so the fields keep the last fix received.
         */
        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }


    /**
     * Finishes a photo capture: it reads the camera's file, shrinks and rewrites it, then records
     * a file row for the current form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera result is processed; a cancelled capture just clears the
        // caption.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_IMAGE)
        {
            try {
                Bitmap photo;
                // Reads the full image the camera wrote to photoUri, which captureImage pointed at
                // photoDir.
                photo = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), photoUri);
                photo = PermissionUtils.resizeBitmap(photo);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // JPEG quality 78 on the resized bitmap keeps the stored file smaller than the
                // camera's original.
                photo.compress(Bitmap.CompressFormat.JPEG, 78, bytes);

                // This is the same name captureImage gave the camera, so the camera's original
                // file is overwritten by the resized one.
                File outfile = new File(photoDir, deviceId + "_" + timestamp + ".jpg");

                // createNewFile only creates a missing file; FileOutputStream then truncates any
                // existing content before writing.
                outfile.createNewFile();

                FileOutputStream fo = new FileOutputStream(outfile);
                fo.write(bytes.toByteArray());
                fo.close();

                imageSaved = 1;

                String caption = captionImage.getText().toString().trim();

                // The row is written only after the JPEG is on disk, so if any write above throws,
                // no row is inserted. imageName is the bare file name set in captureImage.
                sqliteController = new SqliteController(getApplicationContext());
                file = new File_Model();
                file.setFileName(imageName);
                file.setCaption(caption);
                file.setFileType("Image");
                file.setFormId(formId);
                sqliteController.insertFile(file);
                backupDatabase();
                // Reloads the photo rows for formId so the new picture and its caption show in the
                // grid.
                runOnUiThread(refreshImages);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            captionImage.setText("");
        }
        else
        {
            imageSaved = 0;

            captionImage.setText("");
        }
    }


    /**
     * The first press only warns; the second press sends the task to the background and resets the
     * flag.
     */
    @Override
    public void onBackPressed() {
        if (exitOnBack == 0) {
            Toast.makeText(EventsRecording.this, "Press Again to Exit",Toast.LENGTH_LONG).show();
            exitOnBack = 1;
        } else if (exitOnBack == 1) {
            // moveTaskToBack keeps this activity alive in the background, so a return finds the
            // form as it was.
            moveTaskToBack(true);
            exitOnBack = 0;
        }
    }



    /**
     * Binds the views, reads the intent extras and the stored device id, loads the spinner and
     * grids, sets up the handlers and the form id, and builds the refresh runnables that later
     * reloads use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_events_recording);
        sqliteController=new SqliteController(getApplicationContext());

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The device id comes from the "imie" preference. The fallback is the field's current
        // value, which is null at this point.
        deviceId = prefs.getString("imie", deviceId);

        Intent intent = getIntent();
        // These extras travel on to the video screen and to the home screen after saving.
        dbName = intent.getStringExtra("dbname");
        date = intent.getStringExtra("date");
        direction = intent.getStringExtra("direction");
        bridgeCode = intent.getStringExtra("bridge_code");
        status = intent.getStringExtra("status");
        eventsSpinner = findViewById(R.id.events);


        save = findViewById(R.id.save);
        latLongButton = findViewById(R.id.latlong);
        latitude = findViewById(R.id.latitude);
        // Defaults of "0" let saveEvent parse the coordinates even when no GPS fix was taken.
        latitude.setText("0");
        longitude = findViewById(R.id.longitude);
        longitude.setText("0");

        remarks = findViewById(R.id.remarks);
        observations = findViewById(R.id.observations);
        radioGroup = findViewById(R.id.radioGroup);


        imageText = findViewById(R.id.tv_image);
        videoText = findViewById(R.id.tv_video);
        captionImage = findViewById(R.id.et_img_caption);
        addImage = findViewById(R.id.iv_image);
        addVideo = findViewById(R.id.iv_video);
        listImageGrid = findViewById(R.id.gv_image);
        listVideoGrid = findViewById(R.id.gv_video);
        // The adapters are created before loadImages and loadVideos run, since loadVideos attaches
        // videoAdapter as it is.
        imageAdapter = new ImageAdapter(EventsRecording.this);
        videoAdapter = new VideoAdapter(EventsRecording.this);

        imageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listImageGrid.getVisibility()==View.VISIBLE){
                    listImageGrid.setVisibility(View.GONE);
                    imageText.setCompoundDrawablesWithIntrinsicBounds(0, 0,android.R.drawable.arrow_up_float, 0);
                }
                else {
                    listImageGrid.setVisibility(View.VISIBLE);
                    imageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });


        loadEvents();
        loadImages();
        loadVideos();

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At most four photos per form: myPhotoList holds only this form's rows, and a
                // fifth tap shows a message instead of opening the camera.
                if (myPhotoList.size() == 4) {

                    Toast.makeText(EventsRecording.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();

                } else {
                    captureImage();
                }

            }
        });


        addVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At most one video per form, counted from this form's rows in myVideoList.
                if (myVideoList.size() == 1) {

                    Toast.makeText(EventsRecording.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();

                } else {
                    // The timestamp has second resolution and forms the file name
                    // deviceId_timestamp.mp4.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // Creates BSM/<dbName> on external storage if needed, so the recorder has a
                    // folder to write into.
                    File cVideo = new File(Environment.getExternalStorageDirectory(), "/BSM/" + dbName);
                    if (!cVideo.exists()) {
                        cVideo.mkdirs();
                    }
                    // The full path goes to the recorder as "videoName", while the bare name goes
                    // as "v_name".
                    videoPath = externalStorageDirectory + "/BSM/" + dbName + "/" + deviceId + "_" + timeStamp + ".mp4";
                    videoFileName = deviceId + "_" + timeStamp + ".mp4";
                    Intent cameraIntent = new Intent(EventsRecording.this, Video_Record.class);
                    cameraIntent.putExtra("videoName", videoPath);
                    cameraIntent.putExtra("v_name", videoFileName);
                    cameraIntent.putExtra("form_id", formId);
                    cameraIntent.putExtra("dbname", dbName);
                    cameraIntent.putExtra("date", date);
                    cameraIntent.putExtra("status", status);
                    startActivity(cameraIntent);
                }

            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEvent();
            }
        });

        // A fresh form id is built first; on recreation, the saved id then replaces it so existing
        // rows stay linked.
        buildFormId();
        // A recreated screen keeps its form and the photo the camera is writing, which
        // onActivityResult reads from photoDir, timestamp and imageName.
        if (savedInstanceState != null) {
            formId = savedInstanceState.getString("form_id");
            timestamp = savedInstanceState.getString("timestamp");
            imageName = savedInstanceState.getString("image_name");
            // photoDir is rebuilt from dbName because a File is not put in the bundle.
            photoDir = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName);
        }


        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationDialog();
            }
        });


        // When the grid has more than one row, the parent is told not to steal the touch, so the
        // grid scrolls inside the enclosing scroll view. With one row, the parent scrolls as
        // usual.
        listImageGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Setting on Touch Listener for handling the touch inside ScrollView
                if (gridRows > 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the grid's own handling.
                return false;
            }
        });

        imageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listImageGrid.getVisibility()==View.VISIBLE){
                    listImageGrid.setVisibility(View.GONE);
                    imageText.setCompoundDrawablesWithIntrinsicBounds(0, 0,android.R.drawable.arrow_up_float, 0);
                }
                else {
                    listImageGrid.setVisibility(View.VISIBLE);
                    imageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });


        // Clears myPhotoList before loadImages, because loadImages only appends; without the
        // clear, each reload would duplicate the photos.
        refreshImages = new Runnable() {
            @Override
            public void run() {
                myPhotoList.clear();
                loadImages();

                imageAdapter.notifyDataSetChanged();
                listImageGrid.invalidateViews();
                listImageGrid.refreshDrawableState();
            }
        };

        // Same reload for videos. It is run from onResume and after a video is deleted.
        refreshVideos = new Runnable() {
            @Override
            public void run() {

                myVideoList.clear();
                loadVideos();
                videoAdapter.notifyDataSetChanged();
                listVideoGrid.invalidateViews();
                listVideoGrid.refreshDrawableState();
            }
        };
    }


    @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu, whose search action onOptionsItemSelected turns into a jump to
        // the home screen.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The search action opens the home screen without saving the form.
        if (id == R.id.action_search) {
            Intent to_home = new Intent(getApplicationContext(), NewHome.class);
            startActivity(to_home);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows myPhotoList as cells holding a decoded picture and its caption. Tapping a picture
     * opens a dialog that can delete the row and its file.
     */
    class ImageAdapter extends BaseAdapter {

        LayoutInflater inflater;
        /**
         * A single holder field is reassigned on each getView call; it is only valid for the cell
         * currently being bound.
         */
        ViewHolder holder;

        public ImageAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        private class ViewHolder {
            ImageView photoView;
            TextView captionView;
        }

        @Override
        public int getCount() {
            return myPhotoList.size();
        }

        /**
         * Returns the position itself rather than a row; item lookups go directly to myPhotoList.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Inflates with no parent, so recycled views come back through the tag set below.
                view = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) view.findViewById(R.id.photo);
                holder.captionView = (TextView) view.findViewById(R.id.tv_caption);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            final String caption = myPhotoList.get(i).getCaption().trim();
            final String filepath = myPhotoList.get(i).getFileName().trim();



            // "no_image.jpg" is the default imageName and marks a row without a picture file. The
            // cell is cleared first, so a recycled one never shows the previous row's picture.
            holder.photoView.setImageDrawable(null);
            if(!filepath.equals("no_image.jpg")) {

                String imagePath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + filepath;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so a 4000x3000 photo decodes at 2000x1500, a
                // quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap image = BitmapFactory.decodeFile(imagePath, options);
                // A missing or unreadable file gives null, and the cell stays blank because it was
                // cleared above.
                if(image != null) {
                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 0, dataStream);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), image);
                    holder.photoView.setImageDrawable(drawable);
                }
            }





            // An empty caption clears the recycled cell's previous text.
            if(!caption.equals(""))
                holder.captionView.setText(caption);
            else
                holder.captionView.setText("");

            // The listener is set on every bind and captures this position's index, file name and
            // caption.
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The full image is decoded again here, at the same sampling, for the dialog
                    // preview.
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
                    final  View promptView = layoutInflaterAndroid.inflate(R.layout.view_full_image, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EventsRecording.this);


                    builder.setView(promptView);


                    final ImageView viewImage = (ImageView) promptView.findViewById(R.id.iv_view_image);
                    final TextView imgDesc = (TextView) promptView.findViewById(R.id.tv_image_desc);


                    String imagePath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName +"/" + filepath;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap image = BitmapFactory.decodeFile(imagePath, options);
                    if(image != null) {
                        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 40, dataStream);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), image);
                        Log.i("TakeImage", "SizeInImageVideo: " + image.getByteCount());
                        viewImage.setImageDrawable(drawable);
                    }

                    imgDesc.setText(caption);

                    builder.setCancelable(true);
                    builder.setTitle("Delete Record");

                    builder.setMessage("Are you sure you want to Delete Record?");
                    // The button labelled Cancel only dismisses the dialog; the one labelled
                    // Delete removes the row.
                    builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton("Delete",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, int j) {

                            // Deletes the database row by file number, then the JPEG under
                            // BSM/<dbName>, then refreshes the backup and reloads the grid for
                            // formId.
                            String fid = String.valueOf(myPhotoList.get(i).getFileNumber());
                            String deleteFileName = myPhotoList.get(i).getFileName();
                            sqliteController.deleteFileById(fid);
                            File deleteFile=new File(Environment.getExternalStorageDirectory(),"BSM/"+dbName+"/"+ deleteFileName);
                            if(deleteFile.exists()){deleteFile.delete();}
                            backupDatabase();
                            runOnUiThread(refreshImages);
                            Toast.makeText(getApplicationContext(),"Image Deleted",Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();

                }


            });
            return view;

        }
    }
    /**
     * Shows myVideoList as cells with a fixed video icon and caption. Tapping a cell offers to
     * delete the video row and its file.
     */
    class VideoAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ViewHolder holder;

        public VideoAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        private class ViewHolder {
            ImageView photoView;
            TextView captionView;

        }

        @Override
        public int getCount() {
            return myVideoList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) view.findViewById(R.id.photo);
                holder.captionView = (TextView) view.findViewById(R.id.tv_caption);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }


            final String caption = myVideoList.get(i).getCaption().trim();
            String filepath = myVideoList.get(i).getFileName().trim();

            // No frame is decoded; every video cell shows the same centred icon.
            holder.photoView.setImageDrawable(getResources().getDrawable(R.drawable.video2));
            holder.photoView.setScaleType(ImageView.ScaleType.CENTER);
            holder.captionView.setText(caption);
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EventsRecording.this);
                    builder.setCancelable(true);
                    builder.setTitle("Delete Record");

                    builder.setMessage("Are you sure you want to Delete Record?");
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, int j) {

                            // Removes the row and the .mp4 file named in it, then refreshes the
                            // backup and reloads the video grid.
                            String fid = String.valueOf(myVideoList.get(i).getFileNumber());
                            String deleteFileName = myVideoList.get(i).getFileName();
                            sqliteController.deleteFileById(fid);
                            File deleteFile = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + deleteFileName);
                            if (deleteFile.exists()) {
                                deleteFile.delete();
                            }
                            backupDatabase();
                            runOnUiThread(refreshVideos);
                            Toast.makeText(getApplicationContext(), "Image Deleted", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();
                }
            });
            return view;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 0 with a single granted result reads the device id; any denial leaves
        // it unchanged.
        if (requestCode == 0 && grantResults.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readDeviceId();
        }
    }

    /**
     * Runs after onCreate and on each return to this screen, reloading video rows for formId, so a
     * video added while the screen was paused appears.
     */
    @Override
    protected void onResume() {
        super.onResume();
        runOnUiThread(refreshVideos);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationManager is set only once the location dialog has been opened, so the null check
        // covers forms where it never was.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /** Keeps the form id and the name of a photo being taken across a recreation, e.g. a rotation. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("form_id", formId);
        outState.putString("timestamp", timestamp);
        outState.putString("image_name", imageName);
    }

    /**
     * Prepares a photo named deviceId_timestamp.jpg in BSM/<dbName> and asks the camera app to
     * write the full image there.
     */
    public void captureImage() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        photoDir = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        // imageName keeps the bare name for the file row, while photoFile is the full path given
        // to the camera.
        imageName = deviceId + "_" + timestamp + ".jpg";
        File photoFile = new File(photoDir, deviceId + "_" + timestamp + ".jpg");

        // Up to Lollipop, a plain file URI is passed. Newer releases refuse file URIs shared with
        // other apps, so a FileProvider URI with the authority <package>.provider is used, with
        // read and write grants so the camera can fill it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            photoUri = Uri.fromFile(photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        } else {
            photoUri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // When no app can take pictures, nothing is launched and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_IMAGE);
        }
    }

    /**
     * Latitude and longitude that do not parse as numbers, or an empty events list (where
     * getSelectedItem() is null), are refused with a message and nothing is saved.
     */
    public void saveEvent(){
        double localLatitude, localLongitude;
        try {
            localLatitude = Double.parseDouble(latitude.getText().toString());
            localLongitude = Double.parseDouble(longitude.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(EventsRecording.this, "Enter a valid latitude and longitude", Toast.LENGTH_LONG).show();
            return;
        }
        if (eventsSpinner.getSelectedItem() == null) {
            Toast.makeText(EventsRecording.this, "No event to select", Toast.LENGTH_LONG).show();
            return;
        }
        String localEvent = eventsSpinner.getSelectedItem().toString();
        String localRemarks = remarks.getText().toString();
        String localObservation = observations.getText().toString();
        // Get selected radio button from radioGroup
        int selectedId = radioGroup.getCheckedRadioButtonId();
        // With no radio button checked, the id is -1, and nothing is saved or shown.
        if(selectedId != -1) {

            // Find the radiobutton by returned id
            selected = (RadioButton) findViewById(selectedId);

            String selectedRadio = selected.getText().toString();

            // SAVE TO SQLITE
            sqliteController = new SqliteController(getApplicationContext());
            eventsRecordingModel = new EventsRecordingModel();
            eventsRecordingModel.setRecBridgeCode(bridgeCode);
            eventsRecordingModel.setEvLatitude(localLatitude);
            eventsRecordingModel.setEvLongitude(localLongitude);
            eventsRecordingModel.setEventName(localEvent);
            eventsRecordingModel.setEvRemarks(localRemarks);
            eventsRecordingModel.setEvObservations(localObservation);
            eventsRecordingModel.setEvSelectedRadio(selectedRadio);
            eventsRecordingModel.setEventFormId(formId);
            eventsRecordingModel.setEvDate(date);


            sqliteController.insertEvent(eventsRecordingModel);
            backupDatabase();
             Toast.makeText(EventsRecording.this, "Saved", Toast.LENGTH_LONG).show();
            // Opens the home screen with the form id and direction "event"; this activity is not
            // finished and stays on the back stack.
            Intent toHome = new Intent(getApplicationContext(), NewHome.class);
            toHome.putExtra("form_id", formId);
            toHome.putExtra("bridge_code", bridgeCode);
            toHome.putExtra("dbname", dbName);
            toHome.putExtra("direction", "event");
            toHome.putExtra("date", date);
            toHome.putExtra("status", status);
            startActivity(toHome);
        }

    }


}
