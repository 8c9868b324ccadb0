/*
 * Lets the user change the date of an existing initial-details record, while the bridge code,
 * bridge name and district are shown but cannot be edited. onCreate reads the stored records
 * through SqliteController. It fills the three spinners from InternalDatabase lookups keyed on the
 * first two characters of the stored bridge code, then selects the stored values. The static
 * DatePickerFragment writes a formatted date and time into the static date field. Continue
 * validates that field, writes the record back through saveDetails (which also copies the database
 * file to external storage), and on success opens the next screen chosen by the "direction" extra.
 */
package np.com.softwel.bridge_site_monitoring;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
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

public class Initial_details_edit extends CommonActivity {
    int status = 0;
    ArrayList<String> pendingItems= new ArrayList<String>();
    /**
     * Static so the nested static DatePickerFragment can write the picked date into it. It holds
     * the view of the most recently created instance of this activity.
     */
    static EditText dateEdit;
    Spinner bridgeNameSpinner, bridgeCodeSpinner, districtSpinner;
    Button saveButton;
    SqliteController sqliteController;
    Initial_details_Model detailsModel;
    int recordId;
    /**
     * Static because only the static DatePickerFragment sets them: they hold the clock time at the
     * moment a date is picked.
     */
    private static int hour, minute;
    private static String monthText, dayText;
    ArrayList<String> districtNames = new ArrayList<>();
    ArrayList<String> bridgeCodes = new ArrayList<>();

    /**
     * Both come from the launching Intent. dbName names the external backup folder and file and is
     * passed on. direction selects the next screen after saving.
     */
    String dbName = "", direction="";
    /**
     * Set from the stored record in onCreate and passed on to the next screen as "form_no".
     */
    String formNo;
    int selectedIndex = 0;
    String districtName = "";
    String bridgeCode = "";
    String bridgeName = "";
    String date = "";

    InternalDatabase internalDatabase;


