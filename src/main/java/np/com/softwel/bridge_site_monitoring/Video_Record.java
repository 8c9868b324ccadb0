/*
 * Records one video with the camera, stores it as a database row and deletes the recorded file.
 * onCreate reads paths and form data from the intent, opens the camera behind a preview surface
 * and starts an orientation listener that keeps displayDegrees in step with how the device is
 * held. The record button releases the preview camera, and prepareRecorder then opens a fresh one
 * for a MediaRecorder that writes to videoPath. Pressing the button again stops the recorder,
 * reads the file into a File_Model, inserts it and finishes. Back, the settings menu item and
 * onPause each repeat that save sequence while a recording runs.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Video_Record extends CommonActivity implements MediaRecorder.OnInfoListener,OrientationManager.OrientationListener {
	/* A surface view for viewing camera preview */
	private MyCameraSurfaceView preview;
	/* Used to record audio and video */
	private MediaRecorder recorder;
	/* Instance of camera */
	private Camera camera;
	/**
	 * Its label switches between STOP while recording and REC when a failed stop resets it.
	 */
	Button recordButton;
	/**
	 * File MediaRecorder writes to and the save sequence reads and then deletes; it comes from the
	 * "videoName" extra.
	 */
	String videoPath;
	/**
	 * Stored as the row's fileName and used for the BSM/<dbName>/<videoName> path deleted when
	 * stopping fails.
	 */
	String videoName;
	EditText descriptionField;
	String formId;
	String dbName;
	String date;
	String direction;
	String status;
	SqliteController db;
	File_Model fileModel;
	/**
	 * True from recorder.start until a save or failed stop; it picks the branch in the click
	 * listener, onBackPressed, the menu handler and onPause.
	 */
	boolean recording;
	OrientationManager orientationManager;

	/**
	 * Clockwise degrees applied to the preview through setDisplayOrientation and to the recording
	 * through setOrientationHint; 90 matches the portrait request made in onCreate.
	 */
	int displayDegrees=90;
	int spare=0;
	/**
	 * Initializes the Camera object.
	 */
	private Camera openCamera() {
		// Camera.open takes the first back-facing camera; on any failure the stack trace is
		// printed and null is returned, so callers must check.
		Camera c = null;
		try {
			c = Camera.open();
			// The display rotation is only logged; the preview angle comes from displayDegrees.
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			Log.i("OrientationgetInstance","or2 : "+rotation);

			c.setDisplayOrientation(displayDegrees);

		} catch(Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	public class MyCameraSurfaceView extends SurfaceView implements
			SurfaceHolder.Callback {

		private SurfaceHolder holder;
		/**
		 * Same reference as the activity's camera until onResume swaps in a newly opened one.
		 */
		private Camera camera;

		/*
		 * Surface View to handle the camera preview
		 */


		@SuppressWarnings("deprecation")
		public MyCameraSurfaceView(Context context, Camera camera) {
			super(context);
			this.camera = camera;
			holder = getHolder();
			holder.addCallback(this);
			// Push buffers are required for a camera preview on old platform versions and ignored
			// on newer ones.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {
			// Without a surface there is nothing to attach the preview to yet.
			if (this.holder.getSurface() == null) {
				return;
			}

			/* Stop preview before making changes */
			try {
				// The preview may not be running yet, so a failure to stop it is ignored.
				camera.stopPreview();
			} catch (Exception e) {

			}
			try {
				camera.setPreviewDisplay(this.holder);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("VideoRecordException", e.toString());

			}
		}


		public void surfaceCreated(SurfaceHolder holder) {
			try {
				camera.setPreviewDisplay(holder);
				// Reapplies displayDegrees, so an orientation change made while no surface existed
				// is used when the surface returns.
				camera.setDisplayOrientation(displayDegrees);
				camera.startPreview();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The camera is released in onPause, not when the surface goes away.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}


	/* OnClickListener for the Start/Stop button */
	View.OnClickListener recordClickListener =
			new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					if (recording) {
						try {
							// MediaRecorder.stop throws when no valid data was captured, as when
							// Stop follows Start almost at once; that branch discards the file and
							// resets the button.
							recorder.stop();
						} catch (Exception e) {
							recording=false;
							releaseRecorder();
							recordButton.setText("REC");
							File file = new File(Environment
									.getExternalStorageDirectory(), "BSM/" + dbName
									+ "/" + videoName);
							if (file.exists()) {
								file.delete();
							}
							e.printStackTrace();
							Log.e("Exception", "Exception catched at mediaRecorder.stop(): "+e.toString());
							return;
						}

						// A fresh controller is built for each save, here with an explicit
						// database file name.
						db= new SqliteController(getApplicationContext(),"bridge_site_db.db");
						fileModel= new File_Model();
						fileModel.fileName = videoName;
						fileModel.fileType = "Video";
						fileModel.formId = formId;
						fileModel.caption = descriptionField.getText().toString();

						// If reading fails, content keeps its default value and the row is still
						// inserted.
						try {
							fileModel.content = readFileBytes(videoPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						db.insertFile(fileModel);

						// After the insert the video exists only in the database row, so the file
						// is removed.
						File file = new File(videoPath);
						if (file.exists()) {
							file.delete();
						}
						Toast.makeText(Video_Record.this,"Record Saved Successfully!!!",Toast.LENGTH_LONG).show();
						releaseRecorder();
						recording = false;
                        orientationManager.disable();
						Video_Record.this.finish();
					} else {

						// Release Camera before MediaRecorder start
						releaseCamera();

						// prepareRecorder has already released its recorder on failure, so the
						// activity just finishes.
						if (!prepareRecorder()) {
							Toast.makeText(Video_Record.this, "Fail in prepareMediaRecorder()!\n - Ended -", Toast.LENGTH_LONG).show();
							Video_Record.this.finish();
							return;
						}

						recorder.start();
						recording = true;
						// Registered so the duration and file-size limits set in prepareRecorder
						// are reported through onInfo.
						recorder.setOnInfoListener(Video_Record.this);
						recordButton.setText("STOP");
					}
				}
			};

	/**
	 * Opens a new camera and configures a recorder in the order MediaRecorder requires: camera,
	 * sources, orientation and profile, output file and limits, preview, then prepare; returns
	 * false if prepare throws.
	 */
	private boolean prepareRecorder() {
		camera=openCamera();
		recorder = new MediaRecorder();
		// The camera must be unlocked before MediaRecorder can take it over through setCamera.
		camera.unlock();
		recorder.setCamera(camera);

		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		Log.i("Orientation","or2 : "+rotation);
		Log.i("Orientation","degrees : "+displayDegrees);
		// The hint is read only here, so rotating the device during a recording does not change
		// that file.
		recorder.setOrientationHint(displayDegrees);

		recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA));
		// Overrides the QVGA profile's bit rate: 690000 bits/s is about 86250 bytes/s, so video
		// alone reaches the 2000000-byte limit in about 23 seconds, well before the 100-second
		// limit.
		recorder.setVideoEncodingBitRate(690000);
		recorder.setOutputFile(videoPath);
		recorder.setMaxDuration(100000); // Set max duration 100 sec.
		recorder.setMaxFileSize(2000000); // Set max file size 2M

		recorder.setPreviewDisplay(preview.getHolder().getSurface());


		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			releaseRecorder();
			return false;
		} catch (IOException e) {
			releaseRecorder();
			return false;
		}
		return true;

	}

	/**
	 * Nulling the field makes repeated calls no-ops.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/*
	 * Release the media recorder
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			// The recorder is reset to its idle state before its resources are released.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

    /**
     * While recording, stops and saves as the Stop button does, then finishes in either case.
     */
    @Override
	public void onBackPressed() {
		if (recording) {
			recorder.stop();
			orientationManager.disable();
			db=new SqliteController(getApplicationContext());
			fileModel= new File_Model();
			fileModel.fileName = videoName;
			fileModel.fileType = "Video";
			fileModel.formId = formId;

			fileModel.caption = descriptionField.getText().toString();
			try {
				fileModel.content = readFileBytes(videoPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			db.insertFile(fileModel);

			File file = new File(videoPath);
			if (file.exists()) {
				file.delete();
			}
			Toast.makeText(this,"Record Saved Successfully!!!",Toast.LENGTH_LONG).show();
			releaseRecorder();
			recording = false;

		}
	    finish();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Intent intent = getIntent();
		// The "videoName" extra holds the full output path, while "v_name" holds the name stored
		// in the row.
		videoPath = intent.getStringExtra("videoName");
		videoName = intent.getStringExtra("v_name");
		formId = intent.getStringExtra("form_id");
		dbName=intent.getStringExtra("dbname");
		date = intent.getStringExtra("date");
		direction=intent.getStringExtra("direction");
		status=intent.getStringExtra("status");
		recording=false;

		setContentView(R.layout.main);
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		orientationManager = new OrientationManager(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL, this);
		// Orientation updates are only switched on when the sensor can detect orientation.
		if(orientationManager.canDetectOrientation()) {
			orientationManager.enable();
		} else {
			orientationManager.disable();
		}

		//Camera
		camera=openCamera();
		// The activity carries on after this toast, so the preview is built with a null camera.
		if(camera==null) Toast.makeText(this, "Fail to get Camera", Toast.LENGTH_LONG).show();

		//VideoPreview
		preview = new MyCameraSurfaceView(this, camera);
		FrameLayout layout = (FrameLayout) findViewById(R.id.videoview);
		layout.addView(preview);

		//Start Button

		recordButton = (Button) findViewById(R.id.mybutton);
		recordButton.setOnClickListener(recordClickListener);

		descriptionField = (EditText) findViewById(R.id.video_desc);

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			Toast.makeText(getApplicationContext(),"Maximum Duration Reached.\nPress Stop to save the video",Toast.LENGTH_LONG).show();
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			Toast.makeText(getApplicationContext(),"Maximum File Size Reached.\nPress Stop to save the video",Toast.LENGTH_LONG).show();

		}	}

	@Override
	//Code for title menu button
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			if (recording) {
				recorder.stop();
				orientationManager.disable();
				db=new SqliteController(getApplicationContext());
				fileModel= new File_Model();
				fileModel.fileName = videoName;
				fileModel.fileType = "Video";
				fileModel.formId = formId;

				fileModel.caption = descriptionField.getText().toString();
				try {
					fileModel.content = readFileBytes(videoPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				db.insertFile(fileModel);


				File file = new File(videoPath);
				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(this,"Record Saved Successfully!!!",Toast.LENGTH_LONG).show();
				releaseRecorder();
				recording = false;

			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		super.onPause();
        // Sensor updates stop first so no orientation callback touches the camera while it is
        // being released.
        orientationManager.disable();
		// A running recording is saved and the activity finishes; otherwise the recorder and
		// camera are released so other apps can use the camera.
		if (recording){
			recorder.stop();
			db=new SqliteController(getApplicationContext());
			fileModel= new File_Model();
			fileModel.fileName = videoName;
			fileModel.fileType = "Video";
			fileModel.formId = formId;

			fileModel.caption = descriptionField.getText().toString();
			try {
				fileModel.content = readFileBytes(videoPath);
			} catch (IOException e) {
				e.printStackTrace();
			}


			db.insertFile(fileModel);


			File file = new File(videoPath);
			if (file.exists()) {
				file.delete();
			}
			Toast.makeText(this,"Record Saved Successfully!!!",Toast.LENGTH_LONG).show();
			releaseRecorder();
			releaseCamera();

			Video_Record.this.finish();
		}

		else{
			releaseRecorder();
			releaseCamera();
		}
	}

	/**
	 * onPause released the camera the preview holds, so a fresh one is opened for the preview
	 * before its surface is created again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (camera == null) {
			camera = openCamera();
			// The inner view's private camera field is reachable from the enclosing class, so the
			// new camera reaches the surface callbacks.
			preview.camera = camera;
		}
	}

	@Override
	public void onOrientation(OrientationManager.ScreenOrientation screenOrientation) {

		Log.i("OrientationChange",screenOrientation.toString());
		switch(screenOrientation) {
			case LANDSCAPE: {

				displayDegrees=0;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if(camera!=null) camera.setDisplayOrientation(displayDegrees);

				break;
			}
			case REVERSED_LANDSCAPE :{

				displayDegrees=180;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					if(camera!=null) camera.setDisplayOrientation(displayDegrees);

				break;
			}
			case PORTRAIT: {

				displayDegrees=90;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if(camera!=null)	camera.setDisplayOrientation(displayDegrees);

				break;
			}
			case REVERSED_PORTRAIT: {
				displayDegrees=270;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					if(camera!=null)camera.setDisplayOrientation(displayDegrees);

				break;
			}
			default:{
				break;
			}
		}
	}
}
