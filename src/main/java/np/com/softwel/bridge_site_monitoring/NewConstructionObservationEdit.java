/*
 * Edits one stored observation and the media attached to it. onCreate reads the form id and site
 * values from the intent and calls bindViews, which must run first because the loaders use the
 * controller and adapters it creates. It then loads the audio, image and video rows for the form,
 * copies the stored observation into the fields and spinners, and attaches every handler. A photo
 * goes from launchCamera through the camera app to onActivityResult, which rotates, watermarks and
 * compresses it into an image row; an audio recording is written to a file, read into a row when
 * stopped, and the file is then deleted. Saving validates the input, inserts or updates the
 * observation and copies the database file to external storage; the leave paths either restore the
 * database from that copy or delete the form's rows.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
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
import android.view.MenuItem;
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
import java.util.Date;
import java.util.Locale;

/**
 * Edits one observation, chosen by the "form_id" extra: its fields, up to 4 images, one video and
 * one audio recording. Images and audio are kept as bytes in database rows whose formId is the
 * form id. Their files on disk are only temporary.
 */
public class NewConstructionObservationEdit extends CommonActivity implements MediaRecorder.OnInfoListener {

    /**
     * Rebuilt from the form fields on each save and passed to insertObservation or
     * updateObservation; it carries nothing from one save to the next.
     */
    Construction_Observation_Model observationModel;
    /**
     * Row built in onActivityResult for a newly captured photo; each capture gets a fresh
     * instance.
     */
    File_Model imageModel;
    InternalDatabase internalDatabase;
    /**
     * Source of all observation and media rows. bindViews creates the first instance, which
     * loadAudioFiles, the stop handler and the delete handlers use as is; several methods replace
     * it with a new instance before use.
     */
    SqliteController sqliteController;
    /**
     * Labels shown in categorySpinner, rebuilt by loadCategorySpinner; a row whose label is the
     * text "null" is left out.
     */
    ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Names shown in constructionTypeSpinner for the chosen category, rebuilt by
     * loadConstructionTypes.
     */
    ArrayList<String> typeNames = new ArrayList<>();
    /**
     * Image rows of this form that back ImageAdapter. loadImages only appends, so
     * refreshImagesTask clears it first; its size enforces the limit of four images in the add
     * handler.
     */
    public ArrayList<File_Model> imageFiles = new ArrayList<File_Model>();
    /**
     * Video rows of this form that back VideoAdapter. It is cleared and refilled by
     * refreshVideosTask, and a size of 1 blocks adding another video.
     */
    public ArrayList<File_Model> videoFiles = new ArrayList<File_Model>();
    /**
     * Replaced on each loadAudioFiles call with the form's audio rows; an empty list re-enables
     * recording.
     */
    ArrayList<File_Model> audioFiles = new ArrayList<File_Model>();
    //Creates Edit boxes
    EditText locationEdit, observationNotesEdit, elevationEdit, otherEdit, longitudeEdit, latitudeEdit,imageCaptionEdit;
    //Creates buttons
    Button latLongButton, playButton, recordButton, stopButton,
            stopPlayButton, saveButton, cancelButton;
    /**
     * Image views used as buttons: one opens the photo dialog and the other starts the video
     * recorder screen.
     */
    ImageView addImageButton, addVideoButton;
    Spinner constructionTypeSpinner, qualityRatingSpinner, categorySpinner;
    GridView imageGrid,videoGrid;
    ImageAdapter imageAdapter;
    VideoAdapter videoAdapter;
    /**
     * recordingText is shown while a recording runs, audioNameText shows the stored audio file
     * name and opens the edit or delete dialog when tapped, and imageToggleText collapses or
     * expands the image grid.
     */
    TextView recordingText,audioNameText, imageToggleText;
    /**
     * Non-null only while audio is loaded for playback. stopPlayback stops, releases and clears
     * it, and the play handler calls stopPlayback first, so at most one player exists at a time.
     */
    private MediaPlayer mediaPlayer;
    TableLayout audioTable;
    /**
     * imageCaptured becomes 1 after a photo is stored and 0 after a capture that is cancelled or
     * fails.
     */
    int imageCaptured, mediaAction;
    /**
     * The activity itself, held in a final field so anonymous listeners can build dialogs and
     * toasts with it.
     */
    final Context activityContext=this;
    /**
     * Number of rows the image grid needs, set by loadImages; the grid's touch listener keeps
     * touches inside the grid for scrolling only when this exceeds 1.
     */
    double gridRowCount = 0;
    //These values are filled from the database
    int observationId;
    /**
     * observationId and recordKey come from the stored observation in onCreate and are written
     * back unchanged on save, where recordKey decides between insert and update. categoryValue is
     * the stored category that the category listener compares against.
     */
    String recordKey, categoryValue = "";
    //This is to prevent matching of individual items
    int constructionTypeMatched=0, categoryMatched=0;
    /**
     * qualityRatingMode is 1 while the standard rating list is loaded and 0 while the Events list
     * is. audioStarted becomes 1 once a recording start is attempted; audioRecording is 1 from a
     * successful start until stop. audioId holds the file number of the last audio row loaded.
     */
    int qualityRatingMode = 1, reservedCode = 0, audioStarted = 0, audioRecording=0, audioId=0;
    /**
     * selectedAudioName is the stored audio name read from audioNameText when it is tapped; it
     * names both the file to delete and the name the new recording reuses.
     */
    String selectedAudioName = "", reservedText = "";
    //These contain values passed from the previous activity (Observation_List)
    SharedPreferences prefs;
    /**
     * All of these except imei come from the starting intent, and imei comes from preferences.
     * dbName names the folder under BSM on external storage that holds media files and the
     * database copy; date and bridgeCode are printed on photos.
     */
    String bridgeCode, dbName, date, status, formId, direction, imei;
    /**
     * Each task clears one media list, reloads it and redraws its grid. Both are created near the
     * end of onCreate, so they must not be posted before then; onResume runs later and can use
     * refreshVideosTask.
     */
    Runnable refreshImagesTask,refreshVideosTask;
    /**
     * imageDirectory is set by launchCamera to BSM/<dbName>; onActivityResult finds the captured
     * file there.
     */
    File imageDirectory, externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * timeStamp is the capture time set by launchCamera and used to rebuild the capture file name.
     * videoPath and videoFileName are passed to the video recorder, and audioFileName names the
     * audio file being recorded or deleted.
     */
    String timeStamp, videoPath, videoFileName, audioFileName = "no_audio.mp3";
    /**
     * Non-null only between a successful start and the stop handler; the stop handler checks it
     * before stopping.
     */
    private MediaRecorder audioRecorder;
    /**
     * Full path of the audio file being recorded, or of the last audio row loaded.
     */
    private String audioPath = null;
    /**
     * Bytes of the last matching audio row; the play handler writes them to a temporary file
     * before playback.
     */
    byte[] audioBytes;
    /**
     * Static, so onActivityResult reads the same value that launchCamera set to the capture file
     * before starting the camera.
     */
    static Uri imageUri;
    /**
     * Passed to startActivityForResult; onActivityResult stores a picture only for results that
     * carry this code.
     */
    int imageRequestCode = 1;
    /**
     * Last bearing reported by the location listener, printed on the photo watermark; it stays 0
     * until a location update arrives.
     */
    float bearing = 0;
    /**
     * Used to write java codes to
     * implement location on android
     */
    protected LocationManager locationManager;
    /**
     * One listener for every dialog opening; registering it again replaces its earlier request.
     * It is removed in onDestroy.
     */
    MyLocationListener locationListener = new MyLocationListener();
    /**
     * TextViews for displaying
     * on the dialogue boxes
     */
    TextView dialogLatitudeText, dialogLongitudeText, dialogAccuracyText, dialogAltitudeText;
    /**
     * Coordinates captured when taking a photo,
     * used for watermarking
     */
    String latitudeValue = "0", longitudeValue = "0", elevationValue = "0";

    /**
     * imageEditMode is 1 from the Edit button on an image until onActivityResult handles the
     * result; editingImageId and editImageName record the row being edited.
     */
    int imageEditMode = 0, reservedCounter = 0, editingImageId = 0, reservedFlag = 0;
    /**
     * captureImageName is the file name of the latest capture, set by launchCamera; editImageName
     * is the stored name of the image being replaced.
     */
    String captureImageName = "no_image.jpg", editImageName = "";
    /**
     * File number of the row last deleted from either grid.
     */
    int selectedFileId;

