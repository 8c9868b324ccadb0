/*
 * Shows the photos and videos attached to one form in two grids, and lets the user add, edit or
 * delete them. onCreate reads the form context from the launching intent, binds the views, creates
 * the database helper and then fills the shared images and videos lists through loadImages and
 * loadVideos, which keep only rows whose form id matches. The two adapters draw those lists, and
 * their tap dialogs delete a row and its file, copy the database file to external storage and
 * rerun a refresh runnable that clears and reloads the list. The camera and video buttons pass the
 * same context on to the capture screens. The video button also builds the target file path from
 * the stored device id and a timestamp.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Image_Video extends AppCompatActivity {

    /**
     * Form context copied from the launching intent in onCreate and forwarded in every outgoing
     * intent; deviceId is first read from preferences and may be replaced by saveDeviceId.
     */
    String recordId, videoPath, videoFileName, date, direction, dbName,
            formId, bridgeCode, status = "", deviceId, fallbackValue = "na";
    /**
     * Set from the list sizes at the end of each load; the count labels show them only when they
     * are nonzero.
     */
    int imageCount, videoCount;
    GridView imageGrid, videoGrid;
    TextView imageCountText, videoCountText;
    Button camImageButton, videoButton, finalButton;
    /**
     * Built at the end of onCreate; the delete handlers run them to rebuild a list after a row is
     * removed.
     */
    Runnable refreshImages;
    Runnable refreshVideos;
    SqliteController db;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    ImageGridAdapter imageAdapter;
    VideoAdapter videoAdapter;
    /**
     * Shared with the adapters, whose getCount and getView read these lists directly. The load
     * methods only append, so a reload must clear the list first or every row would appear twice.
     */
    public ArrayList<File_Model> images = new ArrayList<>();
    public ArrayList<File_Model> videos = new ArrayList<>();
    ListView listView;
    /**
     * Resolved once when the activity is constructed and used as the prefix of new video paths.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Toggles between 0 and 1 to make exit need two back presses.
     */
    int backPressCount = 0;

    /**
     * Copies the app's internal SQLite file byte for byte to BSM/<dbName>/<dbName>.db on external
     * storage, overwriting any earlier copy; for dbName "site1" the target is BSM/site1/site1.db.
     * The delete handlers call it after removing a row, so the copy reflects the deletion. An
     * IOException is only printed, so a failed copy leaves the old backup and the caller is not
     * told.
     */
    final void copyDatabase() {
        File sd = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName);
        // The folder must exist before FileOutputStream can create the backup file inside it.
        sd.mkdirs();
        File sdCard = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String saveDBName = dbName + ".db";
        String currentDBPath = "/data/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sdCard + "/BSM/" + dbName + "/", saveDBName);

        // try-with-resources closes both channels even when the transfer throws.
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            // Transfers src.size() bytes starting at position 0 of the destination, so the copy
            // covers the whole source file.
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for READ_PHONE_STATE with request code 0, which onRequestPermissionsResult matches.
     * Both branches make the same request, and no rationale is shown to the user.
     */
    private void requestPhonePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.READ_PHONE_STATE)) {
            // Request the permission
            ActivityCompat.requestPermissions(Image_Video.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    0);

        } else {

            // Phone state permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    0);
        }
    }

    /**
     * Reads the telephony device id, falling back to Build.SERIAL when it is null, and stores it
     * under the "imie" preference key that onCreate reads on the next launch. It returns without
     * changing anything when the permission is not held.
     */
    public void saveDeviceId() {
        TelephonyManager tManager;
        tManager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        deviceId = tManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Build.SERIAL;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();
        // The old value is removed and committed synchronously before the new one is written with
        // apply.
        preferencesEditor.remove("imie");
        preferencesEditor.commit();

        preferencesEditor.putString("imie", deviceId);
        preferencesEditor.apply();
    }

    /**
     * Fetches every row of type "Image", copies the rows whose form id equals this form's id into
     * fresh models, appends them to images and then reattaches the adapter so the grid rebinds.
     * For example, with formId "12", a row with form id "7" is skipped. The caller must clear
     * images first when reloading.
     */
    public void loadImages() {
        ArrayList<File_Model> imageList = db.getFilesByType("Image");

        for (int i = 0; i < imageList.size(); i++) {
            int id = 0;
            String formIdImage = "";
            String fileName = "";
            String caption = "";
            String fileType = "";

            id = imageList.get(i).getFileNumber();
            formIdImage = imageList.get(i).getFormId();
            fileName = imageList.get(i).getFileName();
            caption = imageList.get(i).getCaption();
            fileType = imageList.get(i).getFileType();

            File_Model imageModel = new File_Model();
            // Plain string equality, so a form id that differs only in case or spacing does not
            // match.
            if (formIdImage.equals(formId)) {
                imageModel.setFileNumber(id);
                imageModel.setFormId(formIdImage);
                imageModel.setFileName(fileName);
                imageModel.setCaption(caption);
                imageModel.setFileType(fileType);
                images.add(imageModel);
            }
        }
        // The count comes from the whole list, so it is right only when the list was empty before
        // this call.
        imageCount = images.size();
        imageGrid.setAdapter(imageAdapter);

    }

    /**
     * Same filtering as loadImages, but for rows of type "Video", appending to videos and
     * rebinding the video grid.
     */
    public void loadVideos() {
        ArrayList<File_Model> videoList = db.getFilesByType("Video");

        for (int i = 0; i < videoList.size(); i++) {
            int id = 0;
            String formIdVideo = "";
            String video = "";
            String caption = "";
            String fileType = "";

            id = videoList.get(i).getFileNumber();
            formIdVideo = videoList.get(i).getFormId();
            video = videoList.get(i).getFileName();
            caption = videoList.get(i).getCaption();
            fileType = videoList.get(i).getFileType();

            File_Model videoModel = new File_Model();

            if (formIdVideo.equals(formId)) {
                videoModel.setFileNumber(id);
                videoModel.setFormId(formIdVideo);
                videoModel.setFileName(video);
                videoModel.setCaption(caption);
                videoModel.setFileType(fileType);
                videos.add(videoModel);
            }
        }
        videoCount = videos.size();
        videoGrid.setAdapter(videoAdapter);

    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and would
     * return null before it.
     */
    public void bindViews() {
        camImageButton = (Button) findViewById(R.id.cam_image);
        videoButton = (Button) findViewById(R.id.video);
        listView = (ListView) findViewById(R.id.listview);
        imageGrid = (GridView) findViewById(R.id.gridview_image);
        videoGrid = (GridView) findViewById(R.id.gridview_video);
        imageCountText = (TextView) findViewById(R.id.img_num);
        videoCountText = (TextView) findViewById(R.id.vid_num);
        finalButton = (Button) findViewById(R.id.final1);

    }

    /**
     * When the permission is already held, the id is saved at once. Otherwise only the request
     * starts, and saveDeviceId runs later from onRequestPermissionsResult if the user grants it.
     */
    public void checkPhonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission();
        } else {
            saveDeviceId();
        }
    }

    /**
     * The first press only warns and arms the counter. The second press sends the task to the
     * background without finishing this activity and disarms it. Nothing resets the counter over
     * time, so any later press after a warning counts as the second.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount = 1;
        } else if (backPressCount == 1) {
            moveTaskToBack(true);
            backPressCount = 0;
        }

    }


    /**
     * Order matters here: the layout is set before bindViews, the adapters exist before the loads
     * attach them, and db is created before loadImages and loadVideos query it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_image_video_gridview);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        imageAdapter = new ImageGridAdapter(this);
        videoAdapter = new VideoAdapter(this);

        // Receive bundle
        Intent intent = getIntent();
        // The stored device id names a video even before the phone-state request returns.
        deviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("imie", deviceId);
        formId = intent.getStringExtra("form_id");
        dbName = intent.getStringExtra("dbname");
        bridgeCode = intent.getStringExtra("bridge_code");
        date = intent.getStringExtra("date");
        direction = intent.getStringExtra("direction");

        // Holds whatever the caller sent. The finalize dialog compares it with "add" to choose
        // where to go next.
        status = intent.getStringExtra("status");
        bindViews();

        // Finalize opens Home when the form was being added, and otherwise opens Forms with the
        // database name, bridge code, date and status. In both cases this activity stays on the
        // back stack.
        finalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Image_Video.this);
                builder.setCancelable(true);
                builder.setMessage("Are you sure you want to finalize?");
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            // On click listener for dialog box
                            public void onClick(DialogInterface dialog, int id) {
                                if (status.equals("add")) {
                                    Intent intent = new Intent(Image_Video.this, Home.class);
                                    startActivity(intent);

                                } else {
                                    Intent intent = new Intent(getApplicationContext(), Forms.class);
                                    intent.putExtra("dbname", dbName);
                                    intent.putExtra("bridge_code", bridgeCode);
                                    intent.putExtra("date", date);
                                    intent.putExtra("status", status);
                                    startActivity(intent);
                                }

                            }
                        });

                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        });


        // Opens the photo screen without an "id" extra, unlike the Edit path in the image dialog,
        // which passes the row id of the photo being replaced.
        camImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Image_Video.this, NewConstructionObservationEdit.class);
                intent.putExtra("form_id", formId);
                intent.putExtra("dbname", dbName);
                intent.putExtra("bridge_code", bridgeCode);
                intent.putExtra("date", date);
                intent.putExtra("direction", direction);
                intent.putExtra("status", status);
                startActivity(intent);
            }
        });

        // Builds a new video path and hands it to the recorder screen. With dbName "site1" and a
        // stored device id "abc", the path is <external
        // storage>/BSM/site1/abc_<yyyyMMdd_HHmmss>.mp4.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                //Permission
                checkPhonePermission();
                File sd = new File(Environment.getExternalStorageDirectory(), "/BSM/" + dbName);
                // Creates the folder the recorder will write into.
                sd.mkdirs();
                videoPath = storageDir + "/BSM/" + dbName + "/" + deviceId + "_" + timeStamp + ".mp4";
                // Keeps the text after the last slash, the bare file name such as
                // abc_<timestamp>.mp4, which is sent separately as "v_name".
                videoFileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
                Intent intent = new Intent(Image_Video.this, Video_Record.class);
                intent.putExtra("videoName", videoPath);
                intent.putExtra("v_name", videoFileName);
                intent.putExtra("form_id", formId);

                intent.putExtra("dbname", dbName);
                intent.putExtra("date", date);
                intent.putExtra("direction", direction);
                intent.putExtra("status", status);
                startActivity(intent);
            }
        });

        // Opened on the fixed database name that copyDatabase also reads from the app's data
        // directory.
        db = new SqliteController(getApplicationContext(), "bridge_site_db.db");

        // Stops the enclosing scroll container from taking the gesture, so the grid can scroll
        // itself. Returning false lets the grid still handle the touch.
        videoGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        imageGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        // The first load starts from the empty field lists, so no clear is needed here.
        loadImages();
        loadVideos();

        // With no rows, the labels keep whatever text the layout gives them; the refresh runnables
        // blank them instead.
        if (imageCount != 0) {
            imageCountText.setText(String.valueOf(imageCount));
        }
        if (videoCount != 0) {
            videoCountText.setText(String.valueOf(videoCount));
        }


        // Clears before reloading because loadImages only appends. The count label is blanked at
        // zero so a deleted last image does not leave a stale number. notifyDataSetChanged and
        // invalidateViews make the grid redraw its cells from the new list.
        refreshImages = new Runnable() {
            public void run() {
                images.clear();
                loadImages();
                if (imageCount != 0) {
                    imageCountText.setText(String.valueOf(imageCount));
                } else if (imageCount == 0) {
                    imageCountText.setText("");
                }
                imageAdapter.notifyDataSetChanged();
                imageGrid.invalidateViews();
                imageGrid.refreshDrawableState();
            }
        };

        // The same reload sequence for the video list and its label.
        refreshVideos = new Runnable() {
            public void run() {
                videos.clear();
                loadVideos();

                if (videoCount != 0) {
                    videoCountText.setText(String.valueOf(videoCount));

                } else if (videoCount == 0) {
                    videoCountText.setText("");
                }

                videoAdapter.notifyDataSetChanged();
                videoGrid.invalidateViews();
                videoGrid.refreshDrawableState();
            }
        };

    }

    // Menu to go to home page
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu, whose search-id item leads to Home in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.home, menu);

        getActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    // Menu to go to home page
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only this item is handled here; all other items, including the up arrow enabled in
        // onCreate, go to the superclass.
        if (id == R.id.action_search) {
            Intent intent = new Intent(getApplicationContext(), Home.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 0 is the one requestPhonePermission uses. The id is saved only when exactly one
     * result came back and it is a grant; a denial leaves deviceId unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 0) {
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveDeviceId();
            }

        }
    }

    /**
     * Caches a cell's caption and thumbnail views in the cell's tag, so recycled cells skip
     * findViewById.
     */
    private class ViewHolder {
        TextView nameText;
        ImageView thumbnail;
    }

    // Image Grid View building
    class ImageGridAdapter extends BaseAdapter {
        ViewHolder holder;
        LayoutInflater inflater;

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return images.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell when one is given, fills its caption, decodes the image file as a
         * thumbnail and sets a click listener that opens the full-size dialog for this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.txtdisplaypname);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(images.get(position).getCaption().trim());

            final String caption = images.get(position).getCaption().trim();
            final String name = images.get(position).getFileName().trim();
            final String checkType = images.get(position).getFileType().trim();
            // Clears the thumbnail first so a recycled cell does not keep the previous row's
            // picture when this row's file is skipped or cannot be decoded.
            holder.thumbnail.setImageDrawable(null);
            // Skips the "no_image.jpg" placeholder name and rows typed Audio or Video, so only
            // real image files are read from disk.
            if(!name.equals("no_image.jpg") && !checkType.equals("Audio") && !checkType.equals("Video")) {
                String image = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + name;

                //to reduce the image's pixel to reduce memory required
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension and keeps a quarter of the pixels; a
                // 4000x3000 photo decodes as 2000x1500.
                options.inSampleSize = 2;
                Bitmap imageBitmap = BitmapFactory.decodeFile(image, options);

                // decodeFile returns null for a missing or unreadable file, and then the cell stays
                // empty.
                if (imageBitmap != null) {
                    //to reduce the bitmap quality
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), imageBitmap);

                    Log.i("TakeImage", "SizeInImageVideo: " + imageBitmap.getByteCount());
                    holder.thumbnail.setImageDrawable(drawable);

                }
            }
            // Set again on every bind, so the listener captures this bind's position, name and
            // caption even when the cell is recycled.
            convertView.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    final LayoutInflater factory =  LayoutInflater.from(getApplicationContext());
                    final View innerView = factory.inflate(R.layout.view_full_image, null);

                    //get the alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Image_Video.this);
                    builder.setView(innerView);
                    final ImageView ivImage = (ImageView) innerView.findViewById(R.id.iv_view_image);
                    final TextView tvDescription = (TextView) innerView.findViewById(R.id.tv_image_desc);

                    // The dialog decodes the same file again with the same sample size,
                    // independent of the thumbnail.
                    String image = Environment.getExternalStorageDirectory() + "/BSM/" + dbName + "/" + name;

                    //to reduce the image's pixel to reduce memory required
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap imageBitmap = BitmapFactory.decodeFile(image, options);

                    if (imageBitmap != null) {
                        //to reduce the bitmap quality
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The drawable is built from the decoded bitmap, so the compressed bytes
                        // in the stream do not change what the dialog shows.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), imageBitmap);

                        Log.i("TakeImage", "SizeInImageVideo: " + imageBitmap.getByteCount());
                        ivImage.setImageDrawable(drawable);
                    }
                    tvDescription.setText(caption);
                    builder.setCancelable(true);
                    // Edit removes the current image file before opening the photo screen, and
                    // passes the row id so that screen can work on the same row.
                    builder.setPositiveButton("Edit",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reads the row again at click time through the captured
                                    // position.
                                    String fileName = String.valueOf(images.get(position).getFileName());
                                    recordId = String.valueOf(images.get(position).getFileNumber());
                                    // The current image file is removed before the edit screen
                                    // opens, but its database row is kept. The photo screen
                                    // receives that row's id.
                                    File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    Intent intent = new Intent(Image_Video.this, NewConstructionObservationEdit.class);
                                    intent.putExtra("form_id", formId);
                                    intent.putExtra("id", recordId);
                                    intent.putExtra("dbname", dbName);
                                    intent.putExtra("bridge_code", bridgeCode);
                                    intent.putExtra("date", date);
                                    intent.putExtra("direction", direction);
                                    intent.putExtra("status", status);
                                    startActivity(intent);

                                }
                            });
                    // Delete removes the database row first, then the file. It then copies the
                    // database so the external backup matches, and reruns the list reload.
                    builder.setNegativeButton("Delete",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    recordId = String.valueOf(images.get(position).getFileNumber());
                                    String deleteFileName = String.valueOf(images.get(position).getFileName());
                                    db.deleteFileById(recordId);
                                    final File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + deleteFileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    copyDatabase();
                                    // The dialog callback already runs on the UI thread, so
                                    // runOnUiThread runs the refresh immediately.
                                    runOnUiThread(refreshImages);
                                    Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();

                                }
                            });
                    builder.show();

                }
            });

            return convertView;
        }

    }

    /**
     * Same view caching as ViewHolder, used for video cells.
     */
    private class VideoViewHolder {
        TextView nameText;
        ImageView thumbnail;
    }

    /**
     * Draws one cell per entry in videos, with a fixed video icon instead of a decoded frame.
     * getItem returns the position.
     */
    class VideoAdapter extends BaseAdapter {
        VideoViewHolder holder;
        LayoutInflater inflater;

        public VideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return videos.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses or inflates the video cell layout, sets the caption and icon, and attaches a
         * delete dialog for this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vid_gridview_single_layout, null);
                holder = new VideoViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.txtdisplaypname);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.photo);
                convertView.setTag(holder);
            } else {
                holder = (VideoViewHolder) convertView.getTag();
            }

            holder.nameText.setText(videos.get(position).getCaption().trim());
            final String name = videos.get(position).getFileName().trim();
            final String checkType = videos.get(position).getFileType().trim();
            // Only rows not typed Audio or Image and not named "no_image.jpg" get the video icon.
            if(!name.equals("no_image.jpg") && !checkType.equals("Audio") && !checkType.equals("Image")) {
                Drawable picture = getResources().getDrawable(R.drawable.video2);
                holder.thumbnail.setImageDrawable(picture);
            }
            // Tapping offers only deletion. The positive button is labelled Cancel and just
            // dismisses the dialog.
            convertView.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Image_Video.this);
                    builder.setCancelable(true);
                    builder.setMessage("Delete Video");
                    builder.setPositiveButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    // Same order as the image delete: remove the row, remove the file, copy the
                    // database, then reload the video list.
                    builder.setNegativeButton("Delete",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    recordId = String.valueOf(videos.get(position).getFileNumber());
                                    String deleteFileName = String.valueOf(videos.get(position).getFileName());
                                    db.deleteFileById(recordId);
                                    File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + dbName + "/" + deleteFileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    copyDatabase();
                                    runOnUiThread(refreshVideos);
                                    Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                                }
                            });
                    builder.show();
                }
            });

            return convertView;
        }

    }

}
