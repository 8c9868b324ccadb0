/*
 * Lets the user correct one saved construction observation. onCreate fills the construction-type
 * and quality-rating spinners first, then fills the form from the records found for the form id
 * and selects the matching spinner entries. A location dialog shows GPS readings written by
 * MyLocationListener, and its Set button copies them into the coordinate fields. On submit, a 0/0
 * position is rejected and the required fields are validated. saveObservation then deletes the
 * form's records, inserts or updates depending on what a fresh lookup returns, and copies the
 * database file out.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Edits one saved construction observation. It fills the form from the records matching the
 * "form_id" extra. On submit it reads the coordinates, deletes that form's records, writes the
 * form back, and copies the database file to external storage.
 */
public class Construction_Observation_edit extends AppCompatActivity {


    //declaring the variables and objects
    SqliteController databaseController;
    /**
     * Opens bridge_site_internal.db for the construction-type list; databaseController works on
     * bridge_site_db.db and is replaced by a new controller at several points.
     */
    SqliteController internalController;
    /**
     * Rebuilt on every save to carry the values handed to insert or update.
     */
    Construction_Observation_Model observationModel;


    /**
     * Its items come from loadConstructionTypes; selecting "Other" enables otherInput.
     */
    Spinner constructionTypeSpinner;
    Spinner qualityRatingSpinner;

    Button latLongButton;
    /**
     * Looked up from R.id.save, the same view submitButton binds to; the click listener is
     * attached through submitButton.
     */
    Button saveButton;

    /**
     * Start as "0" and are filled from the saved record or the location dialog; saveObservation
     * parses them as doubles.
     */
    EditText latitudeInput;
    EditText longitudeInput;
    EditText elevationInput;

    /**
     * Reassigned each time showLocationDialog inflates a dialog, so location fixes are written
     * into the most recently created dialog.
     */
    TextView dialogLatitude;
    TextView dialogLongitude;
    TextView dialogAccuracy;
    TextView dialogAltitude;


    EditText locationInput;
    EditText notesInput;
    /**
     * Holds a custom construction type while "Other" is selected; it is disabled and emptied for
     * any other choice.
     */
    EditText otherInput;
    Button submitButton;

    /**
     * From the "form_id" extra; it is the key used to load, delete and look up this form's
     * records.
     */
    String formId;
    /**
     * Taken from the loaded record and written back unchanged on save.
     */
    int recordNumber;
    String formCode;

    /**
     * Names both the folder and the file of the external copy made in copyDatabaseToSdCard.
     */
    String dbName;
    String constructionTypeName;
    /**
     * Carried from the intent into the saved model and passed on to Observation_List after a
     * successful save.
     */
    String bridgeCode;
    String surveyDate;


    /**
     * Stays null until startLocationUpdates runs; onDestroy checks for that.
     */
    protected LocationManager locationManager;
    /** The one listener every location request registers, so a new request replaces the last. */
    MyLocationListener locationListener = new MyLocationListener();
    /**
     * Toggles between 0 and 1 for the press-twice-to-leave behaviour in onBackPressed.
     */
    int backPressCount = 0;
    /**
     * Set to 1 only when the saved construction type equals a spinner item; 0 makes onCreate fall
     * back to "Other".
     */
    int typeMatched = 0;
    /**
     * The activity itself, used to inflate and build the location dialog.
     */
    final Context context = this;
    /**
     * The list backing the construction-type spinner's adapter.
     */
    ArrayList<String> constructionTypes = new ArrayList<>();