    /**
     * Checks every rule without stopping at the first failure, so all messages go into one toast
     * and focus stays on the last failing field. Notes must be filled, the other text must be
     * filled when the type is Other, latitude must be non-empty and not "0.0", and no recording
     * may be running. A stored latitude of 0 appears as "0.0" after onCreate, so it fails here;
     * the save handler's "0" check catches the untouched defaults from bindViews.
     */
    private boolean validateInput() {
        boolean returnValue=true;
        String errMsg = "";

        if(!Validation.validateRequired(observationNotesEdit)){
            observationNotesEdit.getParent().requestChildFocus(observationNotesEdit, observationNotesEdit);
            errMsg += "Please fill observation notes."+"\n";
            returnValue=false;
        }

        if(constructionTypeSpinner.getSelectedItem().toString().equals("Other") && !Validation.validateRequired(otherEdit)){
            errMsg += "Please type observation item."+"\n";
            otherEdit.getParent().requestChildFocus(otherEdit, otherEdit);
            returnValue=false;
        }
        // Only latitude is tested, but all three coordinate fields are marked because the location
        // dialog sets them together.
        if(!Validation.validateRequired(latitudeEdit) || latitudeEdit.getText().toString().equals("0.0")){
            errMsg += "Coordinates cannot be empty."+"\n";
            latitudeEdit.getParent().requestChildFocus(latitudeEdit, latitudeEdit);
            latitudeEdit.setError("Required");
            latitudeEdit.setBackgroundResource(R.drawable.error_editext_drawable);

            longitudeEdit.setError("Required");
            longitudeEdit.setBackgroundResource(R.drawable.error_editext_drawable);

            elevationEdit.setError("Required");
            elevationEdit.setBackgroundResource(R.drawable.error_editext_drawable);
            returnValue=false;
        }
        //Whether recording has stopped
        if(audioStarted == 1 && audioRecording == 1) {
            // audioRecording is cleared only by the stop handler, and the recording's row does not
            // exist until then.
            errMsg += "Recording has not been stopped.";
            returnValue=false;
        }

        if(!returnValue){
            Toast toast = Toast.makeText(activityContext, errMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
        return returnValue;
    }

    /**
     * Copies the app's database file bridge_site_db.db from the data directory to
     * BSM/<dbName>/<dbName>.db on external storage. restoreDatabase reads from the same path when
     * dbName does not start with "U". A failed copy is only logged, so callers see no error.
     */
    private void backupDatabase() {

        // The folder is created first because FileOutputStream does not create missing parent
        // directories.
        new File(Environment.getExternalStorageDirectory(), "BSM/"+dbName).mkdirs();

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
            String myPath= dbName + ".db";
            String currentDBPath =  "/data/np.com.softwel.bridge_site_monitoring/databases/" + "bridge_site_db.db";

            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(sd +"/BSM/"+dbName+"/", myPath);

            try {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // transferFrom copies src.size() bytes into the target starting at position 0, so
                // the copy replaces the earlier backup contents from the start.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

            } catch (IOException e) {

                e.printStackTrace();

        }

    }

    /**
     * Rebuilds categoryNames from the internal database and attaches a new adapter, which selects
     * the first category. onCreate calls it before matching the stored category, so the match is
     * made against the full list.
     */
    private void loadCategorySpinner() {
        categoryNames.clear();
        internalDatabase = new InternalDatabase(getApplicationContext());
        String label;
        ArrayList<Construction_type_Model> categories = internalDatabase.getConstructionCategories();
        if (categories.size() > 0) {
            for (int i = 0; i < categories.size(); i++) {
                label = categories.get(i).getLabel();
                // The label is compared with the text "null" as a string; this is not a check for
                // a null reference.
                if(!label.equals("null")) {
                    categoryNames.add(label);
                }
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categoryNames);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        categorySpinner.setAdapter(dataAdapter);
    }

    /**
     * Shows live GPS readings in a dialog that does not close when tapped outside. Set copies the
     * latitude, longitude and altitude text into the form fields, and accuracy is only displayed.
     * Until the first location update arrives, the fields keep the layout's own text, and Set
     * copies that.
     */
    public void showLocationDialog(){

        // Each opening registers the one listener again. It writes into the fields of the dialog
        // opened last.
        startLocationUpdates();

        //Inflate the location service layout for the dialog
        final View locationServiceLayout = LayoutInflater.from(activityContext).inflate(R.layout.activity_location_service,null);
        final AlertDialog.Builder alert=new AlertDialog.Builder(activityContext);
        alert.setView(locationServiceLayout);

        // Held in fields rather than locals because MyLocationListener writes each location update
        // into them.
        dialogLatitudeText = (TextView) locationServiceLayout.findViewById(R.id.editText);
        dialogLongitudeText = (TextView) locationServiceLayout.findViewById(R.id.editText1);
        dialogAccuracyText = (TextView) locationServiceLayout.findViewById(R.id.editText2);
        dialogAltitudeText = (TextView) locationServiceLayout.findViewById(R.id.editText3);

        alert.setCancelable(false).setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String latitudeStr = dialogLatitudeText.getText().toString();
                latitudeEdit.setText(latitudeStr);

                String longitudeStr = dialogLongitudeText.getText().toString();
                longitudeEdit.setText(longitudeStr);

                String elevationStr = dialogAltitudeText.getText().toString();
                elevationEdit.setText(elevationStr);

            }

        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Works like showLocationDialog, but the positive button opens the camera only when latitude
     * and longitude are neither empty nor "0". Otherwise the warning view is shown and the dialog
     * stays open. The readings are kept in latitudeValue, longitudeValue and elevationValue for
     * the watermark.
     */
    public void showPhotoDialog() {
        startLocationUpdates();

        //Inflate the location service layout for the dialog
        final View locationServiceLayout = LayoutInflater.from(activityContext).inflate(R.layout.activity_location_service, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
        alert.setView(locationServiceLayout);
        final TextView textView = (TextView) locationServiceLayout.findViewById(R.id.tv_warning);
        dialogLatitudeText = (TextView) locationServiceLayout.findViewById(R.id.editText);
        dialogLongitudeText = (TextView) locationServiceLayout.findViewById(R.id.editText1);
        dialogAccuracyText = (TextView) locationServiceLayout.findViewById(R.id.editText2);
        dialogAltitudeText = (TextView) locationServiceLayout.findViewById(R.id.editText3);

        alert.setCancelable(false).setPositiveButton("Take Photo", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Method to override in order to avoid dialog from getting closed automatically.
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        //Creating an instance of alert dialog to dismiss
        final AlertDialog dialog = alert.create();
        dialog.show();
        // getButton returns the button only after show(), so the replacing listener is set here;
        // the listener given to the builder would close the dialog on every press.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                latitudeValue = dialogLatitudeText.getText().toString();
                longitudeValue = dialogLongitudeText.getText().toString();
                elevationValue = dialogAltitudeText.getText().toString();

                // A value of "0" or "" in either field keeps the dialog open and shows the
                // warning; any other text, such as "27.7172", closes the dialog and opens the
                // camera.
                if (!latitudeValue.equals("0") && !longitudeValue.equals("0") && !latitudeValue.equals("") && !longitudeValue.equals("")) {
                    dialog.dismiss();
                    launchCamera();
                }
                else {
                    textView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Registers locationListener with the GPS provider for updates at most every 1000 ms and every
     * 1 m of movement, but only when fine or coarse location permission is granted. Without either
     * permission nothing is registered and the dialog fields keep their text.
     */
    public void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
        }
    }

    /**
     * Formats each location update for display and records its bearing; when the provider is
     * turned off, it shows an alert asking the user to enable location.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            String dialogLatitude;
            String dialogLongitude;

            double latitudeDouble = loc.getLatitude();
            // "##.######" rounds to at most 6 decimals and drops trailing zeros, so 85.3240004
            // becomes "85.324". US symbols keep it readable by parseDouble under any locale.
            DecimalFormat latitudeDecimalFormat = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
            String formattedLatitude = latitudeDecimalFormat.format(latitudeDouble);
            // Parsing and printing again puts the text into Double.toString form: 85.0000001
            // formats to "85" and then prints as "85.0", while "85.324" stays "85.324".
            double roundedLatitude = Double.parseDouble(formattedLatitude);
            dialogLatitude = Double.toString(roundedLatitude);

            double longitudeDouble = loc.getLongitude();
            DecimalFormat longitudeDecimalFormat = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.US));
            String formattedLongitude = longitudeDecimalFormat.format(longitudeDouble);
            double roundedLongitude = Double.parseDouble(formattedLongitude);
            dialogLongitude = Double.toString(roundedLongitude);

            // Appending chars to a String adds them as characters, so an accuracy of 4.0 gives
            // "4.0 m".
            String accuracyText = Double.toString(loc.getAccuracy()) + ' ' + 'm';
            String altitudeText;
            double altitude = loc.getAltitude();
            // Altitude keeps at most two decimals, so 1337.456 becomes "1337.46".
            DecimalFormat altitudeDecimalFormat = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
            String formattedAltitude = altitudeDecimalFormat.format(altitude);
            double roundedAltitude = Double.parseDouble(formattedAltitude);
            altitudeText = Double.toString(roundedAltitude);

            bearing = loc.getBearing();

            // Latitude, longitude and accuracy are disabled so they show only the GPS values;
            // altitude is left enabled.
            dialogLatitudeText.setEnabled(false);
            dialogAccuracyText.setEnabled(false);
            dialogLongitudeText.setEnabled(false);
            dialogLatitudeText.setText(dialogLatitude);
            dialogLongitudeText.setText(dialogLongitude);
            dialogAccuracyText.setText(accuracyText);
            dialogAltitudeText.setText(altitudeText);
        }

        /**
         * Called when GPS is turned off while the listener is registered; the alert describes the
         * settings path but opens nothing itself.
         */
        @Override
        public void onProviderDisabled(String argProvider) {
            AlertDialog.Builder alert=new AlertDialog.Builder(NewConstructionObservationEdit.this);
            alert.setTitle("Alert!");
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setCancelable(false);
            alert.setMessage("Location access and GPS turned off. Please enable them--\n" +
                    "> Go to Settings\n" +
                    "> Location Services\n" +
                    "> Enable (Access to my location) and (Use GPS satellites).");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    }

    /**
     * Reloads audio state at start, after a recording is stored and after a delete. With no rows
     * it re-enables recording and hides the audio table. It is the only place recording is
     * re-enabled, so once a recording starts, the record button stays disabled until the form has
     * no audio row.
     */
    public void loadAudioFiles(){

        // Audio rows belong to this form when their formId equals formId. If several match, audioId,
        // audioPath and audioBytes come from the last one.
        audioFiles = sqliteController.getFilesByTypeAndFormId("Audio", formId);
        if(audioFiles.size() <= 0) {
            recordButton.setEnabled(true);
            audioTable.setVisibility(View.GONE);
        }

        for (int i = 0; i < audioFiles.size(); i++) {
            audioId = audioFiles.get(i).getFileNumber();
            String rowFormId = audioFiles.get(i).getFormId();
            String fileName = audioFiles.get(i).getFileName();
            String caption = audioFiles.get(i).getCaption();
            String fileType = audioFiles.get(i).getFileType();
            byte[] bytesInBlob = audioFiles.get(i).getContent();

            if(rowFormId.equals(formId)){
                audioTable.setVisibility(View.VISIBLE);
                audioNameText.setText(fileName);
                // audioPath points where the file would sit on disk; playback uses the stored
                // bytes, not this file.
                audioPath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + fileName.trim();
                audioBytes = bytesInBlob;
            }
        }
    }

    /**
     * Appends the form's image rows to imageFiles, so callers must clear the list first, as
     * refreshImagesTask does; onCreate calls it once while the list is still empty. It then
     * creates a new adapter and recomputes gridRowCount: 5 images in 3 columns give ceil(5 / 3) =
     * 2 rows.
     */
    public void loadImages() {

        sqliteController = new SqliteController(getApplicationContext());
        ArrayList<File_Model> images = sqliteController.getFilesByTypeAndFormId("Image", formId);
        for (int i = 0; i < images.size(); i++) {
            int fileNum = images.get(i).getFileNumber();
            String rowFormId = images.get(i).getFormId();
            String fileName = images.get(i).getFileName();
            String caption = images.get(i).getCaption();
            String fileType = images.get(i).getFileType();
            byte[] bytesInBlob = images.get(i).getContent();

            // Only rows whose formId equals this form's id are copied into new models, whatever
            // the query returns.
            if (rowFormId.equals(formId)) {
                File_Model fileModel = new File_Model();
                fileModel.setFileNumber(fileNum);
                fileModel.setFormId(rowFormId);
                fileModel.setFileName(fileName);
                fileModel.setCaption(caption);
                fileModel.setFileType(fileType);
                fileModel.setContent(bytesInBlob);
                imageFiles.add(fileModel);
            }
        }

        // The grid and its down arrow are opened only when images exist; with none, they keep
        // their current state.
        if(imageFiles.size() > 0) {
            imageGrid.setVisibility(View.VISIBLE);
            imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        imageAdapter = new ImageAdapter(this);
        imageGrid.setAdapter(imageAdapter);

        double size = imageGrid.getCount();
        double columns = imageGrid.getNumColumns();

        gridRowCount = Math.ceil(size / columns);

    }

    /**
     * Applies the same append-and-filter as loadImages to video rows, but it reuses the
     * videoAdapter created in bindViews instead of building a new one, so bindViews must run
     * first.
     */
    public void loadVideos() {
        sqliteController = new SqliteController(getApplicationContext());
        ArrayList<File_Model> videos = sqliteController.getFilesByTypeAndFormId("Video", formId);
        for (int i = 0; i < videos.size(); i++) {
            int fileNum = videos.get(i).getFileNumber();
            String rowFormId = videos.get(i).getFormId();
            String fileName = videos.get(i).getFileName();
            String caption = videos.get(i).getCaption();
            String fileType = videos.get(i).getFileType();
            byte[] bytesInBlob = videos.get(i).getContent();

            if (rowFormId.equals(formId)) {
                File_Model fileModel = new File_Model();
                fileModel.setFileNumber(fileNum);
                fileModel.setFormId(rowFormId);
                fileModel.setFileName(fileName);
                fileModel.setCaption(caption);
                fileModel.setFileType(fileType);
                fileModel.setContent(bytesInBlob);
                videoFiles.add(fileModel);
            }
        }

        if(videoFiles.size() > 0) {
            videoGrid.setVisibility(View.VISIBLE);
        }

        videoGrid.setAdapter(videoAdapter);
    }

    /**
     * Handles the result of the camera capture and stores
     * the watermarked picture
     *
     * @param requestCode Code for the request
     * @param resultCode Code for the result
     * @param data Data from the activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful capture for imageRequestCode is stored; any other result goes to the
        // else branch, which resets edit mode.
        if (requestCode == imageRequestCode && resultCode == RESULT_OK) {
            try{
                // The picture is read through imageUri, the location launchCamera told the camera
                // to write to.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), NewConstructionObservationEdit.imageUri);
                bitmap = PermissionUtils.resizeBitmap(bitmap);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // f rebuilds the capture path from imageDirectory, imei and timeStamp, all set by
                // launchCamera, so it is the same file the camera wrote.
                File f = new File(imageDirectory, imei+ "_" +timeStamp+".jpg");
                // The local date hides the field of the same name, so this.date is used to read
                // the survey date.
                String date = " Date:" + this.date;
                String bridge = "  Bridge Code:" + bridgeCode;
                String latitude = " Lat:" + latitudeValue ;
                String longitude = "  Lon:" + longitudeValue;
                String elevation = "  Ele:" + elevationValue;
                String bearingValue = "  Bearing:" + bearing;
                // The first line goes at the top of the picture and the second at the bottom, for
                // example " Lat:27.7  Lon:85.3  Ele:1337.46  Bearing:0.0" for the second.
                String line1 = date + bridge;
                String line2 = latitude + longitude + elevation + bearingValue;
                // Orientation is corrected before watermarking; otherwise the text would be drawn
                // onto the unrotated picture and end up rotated with it.
                bitmap = correctOrientation(f, bitmap);
                Bitmap watermarkedBitmap = addWatermark(bitmap,0,line1,line2);
                // The JPEG bytes at quality 78 become the row content. getByteCount below logs the
                // size of the uncompressed bitmap, not of these bytes.
                watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 78, bytes);
                int byteCount = watermarkedBitmap.getByteCount();
                Log.i("TakeImage", "SizeAfter: " + byteCount);
                imageCaptured = 1;

                String imageCaption = imageCaptionEdit.getText().toString().trim();

                sqliteController = new SqliteController(getApplicationContext());
                imageModel = new File_Model();
                //When a new image is taken (not editing)
                if(imageEditMode == 0){
                    // loadImages later selects rows by their formId.
                    imageModel.fileName = captureImageName;
                    imageModel.caption = imageCaption;
                    imageModel.fileType = "Image";
                    imageModel.formId = formId;
                    imageModel.content = bytes.toByteArray();

                    // insertFile stores the bytes in the database, so the capture file on disk is
                    // no longer needed.
                    sqliteController.insertFile(imageModel);
                    Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
                }
                //The edit branch runs when edit image function is called
                if (f.exists()) {
                    // The capture file is deleted once its bytes are stored; the rename branch
                    // below runs only when this file does not exist.
                    f.delete();
                } else{
                    if(imageEditMode==1){
                        // In edit mode, the old file is deleted and the capture is renamed to the
                        // old name, so the stored fileName keeps matching a file on disk.
                        File editedFile = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName+"/"+editImageName);
                        if(editedFile.exists()) {
                            boolean deleted = editedFile.delete();
                            if (deleted) {
                                File capturedFile = new File(Environment.getExternalStorageDirectory()+"/BSM/"+dbName+"/"+captureImageName);
                                capturedFile.renameTo(new File(Environment.getExternalStorageDirectory()+"/BSM/"+dbName+"/"+editImageName));
                            }
                        } else{
                            File capturedFile = new File(Environment.getExternalStorageDirectory()+"/BSM/"+dbName+"/"+captureImageName);
                            capturedFile.renameTo(new File(Environment.getExternalStorageDirectory()+"/BSM/"+dbName+"/"+editImageName));
                        }
                        imageEditMode = 0;
                        Toast.makeText(getApplicationContext(), "Image Edited and saved", Toast.LENGTH_SHORT).show();
                    }
                }
                imageCaptionEdit.setText("");
                // refreshImagesTask clears and reloads imageFiles so the grid shows the current
                // rows.
                runOnUiThread(refreshImagesTask);
            } catch (FileNotFoundException e) {
                // This clause must come before the IOException clause because
                // FileNotFoundException is a subclass; on this path the capture file is left on
                // disk.
                e.printStackTrace();
            } catch (IOException e) {
                // An IOException while reading, rotating or watermarking discards the capture
                // file, whose name launchCamera stored in captureImageName.
                File f = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName+"/"+captureImageName);
                if (f.exists())
                    f.delete();
                Toast toast = Toast.makeText(activityContext, e.toString(), Toast.LENGTH_SHORT);
                toast.show();
                e.printStackTrace();
            }
        }
        else{
            // A cancelled or failed capture clears edit mode, so the next photo is stored as a new
            // row and not treated as an edit.
            imageCaptured = 0;
            imageEditMode = 0;
            imageCaptionEdit.setText("");
        }
    }

    /**
     * Asks before leaving. On OK, if the stored category for formId is empty, restoreDatabase
     * copies the external backup over the app's database; then the observation list opens with the
     * site's extras and this activity finishes.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert= new AlertDialog.Builder(this);
        alert.setTitle("Alert!!");
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage("Are you sure you want to leave this page?\n" +
                "Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(sqliteController.getObservationCategory(formId).equals("")){
                    restoreDatabase(dbName);
                }
                Intent intent = new Intent(NewConstructionObservationEdit.this, Observation_List.class);
                intent.putExtra("dbname", dbName);
                intent.putExtra("date",date);
                intent.putExtra("bridge_code", bridgeCode);
                intent.putExtra("direction", direction);
                startActivity(intent);
                finish();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow shown here reaches onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_new_construction_observation);
        //Hides the soft keyboard initially
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = getIntent();
        //Gets the values sent from the previous activity and stores in variables
        bridgeCode = intent.getStringExtra("bridge_code");
        dbName = intent.getStringExtra("dbname");
        date = intent.getStringExtra("date");
        status = intent.getStringExtra("status");
        formId = intent.getStringExtra("form_id");
        direction = intent.getStringExtra("direction");

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // When the preference is absent an empty string is used, and file names then begin with
        // "_".
        imei = prefs.getString("imie","");

        // bindViews must come first: it finds the views and creates sqliteController and
        // videoAdapter, which loadAudioFiles and loadVideos use.
        bindViews();
        // Attaching the category adapter selects the first category; the stored category is
        // matched against this list below.
        loadCategorySpinner();

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.quality_rating));
        // The standard rating list starts loaded, which matches the initial qualityRatingMode of
        // 1.
        qualityRatingSpinner.setAdapter(adapter);

        // All three media lists hold only rows whose formId equals formId.
        loadAudioFiles();
        loadImages();
        loadVideos();
        sqliteController = new SqliteController(getApplicationContext());
        // If several rows share the form id, the fields end up with the values of the last one.
        ArrayList<Construction_Observation_Model> observations = sqliteController.getObservationsByFormId(formId);
        for (int i = 0; i < observations.size(); i++) {
            observationId = observations.get(i).getRecordNumber();
            recordKey = observations.get(i).getFormCode();
            categoryValue = observations.get(i).getObservationCategory();
            String constructionType = observations.get(i).getConstructionType();
            String location = observations.get(i).getLocation();
            String notes = observations.get(i).getNotes();
            String qualityRating = observations.get(i).getQualityRating();

            // Double.toString normalises the stored numbers, so 27 becomes "27.0" and a stored 0
            // becomes "0.0", which validateInput rejects.
            Double lat = Double.valueOf(observations.get(i).getLatitude());
            String latitude = Double.toString(lat);
            Double lon = Double.valueOf(observations.get(i).getLongitude());
            String longitude = Double.toString(lon);
            Double ele = Double.valueOf(observations.get(i).getElevation());
            String elevation = Double.toString(ele);

            // The stored category is selected and its types loaded before the listeners are
            // attached, so the type spinner is matched against the right list.
            // loadConstructionTypes also switches to the Events rating list when needed, so
            // ratings are matched after it.
            for(int j=0;j < categorySpinner.getCount();j++){
                categoryMatched = 0;
                if(categorySpinner.getItemAtPosition(j).equals(categoryValue)){
                    categorySpinner.setSelection(j);
                    loadConstructionTypes(categoryValue);
                    categoryMatched = 1;
                    break;
                }
            }

            // constructionTypeMatched ends at 1 only when a type equals the stored one; break
            // keeps that value.
            for(int j=0;j< constructionTypeSpinner.getCount();j++){
                constructionTypeMatched = 0;
                if(constructionTypeSpinner.getItemAtPosition(j).equals(constructionType)){
                    constructionTypeSpinner.setSelection(j);
                    constructionTypeMatched = 1;
                    break;
                }
            }

            //To check if the item is not present in Construction Item dropdown
            //and set value into Other text field
            if(constructionTypeMatched == 0) {
                // A stored type that is not in the list, for example "Retaining wall", selects
                // Other and puts that text in otherEdit.
                for(int j=0;j< constructionTypeSpinner.getCount();j++){
                    if(constructionTypeSpinner.getItemAtPosition(j).equals("Other")){
                        constructionTypeSpinner.setSelection(j);
                        otherEdit.setText(constructionType);
                        break;
                    }
                }

            }
            locationEdit.setText(location);
            observationNotesEdit.setText(notes);

            // The loop has no break, so if two ratings are equal the later one is selected.
            for(int j=0;j< qualityRatingSpinner.getCount();j++){
                if(qualityRatingSpinner.getItemAtPosition(j).equals(qualityRating)){
                    qualityRatingSpinner.setSelection(j);
                }
            }

            latitudeEdit.setText(latitude);
            longitudeEdit.setText(longitude);
            elevationEdit.setText(elevation);
        }

        // When the reported category is the stored one and it was matched, the types are not
        // reloaded, which keeps the restored type selection. Any other category clears
        // categoryMatched and reloads, so returning to the stored category later also reloads.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedCategory = categorySpinner.getSelectedItem().toString();
                if(!selectedCategory.equals(categoryValue)){
                    categoryMatched = 0;
                }
                if(categoryMatched == 0){
                    loadConstructionTypes(selectedCategory);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // otherEdit is shown only for Other; any other type clears its text, so free text is saved
        // only together with Other.
        constructionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItem = constructionTypeSpinner.getSelectedItem().toString();

                if(selectedItem.equals("Other")){
                    otherEdit.setEnabled(true);
                    otherEdit.setVisibility(View.VISIBLE);
                }
                else{
                    otherEdit.setEnabled(false);
                    otherEdit.setText("");
                    otherEdit.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationDialog();
            }
        });

        //When record button is clicked
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file name is imei, an underscore and a yyyyMMdd_HHmmss timestamp, under
                // BSM/<dbName>.
                final String audioFileNameTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                audioFileName = imei + "_" + audioFileNameTimeStamp + ".mp3";
                audioPath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + audioFileName;

                // Stop stays disabled until the recorder has started successfully.
                stopButton.setEnabled(false);
                audioRecorder = new MediaRecorder();
                audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                audioRecorder.setOutputFile(audioPath);
                try {
                    audioStarted = 1;
                    // 300000 ms caps a recording at 5 minutes; onInfo then stops it through the
                    // stop button.
                    audioRecorder.setMaxDuration(300000);
                    audioRecorder.prepare();
                    audioRecorder.start();
                    audioRecorder.setOnInfoListener(NewConstructionObservationEdit.this);
                } catch (IllegalStateException | IOException e) {
                    // Nothing records, so the flags and the screen do not claim a recording.
                    e.printStackTrace();
                    audioRecorder.release();
                    audioRecorder = null;
                    Toast.makeText(getApplicationContext(), "Recording could not start", Toast.LENGTH_LONG).show();
                    return;
                }
                recordButton.setEnabled(false);
                stopButton.setEnabled(true);
                audioRecording=1;
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
                if(recordingText.getVisibility()==View.GONE){
                    recordingText.setVisibility(View.VISIBLE);
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //This check is done so that in case the audio is not recording, there is no NullPointerException
                if(audioRecorder != null) {
                    // stop() finishes writing the file before its bytes are read below.
                    audioRecorder.stop();
                    audioRecorder.release();
                    audioRecorder = null;
                    audioRecording = 0;
                    stopButton.setEnabled(false);

                    File_Model fileModel = new File_Model();
                    fileModel.fileName = audioFileName;
                    fileModel.fileType = "Audio";
                    fileModel.formId = formId;

                    // A read failure is only logged; the row is still inserted, with its content
                    // left unset.
                    try {
                        fileModel.content = readFileBytes(audioPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sqliteController.insertFile(fileModel);

                    // The file is deleted once its bytes are in the database; play later writes
                    // them back to a temporary file.
                    File f = new File(audioPath);
                    if (f.exists()) {
                        f.delete();
                    }
                    // Reloading fills audioBytes and shows the table with the new name.
                    loadAudioFiles();
                    Toast.makeText(getApplicationContext(), "Audio recorded successfully", Toast.LENGTH_LONG).show();
                }
                if(recordingText.getVisibility()==View.VISIBLE){
                    recordingText.setVisibility(View.GONE);
                }
            }
        });

        audioNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayback();
                // The shown name is the stored fileName. It names both the file on disk and the
                // row to delete.
                selectedAudioName = audioNameText.getText().toString().trim();

                    AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
                    // mediaAction 1 re-records and 0 deletes. For any other value the dialog has
                    // only Cancel.
                    if (mediaAction == 1) {
                        alert.setTitle("Edit Recording!");
                        alert.setMessage("Are you sure you want to edit the audio recording?\n" +
                                "Note: When you press Edit button the recording starts instantly, " +
                                "press stop button as usual to stop after recording is done.");
                        alert.setCancelable(false);
                        alert.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                final String audioFileNameTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                //This deletion is done for previous audio in order to save new audio
                                File f = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + selectedAudioName);
                                if (f.exists()) {
                                    f.delete();
                                }

                                // The new recording reuses the old file name so the row's fileName
                                // still matches. Recording starts as soon as Edit is pressed.
                                audioFileName = selectedAudioName;
                                audioPath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + audioFileName;
                                // Configured like the record handler. On stop, the stop handler
                                // inserts another row under this name, and loadAudioFiles shows
                                // the last matching row.
                                audioRecorder = new MediaRecorder();
                                audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                audioRecorder.setOutputFile(audioPath);
                                try {
                                    audioStarted = 1;
                                    audioRecorder.setMaxDuration(300000);
                                    audioRecorder.prepare();
                                    audioRecorder.start();
                                    audioRecorder.setOnInfoListener(NewConstructionObservationEdit.this);
                                } catch (IllegalStateException | IOException e) {
                                    e.printStackTrace();
                                    audioRecorder.release();
                                    audioRecorder = null;
                                    Toast.makeText(getApplicationContext(), "Recording could not start", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                recordButton.setEnabled(false);
                                stopButton.setEnabled(true);
                                audioRecording=1;
                                // The table stays hidden while recording; loadAudioFiles shows it
                                // again after stop.
                                audioTable.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else if (mediaAction == 0) {
                        // The name is read when the dialog is built. deleteFileByName removes rows
                        // with this name, and the file is deleted only when that call returns
                        // true.
                        audioFileName = audioNameText.getText().toString().trim();
                        alert.setTitle("Delete Recording!");
                        alert.setMessage("Are you sure you want to delete the audio recording?");
                        alert.setCancelable(false);
                        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (sqliteController.deleteFileByName(audioFileName)) {
                                    File f = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + audioFileName);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    // A dialog click already runs on the UI thread, so
                                    // loadAudioFiles runs at once and re-enables recording when no
                                    // audio row remains.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadAudioFiles();
                                        }
                                    });
                                    Toast.makeText(NewConstructionObservationEdit.this, "Successfully Deleted", Toast.LENGTH_SHORT).show();

                                } else
                                    Toast.makeText(NewConstructionObservationEdit.this, "Could not delete the file.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The previous player is released before a new one is made.
                stopPlayback();
                mediaPlayer = new MediaPlayer();
                try {
                    // The stored bytes are written to a temporary file in the cache directory
                    // because the player is given a file descriptor, not bytes.
                    File tempAudioFile = File.createTempFile("kurchina", "mp3", getCacheDir());
                    tempAudioFile.deleteOnExit();
                    try (FileOutputStream fos = new FileOutputStream(tempAudioFile)) {
                        fos.write(audioBytes);
                    }

                    mediaPlayer.reset();

                    // The player keeps its own copy of the descriptor, so the stream is closed.
                    try (FileInputStream fileInputStream = new FileInputStream(tempAudioFile)) {
                        mediaPlayer.setDataSource(fileInputStream.getFD());
                    }
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    // Audio the player cannot open leaves it unprepared; it is not started.
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Toast.makeText(getApplicationContext(), "Could not play audio", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only after prepare succeeded.
                mediaPlayer.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_SHORT).show();
            }
        });

        stopPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlayback();

                Toast.makeText(getApplicationContext(), "Audio stopped", Toast.LENGTH_SHORT).show();
            }
        });

        imageGrid.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //When there is more than 1 row, the gridview keeps the touch events for scrolling
                if(gridRowCount > 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the grid's own handling.
                return false;
            }
        });

        // The arrow points down while the grid is shown and up while it is hidden.
        imageToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imageGrid.getVisibility() == View.VISIBLE){
                    imageGrid.setVisibility(View.GONE);
                    imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                }
                else {
                    imageGrid.setVisibility(View.VISIBLE);
                    imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });



        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Counted against the loaded rows, so a deleted image frees a slot once
                // refreshImagesTask has run.
                if(imageFiles.size()==4){
                    Toast.makeText(NewConstructionObservationEdit.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                } else
                    showPhotoDialog();
            }
        });

        addVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One video per form, and video is refused while audio is being recorded.
                if(videoFiles.size()==1){
                    Toast.makeText(NewConstructionObservationEdit.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                } else if(audioRecording == 1){
                    Toast.makeText(NewConstructionObservationEdit.this, "Audio recording has not been stopped.", Toast.LENGTH_SHORT).show();
                } else {
                    // The folder is created first; the path and the name share imei and a
                    // yyyyMMdd_HHmmss timestamp, and Video_Record gets both together with the form
                    // and site extras.
                    final String videoNameTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File file = new File(Environment.getExternalStorageDirectory(),"/BSM/"+dbName);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                    videoPath = externalStorageDir + "/BSM/" + dbName + "/" + imei + "_" + videoNameTimeStamp + ".mp4";
                    videoFileName = imei + "_" + videoNameTimeStamp + ".mp4";
                    Intent videoIntent = new Intent(NewConstructionObservationEdit.this, Video_Record.class);
                    videoIntent.putExtra("videoName", videoPath);
                    videoIntent.putExtra("v_name", videoFileName);
                    videoIntent.putExtra("form_id", formId);
                    videoIntent.putExtra("dbname", dbName);
                    videoIntent.putExtra("date",date);
                    videoIntent.putExtra("direction", direction);
                    videoIntent.putExtra("status",status);
                    startActivity(videoIntent);
                }

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields reading "0", as bindViews leaves them, blocks saving; OK restarts
                // GPS updates without opening a dialog, and nothing is saved.
                if (latitudeEdit.getText().toString().trim().equals("0") && longitudeEdit.getText().toString().trim().equals("0")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservationEdit.this);
                    alert.setTitle("Alert!");
                    alert.setMessage("Co-ordinates are required --" + "coordinates cannot be zero.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startLocationUpdates();
                            dialogInterface.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    // saveObservation returns the insert or update result, and a value of 0 or
                    // less is reported as not saved.
                    if(validateInput()) {
                        long saved = saveObservation();
                        if (saved <= 0) {
                            Toast.makeText(NewConstructionObservationEdit.this, "Not Saved", Toast.LENGTH_LONG).show();
                        } else if (saved > 0) {
                            Toast.makeText(NewConstructionObservationEdit.this, "Updated successfully", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(NewConstructionObservationEdit.this, Observation_List.class);
                            intent.putExtra("dbname", dbName);
                            intent.putExtra("date",date);
                            intent.putExtra("bridge_code", bridgeCode);
                            intent.putExtra("direction", direction);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        //Task to refresh the grid of images
        refreshImagesTask = new Runnable() {

            @Override
            public void run() {
                // Clearing first matters because loadImages only appends.
                imageFiles.clear();
                loadImages();
                imageAdapter.notifyDataSetChanged();
                imageGrid.invalidateViews();
                imageGrid.refreshDrawableState();
            }
        };

        // Does the same for videos; onResume and the video delete handler post it.
        refreshVideosTask = new Runnable() {
            @Override
            public void run() {
                videoFiles.clear();
                loadVideos();
                videoAdapter.notifyDataSetChanged();
                videoGrid.invalidateViews();
                videoGrid.refreshDrawableState();
            }
        };

        // On OK, if the stored category is empty, this deletes the form's file rows and
        // observations and then writes the database copy with backupDatabase. Back and home
        // instead restore the database from that copy.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert= new AlertDialog.Builder(NewConstructionObservationEdit.this);
                alert.setTitle("Alert!!");
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setMessage("Are you sure you want to leave this page?\n" +
                        "Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(sqliteController.getObservationCategory(formId).equals("")){
                            sqliteController.deleteFilesByFormIdChecked(formId);
                            sqliteController.deleteObservationsByFormId(formId);
                            backupDatabase();
                        }
                        Intent intent = new Intent(NewConstructionObservationEdit.this, Observation_List.class);
                        intent.putExtra("dbname", dbName);
                        intent.putExtra("date",date);
                        intent.putExtra("bridge_code", bridgeCode);
                        intent.putExtra("direction", direction);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alert.show();
            }
        });

        // Attached last, after the stored values are in the fields, so loading those values
        // triggers no watcher.
        addTextWatchers();
    }

    /**
     * Writes the given value to the file's orientation tag, saves it and logs the value read back;
     * an IOException is only logged.
     */
    public static void setExifOrientation(File file, int orientation) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getCanonicalPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
            exif.saveAttributes();

            String ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            Log.v("Orientation:", "" + ori);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws line01 near the top and line02 near the bottom of a mutable ARGB copy, each in yellow
     * tnr.ttf text over a semi-transparent black box. Text size scales with sqrt(width × height):
     * 12 units normally, or 10 when line01 is too wide for the picture.
     */
    public Bitmap addWatermark(Bitmap source, int imageCaptured, String line01, String line02) {

        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);

        //Set typeFace for non-english characters
        Typeface textFont = Typeface.createFromAsset(getAssets(),"tnr.ttf");

        Canvas canvas = new Canvas(result);

        // For a 1200 × 1600 bitmap, sqrt(1920000) ≈ 1385.6, so size 12 becomes (int)(12 × 1385.6 /
        // 400) = 41, size 10 gives 34 and size 9 gives 31.
        double screenModifier = Math.sqrt(canvas.getWidth() * canvas.getHeight());

        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 0x55000000 is black with alpha 0x55 out of 0xFF, about one third opaque.
        backgroundPaint.setColor(0x55000000);
        backgroundPaint.setTypeface(textFont);
        backgroundPaint.setTextAlign(Paint.Align.LEFT);
        backgroundPaint.setTextSize(scaleTextSize(activityContext, 12, screenModifier));

        Rect textRect = new Rect();
        // textRect measures line01 at the first size; its top is negative, above the baseline, and
        // its height is used for both boxes.
        backgroundPaint.getTextBounds(line01, 0, line01.length(), textRect);

        // Leaves 4 px of slack: a line01 at least width - 4 wide drops to the 10-unit size.
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            backgroundPaint.setTextSize(scaleTextSize(activityContext, 10, screenModifier));
        }


        // The first box spans x from 10 to the measured line01 width plus 25, and vertically the
        // text bounds moved to the baseline at y 20, padded by 5 px on each side.
        float descent=backgroundPaint.descent();
        float ascent=backgroundPaint.ascent();

        //Background behind the first line at the top
        canvas.drawRect(10, textRect.top + (20 - 5), backgroundPaint.measureText(line01) + 20 + 5, textRect.bottom + (20 + 5), backgroundPaint);
        backgroundPaint.setColor(Color.YELLOW);
        canvas.drawText(line01, 10, 20, backgroundPaint);
        // Switches back to the box colour before drawing the second box.
        backgroundPaint.setColor(0x55000000);//color

        //Background behind the second line at the bottom
        int textBaseline = (canvas.getHeight() - 5);
        // The baseline sits 5 px above the bottom edge, and the box is placed around it with the
        // same padding as the first.
        canvas.drawRect(10, textRect.top + (textBaseline - 5), backgroundPaint.measureText(line02) + 20 + 5, textRect.bottom + (textBaseline + 5), backgroundPaint);

        backgroundPaint.setColor(Color.YELLOW);

        // The line01 width test is reused, so line02 shrinks to the 9-unit size only when line01
        // was too wide.
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            backgroundPaint.setTextSize(scaleTextSize(activityContext, 9, screenModifier));
        }

        canvas.drawText(line02, 10, textBaseline, backgroundPaint);

        return result;
    }

    /**
     * Returns corePixelSize × screenModifier / 400, truncated to an int; see the worked sizes in
     * addWatermark.
     */
    public static int scaleTextSize(Context context, int corePixelSize, double screenModifier) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (corePixelSize * (screenModifier / 400));
    }

    /**
     * Reads the whole file through a 1024-byte buffer: a 2500-byte file arrives as 1024, 1024 and
     * 452 bytes before read returns -1. try-with-resources closes the stream even when read
     * throws, and any IOException goes to the caller.
     */
    @Override
    public byte[] readFileBytes(String filename) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(filename)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = fileInputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        }
    }

