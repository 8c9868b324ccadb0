/*
 * Collects one construction observation (category, construction type, quality rating, location
 * text, notes and coordinates) along with its audio recording, up to four photos and one video.
 * onCreate reads the bridge code, database name, date, status and direction from the starting
 * intent, binds the views and then creates or restores a form id. Every media row and the
 * observation itself carry that id, and the three loaders list only rows that match it. Media
 * files go under BSM/<dbName> on external storage, and each insert or delete is followed by
 * backupDatabase, which copies the app database there. The location dialog starts GPS updates
 * whose listener fills the dialog, Set copies the fix into the form, and Save checks the
 * coordinates and required fields before inserting the observation and opening the observation
 * list.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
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
 * All state lives in instance fields shared by the anonymous listeners, the two grid adapters and
 * the location listener, so a change to one field can affect every handler that reads it.
 */
public class NewConstructionObservation extends CommonActivity{

    /**
     * Built fresh on every call to saveObservation and handed to insertObservation; nothing else
     * reads it.
     */
    Construction_Observation_Model observation;

    /**
     * Passed to startActivityForResult in captureImage and matched in onActivityResult, so only
     * camera results are handled there.
     */
    int imageRequestCode=1;

    /**
     * Every check runs even after an earlier one fails, so Validation.validateRequired is called
     * on each field in one pass rather than stopping at the first failure.
     */
    private boolean validateForm() {
        boolean valid = true;
        if(!Validation.validateRequired(notesEdit))valid=false;
        if(!Validation.validateRequired(latitudeEdit))valid=false;
        if(!Validation.validateRequired(longitudeEdit))valid=false;
        if(!Validation.validateRequired(elevationEdit))valid=false;
        if(!Validation.validateRequired(locationEdit))valid=false;
         // The free-text type is required only while "Other" is selected; saveObservation uses the
         // same test to decide whether the type comes from otherEdit.
         if(constructionTypeSpinner.getSelectedItem().toString().equals("Other")){
             if(!Validation.validateRequired(otherEdit))valid=false;
         }
        // Both flags must be 1. recordingStarted stays 1 once a recording has started, while
        // recordingActive drops to 0 on stop. Saving is therefore blocked only while a recording
        // is still running.
        if(recordingStarted==1 && recordingActive==1){
            Toast.makeText(getApplicationContext(),"Recording has not been stopped.",Toast.LENGTH_SHORT).show();
            valid = false;
        }
        return valid;
    }

    /**
     * The activity itself, used as the owner of the dialogs and as the context for the grid
     * adapters' inflaters.
     */
    final Context context = this;

    Spinner constructionTypeSpinner, qualityRatingSpinner, obsCategorySpinner;

    Button latLongButton,recordButton,stopRecordButton,saveButton,playButton,stopPlayButton;

    EditText latitudeEdit,longitudeEdit,notesEdit,elevationEdit,locationEdit,captionEdit,otherEdit;

    TextView imageToggleText,audioNameText,latitudeText,longitudeText,accuracyText,altitudeText;

    ImageView addImageButton,addVideoButton;

    /**
     * Row count of the image grid, computed at the end of loadImages and read by the grid's touch
     * listener to decide who handles scrolling.
     */
    double imageGridRows=0;
    int imageTakenFlag;

    /**
     * Counts presses since the last exit: the first press only warns, and the second moves the
     * task to the back and resets the count. The count is never reset by time, so any later press
     * after the warning exits.
     */
    int backPressCount=0;
    @Override
    public void onBackPressed() {
        switch (backPressCount)
        {
            case 0:
                Toast.makeText(NewConstructionObservation.this,"Press Again to Exit",Toast.LENGTH_LONG).show();
                backPressCount++;
                break;
            case 1:
                // moveTaskToBack(true) keeps this activity alive instead of finishing it, so the
                // form and its form id remain when the user returns.
                moveTaskToBack(true);
                backPressCount=0;
                break;

        }

    }

    /**
     * Hidden by loadAudioList when the form has no audio rows and shown as soon as one matching
     * row is found.
     */
    TableLayout audioListLayout;

    SharedPreferences prefs;

    /**
     * Read once when the instance is created and used as the base of videoPath.
     */
    File externalStorage = Environment.getExternalStorageDirectory();

    /**
     * All values except imei are extras of the starting intent; imei is read from the "imie"
     * preference and becomes the prefix of the form id and of every media file name.
     */
    String imei,bridgeCode,status,dbName,date,direction;
    String videoPath,videoFileName;
    int recordingStarted=0;
    int recordingActive = 0;
    /**
     * Holds the file number of the last audio row seen by loadAudioList.
     */
    int audioId = 0;
    /**
     * Default names until a recording or photo is made. "no_image.jpg" is also the name the image
     * adapter skips when decoding.
     */
    String audioFileName="no_audio.mp3";
    String imageFileName="no_image.jpg";
    /**
     * Set by the record button and by loadAudioList, and read by the play button. It stays null
     * until one of them runs.
     */
    private String audioPath = null;