    //every field is validated, even after an earlier one has failed
    private boolean validateInputs(){

        // Starts true, and any single failing check leaves it false; otherInput is not among the
        // checked fields.
        boolean isValid = true;

        isValid &= Validation.validateRequired(latitudeInput);
        isValid &= Validation.validateRequired(longitudeInput);
        isValid &= Validation.validateRequired(elevationInput);
        isValid &= Validation.validateRequired(locationInput);
        isValid &= Validation.validateRequired(notesInput);


        return isValid;
    }
    //method to copy the database to external storage in the location: BSM->DBName->DBName.db
    private void copyDatabaseToSdCard() {
        // Creates BSM/<dbName> on external storage; mkdirs simply returns false when the folder
        // already exists.
        File newDirectory = new File(Environment.getExternalStorageDirectory(),"BSM/"+ dbName);
        newDirectory.mkdirs();
        File sdCard = Environment.getExternalStorageDirectory();

        File dataDirectory = Environment.getDataDirectory();
        String destinationFileName = dbName + ".db";
        // The app's private database file, the same bridge_site_db.db that databaseController
        // opens.
        File sourceFile = new File(dataDirectory,"/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db");
        // For example, dbName "site1" gives BSM/site1/site1.db; FileOutputStream truncates it, so
        // each save overwrites the previous copy.
        File destinationFile = new File(sdCard + "/BSM/" + dbName + "/", destinationFileName);

        // try-with-resources closes both channels whether or not the copy succeeds.
        try (FileChannel source = new FileInputStream(sourceFile).getChannel();
             FileChannel destination = new FileOutputStream(destinationFile).getChannel()) {

            // Copies from position 0 for the full size of the source file.
            destination.transferFrom(source,0,source.size());

        }catch (IOException e){
            // A failed copy is only printed; the save result shown to the user does not reflect
            // it.
            e.printStackTrace();
        }
    }

