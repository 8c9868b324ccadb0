/*
 * Collects the opening details of a new bridge site report and starts the report. onCreate empties
 * the report tables of the local bridge_site_db.db, fills the district spinner from
 * InternalDatabase, and builds a base report name from the stored imei and the current millisecond
 * time. Choosing a district sets the bridge code prefix. The save button checks the date and
 * bridge name, then saveDetails writes one details row and one user row and copies the whole
 * database file into a BSM folder on external storage named after the report. A positive row id
 * opens Observation_List with the report's code, name, date and direction.
 */
package np.com.softwel.bridge_site_monitoring;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class InitialDetails_new extends CommonActivity {

    /**
     * Static so that the static DatePickerFragment can write the picked date into it; it holds the
     * view set by the most recent onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    static EditText dateField;
    /**
     * Clock time and padded month and day text written by DatePickerFragment.onDateSet; they are
     * static because the fragment is a static nested class.
     */
    private static int currentMinute;
    private static int currentHour;
    private static String monthText, dayText;
    Initial_details_Model detailsModel;
    EditText bridgeCodeField, bridgeNameField;
    SqliteController sqliteController;
    InternalDatabase internalDatabase;
    Spinner districtSpinner;
    ProgressDialog progressDialog;
    Button saveButton;
    String selectedDistrict;

    /**
     * dbName starts empty so that onCreate can build the base name from it; after each save it
     * holds "<bridge code>_<baseDbName>", which is the folder and file name of the copied
     * database.
     */
    String dbName = "", direction = "";
    /** "<imei>_<millis>" as built in onCreate; each save names the report from it anew. */
    String baseDbName = "";
    ArrayList<String> pendingNames = new ArrayList<String>();

    /**
     * Spinner entries of the form "Name (ABBR)", appended by loadDistrictSpinner; the district
     * listener cuts the name back out of these strings.
     */
    ArrayList<String> districtDisplayNames = new ArrayList<String>();
    ArrayList<String> unusedNames = new ArrayList<String>();

    String imei = "";
    String username, password;
    SharedPreferences preferences;
    /**
     * Last fix stored by MyLocationListener; both stay zero until a fix arrives.
     */
    double longitude = 0, latitude = 0;
    double accuracy;

    ArrayList<String> districtCodes = new ArrayList<String>();
    ArrayList<Double> latitudes = new ArrayList<Double>();
    ArrayList<Double> longitudes = new ArrayList<Double>();
    ArrayList<String> districtAbbreviations = new ArrayList<String>();
    ArrayList<String> districtNames = new ArrayList<String>();
    MyLocationListener locationListener = new MyLocationListener();

    ArrayList<String> bridgeNames = new ArrayList<String>();

    private static String databasePath2 = Environment.getDataDirectory() + "/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";

    /**
     * District abbreviation put before every bridge code; it stays "00" until a selected district
     * is found in InternalDatabase.
     */
    String bridgeCodePrefix = "00", bridgeCode = "";

    Long timeInMillis;
    String dateText = "";
    int counter = 0;

    final Context context = this;

    /**
     * Suffix of the form id; onCreate sets it to 9 for every new report.
     */
    int recordIndex = 0;


    /**
     * Pads a value below 10 with one leading zero, so 7 gives "07" and 12 stays "12"; used for the
     * hour and minute of a picked date.
     */
    private static String padTwoDigits(int i) {
        if (i >= 10) {
            return String.valueOf(i);
        } else {
            return "0" + String.valueOf(i);
        }
    }

    /**
     * Both checks run before either result is read, so both fields are checked on every call. The
     * bridge code is not required, because saveDetails fills in a placeholder when it is blank.
     */
    private boolean validateFields() {

        boolean validBridgeName, validDate;
        validDate = Validation.validateRequired(dateField);
        validBridgeName = Validation.validateRequired(bridgeNameField);
        if (!(validBridgeName))
            return false;
        if (!(validDate))
            return false;
        return true;
    }

    /**
     * Copies the whole bridge_site_db.db file byte for byte to <external
     * storage>/BSM/<dbName>/<dbName>.db, so it must run after saveDetails has set dbName to the
     * report name. mkdirs creates the folder first because FileOutputStream cannot create missing
     * directories. An IOException is only printed, so the row id that saveDetails returns does not
     * show whether the copy worked.
     */
    private void copyDatabaseToBsmFolder() {
        (new File(Environment.getExternalStorageDirectory(),
                "BSM/" + dbName)).mkdirs();
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        String currentDBPath = "/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";
        String backupDBPath = dbName + ".db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd + "/BSM/" + dbName + "/", backupDBPath);
        // Try-with-resources closes both channels even when the transfer throws; transferFrom
        // writes from offset 0 up to the source file's size.
        try (FileChannel source = new FileInputStream(currentDB).getChannel();
             FileChannel destination = new FileOutputStream(backupDB).getChannel()) {
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one "Name (ABBR)" entry for each district, skips the placeholder named "Choose Any",
     * and binds the entries to the spinner. It appends to districtDisplayNames, so a second call
     * would list each district twice; an empty district table leaves the spinner with no entries.
     */
    private void loadDistrictSpinner() {
        internalDatabase = new InternalDatabase(getApplicationContext());
        ArrayList<DistrictAbbrModel> districts = internalDatabase.getAllDistricts();

        if (districts.size() > 0) {
            for (int i = 0; i < districts.size(); i++) {
                String distName = districts.get(i).getName();
                String displayName = distName + " (" + districts.get(i).getAbbreviation() + ")";
                if(!distName.equals("Choose Any")) {
                    districtDisplayNames.add(displayName);
                }
            }
        }

        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, districtDisplayNames);
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(districtAdapter);
    }

    /**
     * Shows the shared progressDialog with a search message before its background step runs.
     * activity must be assigned before execute, because onPreExecute reads the dialog through it.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadBridge extends AsyncTask<Void, Void, Void> {

        InitialDetails_new activity;

        @Override
        protected void onPostExecute(Void result) {
            ProgressDialog dialog = activity.progressDialog;
            if (dialog == null || dialog.isShowing()) {

            }
        }

        @Override
        protected void onPreExecute() {
            activity.progressDialog.setMessage("Searching nearby bridges...");
            activity.progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }
    }

    /**
     * Builds the bridge code as the prefix, a dash and the field text, or the prefix plus
     * "-NO-BRIDGE-ID" when the field is blank; with prefix "AB", both a blank field and the
     * default field text give "AB-NO-BRIDGE-ID". It then replaces the details row, sets dbName,
     * replaces the stored user and copies the database. It returns the insert's row id, and the
     * caller treats zero or less as a failed save.
     */
    public long saveDetails() {

// ------Adding Initial Bridge Information-------------//
        bridgeCode = bridgeCodeField.getText().toString().trim();
        if(bridgeCode.equals("")){
            bridgeCode = bridgeCodePrefix + "-NO-BRIDGE-ID";
        } else {
            bridgeCode = bridgeCodePrefix + "-" + bridgeCode;
        }
        dateText = dateField.getText().toString();
        String bridgeName = bridgeNameField.getText().toString();
        sqliteController = new SqliteController(getApplicationContext(), "bridge_site_db.db");
        detailsModel = new Initial_details_Model();
        detailsModel.bridgeCode = bridgeCode;
        detailsModel.date = dateText;
        // This stores the name without the bridge code, e.g. "<imei>_<millis>_9", with 9 coming
        // from recordIndex.
        detailsModel.formId = baseDbName + "_" + recordIndex;
        detailsModel.bridgeName = bridgeName;
        detailsModel.observerName = username;
        detailsModel.imei = imei;
        // A second save (after returning or a failed insert) replaces the report's one row.
        sqliteController.clearInitialDetails();
        long rowId = sqliteController.insertInitialDetails(detailsModel);
        // Must be set before copyDatabaseToBsmFolder runs, since that method names the folder and
        // file from dbName; for example "AB-NO-BRIDGE-ID_<imei>_<millis>".
        dbName = bridgeCode + "_" + baseDbName;

//------------------------------------------------------//

/*----------Adding User Details--------------------------*/
        internalDatabase = new InternalDatabase(getApplicationContext());
        // Only one user row is kept: the old row is cleared before the username and password read
        // from preferences are inserted.
        internalDatabase.clearUserDetails();
        UserDetailModel u = new UserDetailModel();
        u.username = username;
        u.password = password;
        internalDatabase.insertUser(u);
        // --------- Copy database to BSM/dbName Folder ----------//
        copyDatabaseToBsmFolder();
        // -------------------------------------------------------//

        return rowId;
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Warning!!");
        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        builder1.setMessage("Are you sure you want to go to Home Page?");
        builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), NewHome.class);
                startActivity(intent);
            }
        });
        builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder1.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setContentView(R.layout.activity_initial_details_new);

        recordIndex = 9;

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        // The IMEI is read under the key "imie" and becomes the first part of the report name; a
        // missing key gives an empty string.
        imei = preferences.getString("imie", "");

        Intent intent = getIntent();
        direction = intent.getStringExtra("direction");
        sqliteController = new SqliteController(getApplicationContext(), "bridge_site_db.db");
        internalDatabase = new InternalDatabase(getApplicationContext());
        // A new report starts from empty observation, file, details and event tables; the clearing
        // is skipped when no database file is found at databasePath2.
        if (sqliteController.databaseExists(databasePath2)) {
            sqliteController.clearObservations();
            sqliteController.clearFiles();
            sqliteController.clearInitialDetails();
            sqliteController.clearEvents();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Created here because LoadBridge and MyLocationListener both show or dismiss this one
        // dialog.
        progressDialog = new ProgressDialog(InitialDetails_new.this);

        dateField = (EditText) findViewById(R.id.date);
        dateField.setText(currentDateTimeString());
        bridgeCodeField = (EditText) findViewById(R.id.bridge_code);
        districtSpinner = (Spinner) findViewById(R.id.district);
        bridgeNameField = (EditText) findViewById(R.id.bridge_name);

        loadDistrictSpinner();

        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDistrict = districtSpinner.getSelectedItem().toString();

                // The cut assumes a two-character abbreviation. For "Dist (AB)", the last ")" is
                // at index 8, and 8 minus 4 gives 4, so the lookup name is "Dist". When no row
                // matches, the previous prefix is kept.
                ArrayList<DistrictAbbrModel> districtAttrs = internalDatabase.getDistrictAbbrByName(selectedDistrict.substring(0, selectedDistrict.lastIndexOf(")")-4)); //-4 for egs. " (-LA)"

                if (districtAttrs.size() != 0) {
                    bridgeCodePrefix = districtAttrs.get(0).getAbbreviation();
                }

                // Every district change resets the code field to "NO-BRIDGE-ID", so saving without
                // editing gives "<prefix>-NO-BRIDGE-ID".
                bridgeCodeField.setText("NO-BRIDGE-ID");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validateFields()) {
                    internalDatabase = new InternalDatabase(getApplicationContext());

                    String bridgeCodeWithoutPrefix = bridgeCodeField.getText().toString().trim();

                    if (bridgeCodeWithoutPrefix.equals(""))
                        bridgeCode = "NO-BRIDGE-ID";

                    long result = saveDetails();
                    // A non-positive row id keeps the user on this screen. Otherwise
                    // Observation_List opens with the prefixed code and report name that
                    // saveDetails left in bridgeCode and dbName, marked with status "new".
                    if (result <= 0) {
                        Toast.makeText(InitialDetails_new.this, "Data Not Saved!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(InitialDetails_new.this, "Data Saved Successfully!!!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(InitialDetails_new.this, Observation_List.class);
                        intent.putExtra("bridge_code", bridgeCode);
                        intent.putExtra("dbname", dbName);
                        intent.putExtra("date", dateText);
                        intent.putExtra("status", "new");
                        intent.putExtra("direction", direction);
                        startActivity(intent);
                    }
                } else {
                    // Shown when the date or the bridge name fails its required check; nothing is
                    // written in that case.
                    Toast.makeText(InitialDetails_new.this, "Some fields are missing", Toast.LENGTH_LONG).show();
                }
            }
        });

        bridgeCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-runs the required check on the field after every edit, so its state follows
                // the text as it is typed.
                Validation.validateRequired(bridgeCodeField);
            }
        });

        bridgeNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.validateRequired(bridgeNameField);
            }
        });

        dateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.validateRequired(dateField);
            }
        });

        // Runs last. prefixDbNameWithTimestamp turns the empty dbName into "<millis>", the next
        // line makes it "<imei>_<millis>", and baseDbName keeps that value for every later save,
        // while each save rebuilds dbName.
        prefixDbNameWithTimestamp();
        dbName = imei + "_" + dbName;
        baseDbName = dbName;

    }

    /**
     * Stores each fix's latitude, longitude and accuracy in the activity fields, and dismisses the
     * shared progress dialog once both coordinates are nonzero; a disabled provider opens the
     * system location settings.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Initialize the location fields
            latitude = location.getLatitude();
            String s_lat = Double.toString(latitude);
            longitude = location.getLongitude();
            String s_long = Double.toString(longitude);
            accuracy = location.getAccuracy();
            String acc = Double.toString(location.getAccuracy()) + " m";
            double altitude = location.getAltitude();
            // Rounds the altitude to at most two decimals by formatting it with DecimalFormat and
            // parsing the text back into a double.
            String s_elev = Double.toString(Double.parseDouble(new DecimalFormat("##.##").format(altitude)));


            if (( latitude == 0 ) || (longitude == 0)) {

            } else {
                progressDialog.dismiss();

            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
        }
    }

    /**
     * Opens a date picker set to today and writes the chosen date into the static dateField as
     * MM-dd-yyyy HH:mm. The hour and minute come from the clock at the moment of choosing, not
     * from the picker.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int date = cal.get(Calendar.DATE);

            return new DatePickerDialog(getActivity(), this,
                    year, month, date);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            final Calendar c = Calendar.getInstance();
            currentHour = c.get(Calendar.HOUR_OF_DAY);
            currentMinute = c.get(Calendar.MINUTE);
            // DatePicker months are zero-based, so the value is raised by one before formatting;
            // index 2 becomes month 3.
            month++;

            // The four branches pad only a one-digit month or day: month 3 with day 5 gives
            // "03-05-" before the year, and month 11 with day 5 gives "11-05-".
            if (month <= 9 && day > 9) {
                monthText = "0" + month;
                dateField.setText(monthText + "-" + day + "-" + year + " " + padTwoDigits(currentHour) + ":" + padTwoDigits(currentMinute));
            } else if (day <= 9 && month > 9) {
                dayText = "0" + day;
                dateField.setText(month + "-" + dayText + "-" + year + " " + padTwoDigits(currentHour) + ":" + padTwoDigits(currentMinute));
            } else if (month <= 9 && day <= 9) {
                monthText = "0" + month;
                dayText = "0" + day;
                dateField.setText(monthText + "-" + dayText + "-" + year + " " + padTwoDigits(currentHour) + ":" + padTwoDigits(currentMinute));
            } else {
                dateField.setText(month + "-" + day + "-" + year + " " + padTwoDigits(currentHour) + ":" + padTwoDigits(currentMinute));
            }


        }
    }

    /**
     * Puts the current millisecond time in front of dbName; onCreate calls it while dbName is
     * still empty, so the result is just the milliseconds.
     */
    public void prefixDbNameWithTimestamp() {
        Calendar cal = Calendar.getInstance();
        timeInMillis = cal.getTimeInMillis();

        dbName = Long.toString(timeInMillis) + dbName;

    }

    @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        getActionBar();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action_search item leads to NewHome; every other item goes to the default handling.
        if (id == R.id.action_search) {
            Intent i = new Intent(getApplicationContext(), NewHome.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
