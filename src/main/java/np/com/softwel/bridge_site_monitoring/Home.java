/*
 * Runs the home screen. Each button either starts a data-entry screen with a "direction" extra or
 * opens a dialog listing the report folders under bsmFolder, and the dialog's listener acts on the
 * folder picked in the shared spinner. Adding a form restores the report's database and opens
 * Forms. Uploading ends in CheckConnectivity, which resets the two response codes, runs the upload
 * runnables and then reads the codes back to decide whether the report is renamed. The options
 * menu starts DownloadLookupData or the map. selectedReport, spinner and progressDialog are shared
 * by the listeners and both background tasks, so only one of them should use these at a time.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The home screen: starts a new survey or event record, edits, extends or uploads a report kept
 * under BSM/, downloads the lookup data and opens the map. NewHome is the same screen.
 */
public class Home extends CommonActivity implements View.OnClickListener {

    /**
     * The report chooser of the dialog on screen; the dialog listeners read the chosen report
     * from it.
     */
    Spinner spinner;
    /**
     * Name of the report folder last picked in a dialog. restoreDatabase and CheckConnectivity
     * build their paths from it, so it must be set before either runs.
     */
    String selectedReport = "";
    /**
     * Copied from bsmFolderPath when the activity is built. Paths are made by plain concatenation,
     * such as bsmFolder + "R1" + ".zip", so the value has to end with a separator.
     */
    String bsmFolder = bsmFolderPath;
    ArrayList<String> notUploadedNames = new ArrayList<>();

