package np.com.softwel.bridge_site_monitoring;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import java.util.ArrayList;
import java.util.Calendar;

public class InitialDetails_new_edit extends AppCompatActivity{
    // Copies the app database into the bridge's folder on external storage.
    private void copyDatabaseToFolder() {
        File bsmFolder = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName);
        // FileOutputStream cannot create a missing parent folder, so the folder is made first.
        bsmFolder.mkdirs();

        String dbstring = "bridge_site_db.db";
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        String backupDbFileName = dbName + ".db";
        // This file name must match the one passed to SqliteController.
        File currentDb = new File(data, "/data/np.com.softwel.bridge_site_monitoring/databases/" + dbstring);
        File backupDB = new File(sd + "/BSM/" + dbName + "/", backupDbFileName);

        try (FileChannel src = new FileInputStream(currentDb).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            // Copies src.size() bytes starting at position 0 into the backup.
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the date is required before saving.
     */
    private boolean isFormValid() {
        return Validation.validateRequired(dateEdit);
    }

    // Asks before going back to the home page.
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!!");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("Are you sure you want to go to Home Page?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This screen is not finished here, so it stays on the back stack.
                Intent homeIntent = new Intent(getApplicationContext(), NewHome.class);
                startActivity(homeIntent);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // Declared Variables.
    SqliteController controller;
    Initial_details_Model model;
    InternalDatabase internalDb;

    private static String month;
    private static String day;
    private static int minute;
    private static int hour;

    public static final String bsmFolderPath = Environment.getExternalStorageDirectory() + "/BSM/";
    String districtName, formId, dbName, roadName;
    Spinner districtSpinner;
    /**
     * Static so the static DatePickerFragment can write the picked date into it.
     */
    static EditText dateEdit;
    EditText bridgeCodeEdit, bridgeNameEdit;
    int rowNumber;
    Button saveButton;
    ArrayList<String> unusedList = new ArrayList<>();
    ArrayList<String> districtList = new ArrayList<>();
    ArrayList<String> otherList = new ArrayList<>();

    // String variables.
    String districtCode = "00";
    String bridgeId = "";
    String date = "";
    String previousBridgeCode = "";

    double latitude = 0, longitude = 0;
    int counter=0;
    final Context context = this;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the action bar.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Sets content view and the bind Views method is called.
        setContentView(R.layout.activity_initial_details_new);
        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindViews();

        // Gets Intent values.
        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");

        // Loads list of districts to the spinner.
        loadDistricts();

        // Database is called and accessed.
        controller = new SqliteController(getApplicationContext(), "bridge_site_db.db");

        // Calls Initial Details method to set values to views.
        ArrayList<Initial_details_Model> initialRows = controller.getInitialDetails();

        // Uses a placeholder bridge code when there is no data in the Initial Details table.
        if(initialRows.size()==0 && previousBridgeCode.equals("")){
            previousBridgeCode = districtCode+"-NO-BRIDGE-ID";
        }

        // With several rows, the values of the last row are the ones kept.
        for (int k = 0; k < initialRows.size(); k++) {
            rowNumber = initialRows.get(k).getIniId();
            formId = initialRows.get(k).getFormId();
            String bridgeCodeVal = initialRows.get(k).getBridgeCode();

            // Keeps the stored bridge code so that a changed code can be detected on save.
            previousBridgeCode = bridgeCodeVal;

            date = initialRows.get(k).getDate();
            String bridgeNameVal = initialRows.get(k).getBridgeName();
            // The district code is the first two characters of the stored code. The spinner is
            // disabled, so it keeps this district on save.
            districtCode = bridgeCodeVal.substring(0, 2);

            // An object is initialised and its method is accessed to fetch data.
            internalDb = new InternalDatabase(getApplicationContext());
            internalDb.getBridgeNamesByCode(bridgeCodeVal);

            // Fetched bridge name is displayed in the View.
            bridgeNameEdit.setText(bridgeNameVal);

            // Sets District name to the spinner.
            districtName = internalDb.getDistrictNamesByAbbr(districtCode).get(0).getName();

            for (int l = 0; l < districtSpinner.getCount(); l++) {
                // Must match the "Name (AB)" format that loadDistricts builds.
                if (districtSpinner.getItemAtPosition(l).equals(districtName + " (" + districtCode + ")"))
                    districtSpinner.setSelection(l);
            }

            if(bridgeCodeVal.length() > 3){
                // Drops the two-letter district code and hyphen; for example KA-123 is shown as
                // 123. Codes of three characters or fewer are shown whole.
                bridgeCodeEdit.setText(bridgeCodeVal.substring(3));
            }else bridgeCodeEdit.setText(bridgeCodeVal);

            bridgeNameEdit.setText(bridgeNameVal);

            // Fetched dateTime values are called to be displayed in the View.
            dateEdit.setText(date);
        }

        // Action code when Save button is clicked.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    long result = saveRecord();

                    // A result of 0 or less, including the 0 returned when a rename fails or the
                    // new code's report already exists, counts as not saved.
                    if (result <= 0) {
                        Toast.makeText(InitialDetails_new_edit.this, "Data Not Saved!", Toast.LENGTH_LONG).show();
                    } else if (result > 0) {
                        Toast.makeText(InitialDetails_new_edit.this, "Data Saved Successfully!!!", Toast.LENGTH_LONG).show();
                        Intent observationDetail = new Intent(InitialDetails_new_edit.this, Observation_List.class);
                        // bridgeId and date hold the values just saved by saveRecord.
                        observationDetail.putExtra("bridge_code", bridgeId);
                        observationDetail.putExtra("dbname", dbName);
                        observationDetail.putExtra("date", date);
                        InitialDetails_new_edit.this.startActivity(observationDetail);
                    }
                } else {
                    Toast.makeText(InitialDetails_new_edit.this, "Some fields are missing", Toast.LENGTH_LONG).show();
                }

            }
        });

        dateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validation runs again on each change so the required-field state follows the
                // text.
                Validation.validateRequired(dateEdit);
            }
        });
    }

    // This method loads the Districts and its corresponding abbreviations to the spinner.
    private void loadDistricts() {
        internalDb = new InternalDatabase(getApplicationContext());
        ArrayList<DistrictAbbrModel> fetchDistricts = internalDb.getAllDistricts();

        if (fetchDistricts.size() > 0) {
            for (int i = 0; i < fetchDistricts.size(); i++) {
                String districtName = (fetchDistricts.get(i).getName());
                String displayName = districtName+" ("+(fetchDistricts.get(i).getAbbreviation())+")";

                // The "Choose Any" entry is left out of the list.
                if (!districtName.equals("Choose Any"))
                    districtList.add(displayName);
            }
        }

        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, districtList);
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(districtAdapter);
    }

    // This is called in the OnCreate method and binds view variable using findViewById method.
    public void bindViews() {
        districtSpinner = (Spinner) findViewById(R.id.district);
        // The district cannot be changed here; it comes from the stored bridge code.
        districtSpinner.setEnabled(false);
        bridgeCodeEdit = (EditText) findViewById(R.id.bridge_code);
        bridgeNameEdit = (EditText) findViewById(R.id.bridge_name);
        dateEdit = (EditText) findViewById(R.id.date);
        saveButton = (Button) findViewById(R.id.save);
        saveButton.setText("CONTINUE");
    }

    // This method is called when save button is clicked.
    public long saveRecord() {
        bridgeId = bridgeCodeEdit.getText().toString();
        // Prefixes the district code; NO-BRIDGE-ID is used when no bridge code is given.
        if(bridgeId.equals("")){
            bridgeId = districtCode+"-NO-BRIDGE-ID";
        }else bridgeId = districtCode+"-"+bridgeId;

        date = dateEdit.getText().toString();
        String bridgeName = bridgeNameEdit.getText().toString();

        // When an user updates the bar code and bar code is not same as previous barcode.
        if (!bridgeId.equals(previousBridgeCode)) {
            // The folder name is split on underscores and only the bridge code part is swapped.
            // Other names need at least three parts, and names starting with U need at least four.
            String[] dbNameParts = dbName.split("_");
            String newFolderName;

            // Code for Usual Bridge Db Naming.
            if(!dbNameParts[0].equals("U")){
                String nameSuffix = "_"+dbNameParts[1]+"_"+dbNameParts[2];
                newFolderName = bridgeId+nameSuffix;
            }// Code for U_ saving db name.
            else {
                String nameSuffix = "_"+dbNameParts[2]+"_"+dbNameParts[3];
                newFolderName = "U_"+bridgeId+nameSuffix;
            }

            // Checks whether there is already same bar code available; if so, the save is refused.
            if (!new File(bsmFolderPath + newFolderName + "/", newFolderName + ".db").exists()) {
                // When the observation table has rows, their bridge code is updated before the folder & database are renamed.
                if (controller.countRows("construction_observation_detail") > 0) {

                    // Single quotes in the old code are doubled so the value stays one SQL string
                    // literal; for example O'B becomes O''B.
                    if (controller.updateBridgeCode("construction_observation_detail", bridgeId,"bridge_code='"+previousBridgeCode.replace("'", "''")+"'")) {
                        if (renameFolder(dbName, newFolderName)){
                            dbName = newFolderName;
                        }else {
                            // The observation rows take their previous code back.
                            ContentValues previousCode = new ContentValues();
                            previousCode.put("bridge_code", previousBridgeCode);
                            SQLiteDatabase liteData = controller.getWritableDatabase();
                            liteData.update("construction_observation_detail", previousCode, "bridge_code=?", new String[]{bridgeId});
                            liteData.close();
                            return 0;
                        }
                    } else return 0;
                } else if (!renameFolder(dbName, newFolderName))
                    return 0;
                else dbName = newFolderName;
            } else return 0;
            // A later save in this screen compares against the code now stored.
            previousBridgeCode = bridgeId;
        }


        // Updates the Initial Details and copies the database to its folder.
        controller = new SqliteController(getApplicationContext(), "bridge_site_db.db");
        long result;

        model = new Initial_details_Model();
        model.iniId = rowNumber;
        model.bridgeCode = bridgeId;
        model.date = date;
        model.formId = formId;
        model.bridgeName = bridgeName;
        result = controller.updateInitialDetails(model);
        // The copy runs after the update so the folder copy holds the new row, and it goes to the
        // renamed folder when dbName changed. Copy errors are only printed and do not change the
        // returned value.
        copyDatabaseToFolder();
        return result;
    }

    // Public class Date Picker Fragment.
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            // The time is taken when a date is picked, not from the picker.
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            // DatePicker months run from 0 to 11, so 1 is added to get 1 to 12.
            month = month + 1;

            // Sets Date picker to the dateEdit view.
            if ((month <= 9) && (day > 9)) {
                InitialDetails_new_edit.month = "0" + month;
                dateEdit.setText(InitialDetails_new_edit.month + "-" + day + "-" + year + " " + (padTwoDigits(hour)) + ":" + (padTwoDigits(minute)));
            } else if ((day <= 9) && (month > 9)) {
                InitialDetails_new_edit.day = "0" + day;
                dateEdit.setText(month + "-" + InitialDetails_new_edit.day + "-" + year + " " + (padTwoDigits(hour)) + ":" + (padTwoDigits(minute)));
            } else if ((month <= 9) && (day <= 9)) {
                InitialDetails_new_edit.month = "0" + month;
                InitialDetails_new_edit.day = "0" + day;
                dateEdit.setText(InitialDetails_new_edit.month + "-" + InitialDetails_new_edit.day + "-" + year + " " + (padTwoDigits(hour)) + ":" + (padTwoDigits(minute)));
            } else
                dateEdit.setText(month + "-" + day + "-" + year + " " + (padTwoDigits(hour)) + ":" + (padTwoDigits(minute)));
        }
    }

    /**
     * For example 7 gives "07" and 12 gives "12".
     */
    private static String padTwoDigits(int n) {
        if (n >= 10) {
            return String.valueOf(n);
        }
        return "0"+ String.valueOf(n);
    }

    // This method is called in the menu.
    @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Actions on menu selection can be coded in this.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_search) {
            Intent intent=new Intent(getApplicationContext(),NewHome.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Renames the bridge folder and the database inside it; the folder is renamed back if the database rename fails.
    public boolean renameFolder(String oldName, String newName) {

        File from = new File(bsmFolderPath + oldName);
        File to = new File(bsmFolderPath + newName);
        boolean success = false;
        // When the old folder is missing, success stays false and nothing is moved.
        if (from.exists())
            success = from.renameTo(to);
        // The database file still carries the old name inside the renamed folder. If renaming it
        // fails, the folder is moved back so dbName still points at a real folder.
        if (success) {
            File dbFrom = new File(bsmFolderPath + newName + "/", oldName + ".db");
            File dbTo = new File(bsmFolderPath + newName + "/", newName + ".db");
            if (to.exists()) {
                success = dbFrom.renameTo(dbTo);
                if (!success)
                    if (to.exists()) {
                        to.renameTo(from);
                        success = false;
                    }
            }
        }
        return success;
    }

}