    /**
     * Pads to two characters, so 7 becomes "07" and 12 stays "12". The picker uses it for the hour
     * and minute.
     */
    private static String formatTwoDigits(int number){
        if(number >= 10){
            return String.valueOf(number);
        }
        else{
            return "0"+String.valueOf(number);
        }
    }
    /**
     * Gates saving. The same check also runs on every text change through the TextWatcher set up
     * in onCreate.
     */
    private boolean validateDate() {

        return Validation.validateRequired(dateEdit);

    }
    /**
     * Copies the app's bridge_site_db.db file byte for byte to BSM/<dbName>/<dbName>.db on
     * external storage. An existing backup at that path is overwritten.
     */
    private void copyDatabaseToSdCard(){

        File reportFolder = new File(Environment.getExternalStorageDirectory(), "BSM/"+dbName);
        // The folder must exist before FileOutputStream can create the backup file inside it.
        reportFolder.mkdirs();

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String inputFileName="bridge_site_db.db";
        String backupDBPath = dbName+".db";
        File currentDB = new File(data, "/data/np.com.softwel.bridge_site_monitoring/databases/"+inputFileName);
        File backupDB = new File(sd + "/BSM/"+dbName+"/", backupDBPath);


        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            // Transfers the full source size in one call, starting at position 0 of the
            // destination.
            dst.transferFrom(src, 0, src.size());


        } catch (IOException e) {
            // A failed copy is only logged, so saveDetails still returns the database result and
            // the caller never learns of it.
            e.printStackTrace();
        }
    }
    /**
     * Fills districtSpinner with every district name except the "Choose Any" entry. It must run
     * before onCreate searches this spinner for the stored district's name.
     */
    private void loadDistricts(){
        internalDatabase = new InternalDatabase(getApplicationContext());
        ArrayList<DistrictAbbrModel> models = internalDatabase.getAllDistricts();
        if (models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                String name = models.get(i).getName();
                if(!name.equals("Choose Any")) {
                    districtNames.add(name);
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, districtNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(adapter);
    }

    /**
     * Rebuilds the model from the current spinner selections and date text, then updates the row
     * identified by recordId and formNo. The returned count decides success in the Continue
     * handler: above 0 means saved. It also sets the bridgeCode and date fields that the handler
     * later puts into the next screen's Intent, so it must run first.
     */
    public long saveDetails(){
        bridgeCode = bridgeCodeSpinner.getSelectedItem().toString();
        bridgeName = bridgeNameSpinner.getSelectedItem().toString();
        date = dateEdit.getText().toString();

        sqliteController = new SqliteController(getApplicationContext(), "bridge_site_db.db");
        detailsModel = new Initial_details_Model();
        // recordId and formNo hold whatever onCreate read last, so the update targets that record.
        detailsModel.iniId = recordId;
        detailsModel.bridgeCode = bridgeCode;
        detailsModel.bridgeName = bridgeName;
        detailsModel.date = date;
        detailsModel.formId = formNo;

        long dataSaved = sqliteController.updateInitialDetails(detailsModel);
        // The backup runs after every update attempt, including one that returned 0.
        copyDatabaseToSdCard();
        return dataSaved;
    }

    /**
     * Asks for confirmation before leaving. "Yes" starts NewHome, and "No" closes the dialog and
     * leaves this screen as it is.
     */
    @Override
    public void onBackPressed(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Warning!!");  // Setting the title of the alert
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setMessage("Are you sure you want to go to Home Page?"); // Setting the message to display in the alert
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {

                // When the user clicks yes the home page is opened

                Intent i = new Intent(getApplicationContext(), NewHome.class);
                startActivity(i);
            }
        }); // End of onClick events of yes button

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When clicked on No button then only dismiss.
                dialog.dismiss();

            }
        }); // End of onClick events of no button

        builder.show(); // It is used to display the alert

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_edit);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Keeps the keyboard hidden on entry, since the only editable field is the date.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");
        direction = intent.getStringExtra("direction");

        dateEdit = (EditText) findViewById(R.id.date);
        bridgeCodeSpinner = (Spinner)findViewById(R.id.bridge_code);
        // The bridge and district spinners only display stored values. Only the date can be
        // changed.
        bridgeCodeSpinner.setEnabled(false);
        districtSpinner = (Spinner)findViewById(R.id.district);
        districtSpinner.setEnabled(false);
        districtSpinner.setEnabled(false);
        bridgeNameSpinner = (Spinner)findViewById(R.id.bridge_name);
        bridgeNameSpinner.setEnabled(false);
        // Districts are loaded first so that districtSpinner has items before the selection loop
        // below runs.
        loadDistricts();
        sqliteController = new SqliteController(getApplicationContext());

        internalDatabase = new InternalDatabase(getApplicationContext());
        ArrayList<Initial_details_Model> initialDetailsModels = sqliteController.getInitialDetails();
        // Each pass replaces the spinner adapters, the selections, recordId and formNo. With
        // several stored records, the last one determines what is shown and what saveDetails
        // updates.
        for(int i = 0; i < initialDetailsModels.size(); i++){
            recordId = initialDetailsModels.get(i).getIniId();
            formNo = initialDetailsModels.get(i).getFormId();

            String storedBridgeCode = initialDetailsModels.get(i).getBridgeCode();
            String storedDate = initialDetailsModels.get(i).getDate();
            String bName = initialDetailsModels.get(i).getBridgeName();
            //Bridge code Spinner
            ArrayList<String> bridgeCodeName = new ArrayList<String>();
            bridgeCodeName.clear();
            ArrayList<Bridge_code_Model> brModels = new ArrayList<Bridge_code_Model>();
            // The first two characters of the stored code act as the district abbreviation. For
            // example, a code beginning "KA" lists all bridges whose code starts with "KA". The
            // stored code must have at least two characters.
            String dCode = storedBridgeCode.substring(0,2);
            brModels = internalDatabase.searchBridgesByCodePrefix(dCode);
            if(brModels.size() > 0 ) {

                for (int j = 0; j < brModels.size(); j++) {
                    String bridgeCode = brModels.get(j).getBridgeCode();
                    bridgeCodeName.add(bridgeCode);
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, bridgeCodeName);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bridgeCodeSpinner.setAdapter(adapter);
            // Selects the entry equal to the stored code. If nothing matches, the spinner keeps
            // its first item, and that item is what saveDetails will store.
            for(int j = 0; j < bridgeCodeSpinner.getCount(); j++){
                if(bridgeCodeSpinner.getItemAtPosition(j).toString().equals(storedBridgeCode)){
                    bridgeCodeSpinner.setSelection(j);
                }
            }

            //Bridge name Spinner

            ArrayList<String> bridgeNameList = new ArrayList<String>();
            ArrayList<Bridge_code_Model> bnModels = new ArrayList<Bridge_code_Model>();
            // Names come from a separate lookup on the same prefix. They are matched by text
            // against the stored name, not by position against the code list.
            bnModels = internalDatabase.searchBridgeNamesByCodePrefix(dCode);
            if(bnModels.size() > 0 ) {

                for (int j = 0; j < bnModels.size(); j++) {
                    String brName = bnModels.get(j).getBridgeName();
                    bridgeNameList.add(brName);
                }
            }

            ArrayAdapter<String> adapterBName = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, bridgeNameList);
            adapterBName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bridgeNameSpinner.setAdapter(adapterBName);
            for(int j = 0; j < bridgeNameSpinner.getCount(); j++){
                if(bridgeNameSpinner.getItemAtPosition(j).toString().equals(bName)){
                    bridgeNameSpinner.setSelection(j);
                }
            }


            String districtCode = storedBridgeCode.substring(0, 2);
            ArrayList<DistrictAbbrModel> districtModels = internalDatabase.getDistrictNamesByAbbr(districtCode);
            // Takes the first district returned for the abbreviation, so the lookup must return at
            // least one row.
            districtName = districtModels.get(0).getName();

            for (int j = 0; j<districtSpinner.getCount(); j++){
                if(districtSpinner.getItemAtPosition(j).equals(districtName)){
                    districtSpinner.setSelection(j);

                }
            }
            // Shows the stored date text as it is. Editing it triggers the validation watcher
            // below.
            dateEdit.setText(storedDate);

        }

        //End of bridge name spinner data setter


        dateEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                Validation.validateRequired(dateEdit);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        //Continue Button
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setText("Continue");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved unless the date field passes the required check. Otherwise a
                // "Some fields are missing" toast is shown.
                if(validateDate()){
                    long dataSaved = saveDetails();
                    if (dataSaved <= 0) {
                        Toast.makeText(Initial_details_edit.this, "Data Not Saved!", Toast.LENGTH_LONG).show();
                    }
                    else if(dataSaved > 0){
                        // "event" opens EventsRecording. "cons" and any other value open
                        // Observation_List. Every branch passes the same five extras, including
                        // bridgeCode and date as saveDetails set them.
                        switch (direction){
                            case "cons":
                                Intent consIntent = new Intent(Initial_details_edit.this, Observation_List.class);
                                consIntent.putExtra("dbname", dbName);
                                consIntent.putExtra("form_no", formNo);
                                consIntent.putExtra("bridge_code", bridgeCode);
                                consIntent.putExtra("date",date);
                                consIntent.putExtra("direction",direction);
                                startActivity(consIntent);

                                break;
                            case "event":
                                Intent eventIntent = new Intent(Initial_details_edit.this, EventsRecording.class);
                                eventIntent.putExtra("dbname", dbName);
                                eventIntent.putExtra("form_no", formNo);
                                eventIntent.putExtra("bridge_code", bridgeCode);
                                eventIntent.putExtra("date",date);
                                eventIntent.putExtra("direction",direction);
                                startActivity(eventIntent);

                                break;
                            default:
                                Intent defaultIntent = new Intent(Initial_details_edit.this, Observation_List.class);
                                defaultIntent.putExtra("dbname", dbName);
                                defaultIntent.putExtra("form_no", formNo);
                                defaultIntent.putExtra("bridge_code", bridgeCode);
                                defaultIntent.putExtra("date",date);
                                defaultIntent.putExtra("direction",direction);
                                startActivity(defaultIntent);

                                break;
                        }
                    }
                }
                else{
                    Toast.makeText(Initial_details_edit.this, "Some fields are missing", Toast.LENGTH_LONG).show();
                }
            }
        });
    }




    /**
     * The date picker dialog. It opens on today's date and writes its result into the shared
     * static dateEdit.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();


            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * DatePicker months start at 0, so 1 is added. Month and day below 10 get a leading zero,
         * giving "MM-DD-YYYY HH:mm". For example, month 2 and day 5 become "03-05-" followed by
         * the year, a space and the current time such as "09:07".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();

            // The time is the clock time when the date is chosen. The picker itself supplies no
            // time.
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
            int newMonth = month + 1;
            // The four branches cover each combination of a one-digit or two-digit month and day,
            // padding only the parts that need it.
            if(newMonth <= 9 && day > 9){
                monthText = "0" + newMonth;
                dateEdit.setText(monthText+"-"+day+"-"+year + " " + formatTwoDigits(hour)+":"+formatTwoDigits(minute));
            }
            else if(day <= 9 && newMonth > 9){
                dayText = "0"+day;
                dateEdit.setText(newMonth+"-"+dayText+"-"+year + " " + formatTwoDigits(hour)+":"+formatTwoDigits(minute));
            }
            else if(newMonth <= 9 && day <= 9){
                monthText = "0"+newMonth;
                dayText = "0"+day;
                dateEdit.setText(monthText+"-"+dayText+"-"+year + " " + formatTwoDigits(hour)+":"+formatTwoDigits(minute));
            }
            else {
                dateEdit.setText(newMonth + "-" + day + "-" + year + " " + formatTwoDigits(hour)+":"+formatTwoDigits(minute));
            }
        }

    }




    /**
     * Inflates the home menu into the action bar. Its items are handled in onOptionsItemSelected.
     */
    @SuppressLint({ "NewApi", "NewApi", "NewApi" })
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        getActionBar();
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item and the up arrow both start NewHome without the back-press confirmation
        // dialog. Other items fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent i = new Intent(getApplicationContext(), NewHome.class);
                startActivity(i);
                return true;
            case android.R.id.home:
                Intent i2 = new Intent(getApplicationContext(), NewHome.class);
                startActivity(i2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