    InternalDatabase internalDb;
    /**
     * Shared by both spinner loaders. loadConstructionTypes gives its adapter a copy, so the clear
     * in loadConstructionTypesByCategory does not empty the category spinner, while the type
     * spinner's adapter wraps this list directly.
     */
    ArrayList<String> constructionTypes = new ArrayList<>();

    //Audio Recording

    private MediaRecorder recorder;
    /**
     * Reassigned by several methods, some with the database name "bridge_site_db.db" and some with
     * the one-argument constructor; each use works on whatever instance was assigned last.
     */
    SqliteController db;
    /**
     * The last image row built by onActivityResult before it is inserted.
     */
    File_Model fileModel;
    /**
     * Backing lists of the two grid adapters. The add buttons cap them at four images and one
     * video, and the refresh tasks clear them before reloading.
     */
    public ArrayList<File_Model> images  = new ArrayList<>();
    public ArrayList<File_Model> videos  = new ArrayList<>();

    /**
     * Stays null until startLocationUpdates runs, which is why onDestroy checks it before removing
     * updates.
     */
    protected LocationManager locationManager;
    /**
     * One listener for every opening of the location dialog; registering it again replaces its
     * earlier request. It is removed in onDestroy.
     */
    MyLocationListener locationListener = new MyLocationListener();