    /**
     * The server's address from the string resource server_url; it ends with "/".
     */
    String serverUrl;
    /**
     * Where the report's zip is posted: serverUrl + "upload".
     */
    String pendingUrl;
    /**
     * HTTP response codes of the last database and zip uploads; 0 when the request failed.
     */
    int dbResponseCode, fileResponseCode;
    /**
     * One progress dialog shared by CheckConnectivity and DownloadLookupData. Each task's
     * onPostExecute dismisses the dialog its own onPreExecute showed.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Read once here. The tasks append "upload" and "lookup" to it and probe it unchanged,
        // which is why it needs the trailing slash.
        serverUrl = getString(R.string.server_url);

        // All six buttons route to onClick below, which tells them apart by view id.
        findViewById(R.id.new_construction).setOnClickListener(this);
        findViewById(R.id.new_bridge).setOnClickListener(this);
        findViewById(R.id.new_event).setOnClickListener(this);
        findViewById(R.id.edit_report).setOnClickListener(this);
        findViewById(R.id.add_form).setOnClickListener(this);
        findViewById(R.id.upload_report).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_construction:
                // The same Initial_details screen serves constructions and events; only the
                // "direction" extra, "cons" or "event", differs.
                startActivity(new Intent(this, Initial_details.class).putExtra("direction", "cons"));
                break;
            case R.id.new_bridge:
                startActivity(new Intent(this, InitialDetails_new.class).putExtra("direction", "cons"));
                break;
            case R.id.new_event:
                startActivity(new Intent(this, Initial_details.class).putExtra("direction", "event"));
                break;
            case R.id.edit_report:
                // The listener needs the activity reference before the dialog can call it, so home
                // is set right after the listener is built.
                EditReportListener editListener = new EditReportListener();
                editListener.home = this;
                showReportDialog(R.string.home_edit_report, R.string.home_edit, editListener, new CancelReportListener());
                break;
            case R.id.add_form:
                showReportDialog(R.string.home_add_form, R.string.home_add, new AddFormListener(), new CancelReportListener());
                break;
            case R.id.upload_report:
                // ZipUploadListener adds to this list without clearing it.
                notUploadedNames.clear();
                ZipUploadListener uploadListener = new ZipUploadListener();
                uploadListener.home = this;
                showReportDialog(R.string.home_upload_report, R.string.home_upload, uploadListener, new CancelDialogListener());
                break;
        }
    }

    /**
     * Shows a dialog whose spinner lists the report folders under BSM/, or a toast when there is
     * none.
     */
    void showReportDialog(int title, int positiveText, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        // listFiles returns null when bsmFolder is missing or cannot be read, and the check below
        // treats that like an empty folder.
        File[] folders = new File(bsmFolder).listFiles(new DirectoryFilter());
        if (folders == null || folders.length == 0) {
            Toast.makeText(this, "No report found", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> reportNames = new ArrayList<>();
        for (File folder : folders) {
            reportNames.add(folder.getName());
        }
        // Sorted by name, because listFiles gives no particular order.
        Collections.sort(reportNames);

        // A new spinner replaces the field each time, so the listeners, which read it when
        // clicked, always see the dialog on screen.
        spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reportNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The two listeners are passed in, so one dialog serves edit, add and upload.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(spinner)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(R.string.home_cancel, negative)
                .show();
    }

    /**
     * Copies the selected report's database over the working database, the same way the
     * observation edit screen does (an uploaded report "U_X" holds U_X.db).
     */
    boolean restoreDatabase() {
        return NewConstructionObservationEdit.restoreDatabase(selectedReport);
    }

    void uploadToServer(String filePath) {
        // The database always goes to serverUrl + "upload". The result lands in dbResponseCode,
        // which CheckConnectivity checks after the database runnable has run.
        dbResponseCode = postFile(filePath, serverUrl + "upload");
    }

    void uploadFileToUrl(String filePath, String url) {
        // The caller supplies the address. The code lands in fileResponseCode, which
        // CheckConnectivity reads only when the zip was valid.
        fileResponseCode = postFile(filePath, url);
    }

    /**
     * Posts the file as the multipart part "uploaded_file" and returns the HTTP response code, or
     * 0 when the file cannot be read or the request fails.
     */
    private int postFile(String filePath, String url) {
        // The boundary must not occur inside the file bytes. Adding the current time, "BSM"
        // followed by the millisecond count, makes it differ from call to call.
        String boundary = "BSM" + System.currentTimeMillis();
        try {
            byte[] fileBytes = readFileBytes(filePath);
            // The part header is the boundary line, then the form field uploaded_file with the
            // file's own name, then a generic binary type, then a blank line before the bytes.
            byte[] head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + new File(filePath).getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            // The closing delimiter is the boundary with a trailing "--". It is preceded by CRLF,
            // which ends the file data.
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Fixed-length mode sends an exact Content-Length and streams the body without
            // buffering it, so the sum must match the three writes exactly. For example, a
            // 1000-byte file with a 120-byte head and a 24-byte tail gives 1144.
            connection.setFixedLengthStreamingMode(head.length + fileBytes.length + tail.length);
            OutputStream out = connection.getOutputStream();
            out.write(head);
            out.write(fileBytes);
            out.write(tail);
            out.close();
            // getResponseCode blocks until the server answers, so this method must run off the
            // main thread.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure, including a file that cannot be read, maps to 0. No HTTP status
            // uses 0, so callers see it as not OK.
            return 0;
        }
    }

    /**
     * Restores the chosen report and opens Forms on it to add a form.
     */
    class AddFormListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // The spinner is read at click time, so the name is the item shown when the button was
            // pressed.
            selectedReport = spinner.getSelectedItem().toString();
            // Forms opens on the working database only after the copy succeeded.
            if (restoreDatabase()) {
                // Only the first initial_details row is used; its bridge code and date go to Forms
                // with status "add".
                ArrayList<Initial_details_Model> details = new SqliteController(getApplicationContext()).getInitialDetails();
                if (details.size() > 0) {
                    Intent intent = new Intent(Home.this, Forms.class);
                    intent.putExtra("dbname", selectedReport);
                    intent.putExtra("bridge_code", details.get(0).bridgeCode);
                    intent.putExtra("date", details.get(0).date);
                    intent.putExtra("status", "add");
                    startActivity(intent);
                    return;
                }
            }
            // This toast is reached both when the restore fails and when the restored database
            // holds no initial details row.
            Toast.makeText(Home.this, "The report could not be opened", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the network and the server, then uploads the report's database and, when it holds
     * media, its zip. After both went through the zip is deleted and the folder and its database
     * become U_<report>/U_<report>.db.
     */
    class CheckConnectivity extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(Home.this, "", "Uploading " + selectedReport + "\nPlease Wait...", true, false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // getActiveNetworkInfo returns null when no network is active. Without a connected
            // network, the server is never tried.
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean serverAnswers = false;
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    // This is a plain GET on serverUrl. Only status 200 counts as the server
                    // answering, and any exception leaves serverAnswers false.
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    serverAnswers = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!serverAnswers) {
                return "No connection to the server";
            }

            pendingUrl = serverUrl + "upload";
            // Both codes are reset to 0, so a value left by an earlier upload cannot pass the
            // check below.
            dbResponseCode = 0;
            fileResponseCode = 0;
            // run() is called directly, so the upload happens on this background thread and
            // finishes before the zip is looked at.
            new UploadDbRunnable(Home.this, bsmFolder + selectedReport + "/").run();

            String zipPath = bsmFolder + selectedReport + ".zip";
            // A missing or invalid zip is not an error; the report then counts as uploaded on the
            // database alone.
            boolean zipValid = new NewZipManager().isZipValid(zipPath);
            if (zipValid) {
                new UploadFileRunnable(Home.this, bsmFolder, selectedReport + ".zip").run();
            }

            // Example: database 200 with no valid zip passes. Database 200 with a zip answered by
            // 500 fails, and the zip and folder stay as they were so the upload can be repeated.
            if (dbResponseCode != HttpURLConnection.HTTP_OK || (zipValid && fileResponseCode != HttpURLConnection.HTTP_OK)) {
                return "Upload failed";
            }
            // The zip is removed only after every required upload returned 200.
            new File(zipPath).delete();
            // An uploaded report is kept as U_<report>, with U_<report>.db inside.
            if (!selectedReport.startsWith("U_")) {
                String uploadedName = "U_" + selectedReport;
                // The folder is renamed first, so the database is then renamed inside the new
                // folder. Report "R1" ends as U_R1/U_R1.db, while a report already starting with
                // U_ keeps its names.
                new File(bsmFolder + selectedReport).renameTo(new File(bsmFolder + uploadedName));
                new File(bsmFolder + uploadedName, selectedReport + ".db").renameTo(new File(bsmFolder + uploadedName, uploadedName + ".db"));
            }
            return "Report uploaded";
        }

        @Override
        protected void onPostExecute(String message) {
            progressDialog.dismiss();
            Toast.makeText(Home.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces bridges, districts, construction types and events with the server's lookup data.
     * A failed or empty answer leaves the tables as they were.
     */
    class DownloadLookupData extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Home.this, "", "Downloading Data\nPlease Wait...", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The GET carries no parameters. A null answer or a success value other than 1 stops
            // the task before any table is touched.
            JSONObject json = new JSONParser().makeHttpRequest(serverUrl + "lookup", "GET", new ArrayList<NameValuePair>());
            try {
                if (json == null || json.getInt("success") != 1) {
                    return false;
                }
                JSONArray bridges = json.getJSONArray("bridges");
                JSONArray districts = json.getJSONArray("districts");
                JSONArray constructionTypes = json.getJSONArray("construction_types");
                JSONArray events = json.getJSONArray("events");
                // An empty array for any of the four also stops the download, so no table is ever
                // cleared down to nothing.
                if (bridges.length() == 0 || districts.length() == 0 || constructionTypes.length() == 0 || events.length() == 0) {
                    return false;
                }

                // Everything is read before any table is cleared, so a missing key changes nothing.
                ContentValues[] bridgeValues = new ContentValues[bridges.length()];
                // Latitude and longitude are read as strings and stored as given.
                for (int i = 0; i < bridges.length(); i++) {
                    JSONObject bridge = bridges.getJSONObject(i);
                    bridgeValues[i] = new ContentValues();
                    bridgeValues[i].put("bridge_code", bridge.getString("bridge_code"));
                    bridgeValues[i].put("bridge_name", bridge.getString("bridge_name"));
                    bridgeValues[i].put("latitude", bridge.getString("latitude"));
                    bridgeValues[i].put("longitude", bridge.getString("longitude"));
                }
                ContentValues[] districtValues = new ContentValues[districts.length()];
                for (int i = 0; i < districts.length(); i++) {
                    JSONObject district = districts.getJSONObject(i);
                    districtValues[i] = new ContentValues();
                    districtValues[i].put("district_name", district.getString("district_name"));
                    districtValues[i].put("district_abbr", district.getString("district_abbr"));
                }
                ArrayList<Construction_type_Model> typeModels = new ArrayList<>();
                for (int i = 0; i < constructionTypes.length(); i++) {
                    Construction_type_Model typeModel = new Construction_type_Model();
                    typeModel.label = constructionTypes.getJSONObject(i).getString("observation_category");
                    typeModel.name = constructionTypes.getJSONObject(i).getString("type");
                    typeModels.add(typeModel);
                }
                ArrayList<EventsSpinnerModel> eventModels = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    EventsSpinnerModel eventModel = new EventsSpinnerModel();
                    eventModel.eventName = events.getJSONObject(i).getString("events");
                    eventModels.add(eventModel);
                }

                // Each table is cleared right before its rows go in. The JSON was fully read
                // above, so no JSONException can arise from here on.
                InternalDatabase internalDatabase = new InternalDatabase(getApplicationContext());
                internalDatabase.clearBridges();
                internalDatabase.insertBridges(bridgeValues);
                internalDatabase.clearDistricts();
                internalDatabase.insertDistricts(districtValues);
                internalDatabase.clearConstructionTypes();
                for (Construction_type_Model typeModel : typeModels) {
                    internalDatabase.insertConstructionType(typeModel);
                }
                internalDatabase.clearEvents();
                for (EventsSpinnerModel eventModel : eventModels) {
                    internalDatabase.insertEvent(eventModel);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            progressDialog.dismiss();
            if (downloaded) {
                Toast.makeText(Home.this, "Data downloaded", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Home.this, "Download failed, the data was left unchanged", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The download runs in the background, while the map opens at once.
        if (id == R.id.action_download) {
            new DownloadLookupData().execute();
            return true;
        }
        if (id == R.id.action_map) {
            startActivity(new Intent(this, Google_Map.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