    /**
     * Does nothing when there is no player; otherwise it stops, releases and clears the player, so
     * the pause, play and audio-name handlers can call it without checking first.
     */
    public void stopPlayback(){
        if(mediaPlayer !=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    /**
     * Each watcher restores the normal background once its field passes validateRequired, undoing
     * the error background validateInput sets; text that still fails leaves the background as it
     * is.
     */
    public void addTextWatchers() {

        //Observation notes edit text watcher

        observationNotesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Validation.validateRequired(observationNotesEdit)) {
                    observationNotesEdit.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }
        });

        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Validation.validateRequired(latitudeEdit)) {
                    latitudeEdit.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }
        });

        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Validation.validateRequired(longitudeEdit)) {
                    longitudeEdit.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }
        });

        elevationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Validation.validateRequired(elevationEdit)) {
                    elevationEdit.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }
        });

        otherEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // On a recreated screen the text is restored before the types are loaded, while the
                // spinner has no item yet.
                String constructionItem = String.valueOf(constructionTypeSpinner.getSelectedItem());

                // Only Other uses otherEdit, so its background is reset only then.
                if (constructionItem.equals("Other")){
                    if (Validation.validateRequired(otherEdit)) {
                        otherEdit.setBackgroundResource(android.R.drawable.editbox_background);
                    }

                }

            }
        });
    }

    /**
     * Grid adapter over videoFiles. Each cell shows a fixed icon and the caption stored in
     * caption.
     */
    class VideoAdapter extends BaseAdapter {
        /**
         * holder belongs to the row being drawn; getView reassigns it on each call before using
         * it.
         */
        LayoutInflater inflater;
        ViewHolder holder;

        public VideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return videoFiles.size();
        }

        /**
         * getItem returns the position itself; rows are read from videoFiles by position.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);

                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.caption = (TextView) convertView.findViewById(R.id.tv_caption);
                convertView.setTag(holder);

            } else
                holder = (ViewHolder) convertView.getTag();

            String caption = videoFiles.get(position).getCaption().trim();
            String imageName = videoFiles.get(position).getFileName().trim();

            // Every video cell shows the same drawable; no frame is read from the video.
            holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.video2));

             holder.photo.setScaleType(ImageView.ScaleType.CENTER);
            holder.caption.setText(caption);


            // The listener keeps position, so a delete acts on whatever row is at that index when
            // Delete is pressed.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservationEdit.this);

                    alert.setCancelable(true);
                    alert.setMessage("Delete Video");
                    // The buttons are swapped: the positive button cancels and the negative button
                    // deletes.
                    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the row by its file number, removes any file of that name in
                            // the BSM folder, then reloads the grid.
                            selectedFileId = videoFiles.get(position).getFileNumber();
                            String phName = videoFiles.get(position).getFileName();

                            sqliteController.removeFileById(String.valueOf(selectedFileId));
                            File f = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName+"/"+phName);
                            if (f.exists())
                                f.delete();
                            runOnUiThread(refreshVideosTask);
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();

                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView caption;
            ImageView photo;
        }
    }

    /**
     * Grid adapter over imageFiles. Each cell decodes the row's stored bytes into a thumbnail and
     * shows the caption when it is not empty.
     */
    class ImageAdapter extends BaseAdapter {
        LayoutInflater inflater;
        ViewHolder holder;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageFiles.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.caption = (TextView) convertView.findViewById(R.id.tv_caption);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final String caption = imageFiles.get(position).getCaption().trim();
            final String imageName = imageFiles.get(position).getFileName().trim();
            final byte[] imageBytes = imageFiles.get(position).getContent();

            // "no_image.jpg" is the initial captureImageName, and a row with that name has no
            // picture to decode.
            if(!imageName.equals("no_image.jpg")){
                String imagePath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + imageName;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                // The bytes come from the row, not from the file at imagePath; a null result, for
                // bytes that are not an image, leaves the reused cell's previous picture.
                Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if(bmp != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayOutputStream);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
                    holder.photo.setImageDrawable(bitmapDrawable);
                }
            }
            // An empty caption leaves whatever text the reused cell already had.
            if (!caption.equals("")) {
                holder.caption.setText(caption);
            }
            // Tapping a thumbnail opens it full size, with Delete when mediaAction is 0 or Edit
            // when it is 1.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    View givenView =inflater.inflate(R.layout.view_full_image, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservationEdit.this);
                    alert.setView(givenView);

                    final ImageView image= (ImageView) givenView.findViewById(R.id.iv_view_image);
                    final TextView imageCap= (TextView) givenView.findViewById(R.id.tv_image_desc);

                    String imagePath = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + imageName;
                    // Decoded again from the row at full resolution for the dialog.
                    byte[] imageBytes = imageFiles.get(position).getContent();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;


                    final Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    if(bmp != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
                        int byteCount = bmp.getByteCount();
                        Log.i("TakeImage", "SizeInImageVideo: " + byteCount);
                        image.setImageDrawable(bitmapDrawable);
                    }
                    imageCap.setText(caption);
                    alert.setCancelable(true);

                    if(mediaAction ==0) {
                        alert.setTitle("Delete Record");
                        alert.setMessage("Are you sure you want to Delete Record?");
                        alert.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletes by file number and removes the file of that name, as the
                                // video delete does, then refreshImagesTask rebuilds the grid.
                                selectedFileId = imageFiles.get(position).getFileNumber();
                                String phName = imageFiles.get(position).getFileName();

                                sqliteController.removeFileById(String.valueOf(selectedFileId));
                                File f = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName+"/"+phName);
                                if (f.exists())
                                    f.delete();
                                runOnUiThread(refreshImagesTask);
                                Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else if(mediaAction == 1) {
                        alert.setTitle("Edit Record");
                        alert.setMessage("Are you sure you want to Edit Record?");
                        alert.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Edit mode is set before launchCamera, so onActivityResult does
                                // not insert a new row for this capture.
                                imageEditMode = 1;
                                editingImageId = imageFiles.get(position).getFileNumber();
                                editImageName = imageFiles.get(position).getFileName();
                                launchCamera();
                            }
                        });
                    }
                    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView caption;
            ImageView photo;
        }
    }

    /**
     * Starts the camera in the device
     * and creates a photo on execution
     */
    public void launchCamera(){

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//Declaring a new camera intent

        // The name is built from a yyyyMMdd_HHmmss timestamp, so two captures within the same
        // second get the same name.
        final String picTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        timeStamp = picTimeStamp;
        imageDirectory = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName);
        imageDirectory.mkdirs();
        // Kept so onActivityResult can store it as the row's fileName and, in edit mode, rename
        // this file over the edited one.
        captureImageName = imei + "_" + picTimeStamp+".jpg";

        File pictureFile = new File(imageDirectory, imei+ "_" +picTimeStamp+".jpg");//Supplies details of the file being stored
        // Up to API 21 a plain file URI is passed. Later versions need a FileProvider content URI
        // with the authority <package>.provider, plus read and write grants for the camera app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP )//File providing support beyond version 21
        {
            imageUri = Uri.fromFile(pictureFile);//Fetches the alias of pictureFile
        } else{
            imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pictureFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//Flag permission for the camera to read the Uri
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//Flag permission for the camera to write to the Uri
        }
        // EXTRA_OUTPUT makes the camera write the full picture to imageUri instead of returning a
        // thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); //Writes the image captured to the Uri specified

        // If no app handles the capture intent, nothing starts and no result arrives.
        if (cameraIntent.resolveActivity(getPackageManager()) != null)
        {//If there's a camera app available
            startActivityForResult(cameraIntent, imageRequestCode);//Go and call onActivityResult
        }
    }

    /**
     * The up arrow asks like the back button and restores the database copy under the same
     * empty-category test, then opens NewHome instead of the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId() ) {
            //when icon is clicked from Action Bar
            case android.R.id.home:

                AlertDialog.Builder alert= new AlertDialog.Builder(this);
                alert.setTitle("Alert!!");
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setMessage("Are you sure you want to leave this page and go to Home Page?\n" +
                        "Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(sqliteController.getObservationCategory(formId).equals("")){
                            restoreDatabase(dbName);
                        }
                        Intent intent = new Intent(NewConstructionObservationEdit.this, NewHome.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alert.show();

                return true;

                default:
                    // Any other item goes to the superclass.
                    return super.onOptionsItemSelected(item);
        }
    }

    //Method that restores database of the external storage.
    public static boolean restoreDatabase(String dbName) {
        // Copies a backup from BSM/<dbName>/ over the file at databasePath in the data directory.
        // It returns false if anything throws, including an absent backup or an empty dbName, and
        // returns true when external storage is not writable and nothing is copied.
        try
        {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite())
            {
                // For names starting with "U", the first file tried drops the first two
                // characters, so "U_site" looks for "site.db". If that is absent, "U_site.db" is
                // tried in the folder and then in its U_site_Uploaded subfolder.
                if(dbName.substring(0,1).equals("U")){
                    String newPath = dbName.substring(2)+".db";
                    File currentDB = new File(data, databasePath);
                    File backupDB = new File(sd +"/BSM/"+dbName+"/", newPath);
                    if(backupDB.exists()){
                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    }
                    else{

                        String myPath= dbName + ".db";
                        File currentDB1 = new File(data, databasePath);
                        File backupDB1 = new File(sd + "/BSM/" + dbName + "/", myPath);
                        if(!backupDB1.exists()){
                            backupDB1 = new File(sd + "/BSM/" + dbName + "/"+dbName+"_Uploaded/", myPath);
                        }
                        FileChannel src1 = new FileInputStream(backupDB1).getChannel();
                        FileChannel dst1 = new FileOutputStream(currentDB1).getChannel();
                        dst1.transferFrom(src1, 0, src1.size());
                        src1.close();
                        dst1.close();

                    }
                }
                else {
                    // Other names use <dbName>.db, the file backupDatabase writes, with the
                    // _Uploaded subfolder as the fallback.
                    String newPath = dbName + ".db";
                    File currentDB = new File(data, databasePath);
                    File backupDB = new File(sd + "/BSM/" + dbName + "/", newPath);
                    if(!backupDB.exists()){
                        backupDB = new File(sd + "/BSM/" + dbName + "/"+dbName+"_Uploaded/", newPath);
                    }
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Playback stops when the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPlayback();
    }

    /**
     * locationManager is null if startLocationUpdates never ran; otherwise the listener is removed
     * so it stops writing to this screen's dialogs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    /**
     * Reloads the video rows each time the screen returns, for example from Video_Record; onCreate
     * has already built the task by then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        runOnUiThread(refreshVideosTask);
    }

    /**
     * Stops the audio recording when the specified maximum duration is reached
     * @param media object calling recording
     * @param what type of event
     * @param extra extra parameters
     */
    @Override
    public void onInfo(MediaRecorder media, int what, int extra) {
        // Fires only for the limit set with setMaxDuration. The stop button's handler stops the
        // recorder and stores the recording.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopButton.performClick();
            Toast.makeText(getApplicationContext(), "Maximum Duration Reached." + "\n" + "Audio recorded successfully", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the views, puts "0" in the three coordinate fields, and creates the controllers and
     * both adapters that the loaders use.
     */
    public void bindViews() {
        //Creates Buttons from its respective IDs
        latLongButton = (Button)findViewById(R.id.latlong);
        //Creates EditTexts from its respective IDs
        latitudeEdit = (EditText)findViewById(R.id.latitude);
        // Overwritten by onCreate when a stored observation exists; otherwise the save handler's
        // "0" check applies.
        latitudeEdit.setText("0");
        longitudeEdit = (EditText)findViewById(R.id.longitude);
        longitudeEdit.setText("0");
        elevationEdit = (EditText)findViewById(R.id.elevation);
        elevationEdit.setText("0");
        locationEdit = (EditText)findViewById(R.id.location);


        observationNotesEdit = (EditText)findViewById(R.id.observation_notes);
        recordButton = (Button)findViewById(R.id.record);
        stopButton = (Button)findViewById(R.id.stop);
        recordButton = (Button) findViewById(R.id.record);
        stopButton = (Button) findViewById(R.id.stop);
        addImageButton = (ImageView) findViewById(R.id.iv_image);
        addVideoButton = (ImageView) findViewById(R.id.iv_video);
        imageCaptionEdit = (EditText) findViewById(R.id.et_img_caption);
        imageGrid = (GridView)findViewById(R.id.gv_image);
        videoGrid = (GridView)findViewById(R.id.gv_video);
        playButton = (Button)findViewById(R.id.btn_play);
        stopPlayButton = (Button)findViewById(R.id.btn_stop);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        audioTable = (TableLayout)findViewById(R.id.tl_audio_list);
        recordingText = (TextView) findViewById(R.id.tv_recording_text);
        audioNameText = (TextView) findViewById(R.id.tv_audio_name);
        imageToggleText = (TextView) findViewById(R.id.tv_image);

        otherEdit = (EditText) findViewById(R.id.other);
        //Creates spinner from its respective ID
        categorySpinner = (Spinner)findViewById(R.id.obs_category);
        constructionTypeSpinner = (Spinner)findViewById(R.id.construction_type);
        qualityRatingSpinner = (Spinner)findViewById(R.id.quality_rating);
        //Creates buttons from its respective ID
        saveButton = (Button)findViewById(R.id.save);

        sqliteController = new SqliteController(getApplicationContext());
        internalDatabase = new InternalDatabase(getApplicationContext());
        imageAdapter = new ImageAdapter(activityContext);
        videoAdapter = new VideoAdapter(activityContext);
    }

    /**
     * Builds a model from the fields, taking otherEdit's text as the type when Other is chosen. It
     * inserts the model when no observation is found for recordKey and updates it otherwise.
     * backupDatabase runs in both cases, and the insert or update result is returned for the save
     * handler to judge.
     */
    public long saveObservation() {
        String obsCategory = categorySpinner.getSelectedItem().toString();
        String constType;
        String loc = locationEdit.getText().toString();
        String obsNotes = observationNotesEdit.getText().toString();
        if(!constructionTypeSpinner.getSelectedItem().toString().equals("Other")){
            constType = constructionTypeSpinner.getSelectedItem().toString();
        } else{
            constType = otherEdit.getText().toString();
        }
        String qRating = qualityRatingSpinner.getSelectedItem().toString();
        // Coordinates are parsed from the field text; values formatted by onCreate, such as
        // "27.0", parse back unchanged.
        double lat = Double.parseDouble(latitudeEdit.getText().toString());
        double lon = Double.parseDouble(longitudeEdit.getText().toString());
        double elev = Double.parseDouble(elevationEdit.getText().toString());

        // Insert or update is decided by looking up recordKey, the form code read in onCreate.
        if(sqliteController.getObservationsByFormId(recordKey).size()<=0) {
            sqliteController = new SqliteController(getApplicationContext());
            observationModel = new Construction_Observation_Model();

            observationModel.recordNumber = observationId;
            observationModel.formCode = recordKey;
            observationModel.observationCategory = obsCategory;
            observationModel.constructionType = constType;
            observationModel.location = loc;
            observationModel.notes = obsNotes;
            observationModel.qualityRating = qRating;
            observationModel.latitude = lat;
            observationModel.longitude = lon;
            observationModel.elevation = elev;
            observationModel.bridgeCode = bridgeCode;
            observationModel.surveyDate = date;

            long id = sqliteController.insertObservation(observationModel);
            backupDatabase();
            return id;
        } else{
            sqliteController = new SqliteController(getApplicationContext());
            observationModel = new Construction_Observation_Model();

            observationModel.recordNumber = observationId;
            observationModel.formCode = recordKey;
            observationModel.observationCategory = obsCategory;
            observationModel.constructionType = constType;
            observationModel.location = loc;
            observationModel.notes = obsNotes;
            observationModel.qualityRating = qRating;
            observationModel.latitude = lat;
            observationModel.longitude = lon;
            observationModel.elevation = elev;
            observationModel.bridgeCode = bridgeCode;
            observationModel.surveyDate = date;

            long id = sqliteController.updateObservation(observationModel);
            backupDatabase();
            return id;
        }
    }

    /**
     * Replaces the type list with the category's names, leaving out "Choose Any", or with the
     * single item "No data" when the category has none. The new adapter resets the selection to
     * the first item. It then lets updateQualityRatings switch the rating list for the category.
     */
    private void loadConstructionTypes(String category) {
        typeNames.clear();
        internalDatabase = new InternalDatabase(getApplicationContext());
        String typeName;
        ArrayList<Construction_type_Model> constructionTypes = internalDatabase.getConstructionTypesByCategory(category);
        if (constructionTypes.size() > 0) {
            for (int i = 0; i < constructionTypes.size(); i++) {
                typeName = constructionTypes.get(i).getName();
                if(!typeName.equals("Choose Any")) {
                    typeNames.add(typeName);
                }
            }
        }
        else {
            String noData = "No data";
            typeNames.add(noData);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, typeNames);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        constructionTypeSpinner.setAdapter(dataAdapter);
        updateQualityRatings(category,qualityRatingMode);
    }

    /**
     * Swaps rating lists only when needed. Events while mode is 1 loads the Events list and sets
     * mode 0; any other category while mode is 0 loads the standard list and sets mode 1. Other
     * cases keep the current adapter and selection, so choosing Events, then Events again, then
     * another category gives the Events list, no change, then the standard list.
     */
    public void updateQualityRatings(String selectedItem, int mode) {
        ArrayAdapter<String> adapter;
        if(selectedItem.equals("Events") && mode == 1){
            adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    getResources().getStringArray(R.array.quality_rating_events));
            qualityRatingSpinner.setAdapter(adapter);
            qualityRatingMode = 0;
        } else {
            if(mode == 0){
                adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        getResources().getStringArray(R.array.quality_rating));
                qualityRatingSpinner.setAdapter(adapter);
                qualityRatingMode = 1;
            }
        }
    }

    /**
     * Reads the capture file's EXIF orientation and rotates the bitmap by 90, 180 or 270 degrees
     * to match; flipped and other values leave it unrotated. The orientation value is then written
     * back to the file. If the EXIF read throws, the bitmap is returned unchanged.
     */
    @Override
    public Bitmap correctOrientation(File file, Bitmap bitmap) {
        try {

            ExifInterface exif = new ExifInterface(file.getCanonicalPath());
            // A file without the tag counts as ORIENTATION_NORMAL, so it is not rotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotate = 0;

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            if (rotate != 0) {
                // Getting width and height of a bitmap
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                // Setting pre rotate
                Matrix mtx = new Matrix();
                // createBitmap with this matrix returns rotated pixels, so a 4000 × 3000 picture
                // turned 90 degrees becomes 3000 × 4000; the copy after it makes the result
                // mutable.
                mtx.preRotate(rotate);

                // Rotating bitmap
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            setExifOrientation(file, orientation);
        }catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