    /**
     * Fills the category spinner from the labels returned by getConstructionCategories. When the
     * spinner reports a selection, its listener calls loadConstructionTypesByCategory, so the type
     * spinner is built from whichever category ends up selected.
     */
    private void loadConstructionTypes()
    {
        constructionTypes.clear();
        internalDb = new InternalDatabase(getApplicationContext());
        ArrayList<Construction_type_Model> allTypes= internalDb.getConstructionCategories();
        // Categories with a null label are skipped.
        if(allTypes.size()>0) {
            for (int i = 0; i < allTypes.size(); i++) {
                String type = allTypes.get(i).getLabel();
                if (type != null)
                    constructionTypes.add(type);
            }
        }
        ArrayAdapter<String> constAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>(constructionTypes));
        constAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        obsCategorySpinner.setAdapter(constAdapter);
    }

    /**
     * Set by captureImage and read again in onActivityResult, which rebuilds the photo file name
     * from it. Both must see the same value, or the result would be written to a different file.
     */
    String timeStamp;
    Long formTimeMillis;
    String formId;
    /**
     * The id is the stored device id, an underscore, and the epoch milliseconds, e.g.
     * "abc_1234567890123". Every media row stores it in formId to tie the row to this form.
     */
    public void makeFormId() {
        // Epoch milliseconds, so two forms made in the same millisecond on one device would share
        // an id.
        formTimeMillis = Calendar.getInstance().getTimeInMillis();
        formId = Long.toString(formTimeMillis);
        formId = imei + "_" + formId;
    }


    /**
     * Folder of the pending photo, set by captureImage and used by onActivityResult to rebuild the
     * file path.
     */
    File imageDir;
    /**
     * Static, so the value is shared by every instance of this class. It holds the output URI
     * handed to the camera and is read back in onActivityResult.
     */
    static Uri imageUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_new_construction_observation);
        // Keeps the soft keyboard closed when the form opens, even though it starts with editable
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = getIntent();
        bridgeCode = intent.getStringExtra("bridge_code");
        dbName = intent.getStringExtra("dbname");
        date = intent.getStringExtra("date");
        status = intent.getStringExtra("status");
        direction = intent.getStringExtra("direction");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The fallback is an empty string when the preference is missing.
        imei = prefs.getString("imie", "");

        // Must run first: every listener below, and loadConstructionTypes itself, use the views
        // bound here.
        initViews();
        loadConstructionTypes();
        // The quality ratings come from a string-array resource and never change at runtime.
        ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.quality_rating));
        qualityRatingSpinner.setAdapter(qualityAdapter);

        obsCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the category rebuilds the construction type list and its adapter.
                String category = obsCategorySpinner.getSelectedItem().toString();
                loadConstructionTypesByCategory(category);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        constructionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Leaving "Other" disables and clears the field, so stale text cannot be saved
                // later under a different type.
                if(constructionTypeSpinner.getSelectedItem().toString().equals("Other"))
                {
                     otherEdit.setEnabled(true);
                }
                else
                {
                    otherEdit.setEnabled(false);
                    otherEdit.setText("");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationDialog();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A file name takes the form <imei>_<yyyyMMdd_HHmmss>.mp3, the same naming scheme
                // used for photos and videos.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                audioFileName = imei+"_"+timeStamp+".mp3";
                // Written into the same BSM/<dbName> folder that the photos, the video and the
                // database backup use.
                audioPath = Environment.getExternalStorageDirectory() + "/BSM/"+dbName+"/"+audioFileName;
                // Disabled until start succeeds; it is enabled again only after recorder.start()
                // returns.
                stopRecordButton.setEnabled(false);
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(audioPath);
                try {
                    // Set before prepare, so it is 1 even if start fails. recordingActive stays 0
                    // in that case, which keeps validateForm from blocking the save.
                    recordingStarted=1;
                    // 300000 ms is five minutes, after which MediaRecorder stops capturing on its
                    // own.
                    recorder.setMaxDuration(300000);
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException | IOException e) {
                    // Nothing records, so no row is stored and the screen does not claim a recording.
                    e.printStackTrace();
                    recorder.release();
                    recorder = null;
                    Toast.makeText(getApplicationContext(), "Recording could not start", Toast.LENGTH_LONG).show();
                    return;
                }
                // The buttons change state only after a successful start, so a failed start leaves
                // the record button usable.
                recordButton.setEnabled(false);
                stopRecordButton.setEnabled(true);
                recordingActive=1;
                // The audio row is stored when recording starts, with its form id, so
                // loadAudioList can find it.
                File_Model audioFile = new File_Model();
                audioFile.fileName = audioFileName;
                audioFile.fileType = "Audio";
                audioFile.formId = formId;
                db.insertFile(audioFile);
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
                // A modal dialog that cannot be dismissed with back, so the recording can only be
                // ended through STOP. STOP follows the same steps as stopRecordButton.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(android.R.drawable.ic_btn_speak_now);
                builder.setTitle("Recording ......");
                builder.setCancelable(false);
                builder.setPositiveButton("STOP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // stop must come before release. Clearing recordingActive lets
                        // validateForm pass, and loadAudioList then shows the new file name.
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                        recordingActive = 0;
                        stopRecordButton.setEnabled(false);
                        loadAudioList();
                        Toast.makeText(getApplicationContext(), "Audio recorded successfully", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Repeats the STOP steps of the recording dialog for the on-screen button; it relies on
        // recorder still being the running instance.
        stopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recorder.stop();
                recorder.release();
                recorder = null;
                recordingActive = 0;
                stopRecordButton.setEnabled(false);
                loadAudioList();
                Toast.makeText(getApplicationContext(), "Audio recorded successfully", Toast.LENGTH_LONG).show();
            }
        });

        //--------------------------------------------Audio Play Code-----------------------------------------------------
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new player is made for each press, after the previous one is released. It plays
                // audioPath, set by the last recording or by loadAudioList.
                stopAudio();
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    // A missing or unreadable file leaves the player unprepared; it is not started.
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Toast.makeText(getApplicationContext(), "Could not play audio", Toast.LENGTH_SHORT).show();
                    return;
                }
                mediaPlayer.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_SHORT).show();
            }
        });

        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
                Toast.makeText(getApplicationContext(),"Audio stopped",Toast.LENGTH_SHORT).show();
            }
        });

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit check is done here, before the camera opens. captureImage itself does
                // not count images.
                if(images.size()==4){
                    Toast.makeText(NewConstructionObservation.this,"The maximum limit has reached.",Toast.LENGTH_SHORT).show();
                }else
                    captureImage();
            }
        });

        addVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one video is allowed per form. A Video row stored under this form id
                // becomes visible when onResume runs refreshVideosTask after Video_Record returns.
                if(videos.size()==1)
                {
                    Toast.makeText(NewConstructionObservation.this,"The maximum limit has reached.",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // The folder is created before the path is handed to Video_Record, so that
                    // screen can write straight into it.
                    File folder = new File(Environment.getExternalStorageDirectory(), "/BSM/"+dbName);
                    if(!folder.exists()){
                        folder.mkdirs();
                    }
                    // videoPath is the absolute path and videoFileName the bare name; both use the
                    // <imei>_<timestamp> scheme and are passed as separate extras.
                    videoPath = externalStorage + "/BSM/" +dbName+ "/"+imei+"_"+timeStamp+".mp4";
                    videoFileName = imei+"_"+timeStamp+".mp4";
                    Intent intent = new Intent(NewConstructionObservation.this,Video_Record.class);
                    intent.putExtra("videoName",videoPath);
                    intent.putExtra("v_name",videoFileName);
                    // Passing the form id lets rows stored by Video_Record match the filter in
                    // loadVideos.
                    intent.putExtra("form_id",formId);
                    intent.putExtra("dbname",dbName);
                    intent.putExtra("date",date);
                    intent.putExtra("direction",direction);
                    intent.putExtra("status",status);
                    startActivity(intent);
                }
            }
        });



        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save is blocked only while both fields still hold exactly "0", the text set in
                // initViews. OK on the alert opens the location dialog so the user can fetch a position.
                if(latitudeEdit.getText().toString().trim().equals("0") && longitudeEdit.getText().toString().trim().equals("0"))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservation.this);
                    alert.setTitle("Alert!");
                    alert.setMessage("Co-ordinates are required --coordinates cannot be zero.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showLocationDialog();
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
                else
                {
                    // When it fails, validateForm has already shown what is missing; only a
                    // successful check leads to the insert.
                    if(validateForm())
                    {
                        long id = saveObservation();
                        // Only ids above zero count as saved. On failure the form stays open with
                        // everything entered.
                        if(id<=0)
                        {
                            Toast.makeText(NewConstructionObservation.this, "Not Saved", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(NewConstructionObservation.this, "Saved successfully", Toast.LENGTH_LONG).show();
                            //go to the list of observations
                            Intent i = new Intent(NewConstructionObservation.this, Observation_List.class);
                            i.putExtra("form_id", formId);
                            i.putExtra("bridge_code", bridgeCode);
                            i.putExtra("dbname", dbName);
                            i.putExtra("date",date);
                            // The direction extra is the fixed "cons" here, not the value this
                            // screen received.
                            i.putExtra("direction","cons");
                            i.putExtra("status",status);
                            startActivity(i);
                        }
                    }
                }
            }
        });

        // Tapping the shown audio name offers to delete that recording. The name is taken from the
        // text view, so it matches the row that loadAudioList displayed.
        audioNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped first, so the player does not keep the file open while it is
                // deleted.
                stopAudio();
                audioFileName = audioNameText.getText().toString().trim();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setTitle("Delete Recording!");
                builder.setMessage("Are you sure you want to delete the audio recording?");
                builder.setCancelable(false);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The file on disk is removed only when the row delete succeeds.
                        // loadAudioList then re-enables recording and hides the list if no audio
                        // row is left.
                        boolean result = db.deleteFileByName(audioFileName);
                        if(result)
                        {
                            //delete the file from folder
                            File file = new File(Environment.getExternalStorageDirectory(),"BSM/"+dbName+"/"+audioFileName);
                            if(file.exists()) {
                                file.delete();
                            }
                            backupDatabase();
                            loadAudioList();
                            Toast.makeText(NewConstructionObservation.this,"Successfully Deleted",Toast.LENGTH_SHORT).show();
                        }else
                        {
                            Toast.makeText(NewConstructionObservation.this,"Could not delete the file.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // The form id must exist before the three loaders run, because they keep only rows whose
        // form id equals formId. A recreated screen (e.g. after rotation) keeps its saved id, so
        // the media stored under it stays listed.
        if(savedInstanceState!=null)
            formId = savedInstanceState.getString("form_id");
        else
            makeFormId();
        // Each loader assumes an empty list at this point; loadImages and loadVideos append to
        // images and videos.
        loadAudioList();
        loadImages();
        loadVideos();
        addValidationWatchers();

        // When the grid has more than one row, the parent is asked not to intercept touches so the
        // grid scrolls itself. Returning false in both branches still lets the grid process the
        // event.
        imageGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Disables scroll view when gridview is scrolled
                if(imageGridRows >1)  {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                else  {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }
        });

        // The arrow icon follows the grid: down while it is visible and up while it is hidden, the
        // same icons that loadImages sets.
        imageToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //---------------Toggle images------------------
                if(imageGrid.getVisibility()==View.VISIBLE) {
                    imageGrid.setVisibility(View.GONE);
                    imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                }
                else {
                    imageGrid.setVisibility(View.VISIBLE);
                    imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });

        //=======================================Image Refresh Task==========================================
        refreshImagesTask = new Runnable() {
            public void run() {
                images.clear();
                loadImages();
                imageAdapter.notifyDataSetChanged();
                imageGrid.invalidateViews();
                imageGrid.refreshDrawableState();
            }
        };

        //=======================================Video Refresh Task==========================================
        refreshVideosTask = new Runnable() {
            public void run() {
                videos.clear();
                loadVideos();
                videoAdapter.notifyDataSetChanged();
                videoGrid.invalidateViews();
                videoGrid.refreshDrawableState();
            }
        };
    }

    /**
     * Assigned at the end of onCreate, which always finishes before onResume uses
     * refreshVideosTask.
     */
    Runnable refreshImagesTask;
    Runnable refreshVideosTask;

    //-----------------------------------------Audio Play-------------------------------

    private MediaPlayer mediaPlayer;

    @Override
    protected void onPause() {
        // Playback never continues while the screen is paused.
        super.onPause();
        stopAudio();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate before the loaders run; see the comment there.
        outState.putString("form_id", formId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the single shared listener, which also ends updates started by earlier openings
        // of the location dialog.
        if(locationManager!=null)
            locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the video grid each time the screen comes back to the front, so a video
        // recorded in Video_Record appears without restarting this screen.
        runOnUiThread(refreshVideosTask);
    }

    public void initViews()
    {
        latLongButton = findViewById(R.id.latlong);
        latitudeEdit = findViewById(R.id.latitude);
        // The coordinate fields start at exactly "0"; the save button looks for this value in both
        // latitude and longitude to block saving without a location.
        latitudeEdit.setText("0");
        longitudeEdit = findViewById(R.id.longitude);
        longitudeEdit.setText("0");
        elevationEdit = findViewById(R.id.elevation);
        elevationEdit.setText("0");
        locationEdit = findViewById(R.id.location);
        notesEdit = findViewById(R.id.observation_notes);
        recordButton = findViewById(R.id.record);
        stopRecordButton = findViewById(R.id.stop);
        recordButton = findViewById(R.id.record);
        stopRecordButton = findViewById(R.id.stop);
        addImageButton = findViewById(R.id.iv_image);
        addVideoButton = findViewById(R.id.iv_video);
        captionEdit = findViewById(R.id.et_img_caption);
        imageGrid = findViewById(R.id.gv_image);
        videoGrid = findViewById(R.id.gv_video);
        playButton = findViewById(R.id.btn_play);
        stopPlayButton = findViewById(R.id.btn_stop);
        audioListLayout = findViewById(R.id.tl_audio_list);
        audioNameText = findViewById(R.id.tv_audio_name);
        imageToggleText = findViewById(R.id.tv_image);
        otherEdit = findViewById(R.id.other);
        obsCategorySpinner = findViewById(R.id.obs_category);
        constructionTypeSpinner = findViewById(R.id.construction_type);
        qualityRatingSpinner = findViewById(R.id.quality_rating);
        saveButton = findViewById(R.id.save);
        db = new SqliteController(this.getApplicationContext());
        internalDb = new InternalDatabase(this.getApplicationContext());
        // The adapters are created here because loadImages and loadVideos expect them to exist.
        // loadImages later replaces imageAdapter with a new instance.
        imageAdapter = new ImageAdapter(context);
        videoAdapter = new VideoAdapter(context);
    }
    /**
     * Asks the GPS provider for updates every 1000 ms or 1 m of movement. It requests them only
     * when at least one of the two location permissions is granted; otherwise the dialog just
     * waits with its initial text.
     */
    public void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {}
        else
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    public void captureImage(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name depends on the second of the capture, so a later photo in the same second
        // would reuse the same file.
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageDir = new File(Environment.getExternalStorageDirectory(), "BSM/"+dbName);
        imageDir.mkdirs();
        imageFileName =imei+"_"+timeStamp+".jpg";
        File photoFile = new File(imageDir,imei+"_"+timeStamp+".jpg");
        // At or below Lollipop the camera gets a plain file URI; newer versions get a FileProvider
        // content URI with the authority <package>.provider, plus read and write grants for the
        // camera app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            imageUri = Uri.fromFile(photoFile);
        } else {
            imageUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // If no app handles image capture, nothing happens and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, imageRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, and any result other than RESULT_OK, take the else branch.
        if(requestCode==imageRequestCode && resultCode==RESULT_OK){
            try {
                // Reads back the full photo the camera wrote to imageUri.
                // PermissionUtils.resizeBitmap and correctOrientation then rework it before it is
                // saved again.
                Bitmap mainBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),imageUri);
                mainBitmap = PermissionUtils.resizeBitmap(mainBitmap);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                File imgFile = new File(imageDir,imei+"_"+timeStamp+".jpg");
                //creates a variable for orientation-corrected bitmap.
                Bitmap correctbmp = correctOrientation(imgFile,mainBitmap);
                // The watermark takes the coordinates currently in the form fields and the bearing
                // of the last fix, so a position fetched before the photo is taken ends up on the
                // image.
                String finalDate = " Date:"+date+"  Bridge Code:"+bridgeCode;
                String waterMark = " Lat:"+latitudeEdit.getText().toString()+"  Lon:"+longitudeEdit.getText().toString()+"  Ele:"+elevationEdit.getText().toString()+"  Bearing:"+bearing;
                Bitmap watermarkedMain = addTextWatermark(correctbmp,0,finalDate,waterMark,context);
                //compresses image and saves to the required location
                watermarkedMain.compress(Bitmap.CompressFormat.JPEG, 78, bytes);
                imgFile.createNewFile();
                try (FileOutputStream fo = new FileOutputStream(imgFile)) {
                    fo.write(bytes.toByteArray());
                }
                Log.i("TakeImage","SizeAfter: "+watermarkedMain.getByteCount());
                imageTakenFlag = 1;

                String caption = captionEdit.getText().toString().trim();
                // The Image row is stored only after the file write succeeds, so a failed write
                // leaves no row pointing at the photo.
                db = new SqliteController(getApplicationContext());
                fileModel = new File_Model();
                fileModel.fileName = imageFileName;
                fileModel.caption = caption;
                fileModel.fileType = "Image";
                fileModel.formId = formId;
                db.insertFile(fileModel);
                captionEdit.setText("");
                backupDatabase();
                runOnUiThread(refreshImagesTask);
            } catch (FileNotFoundException e){
                e.printStackTrace();
            } catch (IOException e) {
                // Other I/O errors remove the photo file that was partly written and show the
                // exception text.
                File file = new File(Environment.getExternalStorageDirectory(),"BSM/"+dbName+"/"+imageFileName);
                if(file.exists()) {
                    file.delete();
                }
                Toast.makeText(context,e.toString(),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else{
            imageTakenFlag = 0;
            // A cancelled capture also clears the caption, so it is not attached to the next
            // photo.
            captionEdit.setText("");
        }
    }

    /**
     * Updated by each location fix and written into the photo watermark; it is 0.0 until the first
     * fix arrives.
     */
    double bearing;

    /**
     * Returns the row id from insertObservation, and the save button treats ids above zero as
     * success. The coordinates are parsed straight from the form fields, which validateForm has
     * already checked for content.
     */
    public long saveObservation()
    {
        String constructionTypeName = "";
        if(!constructionTypeSpinner.getSelectedItem().toString().equals("Other")) {
            constructionTypeName = constructionTypeSpinner.getSelectedItem().toString();
        }
        else {
            constructionTypeName = otherEdit.getText().toString();
        }
        String qualityRating = qualityRatingSpinner.getSelectedItem().toString();
        String location = locationEdit.getText().toString();
        String notes = notesEdit.getText().toString();
        double latitude = Double.parseDouble(latitudeEdit.getText().toString());
        double longitude = Double.parseDouble(longitudeEdit.getText().toString());
        double elevation = Double.parseDouble(elevationEdit.getText().toString());
        //save data to internal SqliteDatabase
        db = new SqliteController(getApplicationContext(),"bridge_site_db.db");
        observation = new Construction_Observation_Model();
        observation.formCode = formId;
        observation.observationCategory = obsCategorySpinner.getSelectedItem().toString();
        observation.constructionType = constructionTypeName;
        observation.location = location;
        observation.notes = notes;
        observation.qualityRating = qualityRating;
        observation.latitude = latitude;
        observation.longitude = longitude;
        observation.elevation = elevation;
        observation.bridgeCode = bridgeCode;
        observation.surveyDate = date;
        long id = db.insertObservation(observation);
        // The backup runs after every insert attempt, so the copy on external storage includes the
        // new observation.
        backupDatabase();
        return id;
    }

    /**
     * Copies the app's database file, found under the data directory at
     * /data/<package>/databases/bridge_site_db.db, to BSM/<dbName>/<dbName>.db on external
     * storage, replacing any earlier copy. For example, dbName "site1" gives BSM/site1/site1.db.
     */
    final void backupDatabase(){
        String outFileName;
        //create a new directory with data base name
        File folder = new File(Environment.getExternalStorageDirectory(), "BSM/"+dbName);
        folder.mkdirs();
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String backupDBPath;
        outFileName = dbName+".db";
        backupDBPath = "/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";
        File currentDB = new File(data, backupDBPath);
        File backupDB = new File(sd+"/BSM/"+dbName+"/",outFileName);
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            // transferFrom copies src.size() bytes starting at offset 0, and try-with-resources
            // closes both channels. Errors are only logged, so callers never learn that a backup
            // failed.
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //------------------------------------Stop Playing Audio------------------------------------
    public void stopAudio(){
        // Does nothing when no player exists, so onPause, the buttons and the delete flow can call
        // it whether or not audio is playing.
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //------------------------------------Images in Gridview-----------------------------------
    VideoAdapter videoAdapter;
    GridView imageGrid,videoGrid;
    ImageAdapter imageAdapter;
    /**
     * File number of the image being deleted, kept in a field by the delete handler of the
     * full-image dialog.
     */
    int deletedImageId;

    /**
     * Grid adapter over images. getItem and getItemId both return the position, so callers work
     * through the list by index.
     */
    class ImageAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        ImageAdapter.ViewHolder holder;
        public ImageAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Recycled cells reuse the ViewHolder stored in their tag instead of looking the views
            // up again.
            if(view==null)
            {
                view = inflater.inflate(R.layout.gridview_single_layout,null);
                holder = new ImageAdapter.ViewHolder();
                holder.photo = (ImageView)view.findViewById(R.id.photo);
                holder.caption = (TextView)view.findViewById(R.id.tv_caption);
                view.setTag(holder);
            }
            else {
                holder = (ImageAdapter.ViewHolder) view.getTag();
            }
            final String caption = images.get(position).getCaption().trim();
            final String photoPath = images.get(position).getFileName().trim();
            // The cell is decoded only for a real file name; "no_image.jpg" rows keep whatever
            // image the cell already had.
            if(!photoPath.equals("no_image.jpg")) {
                String imagePath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + photoPath;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each dimension, so a 4000x3000 photo is decoded as
                // 2000x1500, a quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath, options);
                if (imageBitmap != null) {
                    //getting byte array from bitmap
                    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 0, imageOutputStream);
                    BitmapDrawable bmd = new BitmapDrawable(getResources(), imageBitmap);
                    holder.photo.setImageDrawable(bmd);
                }
            }
            if(!caption.equals("")) {
                holder.caption.setText(caption);
            }
            // Tapping a thumbnail opens a dialog with a larger decode and the caption. In that
            // dialog the positive button is Cancel and the negative button is Delete.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_full_image,null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewConstructionObservation.this);

                    alertDialogBuilder.setView(dialogView);
                    ImageView fullImage = (ImageView)dialogView.findViewById(R.id.iv_view_image);
                    TextView captionText = (TextView)dialogView.findViewById(R.id.tv_image_desc);
                    String imagePath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + photoPath;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath, options);
                    if (imageBitmap != null) {
                        //getting byte array from bitmap
                        ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, imageOutputStream);
                        BitmapDrawable bmd = new BitmapDrawable(getResources(), imageBitmap);
                        Log.i("TakeImage","SizeInImageVideo: ".concat(String.valueOf(imageBitmap.getByteCount())));
                        fullImage.setImageDrawable(bmd);
                    }
                    captionText.setText(caption);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // position is the index from when the cell was bound. After the delete
                            // the refresh task rebinds the grid, so the positions match the list
                            // again.
                            deletedImageId = images.get(position).getFileNumber();
                            String fileName = images.get(position).getFileName();
                            //delete the current record
                            db.removeFileById(String.valueOf(deletedImageId));
                            //delete the file from folder
                            File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                            backupDatabase();
                            runOnUiThread(refreshImagesTask);
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }
            });
            return view;
        }
        private class ViewHolder
        {
            ImageView photo;
            TextView caption;
        }
    }
