/*
 * Records one construction observation for a bridge and stores it. onCreate reads the bridge code,
 * database name, date and status from the Intent and the device id from preferences. It then fills
 * the construction-type spinner from the internal database, wires the audio record, stop and play
 * buttons, the GPS dialog and the save button, and finally builds formId from the device id and
 * the current milliseconds. Saving requires non-zero coordinates and a passing validateForm;
 * saveObservation then inserts the observation into the main database, adds a file row keyed by
 * formId if audio was recorded, and copies the database file into the BSM folder. On success
 * Image_Video opens with the same formId, bridge code, database name, date and status.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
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

public class Construction_Observation extends AppCompatActivity {
    // Text fields
    EditText latitudeField, longitudeField, elevationField, otherField, locationField, observationNotesField;

    // Database instances
    SqliteController mainDb, internalDb;

    // UI elements
    Button saveButtonView, latLongButton, saveButton, recordButton, stopButton, playButton;
    Spinner constructionTypeSpinner, qualityRatingSpinner;

    // Shared preferences and context
    SharedPreferences prefs;
    final Context activityContext = this;
    /**
     * Counts back presses for the two-press exit in onBackPressed; it only ever holds 0 or 1.
     */
    int backPressCount = 0;

    // Data related to observation
    ArrayList<String> constructionTypes = new ArrayList<>();
    /**
     * Rebuilt on each save and handed to insertObservation.
     */
    Construction_Observation_Model observationModel;
    /**
     * bridgeCode, dbName, date and status come from the Intent and deviceImei from preferences;
     * formId is set once at the end of onCreate and is shared by every save and every screen
     * opened from here.
     */
    String bridgeCode, date, status, formId, deviceImei, dbName;

    // Location services
    protected LocationManager locationManager;
    /** The one listener every location request registers, so a new request replaces the last. */
    MyLocationListener locationListener = new MyLocationListener();
    /**
     * Views of the most recently shown location dialog; the listener writes each fix into them.
     */
    TextView dialogLatitude, dialogLongitude, dialogAccuracy, dialogAltitude;

    // Audio recording
    String audioFileName = "no_audio.mp3";
    /**
     * Configured once in onCreate and nulled after stop.
     */
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Full path of the clip, used both as the recorder's output and the player's source.
     */
    private String audioPath = null;

    // Misc
    Long timestampMillis;
    /**
     * hasAudio becomes 1 once recording has started and never resets; recording is 1 between
     * record and stop. Saving is refused while both are 1.
     */
    int hasAudio = 0, recording = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up activity UI and window features
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_construction__observation);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // ------------------ Get Intent Extras ------------------
        Intent intent = getIntent();
        bridgeCode = intent.getStringExtra("bridge_code");
        // dbName names the subfolder under BSM that receives both the audio clip and the database
        // copy.
        dbName = intent.getStringExtra("dbname");
        date = intent.getStringExtra("date");
        status = intent.getStringExtra("status");

        // ------------------ Get Shared Preferences ------------------
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The key is read as spelled; a missing entry gives an empty id, so formId then starts
        // with an underscore.
        deviceImei = prefs.getString("imie", "");

        // ------------------ Initialize UI Elements ------------------
        latLongButton = (Button) findViewById(R.id.latlong);
        saveButton = (Button) findViewById(R.id.save);
        // Coordinates start at "0"; the save handler refuses to save while both still read exactly
        // "0".
        latitudeField = (EditText) findViewById(R.id.latitude); latitudeField.setText("0");
        longitudeField = (EditText) findViewById(R.id.longitude); longitudeField.setText("0");
        elevationField = (EditText) findViewById(R.id.elevation); elevationField.setText("0");
        locationField = (EditText) findViewById(R.id.location);
        observationNotesField = (EditText) findViewById(R.id.observation_notes);
        recordButton = (Button) findViewById(R.id.record);
        stopButton = (Button) findViewById(R.id.stop);
        playButton = (Button) findViewById(R.id.play);
        otherField = (EditText) findViewById(R.id.other);

        // ------------------ Construction Type Spinner ------------------
        constructionTypeSpinner = (Spinner) findViewById(R.id.construction_type);
        // Fills the spinner before anything reads its selection, such as the Other check further
        // down.
        loadConstructionTypes();

        // ------------------ Quality Rating Spinner ------------------
        qualityRatingSpinner = (Spinner) findViewById(R.id.quality_rating);
        ArrayAdapter<String> qualityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.quality_rating));
        qualityRatingSpinner.setAdapter(qualityAdapter);

        // ------------------ Audio Recording Setup ------------------
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date now = new Date();
        // Built from the device id and the creation time to the second, so two screens opened
        // within the same second get the same name.
        audioFileName = deviceImei + "_" + dateFormat.format(now) + ".mp3";
        audioPath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + audioFileName;
        // Stop and play stay disabled until a recording has started or finished.
        stopButton.setEnabled(false);
        playButton.setEnabled(false);

        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder and output
        // file, all before prepare; this order is kept here.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(audioPath);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recorder.prepare();
                    recorder.start();
                    // Set only once recording runs; a failure leaves the form without audio.
                    hasAudio = 1;
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    // On failure the recorder is released and the buttons and flags are left as
                    // they were.
                    recorder.release();
                    Toast.makeText(getApplicationContext(), "Recording failed", Toast.LENGTH_LONG).show();
                    return;
                }
                // The record button is never enabled again, so at most one clip is taken per
                // screen.
                recordButton.setEnabled(false);
                stopButton.setEnabled(true);
                recording = 1;
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only after a successful start, since stop is enabled just then;
                // nulling the field keeps onDestroy from releasing it again.
                recorder.stop();
                recorder.release();
                recorder = null;
                recording = 0;
                stopButton.setEnabled(false);
                // Playback is allowed only once the file is finished.
                playButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Audio recorded successfully", Toast.LENGTH_LONG).show();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new player is created on each click, so the clip can be replayed; the previous
                // one is released first.
                if (player != null) {
                    player.release();
                }
                player = new MediaPlayer();
                try {
                    // A failure to open or prepare the file is printed and nothing plays.
                    player.setDataSource(audioPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                player.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_LONG).show();
            }
        });

        // ------------------ Handle Construction Type selection ------------------
        constructionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing Other enables the free-text field; any other type disables and empties
                // it, so no stale text remains.
                if (constructionTypeSpinner.getSelectedItem().toString().equals("Other")) {
                    otherField.setEnabled(true);
                } else {
                    otherField.setEnabled(false);
                    otherField.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // ------------------ Form Validation TextWatchers ------------------
        latitudeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the field on every edit; the result is ignored here, and only
                // validateForm acts on it.
                Validation.validateRequired(latitudeField);
            }
        });

        longitudeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Validation.validateRequired(longitudeField);
            }
        });

        elevationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Validation.validateRequired(elevationField);
            }
        });

        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Validation.validateRequired(locationField);
            }
        });

        // Validate 'other' field only if 'Other' is selected at start
        if (constructionTypeSpinner.getSelectedItem().toString().equals("Other")) {
            otherField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    Validation.validateRequired(otherField);
                }
            });
        }

        // ------------------ GPS Location Button Click ------------------
        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the GPS dialog, which also starts location updates.
                showLocationDialog();
            }
        });

        // ------------------ Save Button Click ------------------
        saveButtonView = (Button) findViewById(R.id.save);
        saveButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check coordinates
                if (!latitudeField.getText().toString().trim().equals("0") ||
                        !longitudeField.getText().toString().trim().equals("0")) {

                    if (validateForm()) {
                        // Stays 0 when parsing throws, and the check below reports that as not
                        // saved.
                        long observationId = 0;
                        try {
                            observationId = saveObservation();
                        } catch (NumberFormatException e) {
                            // A coordinate that is no number, e.g. "-", is reported as not saved.
                            e.printStackTrace();
                        }
                        // An id of zero or below from insertObservation also counts as a failure.
                        if (observationId <= 0) {
                            Toast.makeText(Construction_Observation.this, "Not Saved", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Construction_Observation.this, "Saved successfully", Toast.LENGTH_LONG).show();
                            // Opens the image and video step for the same form, passing direction
                            // "cons" along with the ids.
                            Intent imageIntent = new Intent(Construction_Observation.this, Image_Video.class);
                            imageIntent.putExtra("form_id", formId);
                            imageIntent.putExtra("bridge_code", bridgeCode);
                            imageIntent.putExtra("dbname", dbName);
                            imageIntent.putExtra("date", date);
                            imageIntent.putExtra("direction", "cons");
                            imageIntent.putExtra("status", status);
                            startActivity(imageIntent);
                        }
                    }
                } else {
                    // Both coordinates still read "0", so the alert's OK opens the location dialog
                    // instead of saving.
                    AlertDialog.Builder alert = new AlertDialog.Builder(Construction_Observation.this);
                    alert.setTitle("Alert!");
                    alert.setMessage("Co-ordinates are required --coordinates cannot be zero.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the location dialog, through which the form fields are filled.
                            showLocationDialog();
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        });

        // formId must be built after deviceImei is read, e.g. id "123" at 5000 ms gives
        // "123_5000". It stays fixed for the life of this screen, so repeated saves share it.
        generateFormId();
        formId = deviceImei + "_" + formId;
    }



    //---------------- Form Validation Logic ----------------
    private boolean validateForm() {
        // Each check runs without short-circuit, so every field is validated even after one fails.
        boolean isValid = true;

        // Validate mandatory fields
        if (!Validation.validateRequired(observationNotesField)) isValid = false;
        if (!Validation.validateRequired(latitudeField)) isValid = false;
        if (!Validation.validateRequired(longitudeField)) isValid = false;
        if (!Validation.validateRequired(elevationField)) isValid = false;
        if (!Validation.validateRequired(locationField)) isValid = false;

        // Validate 'Other' field if selected
        if (constructionTypeSpinner.getSelectedItem().toString().equals("Other"))
            if (!Validation.validateRequired(otherField)) isValid = false;

        // Validate audio recording
        if (hasAudio == 1 && recording == 1) {
            Toast.makeText(getApplicationContext(), "Recording has not been stopped.", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    //---------------- Database Copy Logic ----------------
    private void copyDatabaseToBsmFolder() {
        // Create a folder to hold the copy of database in the BSM folder on external storage
        new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName).mkdirs();

        File sdcard = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        // The copy is named after dbName, e.g. dbName "site1" gives BSM/site1/site1.db.
        String dbFileName = dbName + ".db";

        // Joined under the data directory, this names bridge_site_db.db in the app's databases
        // folder.
        String currentDBPath = "/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sdcard + "/BSM/" + dbName + "/", dbFileName);

        // Both channels close at the end of the block; src.size() bytes are copied from position
        // 0, replacing any earlier copy.
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            // Copy failures are only printed, and saveObservation still returns the insert id, so
            // the save is reported as successful.
            e.printStackTrace();
        }
    }

    //---------------- Load Construction Types from DB ----------------
    private void loadConstructionTypes() {
        // Clearing first keeps repeated calls from duplicating entries.
        constructionTypes.clear();
        // Construction types come from the separate internal database, not the main one that
        // receives observations.
        internalDb = new SqliteController(getApplicationContext(), "bridge_site_internal.db");
        ArrayList<Construction_type_Model> typeList = internalDb.getConstructionTypes();
        if (typeList.size() > 0) {
            for (int i = 0; i < typeList.size(); i++) {
                String data = typeList.get(i).getName();
                // The "Choose Any" placeholder is left out, so the first real type is selected by
                // default.
                if (!data.equals("Choose Any")) {
                    constructionTypes.add(data);
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, constructionTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        constructionTypeSpinner.setAdapter(adapter);
    }

    //---------------- Show Location Dialog ----------------
    public void showLocationDialog(){
        // Each call inflates a fresh dialog and repoints the dialog text fields, so the listener
        // fills the newest one.
        LayoutInflater li = LayoutInflater.from(activityContext);
        View locationDialogView = li.inflate(R.layout.activity_location_service, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);
        alertDialogBuilder.setView(locationDialogView);

        dialogLatitude = (TextView) locationDialogView.findViewById(R.id.editText);
        dialogLongitude = (TextView) locationDialogView.findViewById(R.id.editText1);
        dialogAccuracy = (TextView) locationDialogView.findViewById(R.id.editText2);
        dialogAltitude = (TextView) locationDialogView.findViewById(R.id.editText3);
        // The back key and outside touches do not close the dialog; only Set or Cancel does.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Set copies latitude, longitude and altitude into the form;
                                // accuracy is only displayed.
                                String lat = dialogLatitude.getText().toString();
                                latitudeField.setText(lat);

                                String longt = dialogLongitude.getText().toString();
                                longitudeField.setText(longt);

                                String elev = dialogAltitude.getText().toString();
                                elevationField.setText(elev);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
        // Updates start after the dialog is shown and keep running after it closes, until
        // onDestroy removes them.
        startLocationUpdates();
    }

    //---------------- On back button pressed----------------
    public void onBackPressed() {
        // The first press only warns; the second sends the task to the background without
        // finishing the activity and resets the count.
        if (backPressCount == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount = 1;
        } else if (backPressCount == 1) {
            this.moveTaskToBack(true);
            backPressCount = 0;
        }

    }

    //---------------- LocationListener Implementation ----------------
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            // Rounds to six decimals with HALF_EVEN, e.g. 12.3456789 becomes 12.345679; US symbols
            // keep a dot as the decimal separator, so parseDouble accepts the text in any locale.
            double lat = location.getLatitude();
            DecimalFormat precision = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
            lat = Double.parseDouble(precision.format(lat));
            String  latitude = Double.toString(lat);

            double longt = location.getLongitude();
            precision = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
            longt = Double.parseDouble(precision.format(longt));
            String  longitude = Double.toString(longt);
            // Accuracy is shown unrounded, with a metre suffix.
            String  accuracy = Double.toString(location.getAccuracy()) +" m";

            double altitude = location.getAltitude();
            // Altitude keeps two decimals, e.g. 1350.456 becomes 1350.46.
            precision = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
            altitude = Double.parseDouble(precision.format(altitude));
            String  altitudeText = Double.toString(altitude);

            // Latitude, longitude and accuracy become read-only once a fix arrives; altitude stays
            // editable.
            dialogLatitude.setEnabled(false);
            dialogAccuracy.setEnabled(false);
            dialogLongitude.setEnabled(false);

            dialogLatitude.setText(latitude);
            dialogLongitude.setText(longitude);
            dialogAccuracy.setText(accuracy);
            dialogAltitude.setText(altitudeText);
        }

        @Override
        public void onProviderDisabled(String s) {
            // Shown each time the GPS provider is switched off while updates are registered.
            AlertDialog.Builder alert = new AlertDialog.Builder(Construction_Observation.this);
            alert.setTitle("Alert!");
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setCancelable(false);
            alert.setMessage("Location access and GPS turned off. Please enable them--\n> Go to Settings\n> Location Services\n> Enable (Access to my location) and (Use GPS satellites).");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
    }

    //---------------- Start Location Updates via GPS ----------------
    public void startLocationUpdates(){
        //get LocationManager=system service LocationManager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        //check permission and exit if both permissions has not been granted
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
        {
            // Returns only when neither location permission is granted; no permission request is
            // made here.
            return;
        }
        // Asks for GPS fixes at most every 1000 ms and 1 m of movement. Each call registers the
        // same listener again, which replaces its earlier request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    @Override
    protected void onDestroy() {
        // locationManager stays null if the location dialog was never opened.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // recorder is null after a stop, so a finished recorder is not released twice.
        if (recorder != null) {
            recorder.release();
        }
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    //---------------- Save Observation to Database ----------------
    public long saveObservation ()
    {
        String constructionType;
        // A custom type typed into otherField takes the place of "Other" in the stored row.
        if(!constructionTypeSpinner.getSelectedItem().toString().equals("Other"))
        {
            constructionType = constructionTypeSpinner.getSelectedItem().toString();
        }
        else
        {
            constructionType = otherField.getText().toString();
        }
        String qualityRating = qualityRatingSpinner.getSelectedItem().toString();
        String location = locationField.getText().toString();
        String observationNotes = observationNotesField.getText().toString();
        // A non-numeric value such as "-" or an empty field makes parseDouble throw
        // NumberFormatException before anything is inserted; the save handler catches it.
        double latitude = Double.parseDouble(latitudeField.getText().toString())     ;
        double longitude = Double.parseDouble(longitudeField.getText().toString());
        double elevation = Double.parseDouble(elevationField.getText().toString());
        // A new controller is created on each save.
        mainDb = new SqliteController(getApplicationContext(),"bridge_site_db.db");
        observationModel = new Construction_Observation_Model();
        observationModel.formCode = formId;
        observationModel.constructionType = constructionType;
        observationModel.location = location;
        observationModel.notes = observationNotes;
        observationModel.qualityRating = qualityRating;
        observationModel.latitude = latitude;
        observationModel.longitude = longitude;
        observationModel.elevation = elevation;
        observationModel.bridgeCode = bridgeCode;
        observationModel.surveyDate = date;
        // This id is what the method returns; the audio insert below does not change it.
        long observationId = mainDb.insertObservation(observationModel);
        // The audio row links to the form by its formId.
        if (hasAudio == 1)
        {
            File_Model fileModel = new File_Model();
            fileModel.fileName = audioFileName;
            fileModel.fileType = "Audio";
            fileModel.formId = formId;
            mainDb.insertFile(fileModel);
        }
        // Runs after both inserts, so the copy contains this observation.
        copyDatabaseToBsmFolder();
        return observationId;
    }

    //---------------- Generate Dynamic Form ID ----------------
    public void generateFormId ()
    {
        // Milliseconds since the epoch; onCreate then adds the device-id prefix.
        Calendar calendar = Calendar.getInstance();
        timestampMillis = calendar.getTimeInMillis();
        formId = Long.toString(timestampMillis);
    }


    /**
     * Inflates the home menu, whose search item is handled below.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the forms list with the same extras as the save path, except status.
        if (id == R.id.action_search) {
            Intent formsIntent = new Intent(getApplicationContext(),Forms.class);
            formsIntent.putExtra("form_id",formId);
            formsIntent.putExtra("bridge_code",bridgeCode);
            formsIntent.putExtra("dbname",dbName);
            formsIntent.putExtra("date",date);
            formsIntent.putExtra("direction","cons");
            startActivity(formsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
