/*
 * Shows the splash layout, makes sure the runtime permissions are granted, stores a device
 * identifier and then opens NewHome. onCreate runs PermissionUtils.checkAndRequestPermissions with
 * this activity and reads the shared static flag it sets. When the flag is true, it saves the
 * identifier if none is stored and schedules navigateToHome. Otherwise the user's answer arrives
 * in onRequestPermissionsResult under request code 124, which checks the results and either moves
 * on or finishes. The identifier lives in default shared preferences under the key "imie", and
 * onDestroy removes the delayed navigation posted on the handler.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SplashScreen extends AppCompatActivity {
    private static String DB_PATH = Environment.getDataDirectory() + "/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";
    private static String INTERNAL_DB_PATH = Environment.getDataDirectory() + "/np.com.softwel.bridge_site_monitoring/databases/bridge_site_internal.db";
    static boolean initialized = false;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    SqliteController dbModel;
    SqliteController dbInternal;
    TelephonyManager telephonyManager;
    /**
     * Device identifier as read from or written to the "imie" preference.
     */
    String imei;
    /** Runs the delayed move to NewHome; onDestroy drops it, so a left or recreated splash opens nothing. */
    final Handler handler = new Handler();


    /**
     * Opens NewHome after 2000 ms and finishes the splash so Back does not return to it. The
     * Handler binds to the looper of the thread that creates the activity, the main thread.
     */
    public void navigateToHome(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //            Shared Preferences
                prefs = getSharedPreferences("cr_pref", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();

                prefsEditor.apply();

                Intent i = new Intent(SplashScreen.this, NewHome.class);
                startActivity(i);
                finish();
            }
        }, 2000);

    }

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        imei=prefs.getString("imie","");
        dbInternal = new SqliteController(getApplicationContext(),"bridge_site_internal.db");
        dbModel = new SqliteController(getApplicationContext(),"bridge_site_db.db");
        PermissionUtils permissionUtils = new PermissionUtils();
        // This activity is the context, so any request the check starts reports back to
        // onRequestPermissionsResult here. The check may only show its dialog and return before
        // the user answers.
        permissionUtils.checkAndRequestPermissions(this);
        // True only when the flag says nothing is missing; a pending request is completed in the
        // result callback instead.
        if(PermissionUtils.allPermissionsGranted){
            // An empty string, the default at read time, means no identifier is stored yet, so one
            // is fetched.
            if(imei.equals("")) {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId needs READ_PHONE_STATE; without it onCreate returns here, nothing is
                // stored and no navigation is scheduled.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The id is stored as returned; the Build.SERIAL fallback for a null id exists
                // only in onRequestPermissionsResult.
                imei = telephonyManager.getDeviceId();
                prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                prefsEditor = prefs.edit();
                prefsEditor.putString("imie", imei);
                prefsEditor.apply();
            }
            // The toast appears during the 2000 ms wait before NewHome opens.
            navigateToHome();
            Toast.makeText(this, "All permissions granted successfully.",Toast.LENGTH_SHORT).show();
        }else {
            // No navigation happens here; the splash stays until onRequestPermissionsResult runs,
            // which in the dialog case happens only after OK is tapped.
            Toast.makeText(this, "All permissions has not been granted.",Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, the delayed
        // navigation included.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action; other items get the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
                                Runtime permission part
        */
    @Override
    @SuppressLint("HardwareIds")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 124, the one PermissionUtils uses, is handled here; other codes go to the
        // superclass.
        switch (requestCode) {
            case 124:
                // Each permission is seeded as granted, so ones already held, and therefore left
                // out of the request, still pass the test below; the loop then overwrites only the
                // requested entries. For example, if only CAMERA was requested and denied, CAMERA
                // maps to PERMISSION_DENIED and every other entry stays PERMISSION_GRANTED.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    perms.put(Manifest.permission.FOREGROUND_SERVICE, PackageManager.PERMISSION_GRANTED);
                }
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Needs all ten listed permissions; FOREGROUND_SERVICE is seeded but not tested.
                // Empty result arrays leave every seeded value granted, so they also lead into
                // this branch.
                if (perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Set before the identifier lookup, so it stays true even if the next check
                    // returns early.
                    PermissionUtils.allPermissionsGranted = true;
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Returns before storing an id or navigating if READ_PHONE_STATE is not held.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    imei = telephonyManager.getDeviceId();
                    // A null device id falls back to Build.SERIAL, and the result overwrites any
                    // stored "imie" value each time this branch runs.
                    if (imei == null) {
                        imei = Build.SERIAL;
                    }
                    prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("imie", imei);
                    prefsEditor.apply();
                    // All three inner branches do the same thing: set the flag, schedule NewHome
                    // and show the toast, which is then shown once more after them.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
                            perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && perms.get(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED) {
                            PermissionUtils.allPermissionsGranted = true;

                            navigateToHome();
                            Toast.makeText(this, "All permission accepted",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            PermissionUtils.allPermissionsGranted = true;

                            navigateToHome();
                            Toast.makeText(this, "All permission accepted",Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        PermissionUtils.allPermissionsGranted = true;
                        navigateToHome();
                        Toast.makeText(this, "All permission accepted",Toast.LENGTH_SHORT).show();
                    }
                    Toast.makeText(this, "All permission accepted",Toast.LENGTH_SHORT).show();
                }
                else {
                    // Any denial clears the flag and finishes the splash without opening NewHome.
                    // finish() does not stop this method, so the toast call still runs.
                    PermissionUtils.allPermissionsGranted = false;
                    finish();
                    Toast.makeText(this, "Some Permission is Denied",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