    //method to load the construction types from the database
    private void loadConstructionTypes(){

        // Cleared first so a repeated call does not append duplicate entries.
        constructionTypes.clear();

        // Replaces the controller made in onCreate with a new one on the same file.
        internalController = new SqliteController(getApplicationContext(),"bridge_site_internal.db");
        ArrayList<Construction_type_Model> objectArray = internalController.getConstructionTypes();

        String typeName;
        // With no rows, the spinner gets an adapter over an empty list.
        if(objectArray.size() > 0){

            for( int i=0 ; i<objectArray.size() ; i++ ){

                typeName = objectArray.get(i).getName();

                // The "Choose Any" placeholder row is left out, so it can never be chosen as a
                // type.
                if(!typeName.equals("Choose Any")){
                    constructionTypes.add(typeName);
                }
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, constructionTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        constructionTypeSpinner.setAdapter(dataAdapter);

    }


    //custom dialog showing the current GPS position
    public void showLocationDialog(){
        // A new view is inflated on each call, so every dialog has its own text views.
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setView(popupView);

        // Rebinding these fields points MyLocationListener at this dialog's views.
        dialogLatitude = (TextView) popupView.findViewById(R.id.editText);
        dialogLongitude = (TextView) popupView.findViewById(R.id.editText1);
        dialogAccuracy= (TextView) popupView.findViewById(R.id.editText2);
        dialogAltitude = (TextView) popupView.findViewById(R.id.editText3);

        // Not cancelable, so only Set or Cancel closes it. Set copies whatever the listener last
        // wrote into the dialog's views.
        alertDialogBuilder.setCancelable(false).setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                String latitude = dialogLatitude.getText().toString();
                latitudeInput.setText(latitude);

                String longitude = dialogLongitude.getText().toString();
                longitudeInput.setText(longitude);

                String altitude = dialogAltitude.getText().toString();
                elevationInput.setText(altitude);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Updates are requested after the dialog is shown, so the first fix lands in views that
        // are already on screen.
        startLocationUpdates();
    }

    public void startLocationUpdates() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Returns without requesting updates only when neither fine nor coarse location is
        // granted; the dialog then receives no readings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS provider only, at most every 1000 ms and after at least 1 m of movement. Each call
        // registers the same listener again, which replaces its earlier request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    @Override
    protected void onDestroy() {
        // Null means no request was ever made; removing the listener stops it from writing into
        // dialog views once the activity is gone.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Writes each GPS fix into the dialog fields. Those fields are only set in showLocationDialog,
     * which is the only caller of startLocationUpdates.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {

            String latitude = Double.toString(loc.getLatitude());
            String longitude = Double.toString(loc.getLongitude());

            // Accuracy is in metres, so 4.0 is shown as "4.0 m".
            String accuracy = Double.toString(loc.getAccuracy());
            accuracy = accuracy+" m";

            double altitude = loc.getAltitude();
            // Rounds altitude to at most two decimals with a '.' separator whatever the device
            // locale is, so parseDouble below can read it; 1234.567 becomes "1234.57".
            DecimalFormat twoDecimalFormat = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
            String strAlt = twoDecimalFormat.format(altitude);
            // Re-parsing gives the text a decimal point every time; "1300" becomes "1300.0".
            strAlt = Double.toString(Double.parseDouble(strAlt));


            // Latitude, longitude and accuracy are disabled against editing; altitude stays
            // enabled.
            dialogLatitude.setEnabled(false);
            dialogAccuracy.setEnabled(false);
            dialogLongitude.setEnabled(false);
            dialogLatitude.setText(latitude);
            dialogLongitude.setText(longitude);
            dialogAccuracy.setText(accuracy);
            dialogAltitude.setText(strAlt);

        }

        @Override
        public void onProviderDisabled(String provider) {

            // Shown each time the GPS provider is switched off while this listener is registered.
            AlertDialog.Builder builder = new AlertDialog.Builder(Construction_Observation_edit.this);
            builder.setTitle("Alert!")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setMessage("Location access and GPS turned off. Please enable them--"+ "\n> Go to Settings\n" +
                            "> Location Services" + "\n> Enable (Access to my location) and (Use GPS satellites).")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }


                    }).show();

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Returns the insert or update result; the submit handler reports any value of 0 or less as
     * not saved.
     */
    public long saveObservation() {

        String constructionType;
        long result = 0;

        // With "Other" selected, the text in otherInput is saved as the type instead of the word
        // "Other".
        if(!constructionTypeSpinner.getSelectedItem().toString().equals("Other")) {
            constructionType = constructionTypeSpinner.getSelectedItem().toString();
        }else{
            constructionType = otherInput.getText().toString();
        }

        String qualityRating = qualityRatingSpinner.getSelectedItem().toString();
        String location = locationInput.getText().toString();
        String notes = notesInput.getText().toString();

        // parseDouble throws NumberFormatException for text that is not a number, e.g. "-", before
        // the form's saved records are touched.
        double latitude = Double.parseDouble(latitudeInput.getText().toString());
        double longitude = Double.parseDouble(longitudeInput.getText().toString());
        double elevation = Double.parseDouble(elevationInput.getText().toString());

        // The delete runs before the lookup below, so the lookup sees the table as it stands after
        // deletion.
        databaseController.deleteObservationsByFormId(formId);

        // The form id is the lookup key here. An empty result leads to an insert, any match to an
        // update.
        ArrayList<Construction_Observation_Model> objectArray = databaseController.getObservationsByFormId(formId);

        if(objectArray.size() <= 0) {

            // A new controller on the same database file is used for the write.
            databaseController = new SqliteController(getApplicationContext(), "bridge_site_db.db");
            observationModel = new Construction_Observation_Model();

            // recordNumber and formCode come from the record loaded in onCreate, so the saved row
            // keeps them.
            observationModel.recordNumber = recordNumber;
            observationModel.formCode = formCode;
            observationModel.constructionType = constructionType;
            observationModel.location = location;
            observationModel.notes = notes;
            observationModel.qualityRating = qualityRating;
            observationModel.latitude = latitude;
            observationModel.longitude = longitude;
            observationModel.elevation = elevation;
            observationModel.bridgeCode = bridgeCode;
            observationModel.surveyDate = surveyDate;


            result = databaseController.insertObservation(observationModel);// a long number is returned
            // The copy follows each write, so the external file includes this save.
            copyDatabaseToSdCard();
        }else{
            //this is executed if a matching record already exists
            databaseController = new SqliteController(getApplicationContext(), "bridge_site_db.db");
            observationModel = new Construction_Observation_Model();

            observationModel.recordNumber = recordNumber;
            observationModel.formCode = formCode;
            observationModel.constructionType = constructionType;
            observationModel.location = location;
            observationModel.notes = notes;
            observationModel.qualityRating = qualityRating;
            observationModel.latitude = latitude;
            observationModel.longitude = longitude;
            observationModel.elevation = elevation;
            observationModel.bridgeCode = bridgeCode;
            observationModel.surveyDate = surveyDate;

            result = databaseController.updateObservation(observationModel);// a long number is returned
            copyDatabaseToSdCard();

        }

        // Stays 0 only if neither branch assigned it; both branches always do.
        return result;
    }


    @Override
    public void onBackPressed(){

        // The first press shows a toast and arms the counter. The second press, at any later time,
        // moves the task to the back without finishing the activity and disarms the counter.
        if(backPressCount == 0){
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount = 1;

        }else if(backPressCount == 1){
            moveTaskToBack(true);
            backPressCount = 0;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar may be absent depending on the theme, hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setContentView(R.layout.activity_construction__observation);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();

        // Each missing extra leaves its field null.
        dbName = intent.getStringExtra("dbname");
        constructionTypeName = intent.getStringExtra("const_type");
        bridgeCode = intent.getStringExtra("bridge_code");
        surveyDate = intent.getStringExtra("date");
        formId = intent.getStringExtra("form_id");

        internalController = new SqliteController(getApplicationContext(),"bridge_site_internal.db");
        databaseController = new SqliteController(getApplicationContext(),"bridge_site_db.db");

        latLongButton = findViewById(R.id.latlong);
        saveButton = (Button) findViewById(R.id.save);

        latitudeInput = (EditText) findViewById(R.id.latitude);
        // The coordinates default to "0"; if no saved record overwrites them, the submit handler
        // treats the position as missing.
        latitudeInput.setText("0");
        longitudeInput = (EditText) findViewById(R.id.longitude);
        longitudeInput.setText("0");
        elevationInput = (EditText) findViewById(R.id.elevation);
        elevationInput.setText("0");
        locationInput = (EditText) findViewById(R.id.location);
        notesInput = (EditText) findViewById(R.id.observation_notes);
        otherInput = (EditText) findViewById(R.id.other);

        constructionTypeSpinner = findViewById(R.id.construction_type);
        // Must run after the spinner is found and before the loading loop below matches saved
        // values against its items.
        loadConstructionTypes();

        qualityRatingSpinner = findViewById(R.id.quality_rating);
        // Quality ratings come from the quality_rating string-array resource.
        ArrayAdapter<String> adap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.quality_rating));
        qualityRatingSpinner.setAdapter(adap);

        // Each watcher re-validates its field after every edit, so the required-field state
        // updates while typing.
        latitudeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                Validation.validateRequired(latitudeInput);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        longitudeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


                Validation.validateRequired(longitudeInput);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });



        elevationInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                Validation.validateRequired(elevationInput);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

        locationInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                Validation.validateRequired(locationInput);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

        notesInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


                Validation.validateRequired(notesInput);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });


        // Opens the location dialog, which also starts GPS updates.
        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLocationDialog();
            }
        });


        // Replaces the controller created a few lines above with a new one on the same file.
        databaseController = new SqliteController(getApplicationContext(),"bridge_site_db.db");

        ArrayList<Construction_Observation_Model> objectArray = databaseController.getObservationsByFormId(formId);

        // Every record overwrites the form fields, so when there are several records, the last
        // one's values remain.
        for(int i=0; i<objectArray.size(); i++){

            recordNumber = objectArray.get(i).getRecordNumber();
            formCode = objectArray.get(i).getFormCode();

            String constructionType = objectArray.get(i).getConstructionType();
            String location = objectArray.get(i).getLocation();
            String notes = objectArray.get(i).getNotes();
            String qualityRating = objectArray.get(i).getQualityRating();

            // Double.toString gives the shortest exact text, e.g. 27.7 becomes "27.7".
            Double dblLatitude = objectArray.get(i).getLatitude();
            Double dblLongitude = objectArray.get(i).getLongitude();
            Double dblElevation = objectArray.get(i).getElevation();

            String strLatitude = Double.toString(dblLatitude);
            String strLongitude = Double.toString(dblLongitude);
            String strElevation = Double.toString(dblElevation);


            // typeMatched is reset on each pass, so after the loop it is 1 only when the loop
            // broke on a match.
            for(int j=0 ; j<constructionTypeSpinner.getCount();j++) {
                typeMatched = 0;

                if (constructionTypeSpinner.getItemAtPosition(j).equals(constructionType)) {
                    constructionTypeSpinner.setSelection(j);
                    typeMatched = 1;

                    break;
                }

            }


            // A saved type that is not in the list selects "Other" and puts the type in
            // otherInput. Without an "Other" item nothing changes. With no break, the last "Other"
            // item found wins.
            if(typeMatched == 0){
                for(int k =0 ; k<constructionTypeSpinner.getCount() ; k++){
                    if(constructionTypeSpinner.getItemAtPosition(k).equals("Other")){
                        constructionTypeSpinner.setSelection(k);
                        otherInput.setText(constructionType);

                    }
                }

            }

            locationInput.setText(location);
            notesInput.setText(notes);


            // No break, so the last equal item is selected; with no match, the spinner's current
            // selection stays.
            for(int j=0 ; j<qualityRatingSpinner.getCount();j++){

                if(qualityRatingSpinner.getItemAtPosition(j).equals(qualityRating)){
                    qualityRatingSpinner.setSelection(j);
                }
            }



            // Setting these texts fires the watchers above, which validate the filled fields.
            latitudeInput.setText(strLatitude);
            longitudeInput.setText(strLongitude);
            elevationInput.setText(strElevation);

        }

        // Any choice other than "Other" disables otherInput and empties it, so an old custom type
        // is not saved with a listed type.
        constructionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (constructionTypeSpinner.getSelectedItem().toString().equals("Other")) {
                    otherInput.setEnabled(true);

                } else {
                    otherInput.setEnabled(false);
                    otherInput.setText("");

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        //an onClickListener on submit button
        submitButton = (Button) findViewById(R.id.save);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {




                // Both fields must read exactly "0" after trimming. "0.0", or "0" with a non-zero
                // longitude such as "85.3", goes on to validation.
                if(latitudeInput.getText().toString().trim().equals("0") && longitudeInput.getText().toString().trim().equals("0")){

                    AlertDialog.Builder builder = new AlertDialog.Builder(Construction_Observation_edit.this);
                    builder.setTitle("Alert!").setMessage("Co-ordinates are required --coordinates cannot be zero.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK opens the location dialog so a position can be captured.
                                    showLocationDialog();
                                    dialog.dismiss();

                                }
                            });
                    builder.show();

                }else if(validateInputs()) {

                    // A new controller is used for the save.
                    databaseController = new SqliteController(getApplicationContext(), "bridge_site_db.db");

                    long result = 0;
                    try {
                        result = saveObservation();
                    } catch (NumberFormatException e) {
                        // A coordinate that is no number, e.g. "-", is reported as not saved.
                        e.printStackTrace();
                    }
                    // Any result of 0 or less counts as not saved, including a failed parse that
                    // leaves result at 0.
                    if (result <= 0) {
                        Toast.makeText(Construction_Observation_edit.this, "Not Saved", Toast.LENGTH_LONG).show();

                    } else if (result > 0) {
                        Toast.makeText(Construction_Observation_edit.this, "Updated successfully",Toast.LENGTH_LONG).show();

                        // Passes dbname, date and bridge_code so the list opens on the same
                        // survey; this screen is not finished and stays on the back stack.
                        Intent intent = new Intent(Construction_Observation_edit.this, Observation_List.class);
                        intent.putExtra("dbname", dbName);
                        intent.putExtra("date", surveyDate);
                        intent.putExtra("bridge_code", bridgeCode);
                        startActivity(intent);

                    }
                }
            }
        });
    }

    //for menu
    @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared home menu.
        getMenuInflater().inflate(R.menu.home, menu);
        getActionBar();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_search item opens NewHome; other items go to the default handling.
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            Intent homeIntent = new Intent(getApplicationContext(), NewHome.class);
            startActivity(homeIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
