/*
 * Shows the construction observations stored for one direction, lets the user add, edit or delete
 * them, and mirrors the database onto external storage. loadObservations reads rows through
 * SqliteController into observations and copies a few fields of each into observationList, which
 * the inner ListAdapter renders. Adding inserts a row keyed by a fresh form id and opens
 * NewConstructionObservationEdit. The row dialog either opens that screen with the row's ids, or
 * deletes the row, its file records and media, then runs backupDatabase and refreshRunnable.
 */
package np.com.softwel.bridge_site_monitoring;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class Observation_List extends CommonActivity {
    /**
     * These hold values passed in by the launching intent; formId and observationId are instead
     * overwritten by the row dialog just before they are sent on.
     */
    String date, bridgeCode, dbName, imei, formNo, observationId,formId;
    ListView listView;
    /**
     * onCreate replaces this with the "direction" extra, which is null when the launching intent
     * lacks it; the value filters the query in loadObservations and is forwarded to the edit
     * screen.
     */
    String direction = "";

    @Override
    protected void onResume() {
        super.onResume();
        // This reset re-enables the add button after it has opened the edit screen.
        clickLocked = false;

    }

    SharedPreferences prefs;
    /**
     * Set by the add button on each accepted tap, so further taps are ignored until it is cleared.
     */
    boolean clickLocked = false;
    SqliteController database;
    /**
     * The raw query result is kept between loads; the add button reads observationCategory from it
     * because the copies in observationList never carry that field.
     */
    ArrayList<Observation_Model> observations;
    /**
     * This is the only source for ListAdapter, so it must hold just the rows of the latest load.
     */
    public ArrayList<Observation_Model> observationList = new ArrayList<>();

    Runnable refreshRunnable;
    ListAdapter adapter;
    Button addButton;


    // copies the app database into the survey folder on external storage
    final void backupDatabase() {
        // The destination folder is named after dbName; mkdirs creates any missing parents, and
        // its result is not checked.
        File folder = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        File sdPath, currentDbCpy;
        String databaseName = dbName + ".db";

        currentDbCpy = data;
        sdPath = sd;

        // The source is the app's private database file under the data directory, the same
        // "bridge_site_db.db" that onCreate opens through SqliteController.
        File source1 = new File(currentDbCpy, "/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db");
        // The copy is renamed after dbName, so with dbName "site1" it lands at BSM/site1/site1.db
        // on external storage.
        File destination1 = new File(sdPath + "/BSM/" + dbName + "/", databaseName);

        // try-with-resources closes both channels even when the copy throws.
        try (FileChannel source = new FileInputStream(source1).getChannel();
             FileChannel destination = new FileOutputStream(destination1).getChannel()) {
            // Copies from byte 0 for the source's current size; any IOException is only printed,
            // so callers get no sign of a failed backup.
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Appends to observationList without clearing it, so a reload must clear it first, as
     * refreshRunnable does. Only the id, form id, type and spareG are copied, so observationCategory stays ""
     * in the list models.
     */
    public void loadObservations() {
        // Rows are filtered by direction and read from the named table; their order, which sets
        // the list order, comes from SqliteController.
        observations = database.getObservations(direction,"construction_observation_detail");
        for (int i = 0; i < observations.size(); i++) {
            int id = observations.get(i).getObservationId();
            String form_id = observations.get(i).getFormId();
            String eType = observations.get(i).getConstructionType();
            String spareG = observations.get(i).getSpareG();

            Observation_Model observation_model = new Observation_Model();
            observation_model.setObservationId(id);
            observation_model.setFormId(form_id);
            observation_model.setConstructionType(eType);
            observation_model.setSpareG(spareG);

            observationList.add(observation_model);
        }
        // Re-attaching the same adapter makes the ListView rebuild from observationList.
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Warning!!");
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage("Are you sure you want to go to Home Page?");
        // Yes starts NewHome without finishing this activity, so it stays on the back stack.
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent myIntent = new Intent(getApplicationContext(), NewHome.class);
                startActivity(myIntent);
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_observation__list);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The device id is read under the key "imie" and is empty when never stored; new form ids
        // are built from it by appendTimestamp.
        imei = prefs.getString("imie", "");


        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");
        formNo = intent.getStringExtra("form_no");
        bridgeCode = intent.getStringExtra("bridge_code");
        date = intent.getStringExtra("date");
        direction = intent.getStringExtra("direction");

        database = new SqliteController(getApplicationContext(), "bridge_site_db.db");
        adapter = new ListAdapter(Observation_List.this);

        database = new SqliteController(getApplicationContext(), "bridge_site_db.db");
        listView = (ListView) findViewById(R.id.listview);

        // This runs only after adapter and listView are assigned, since it calls
        // listView.setAdapter(adapter) and needs a non-null listView.
        loadObservations();
        // Reload used after a delete; clearing first matters because loadObservations appends, so
        // skipping the clear would show every row twice.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                observationList.clear();
                loadObservations();
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                listView.refreshDrawableState();
            }
        };

        addButton = (Button) findViewById(R.id.add_obs);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until the flag is cleared in onResume or by the alert branch
                // below.
                if (clickLocked) {
                    return;
                }
                clickLocked = true;


                // A new observation is allowed only when the first returned row has non-empty
                // observationCategory. When there are no rows, it is always allowed.
                if (observations.size() != 0) {
                    // Reads the raw query result, not observationList, because the list copies
                    // always hold "" for observationCategory.
                    String category = observations.get(0).getObservationCategory();

                    if (category == null || category.equals("")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Observation_List.this);
                        alertDialogBuilder.setTitle("Alert!!");
                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialogBuilder.setMessage("Please fill the added observation first.");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        // Nothing was added, so the button stays usable (no resume follows the alert).
                        clickLocked = false;
                        alertDialogBuilder.show();
                    } else {
                        // Only form_id, bridge_code and date are written; the edit screen is then
                        // opened with that form id but without the "id" and "const_type" extras
                        // that the Edit path sends.
                        String fid = appendTimestamp(imei);
                        ContentValues contentValuesobservation = new ContentValues();
                        contentValuesobservation.put("form_id", fid);
                        contentValuesobservation.put("bridge_code", bridgeCode);
                        contentValuesobservation.put("date", date);

                        boolean isObservationValuesInserted = database.insertValues(contentValuesobservation,"construction_observation_detail");

                        if (isObservationValuesInserted) {
                            Intent intent = new Intent(Observation_List.this, NewConstructionObservationEdit.class);
                            intent.putExtra("dbname", dbName);
                            intent.putExtra("form_id", fid);
                            intent.putExtra("bridge_code", bridgeCode);
                            intent.putExtra("date", date);
                            intent.putExtra("direction", direction);

                            startActivity(intent);
                        }
                    }
                } else {
                    // Same insert and launch as above, taken when the query returned no rows, so
                    // the first observation needs no check.
                    String fid = appendTimestamp(imei);
                    ContentValues contentValuesobservation = new ContentValues();
                    contentValuesobservation.put("form_id", fid);
                    contentValuesobservation.put("bridge_code", bridgeCode);
                    contentValuesobservation.put("date", date);

                    boolean isObservationValuesInserted = database.insertValues(contentValuesobservation,"construction_observation_detail");

                    if (isObservationValuesInserted) {
                        Intent intent = new Intent(Observation_List.this, NewConstructionObservationEdit.class);
                        intent.putExtra("dbname", dbName);
                        intent.putExtra("form_id", fid);
                        intent.putExtra("bridge_code", bridgeCode);
                        intent.putExtra("date", date);
                        intent.putExtra("direction", direction);

                        startActivity(intent);
                    }

                }


            }
        });

        listView.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops a parent scroll container from taking over the list's drag gestures;
                // returning false leaves the event to the ListView's own handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

    }



    @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action_search item goes to NewHome and then backs up the database; startActivity
        // returns at once, so the copy runs here on the UI thread.
        if (id == R.id.action_search) {
            Intent myIntent = new Intent(getApplicationContext(), NewHome.class);
            startActivity(myIntent);
            backupDatabase();
            return true;
        } else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Caches the row's label so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView label;
    }

    class ListAdapter extends BaseAdapter {
        /**
         * Shared by all getView calls and reassigned on each one, so it always points at the row
         * being bound.
         */
        ViewHolder holder;
        LayoutInflater inflater;

        public ListAdapter(Context applicationContext) {
            inflater = LayoutInflater.from(applicationContext);
        }

        @Override
        public int getCount() {
            return observationList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the model; rows are looked up in observationList by
            // position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_row_obslist, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.txtdisplaypname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are numbered from the end: with 3 rows, positions 0, 1, 2 read Observation 3,
            // 2, 1, and a row with type "Deck " at position 1 reads "Obs2 (Deck)"; the position 0
            // branch gives the same number as size minus 0.
            if (observationList.get(position).getConstructionType() == null || observationList.get(position).getConstructionType().equals("")) {
                if (position==0) {
                    holder.label.setText("Observation "+ observationList.size());
                }else{
                    int pos= observationList.size() -position;
                    holder.label.setText("Observation "+ pos);
                }
            } else {
                holder.label.setText("Obs" + (observationList.size() - position) + " (" + observationList.get(position).getConstructionType().trim() + ")");
            }

            // The listener is set again on every bind, so a recycled row captures its current
            // position rather than the one it was first built for.
            convertView.findViewById(R.id.txtdisplaypname)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            AlertDialog.Builder alert = new AlertDialog.Builder(Observation_List.this);
                            alert.setCancelable(true);
                            alert.setMessage("Update / Delete Record");

                            alert.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    String etype;
                                    // String.valueOf turns a null construction type or form id
                                    // into the text "null" before it is sent.
                                    etype = String.valueOf(observationList.get(position).getConstructionType());
                                    formId = String.valueOf(observationList.get(position).getFormId());
                                    observationId = String.valueOf(observationList.get(position).getObservationId());
                                    String.valueOf(observationList.get(position).getSpareG());

                                    Intent intent = new Intent(Observation_List.this, NewConstructionObservationEdit.class);
                                    intent.putExtra("dbname", dbName);
                                    intent.putExtra("const_type", etype);
                                    intent.putExtra("form_id", formId);
                                    intent.putExtra("id", observationId);
                                    intent.putExtra("bridge_code", bridgeCode);
                                    intent.putExtra("date", date);
                                    intent.putExtra("direction", direction);

                                    startActivity(intent);
                                }
                            });


                            alert.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    observationId = String.valueOf(observationList.get(position).getObservationId());
                                    formId = String.valueOf(observationList.get(position).getFormId());

                                    // The observation rows are deleted first; file records are
                                    // then fetched by the same form id, so the media names are
                                    // already in memory when their rows are removed inside the
                                    // loop.
                                    database.deleteObservationsByFormId(formId);

                                    ArrayList<File_Model> files = database.getFilesByFormId(formId);
                                    for (int i = 0; i < files.size(); i++) {
                                        String fileFormId = files.get(i).getFormId();
                                        String fileName = files.get(i).getFileName();
                                        database.deleteFormFiles(fileFormId);
                                        if (fileFormId.equals(formId)) {
                                            File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                    }
                                    // Backs up after all deletions so the external copy no longer
                                    // holds the removed rows.
                                    backupDatabase();

                                    // Dialog clicks arrive on the UI thread, so runOnUiThread runs
                                    // the reload right away, before the toast.
                                    runOnUiThread(refreshRunnable);
                                    Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            alert.show();
                        }
                    });
            return convertView;
        }
    }
}
