/*
 * Collects the opening details of a bridge site report (bridge code, bridge name, district and
 * date) and hands them to the next form. On save, it writes one initial-details row to the working
 * database, stores the current user's credentials, and copies the database file to external
 * storage. The screen then opens the construction or event form, chosen by the "direction" extra.
 * Bridges can be picked from district-filtered spinners or from a GPS search. In that search, a
 * button starts location updates, the first fix accurate to 15 m or better triggers a distance
 * search, and a dialog offers the four nearest bridges. Three spinner listeners keep district,
 * code and name in step, and the shared bridge_codes list and selection_on flag steer what each
 * listener reloads.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Initial_details extends CommonActivity {

	/**
	 * Path checked in onCreate to decide whether the working report tables need emptying before a
	 * new report starts.
	 */
	private static String dbPath = Environment.getDataDirectory()
			+ "/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";

	Spinner district_Spinner;
	TextView accuracy_tv;
	double accuracy;
	SqliteController controller;
	InternalDatabase internalDB;
	Initial_details_Model model;
	Long tsLong;
	String dbName;
	/** "<imei>_<millis>[_E|_O]" as built in onCreate; each save names the report from it anew. */
	String baseDbName;
	Button save_btn;
	/**
	 * Static so the static DatePickerFragment can write the picked date into it. It is assigned in
	 * onCreate.
	 */
	static EditText date_editTxt;
	ArrayList<Bridge_code_Model> nearbyBridges;
	Spinner bridge_name_spinner;
	/**
	 * Scratch values for DatePickerFragment.onDateSet, which is static and so can only reach
	 * static fields.
	 */
	private static String dayText, monthText;
	private static int currentHour;
	private static int currentMinute;
	
	RadioGroup rgp;
	RadioButton rbtn1, rbtn2, rbtn3, rbtn4;
	String selectedDistrict;
	String selectedBridgeText;
	String username, password;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String imei = "";
	protected LocationManager locationManager;
	Spinner bridge_code_spinner;
	ArrayList<String> bridge_codes = new ArrayList<String>();
	ArrayList<String> bridge_name = new ArrayList<String>();
	ArrayList<String> district_list = new ArrayList<String>();
	ArrayList<String> local_db_bridge_names = new ArrayList<String>();
	
	double longitude = 0.0;
	double latitude = 0.0;
	ProgressDialog progressDialog;

	String selectedBridge = "";
	String date = "";
	String selectedBname = "";
	
	/**
	 * Two-character prefix of the chosen district's bridge codes. The district listener sets it,
	 * and loadBridgeNames filters by it.
	 */
	String districtAbbr = "00";
	/**
	 * Codes shown in the nearby-bridge dialog, in the order of their radio buttons, rebuilt on
	 * each search.
	 */
	ArrayList<String> tempArray = new ArrayList<String>();
	ArrayList<Double> resultDistance = new ArrayList<Double>();
	ArrayList<Double> disxt = new ArrayList<Double>();
	ArrayList<String> resultCode = new ArrayList<String>();
	ArrayList<String> resultName = new ArrayList<String>();
	
	String direction = "";
	MyLocationListener locationListener = new MyLocationListener();

	ArrayList<String> house_codes_list = new ArrayList<String>();
	int count = 0;
	/**
	 * 0 means a district change lists that district's bridges. 1 means the change came from the
	 * nearby-bridge dialog, so all bridges are listed and checkedBridgeCode is selected, after
	 * which the flag returns to 0.
	 */
	int selection_on = 0;
	/**
	 * Code picked in the nearby-bridge dialog, taken from the radio button text.
	 */
	String checkedBridgeCode = "";
	
	final Context context = this;
	/**
	 * Appended to baseDbName to form the saved formId. onCreate sets it to 9, so a base of
	 * "123_5000_E" gives formId "123_5000_E_9".
	 */
	int dbNameSuffix = 0;
	Button locationBtn;
	
	private boolean validateDate() {
		return Validation.validateRequired(date_editTxt);
	}

	/**
	 * Copies the whole database file to BSM/<dbName>/<dbName>.db on external storage, creating the
	 * folder first. It relies on saveInitialDetails having already set dbName to
	 * "<bridgeCode>_<baseDbName>". An IOException is only printed, so the save still reports
	 * success.
	 */
	private void backupDatabaseFile() {
		
		// Create the folder BSM/<dbName> on external storage
		String folderName = dbName;
		File folder = new File(Environment.getExternalStorageDirectory(), "BSM/" + folderName);
		folder.mkdirs(); // create folder

		// database path
		File dbFile = new File(Environment.getDataDirectory(), "/data/"
				+ "np.com.softwel.bridge_site_monitoring" + "/databases/"
				+ "bridge_site_db.db");

		File extStore = Environment.getExternalStorageDirectory();
		String path = extStore.getAbsolutePath();
		String outFileName = dbName + ".db";

		// database copy
		File dir = new File(path + "/BSM/" + folderName + "/");
		File newFile = new File(dir, outFileName);
		FileChannel src;
		try {
			src = new FileInputStream(dbFile).getChannel();
			FileChannel dst = new FileOutputStream(newFile).getChannel();
			// transferFrom copies src.size() bytes starting at destination position 0, so the copy
			// matches the source length at the time of the call.
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends every known bridge code to bridge_codes and binds the list to the code spinner. The
	 * list is not cleared here, so callers clear it first when they want only these codes.
	 */
	private void loadAllBridges() {
		internalDB = new InternalDatabase(getApplicationContext());
		ArrayList<Bridge_code_Model> bridgeCodeList = internalDB.getAllBridges();
		
		if (bridgeCodeList.size() > 0) {
			for (int i = 0; i < bridgeCodeList.size(); i++) {
				String bc = bridgeCodeList.get(i).getBridgeCode();
				bridge_codes.add(bc);
			}
		}

		ArrayAdapter<String> bridge_code_dataAdapter = new ArrayAdapter<String>(
				Initial_details.this, android.R.layout.simple_spinner_item,
				bridge_codes);
		bridge_code_dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bridge_code_spinner.setAdapter(bridge_code_dataAdapter);

	}
	
	/**
	 * Appends the codes held in nearbyBridges to bridge_codes and binds them to the code spinner.
	 * nearbyBridges is filled by the district listener with the bridges whose code starts with the
	 * district abbreviation, and that listener clears bridge_codes before calling.
	 */
	private void loadNearbyBridges() {
		
		if (nearbyBridges.size() > 0) {
			for (int i = 0; i < nearbyBridges.size(); i++) {
				String bc = nearbyBridges.get(i).getBridgeCode();
				String bridge_name = nearbyBridges.get(i).getBridgeName();
				bridge_codes.add(bc);

			}
		}

		ArrayAdapter<String> bridge_code_dataAdapter = new ArrayAdapter<String>(
				Initial_details.this, android.R.layout.simple_spinner_item,
				bridge_codes);
		bridge_code_dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bridge_code_spinner.setAdapter(bridge_code_dataAdapter);

	}
	
	/**
	 * Fills the name spinner with the names of bridges whose code starts with districtAbbr. It
	 * uses a fresh local list, so each district change replaces the names rather than adding to
	 * them.
	 */
	private void loadBridgeNames() {

		ArrayList<Bridge_code_Model> bridgeCodeList = internalDB
				.searchBridgeNamesByCodePrefix(districtAbbr);

		ArrayList<String> bridge_name = new ArrayList<String>();

		if (bridgeCodeList.size() > 0) {
			for (int i = 0; i < bridgeCodeList.size(); i++) {
				String bn = bridgeCodeList.get(i).getBridgeName();
				bridge_name.add(bn);

			}
		}

		ArrayAdapter<String> bridge_name_dataAdapter = new ArrayAdapter<String>(
				Initial_details.this, android.R.layout.simple_spinner_item,
				bridge_name);
		bridge_name_dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bridge_name_spinner.setAdapter(bridge_name_dataAdapter);

	}
	
	/**
	 * Rebuilds the district spinner from the districts table, leaving out the "Choose Any" entry.
	 * The spinner and its listener then start again from the first real district.
	 */
	private void loadAllDistricts() {
		district_list.clear();
		internalDB = new InternalDatabase(getApplicationContext());
		ArrayList<DistrictAbbrModel> districts = internalDB.getAllDistricts();
		if (districts.size() > 0) {
			for (int i = 0; i < districts.size(); i++) {
				String district_name = districts.get(i).getName();
				if (!district_name.equals("Choose Any")) {
					district_list.add(district_name);
				}
				

			}
		}

		ArrayAdapter<String> district_dataAdapter = new ArrayAdapter<String>(
				Initial_details.this, android.R.layout.simple_spinner_item,
				district_list);
		district_dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		district_Spinner.setAdapter(district_dataAdapter);

	}
	
	/**
	 * Used after the nearby-bridge dialog: it lists all bridges in the code spinner and selects
	 * the one whose text equals checkedBridgeCode. When no item matches, the spinner keeps its
	 * default first item.
	 */
	private void selectBridge() {

		Initial_details.this.bridge_code_spinner.setAdapter(null);
		loadAllBridges();

		// set bridge code in spinner

		for (int i = 0; i < Initial_details.this.bridge_code_spinner
				.getCount(); i++) {

			if (bridge_code_spinner.getItemAtPosition(i).toString()
					.equals(checkedBridgeCode)) {
				bridge_code_spinner.setSelection(i);
			}
		}
	}
	
	/**
	 * Shows a blocking progress dialog while the GPS search runs. The dialog stays up after the
	 * task ends, because it is dismissed by showNearbyBridges or onProviderDisabled, or by its
	 * Cancel button.
	 */
	@SuppressLint("StaticFieldLeak")
	private  class LoadBridge extends AsyncTask<Void, Void, Void> {
		 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            progressDialog.setMessage("Searching nearby bridges...");
		    progressDialog.setCancelable(false);
		    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL",
			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel also stops location updates, so a later fix cannot open the
						// bridge dialog after the user has given up.
						if (locationManager != null) {
							locationManager.removeUpdates(locationListener);
						}
						dialog.cancel();
					}
			});
            progressDialog.show();
        }

		@Override
		protected Void doInBackground(Void... arg0) {
			// requestLocationUpdates with a listener needs a thread with a Looper, which the
			// AsyncTask worker thread lacks, so the request is posted to the UI thread.
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestLocation();
                    
                }
            });
			return null;
		}
			
	      @Override
	        protected void onPostExecute(final Void result) {
	        
	      }
	}
	
	/**
	 * Builds the initial-details row from the current spinner and date values and replaces the
	 * table's single row with it. It then renames dbName to "<bridgeCode>_<baseDbName>", resets
	 * the stored user to the current one, and backs up the database. For example, code "AB01" with
	 * base "123_5000_E" gives dbName "AB01_123_5000_E". The returned row id is what the save
	 * button tests, and a value of 0 or less counts as failure. Both spinners must have a selected
	 * item.
	 */
	public long saveInitialDetails() {
		
		selectedBridge = bridge_code_spinner.getSelectedItem().toString();
		date = date_editTxt.getText().toString();
		String bridgeName = bridge_name_spinner.getSelectedItem().toString();
		
		controller = new SqliteController(getApplicationContext(),
				"bridge_site_db.db");
		
			model = new Initial_details_Model();
			model.bridgeCode = selectedBridge;
			model.date = date;
			model.formId = baseDbName + "_" + dbNameSuffix;
			model.bridgeName = bridgeName;
			model.observerName = username;
			model.imei = imei;
			// A second save (after returning or a failed insert) replaces the report's one row.
			controller.clearInitialDetails();
			long id = controller.insertInitialDetails(model);
			
			// Rebuilt from baseDbName each time, so repeated saves never stack bridge codes. The
			// backup below depends on this value.
			dbName = selectedBridge + "_" + baseDbName;
			
			// clear and insert current user details to SQLite database
			internalDB = new InternalDatabase(getApplicationContext());
			// Only one user row is kept: the previous one is deleted before the current username
			// and password are inserted.
			internalDB.clearUserDetails();
			UserDetailModel udm = new UserDetailModel();
			udm.username = username;
			udm.password = password;
			internalDB.insertUser(udm);
			backupDatabaseFile();
			return id;
		

	}
	
	/**
	 * Asks before leaving. "Yes" opens NewHome directly instead of calling the default back
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning!!");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("Are you sure you want to go to Home Page?");
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(getApplicationContext(),
								NewHome.class);
						startActivity(intent);
						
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
	
	/**
	 * Date dialog that opens on today's date and writes the choice into date_editTxt as MM-dd-yyyy
	 * HH:mm. The time part is the current time, not a picked one.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			Calendar calendar = Calendar.getInstance();
			currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			currentMinute = calendar.get(Calendar.MINUTE);
			// DatePickerDialog reports months from 0, so 1 is added. The branches then zero-pad
			// month and day below 10. For example, month index 2 and day 5 give "03-05-" followed
			// by the year and the current time, such as "09:07".
			month += 1;
			if (month <= 9 && day > 9) {
				monthText = "0" + month;
				date_editTxt.setText(monthText + "-" + day + "-" + year + " "
						+ twoDigits(currentHour) + ":" + twoDigits(currentMinute));
			} else if (day <= 9 && month > 9) {
				dayText = "0" + day;
				date_editTxt.setText(month + "-" + dayText + "-" + year + " "
						+ twoDigits(currentHour) + ":" + twoDigits(currentMinute));
			} else if (month <= 9 && day <= 9) {
				monthText = "0" + month;
				dayText = "0" + day;
				date_editTxt.setText(monthText + "-" + dayText + "-" + year + " "
						+ twoDigits(currentHour) + ":" + twoDigits(currentMinute));
			} else {
				date_editTxt.setText(month + "-" + day + "-" + year + " "
						+ twoDigits(currentHour) + ":" + twoDigits(currentMinute));
			}

		}
		
	}

	/**
	 * Pads values from 0 to 9 with a leading zero, so 7 becomes "07" and 12 stays "12". It is used
	 * for hours and minutes, which are never negative.
	 */
	private static String twoDigits(int n) {
		if (n >= 10) {
			return String.valueOf(n);
		} else {
			return "0" + String.valueOf(n);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		setContentView(R.layout.activity_main);

		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Fixed suffix for formId. See the dbNameSuffix field.
		dbNameSuffix = 9;
		
		// get user details
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		// Read under the key "imie" exactly as spelled; it must match the key the writer used.
		imei = prefs.getString("imie", "");
		direction = getIntent().getStringExtra("direction");

		// Sets the type suffix that ends the report name: "" for construction and by default, "_O"
		// for "ohs" and "_E" for "event". The "direction" extra must be present, because switching
		// on a null String throws NullPointerException.
		switch (direction) {
		case "cons":
			dbName = "";
			break;
		case "ohs":
			dbName = "_O";
			break;
		case "event":
			dbName = "_E";
			break;
		default:
			dbName = "";
			break;
		}

		// clear old sqlite database if exists
		controller = new SqliteController(getApplicationContext(),
				"bridge_site_db.db");

		// Empties the observation, file, initial-details and event tables of the working database,
		// so the new report starts without rows from an earlier one.
		if (controller.databaseExists(dbPath)) {
			controller.clearObservations();
			controller.clearFiles();
			controller.clearInitialDetails();
			controller.clearEvents();
		}
		

		progressDialog = new ProgressDialog(this);
		
		date_editTxt = (EditText) findViewById(R.id.date);
		// set current date and time
		
		String currentDate = new SimpleDateFormat("yyyy-MM-dd\tHH:mm").format(new Date());
		// Initial text uses the yyyy-MM-dd, tab, HH:mm pattern. A date picked through
		// DatePickerFragment replaces it with MM-dd-yyyy HH:mm.
		date_editTxt.setText(currentDate);

		bridge_code_spinner = (Spinner) findViewById(R.id.bridge_code);
		district_Spinner = (Spinner) findViewById(R.id.district);
		bridge_name_spinner = (Spinner) findViewById(R.id.bridge_name);
		locationBtn = (Button) findViewById(R.id.get_location);
		
		locationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Find nearby bridges
				locationBtn.setBackgroundResource(R.drawable.gps2);
				// get total bridge count
				int rowCount = new InternalDatabase(getApplicationContext()).getBridgeList().size();
				// Starts the GPS search only when the bridge table has rows, since a search over
				// an empty table could not offer anything.
				if (rowCount > 0) {
					new LoadBridge().execute();
				} else {
					Toast.makeText(Initial_details.this, "No Bridge Data",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		loadAllDistricts();
		loadAllBridges();
		
		district_Spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						
						// Selecting a district resolves its abbreviation and reloads the code and
						// name spinners. The first matching abbreviation row is used, so at least
						// one must exist for each listed district.
						selectedDistrict = district_Spinner.getSelectedItem().toString();

						if (!selectedDistrict.equals("Choose Any")) {
							// get District abbr from district table
							internalDB = new InternalDatabase(getApplicationContext());
							ArrayList<DistrictAbbrModel>  districtAbbrs = internalDB.getDistrictAbbrByName(selectedDistrict);
							districtAbbr = districtAbbrs.get(0).getAbbreviation();
							nearbyBridges = internalDB.searchBridgesByCodePrefix(districtAbbr);
							// Clearing here is needed because both loaders below append to
							// bridge_codes.
							bridge_codes.clear();
							// clear old records if exists
							bridge_code_spinner.setAdapter(null);
							
							// After the nearby-bridge dialog (selection_on 1), all bridges are
							// listed so the dialog's choice can be selected, and the flag is
							// reset. Otherwise only this district's bridges are listed.
							if (selection_on == 0) {
								loadNearbyBridges();
							}else if (selection_on == 1) {
								selectBridge();
								selection_on = 0;
							}

							loadBridgeNames();
						} else if (selectedDistrict.equals("Choose Any")){
							bridge_codes.clear();
							loadAllBridges();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		bridge_code_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {

						// Keeps the name spinner in step with the chosen code by selecting the
						// first name the lookup returns. Nothing changes when the code has no
						// name.
						selectedBridge = bridge_code_spinner.getSelectedItem().toString();
						// get bridge name
						internalDB = new InternalDatabase(getApplicationContext());
						ArrayList<Bridge_code_Model> bmlist = internalDB.getBridgeNamesByCode(selectedBridge);
						
						if (bmlist.size() != 0) {
							String selectedBridgeName = bmlist.get(0).getBridgeName();
							
							// set bridge name in spinner
							for (int i = 0; i < Initial_details.this.bridge_name_spinner
									.getCount(); i++) {
								if (bridge_name_spinner.getItemAtPosition(i)
										.toString()
										.equals(selectedBridgeName)) {
									bridge_name_spinner.setSelection(i);
								}
							}
						}
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		bridge_name_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						
						// Keeps the code spinner in step with the chosen name. The code is
						// reselected only when it differs, so the code and name listeners stop
						// triggering each other once they agree.
						selectedBname = bridge_name_spinner.getSelectedItem().toString();
						// get bridge code
						internalDB = new InternalDatabase(getApplicationContext());
						String selectedBridgeCode = internalDB.getBridgeCodeByName(selectedBname);

						if (!selectedBridge.equals(selectedBridgeCode)) {
							selectedBridge = selectedBridgeCode;
							// set bridge code in spinner
							for (int i = 0; i < Initial_details.this.bridge_code_spinner
									.getCount(); i++) {
								
								if (bridge_code_spinner.getItemAtPosition(i)
										.toString().equals(selectedBridge)) {
									bridge_code_spinner.setSelection(i);
								}
							}
						}
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		save_btn = (Button) findViewById(R.id.save);

		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Only the date is checked. The spinner values are read as they are in
				// saveInitialDetails.
				if (validateDate()) {

					long res = saveInitialDetails();
					if (res <= 0) {
						Toast.makeText(Initial_details.this, "Data Not Saved!",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Initial_details.this,
								"Data Saved Successfully!!!", Toast.LENGTH_LONG)
								.show();
						
						// Move on to the next form
						switch (direction) {
						case "cons":
							// Move to Construction Observation
							Intent intent = new Intent(Initial_details.this, Observation_List.class);
							intent.putExtra("bridge_code", selectedBridge);
							intent.putExtra("dbname", dbName);
							intent.putExtra("date", date);
							intent.putExtra("direction", direction);
							intent.putExtra("status", "new");
							startActivity(intent);
							break;
						case "ohs":
							break;
						case "event":
							// move to Event Recording
							Intent eventIntent = new Intent(Initial_details.this, EventsRecording.class);
							eventIntent.putExtra("bridge_code", selectedBridge);
							eventIntent.putExtra("dbname", dbName);
							eventIntent.putExtra("date", date);
							eventIntent.putExtra("direction", direction);
							eventIntent.putExtra("status", "new");
							startActivity(eventIntent);
							break;
						default:
							// Move to Construction Observation
							Intent defaultIntent = new Intent(Initial_details.this, Observation_List.class);
							defaultIntent.putExtra("bridge_code", selectedBridge);
							defaultIntent.putExtra("dbname", dbName);
							defaultIntent.putExtra("date", date);
							defaultIntent.putExtra("direction", direction);
							defaultIntent.putExtra("status", "new");
							startActivity(defaultIntent);
							break;
						}
						
					}

				} else {
					Toast.makeText(Initial_details.this,
							"Some fields are missing", Toast.LENGTH_LONG)
							.show();
				}

			}
		});

		date_editTxt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validateDate();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// initialize new DB name
		initDbName();
		dbName = imei +"_"+ dbName;
		// Kept unchanged from here on, so each save can rebuild dbName from it.
		baseDbName = dbName;
	}
	
	@SuppressLint({ "NewApi", "NewApi", "NewApi" })
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both the Up button and the search item lead to NewHome.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent upIntent = new Intent(getApplicationContext(),
					NewHome.class);
			startActivity(upIntent);
			return true;
		case R.id.action_search:
			Intent searchIntent = new Intent(getApplicationContext(),
					NewHome.class);
			startActivity(searchIntent);

			return true;
		}

		return super.onOptionsItemSelected(item);

	}
	
	/**
	 * One search result: distance in km (rounded to two decimals), bridge code and bridge name.
	 */
	public class Bridge_Distance {
		   double distance = 0.0;
		   String code;
		   String name;
		   
		   public Bridge_Distance(double distance, String code, String name) {
			      this.distance = distance;
			      this.code = code;
			      this.name = name;
			   }
		}
	
	// Orders bridges by ascending distance
	 class BridgeDistanceComparator implements Comparator<Bridge_Distance>{
		    @Override
		    public int compare(Bridge_Distance bd1, Bridge_Distance bd2)
		    {

		       // Returns only the sign of the difference, which avoids the precision lost by
		       // casting a small double difference to int. Equal distances return 0, and
		       // Collections.sort is stable, so ties keep the order the query returned.
		       if((bd1.distance - bd2.distance)>0)
		        return 1;
		       else if((bd1.distance - bd2.distance)<0)
		           return -1;
		       else
		           return 0;
		    }

		}
	 
		ArrayList<Bridge_Distance> bridgeDistances = new ArrayList<Bridge_Distance>();
		
	/**
	 * Runs once per search, on the first accurate fix. It asks the bridge table for candidates
	 * around latitude and longitude, computes each great-circle distance, sorts them nearest
	 * first, and offers up to four in a radio dialog. Location updates are removed at the end, so
	 * a new search needs another button press. Without candidates, it shows a toast and reloads
	 * the districts.
	 */
	public void showNearbyBridges() {

			SqliteController sqliteController1 = new SqliteController(
					getApplicationContext(), "bridge_site_internal.db");
			
			double kmPerDegree = 99.0;
			double maxDistance = 1;
			// Longitude span for about maxDistance km, widened by 1/cos(latitude) because
			// meridians converge. At latitude 0 it is 1/99 ≈ 0.0101 degrees, and at latitude 60
			// (cos 0.5) it is 1/49.5 ≈ 0.0202 degrees.
			double lonSpan = ((1 / Math.abs(kmPerDegree * Math.cos(Math.toRadians(latitude))))) * maxDistance;
			
			// The latitude span 1/111.1 ≈ 0.009 degrees is about 1 km north or south.
			ArrayList<Bridge_code_Model> blist = internalDB.getBridgesInArea(latitude, longitude, 1 / 111.1, lonSpan);
			
			if (blist.size() != 0) {
				// clear 
				tempArray.clear();
				resultDistance.clear();
				resultCode.clear();
				resultName.clear();
				
				for (int i = 0; i < blist.size(); i++) {

					// Haversine formula
					final int R = 6371; // Radius of the earth in km
					
					double lat1 = blist.get(i).getLatitude();
					double lon1 = blist.get(i).getLongitude();
					String code = blist.get(i).getBridgeCode();
					String name = blist.get(i).getBridgeName();
					
					double latDistance = Math.toRadians(lat1 - latitude);
					double lonDistance = Math.toRadians(lon1 - longitude);
					// Haversine term from the latitude and longitude differences in radians. For a
					// bridge 0.009 degrees due north, latDistance ≈ 0.000157 rad, a ≈ 6.2e-9, c ≈
					// 0.000157 and distance ≈ 6371 × 0.000157 ≈ 1.0 km.
					double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
							+ Math.cos(Math.toRadians(latitude))
									* Math.cos(Math.toRadians(lat1)) * Math.sin(lonDistance / 2)
									* Math.sin(lonDistance / 2);
					double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
					double distance = R * c;

					// The US symbols make the formatted value use a dot decimal separator, so
					// parseDouble can read it back on any device locale. The pattern rounds to two
					// decimals, for example 0.98765 km becomes 0.99.
					DecimalFormat df2 = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));

					distance = Double.parseDouble(df2.format(distance));

					resultDistance.add(distance); // adding distance on ArrayList of double.
					resultCode.add(code);
					resultName.add(name);
				}
				bridgeDistances = new ArrayList<Bridge_Distance>();
				for (int j = 0; j < resultDistance.size(); j++) {
					bridgeDistances.add(new Bridge_Distance(resultDistance.get(j), resultCode.get(j), resultName.get(j)));
				}
			
				Collections.sort(bridgeDistances, new BridgeDistanceComparator());
			
				// Preparing dialog for choosing one of the nearby bridges
				LayoutInflater li = LayoutInflater.from(context);
				View promptsView = li.inflate(R.layout.bridge_selection_dialog,
						null);
	
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
					builder.setView(promptsView);
	
					builder.setCancelable(false);
	
					// accuracy View
					accuracy_tv = (TextView) promptsView.findViewById(R.id.accuracy);
	
					// radio group
					rgp = (RadioGroup) promptsView.findViewById(R.id.rdogrp);
	
					// radio buttons
					rbtn1 = (RadioButton) promptsView.findViewById(R.id.rbtn1);
					rbtn2 = (RadioButton) promptsView.findViewById(R.id.rbtn2);
					rbtn3 = (RadioButton) promptsView.findViewById(R.id.rbtn3);
					rbtn4 = (RadioButton) promptsView.findViewById(R.id.rbtn4);
					// set values
					String accStr = Double.toString(accuracy);
					accuracy_tv.setText(accStr);
					// The nearest bridge always fills the first button. Each further button is
					// shown only when that many results exist, so a list of two leaves the third
					// and fourth hidden.
					Bridge_Distance nearbyBridge = bridgeDistances.get(0);
					
					tempArray.add(nearbyBridge.code);
					// Button text is "<code>", two spaces, "<name>"; the Set handler splits on the
					// last double space to recover the code.
					rbtn1.setText(nearbyBridge.code + "  " + nearbyBridge.name);
					
					rbtn2.setVisibility(View.INVISIBLE);
					rbtn3.setVisibility(View.INVISIBLE);
					rbtn4.setVisibility(View.INVISIBLE);
					
					if (bridgeDistances.size() >= 2) {
	
						rbtn2.setVisibility(View.VISIBLE);
						rbtn3.setVisibility(View.INVISIBLE);
						rbtn4.setVisibility(View.INVISIBLE);
						nearbyBridge = bridgeDistances.get(1);
						tempArray.add(nearbyBridge.code);
						rbtn2.setText(nearbyBridge.code + "  " + nearbyBridge.name);
	
						if (bridgeDistances.size() >= 3) {
	
							rbtn3.setVisibility(View.VISIBLE);
							rbtn4.setVisibility(View.INVISIBLE);
							nearbyBridge = bridgeDistances.get(2);
							tempArray.add(nearbyBridge.code);
							rbtn3.setText(nearbyBridge.code + "  " + nearbyBridge.name);
	
							if (bridgeDistances.size() >= 4) {
	
								rbtn4.setVisibility(View.VISIBLE);
								nearbyBridge = bridgeDistances.get(3);
								tempArray.add(nearbyBridge.code);
								rbtn4.setText(nearbyBridge.code + "  " + nearbyBridge.name);
	
							}
						}
					}
	
					// set dialog message
					builder.setCancelable(false)
							.setPositiveButton("Set",
									new DialogInterface.OnClickListener() {
	
										public void onClick(
												DialogInterface dialog, int id) {
											
											if (rbtn1.isChecked()) {
												selectedBridgeText = rbtn1.getText().toString();
												
												// Takes the text before the last double space and
												// trims it. For example, "AB01  River Bridge" gives
												// "AB01".
												checkedBridgeCode = selectedBridgeText.substring(0, selectedBridgeText.lastIndexOf("  ")).trim();
											} else if (rbtn2.isChecked()) {
												selectedBridgeText = rbtn2.getText().toString();
												checkedBridgeCode = selectedBridgeText.substring(0, selectedBridgeText.lastIndexOf("  ")).trim();
											} else if (rbtn3.isChecked()) {
												selectedBridgeText = rbtn3.getText().toString();
												checkedBridgeCode = selectedBridgeText.substring(0, selectedBridgeText.lastIndexOf("  ")).trim();
											} else if (rbtn4.isChecked()) {
												selectedBridgeText = rbtn4.getText().toString();
												checkedBridgeCode = selectedBridgeText.substring(0, selectedBridgeText.lastIndexOf("  ")).trim();
											} else {
												// Set with no bridge checked selects nothing.
												return;
											}
											
											
											// get district from district table -- internal DB
											internalDB = new InternalDatabase(getApplicationContext());
											// The first two characters of the chosen code are
											// looked up as a district abbreviation. At least one
											// matching district must exist.
											ArrayList<DistrictAbbrModel>  dist =  internalDB.getDistrictNamesByAbbr(selectedBridgeText.substring(0, 2));
											String districtName = dist.get(0).getName();
											
											// set dist_name from spinner district
											for (int i = 0; i < district_Spinner.getCount(); i++) {

												if (district_Spinner
														.getItemAtPosition(i)
														.equals(districtName)) {
													district_Spinner.setSelection(i);
												}
											}
											// Tells the district listener, when it fires for the
											// new selection, to list all bridges and select
											// checkedBridgeCode.
											selection_on = 1;
											selectBridge();
	
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
	
										public void onClick(
												DialogInterface dialog, int id) {
											// Going back to selection_on 0 and reloading the
											// districts returns the spinners to plain district
											// browsing.
											selection_on = 0;
											loadAllDistricts();
											dialog.cancel();
										}
									});
							
					// create alert dialog
					AlertDialog alertDialog = builder.create();
	
					// show it
					alertDialog.show();
					// The progress dialog is dismissed only once the bridge dialog is showing, so
					// the screen is never left without either.
					if (alertDialog != null && alertDialog.isShowing()) {
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
					}
					}
				
					// Clears the per-search lists, so the next search starts empty. tempArray and
					// resultName are cleared at the start of each search instead.
					resultDistance.clear(); // clear to add new
					resultCode.clear();
					bridgeDistances.clear();
			} else{
					// No nearby bridges
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					loadAllDistricts();
					
					Toast.makeText(this, "No Bridge found nearer to the GPS Location within 1000 m (1 km).", Toast.LENGTH_LONG).show();
				}
			
			// Stops updates whether or not bridges were found, so later fixes cannot open another
			// dialog.
			locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Registers locationListener for GPS updates at most every 1000 ms and after at least 1 m of
	 * movement. Without fine or coarse location permission it returns silently, and the progress
	 * dialog then stays until the user cancels it.
	 */
	public void requestLocation() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// getting location from provider

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
		
	}
	
	 /**
	  * On the first fix, it logs the last known GPS position and then unregisters itself, but only
	  * once that position is available.
	  */
	 public GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener()
     {
        @Override
        public void onGpsStatusChanged(int event) {

            switch (event) {
               case GpsStatus.GPS_EVENT_STARTED:
                  Toast.makeText(getApplicationContext(),"GPS SEARCHING", Toast.LENGTH_SHORT).show();
                  Log.i("GPS Info:", "TAG - GPS searching: ");
                  break;
               case GpsStatus.GPS_EVENT_STOPPED:
                  Log.i("GPS Info:", "TAG - GPS Stopped");
                  break;
               case GpsStatus.GPS_EVENT_FIRST_FIX:
                  Toast.makeText(getApplicationContext(),"GPS LOCKED", Toast.LENGTH_SHORT).show();
                  if (ContextCompat.checkSelfPermission(Initial_details.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                          || ContextCompat.checkSelfPermission(Initial_details.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                      Location _location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                      if(_location!=null){
                          Log.i("GPS Info:","GPS Info:"+_location.getLatitude()+":"+_location.getLongitude());
                          locationManager.removeGpsStatusListener(gpsStatusListener);
                      }
                  }
                  break;
        }

     }
  };

    /**
     * Records every fix in latitude, longitude and accuracy. The nearby search runs only once the
     * reported accuracy is 15 m or better. Worse fixes are ignored and the progress dialog keeps
     * waiting.
     */
    private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			String lat = Double.toString(latitude);
			
			longitude = location.getLongitude();
			String lon = Double.toString(longitude);
			accuracy = location.getAccuracy();
			final String acc = Double.toString(location.getAccuracy()) + " m";
			double altitude = location.getAltitude();
			DecimalFormat df2 = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
			altitude = Double.parseDouble(df2.format(altitude));
			final String alt = Double.toString(altitude);

				// Only search once the fix is accurate enough
				if (accuracy <= 15) {
		
					showNearbyBridges();
		
				}
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Turning GPS off stops the search. The progress dialog is removed and an alert
			// explains how to turn location back on. "OK" reloads the districts so the spinners
			// start from the full list again.
			progressDialog.dismiss();
			AlertDialog.Builder b = new AlertDialog.Builder(Initial_details.this);
			b.setTitle("Alert!");
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setCancelable(false);
			b.setMessage("Location access and GPS turned off. Please enable them--"
				+ "\n> Go to Settings"
				+ "\n> Location Services"
				+ "\n> Enable (Access to my location) and (Use GPS satellites).");
			b.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							loadAllDistricts();
							dialog.dismiss();
						}
					});
			b.show();
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the listener if a search was started, so updates do not keep reaching a
		// destroyed activity.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	/**
	 * Puts the current time in milliseconds in front of the current dbName. onCreate calls it
	 * after the type suffix has been set, so a suffix "_E" and time 5000 give "5000_E".
	 */
	public void initDbName() {
		tsLong = Calendar.getInstance().getTimeInMillis();
		dbName = Long.toString(tsLong) + dbName;
	}

}