//-----------------------------------------------Video Gridview-----------------------------------------

    class VideoAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        ViewHolder holder;
        public VideoAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if(view==null)
            {
                view = inflater.inflate(R.layout.gridview_single_layout,null);
                holder = new ViewHolder();
                holder.photo = (ImageView)view.findViewById(R.id.photo);
                holder.caption = (TextView)view.findViewById(R.id.tv_caption);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            final String caption = videos.get(position).getCaption().trim();
            final String videoPath = videos.get(position).getFileName().trim();
            Drawable placeholder = getResources().getDrawable(R.drawable.video2);
            holder.photo.setImageDrawable(placeholder);
            // CENTER shows the placeholder at its own size, without scaling it to fit the cell.
            holder.photo.setScaleType(ImageView.ScaleType.CENTER);

            holder.caption.setText(caption);

            // Tapping a cell asks whether to delete the video. As in the image dialog, Cancel is
            // the positive button and Delete the negative one.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            NewConstructionObservation.this);
                    builder.setCancelable(true);
                    builder.setTitle("Delete Record");
                    builder.setMessage("Are you sure you want to Delete Record?");


                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Both values are read from the list at the bound position before
                            // anything is removed, then the row, the file and the backup follow in
                            // that order.
                            String videoId= String.valueOf(videos.get(position).getFileNumber());
                            String videoPath = videos.get(position).getFileName();
                            db.removeFileById(videoId);
                            //delete the file from folder
                            File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + videoPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            backupDatabase();
                            runOnUiThread(refreshVideosTask);
                            Toast.makeText(getApplicationContext(),"Video Deleted",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            });
            return view;
        }
        private class ViewHolder
        {
            ImageView photo;
            TextView caption;
        }
    }

    /**
     * The query already filters by type and form id. When nothing matches, recording is re-enabled
     * and the list is hidden. When several rows match, the last one sets the shown name and
     * audioPath.
     */
    public void loadAudioList(){
        ArrayList<File_Model> audioFiles = db.getFilesByTypeAndFormId("Audio", formId);
        if(audioFiles.size()<=0){
            recordButton.setEnabled(true);
            audioListLayout.setVisibility(View.GONE);
        }
        for (int i = 0; i < audioFiles.size(); i++) {
            audioId = audioFiles.get(i).getFileNumber();
            String rowFormId = audioFiles.get(i).getFormId();
            String fileName = audioFiles.get(i).getFileName();
            if (rowFormId.equals(formId)) {
                audioListLayout.setVisibility(View.VISIBLE);
                audioNameText.setText(fileName);
                audioPath = Environment.getExternalStorageDirectory() + "/BSM/"+dbName+"/"+fileName.trim();
            }
        }
    }

    /**
     * Loads every Image row and keeps those whose formId is this form id. The rows are appended
     * to images, so callers must clear the list first. A new adapter is set each time.
     */
    public void loadImages(){
        db = new SqliteController(getApplicationContext(),"bridge_site_db.db");
        ArrayList<File_Model> imageData = db.getFilesByType("Image");
        for (int i = 0; i < imageData.size(); i++) {
            int fileNumber = imageData.get(i).getFileNumber();
            String rowFormId = imageData.get(i).getFormId();
            String fileName = imageData.get(i).getFileName();
            String caption = imageData.get(i).getCaption();
            String fileType = imageData.get(i).getFileType();
            if (rowFormId.equals(formId)) {
                File_Model imageFile = new File_Model();
                imageFile.setFileNumber(fileNumber);
                imageFile.setFormId(rowFormId);
                imageFile.setFileName(fileName);
                imageFile.setCaption(caption);
                imageFile.setFileType(fileType);
                images.add(imageFile);
            }
        }
        // The grid is shown here when images exist; this method never hides it.
        if(images.size()>0)
        {
            imageGrid.setVisibility(View.VISIBLE);
            imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        imageAdapter = new ImageAdapter(this);
        imageGrid.setAdapter(imageAdapter);
        // Rows are counted up to whole rows: 5 images in a 2-column grid give ceil(2.5) = 3.0, so
        // the touch listener lets the grid scroll itself.
        imageGridRows = Math.ceil((double) imageGrid.getCount()/(double) imageGrid.getNumColumns());
    }

    /**
     * Works like loadImages for Video rows and also appends, so callers clear videos first. It
     * reuses the existing videoAdapter rather than building a new one.
     */
    public void loadVideos(){
        db = new SqliteController(getApplicationContext(),"bridge_site_db.db");
        ArrayList<File_Model> videoData = db.getFilesByType("Video");
        for (int i = 0; i < videoData.size(); i++) {
            int fileNumber = videoData.get(i).getFileNumber();
            String rowFormId = videoData.get(i).getFormId();
            String fileName = videoData.get(i).getFileName();
            String caption = videoData.get(i).getCaption();
            String fileType = videoData.get(i).getFileType();
            if (rowFormId.equals(formId)) {
                File_Model videoFile = new File_Model();
                videoFile.setFileNumber(fileNumber);
                videoFile.setFormId(rowFormId);
                videoFile.setFileName(fileName);
                videoFile.setCaption(caption);
                videoFile.setFileType(fileType);
                videos.add(videoFile);
            }
        }
        if(videos.size()>0)
        {
            videoGrid.setVisibility(View.VISIBLE);
        }
        videoGrid.setAdapter(videoAdapter);
    }

    /**
     * Each watcher runs Validation.validateRequired after every edit, so a field is re-checked
     * while the user types and not only when Save is pressed.
     */
    public void addValidationWatchers()
    {
        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Validation.validateRequired(latitudeEdit);
            }
        });

        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                Validation.validateRequired(longitudeEdit);
            }
        });

        elevationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                Validation.validateRequired(elevationEdit);
            }
        });

        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                Validation.validateRequired(locationEdit);
            }
        });

        otherEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same condition as validateForm, so the "Other" field is checked only while it is
                // in use. On a recreated screen the text is restored before the types are loaded,
                // while the spinner has no item yet.
                if("Other".equals(constructionTypeSpinner.getSelectedItem()))
                    Validation.validateRequired(otherEdit);
            }
        });
    }

    /**
     * startLocationUpdates runs on every opening, and the dialog's text views are bound to the
     * fields the listener writes, so fixes always go to the newest dialog. Cancel leaves the form
     * as it was, and updates continue until onDestroy.
     */
    public void showLocationDialog() {
        startLocationUpdates();
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        latitudeText = (TextView) promptsView.findViewById(R.id.editText);
        longitudeText = (TextView) promptsView.findViewById(R.id.editText1);
        accuracyText = (TextView) promptsView.findViewById(R.id.editText2);
        altitudeText = (TextView) promptsView.findViewById(R.id.editText3);
        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton("Set",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String latitude = latitudeText.getText().toString();
                String longitude =longitudeText.getText().toString();
                latitudeEdit.setText(latitude);
                longitudeEdit.setText(longitude);
                elevationEdit.setText(altitudeText.getText().toString());
            }
        })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds the type spinner for the chosen category from getName values and drops "Choose Any".
     * An empty result gives the single entry "No data", so the spinner always has a selected item
     * for validateForm and saveObservation.
     */
    private void loadConstructionTypesByCategory(String category)
    {
        constructionTypes.clear();
        internalDb = new InternalDatabase(getApplicationContext());
        ArrayList<Construction_type_Model> allTypes= internalDb.getConstructionTypesByCategory(category);

        if(allTypes.size()>0) {
            for (int i = 0; i < allTypes.size(); i++) {
                String type = allTypes.get(i).getName();
                if(!type.equals("Choose Any"))
                    constructionTypes.add(type);
            }
        }
        else
        {
            constructionTypes.add("No data");
        }
        ArrayAdapter<String> constAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, constructionTypes);
        constAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        constructionTypeSpinner.setAdapter(constAdapter);
    }

    /**
     * Each fix rewrites the text views of the most recently opened location dialog and updates
     * bearing for the photo watermark.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc) {
            double latt = loc.getLatitude();
            DecimalFormat dfLat = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
            String latStr = dfLat.format(latt);
            // DecimalFormat "##.######" keeps at most six fraction digits and drops trailing
            // zeros; US symbols keep it readable by parseDouble under any device locale. The parse
            // and toString round trip turns that back into plain double text, so 85.32400149
            // becomes "85.324001" and 27.7 stays "27.7". The "##" does not cut integer digits, so
            // 123.4 stays whole.
            latt = Double.parseDouble(latStr);
            latStr = Double.toString(latt);

            double lonn = loc.getLongitude();
            DecimalFormat dfLon = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
            String lonStr = dfLon.format(lonn);
            lonn = Double.parseDouble(lonStr);
            lonStr = Double.toString(lonn);

            // Accuracy is shown as the plain number with a metre suffix, e.g. "5.0 m"; the Set
            // button does not copy it into the form.
            String acc = Double.toString(loc.getAccuracy())+" m";

            double alt = loc.getAltitude();
            // "##.##" keeps at most two fraction digits, so an altitude of 1350.456 becomes
            // "1350.46". It goes through the same parse and toString round trip as latitude and
            // longitude.
            DecimalFormat dfAlt = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
            String altStr = dfAlt.format(alt);
            alt = Double.parseDouble(altStr);
            altStr = Double.toString(alt);

            bearing = loc.getBearing();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                loc.getBearingAccuracyDegrees();
            }
            // The fields are disabled so the user cannot edit the shown fix before pressing Set;
            // the altitude field stays enabled.
            latitudeText.setEnabled(false);
            accuracyText.setEnabled(false);
            longitudeText.setEnabled(false);
            latitudeText.setText(latStr);
            longitudeText.setText(lonStr);
            accuracyText.setText(acc);
            altitudeText.setText(altStr);

        }

        /**
         * Fired when the GPS provider is turned off. The alert only explains where to enable
         * location and does not restart the updates.
         */
        public void onProviderDisabled(String provider) {
            AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservation.this);
            alert.setTitle("Alert!");
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setCancelable(false);
            alert.setMessage("Location access and GPS turned off. Please enable them--\n> Go to Settings\n> Location Services\n> Enable (Access to my location) and (Use GPS satellites).");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        public void onProviderEnabled(String provider) { }

        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }
}
