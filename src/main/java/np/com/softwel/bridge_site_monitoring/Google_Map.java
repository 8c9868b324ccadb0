/*
 * Shows a map, follows GPS fixes with a single green marker titled with the reverse-geocoded
 * address, and can plot every stored bridge. onCreate scales the bridge icon and builds the map,
 * onResume links and registers the location listener, and onPause unregisters it, so fixes only
 * arrive while the screen is in front. Each fix stores coordinates on the activity and hands
 * updateAddressMarker to the UI thread. The options menu loads all bridges from InternalDatabase
 * on a background thread and posts one marker per bridge back to the UI thread.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Google_Map extends AppCompatActivity {


    /**
     * Stays null when the map fragment yields no map; every path that uses it checks for null
     * first.
     */
    private GoogleMap map;
    final Context context = this;
    double latitude;
    double longitude;
    double accuracy;

    /**
     * The single location marker; it is removed before a new one is added, so at most one is on
     * the map.
     */
    Marker currentMarker;
    /**
     * Bridge marker icon, scaled to 50 by 50 pixels in onCreate before any bridge is plotted.
     */
    Bitmap markerIcon;
    InternalDatabase database;

    /**
     * Counts bridge markers added; reset to 0 at the start of each load, incremented inside each
     * UI-thread runnable, and only logged.
     */
    int[] markerCount = {0};

    /**
     * One MarkerOptions shared by every bridge marker; each UI runnable sets position and title
     * before addMarker, and runnables run one at a time, so each marker gets its own values.
     */
    MarkerOptions markerOptions=new MarkerOptions();

    MarkerOptions addressMarkerOptions = new MarkerOptions();

    /**
     * Its activity field starts null and is set in onResume before updates are requested, since
     * onLocationChanged writes through it.
     */
    MyLocationListener locationListener = new MyLocationListener();

    /**
     * Builds the map only while map is null, so the call from every onResume is cheap once a map
     * exists.
     */
    private void initMap() {

        if (map == null) {
            map = ((com.google.android.gms.maps.MapFragment)
                    getFragmentManager().findFragmentById(R.id.map)).getMap();

            // getMap() gives null without Google Play services; the setup then is skipped.
            if (map != null) {
                // Opens on a fixed coordinate at zoom 13 until a GPS fix moves the camera.
                CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(new LatLng(27.7000, 85.3333),13);
                map.animateCamera(cameraUpdate);
                map.setMyLocationEnabled(true);
                // Returning true consumes the click so the camera stays put when GPS is off;
                // returning false lets the map's default move to the user's location.
                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {

                        LocationManager manager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
                        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(Google_Map.this, "GPS not available!", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        else{
                            return false;
                        }

                    }
                });
            }

            if (map == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Receives GPS fixes for the activity; only fixes and provider-disabled events do anything.
     */
    private class MyLocationListener implements LocationListener
    {
        Google_Map activity;

        @Override
        public void onLocationChanged(Location location)
        {
            // Latitude, longitude and accuracy are copied onto the activity, and the marker update
            // is posted to the UI thread because it touches the map.
            activity.latitude = location.getLatitude();
            activity.longitude = location.getLongitude();
            activity.accuracy=location.getAccuracy();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.updateAddressMarker();
                }
            });
        }

        @Override
        public void onProviderDisabled(String arg0) {
            // The alert cannot be cancelled by back or outside taps; its OK button only closes it.
            android.app.AlertDialog.Builder dialog=new android.app.AlertDialog.Builder(activity);
            dialog.setTitle("Alert!");
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setMessage("Please enable your location--\n" +
                    "> Go to Settings\n" +
                    "> Location Services\n" +
                    "> Enable (Access to my location) and (Use GPS satellites).");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                        });
            dialog.show();

        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }
    }



    /**
     * Reverse-geocodes the last fix, moves the camera there at zoom 16 and replaces the location
     * marker with a green one titled with the address.
     */
    private void updateAddressMarker()
    {
        if (map == null) {
            return;
        }
        LatLng latLng=new LatLng(latitude, longitude);
        String addressString="";
        // Takes the text between the parentheses of LatLng.toString() and splits it on the comma,
        // recovering the latitude and longitude as strings.
        String code = (latLng.toString()).substring(((latLng.toString()).indexOf("(") + 1), ((latLng.toString()).indexOf(")")));
        String[] codes = code.split(",");

        //Getting Geogrpahic Info from the device itself
        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            // Asks for at most one address; its address lines are joined with no separator into
            // the title.
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(codes[0]), Double.parseDouble(codes[1]), 1);
            if(addresses != null && !addresses.isEmpty()) {
                Address returnedAddress = addresses.get(0);
                for(int i = 0; i<=returnedAddress.getMaxAddressLineIndex(); i++){
                    addressString=addressString+returnedAddress.getAddressLine(i);
                }
            }
            else{
                // An empty or null geocoder result gives the title "No address"; an IOException
                // leaves the title empty.
                addressString="No address";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

        addressMarkerOptions.position( latLng);
        addressMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        addressMarkerOptions.title(addressString);

        if(currentMarker!=null) {
            currentMarker.remove();
        }

        currentMarker=map.addMarker(addressMarkerOptions);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google__map);

        // The drawable is decoded once here and scaled to 50 by 50 pixels without filtering for
        // every bridge marker.
        markerIcon= ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_map_icon)).getBitmap();
        final int px = 50; //Icon Width and Height in Pixels
        markerIcon = Bitmap.createScaledBitmap(markerIcon, px, px, false);

        // Any exception from building the map is only printed, so the screen still opens without a
        // map.
        try {
            initMap();
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_google__map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings && map != null) {
            // The progress dialog cannot be cancelled by the user; both the normal path and the
            // catch block dismiss it.
            final ProgressDialog progressDialog = ProgressDialog.show(Google_Map.this, "", "Loading Bridges\nPlease Wait...", false, false);
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        // The database is opened on the background thread, so reading all bridges
                        // does not block the UI.
                        database=new InternalDatabase(getApplicationContext());

                        final ArrayList<LatLng> coors= new ArrayList<LatLng>();
                        coors.clear();

                        final ArrayList<Bridge_code_Model> bridges= database.getAllBridges();

                        // Resetting here means the count covers only the current load, even though
                        // earlier bridge markers stay on the map.
                        markerCount[0]=0;
                        for(int i=0; i< bridges.size(); i++){


                            final LatLng ll=new LatLng(bridges.get(i).getLatitude(), bridges.get(i).getLongitude());
                            final int bridgeIndex= i;
                            // Each marker is added on the UI thread; ll and bridgeIndex are final
                            // copies for the runnable.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    markerOptions.position(ll);
                                    // Anchor (0,1) pins the icon's bottom-left corner to the
                                    // bridge's coordinate.
                                    markerOptions.anchor(0,1);
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon)).title(bridges.get(bridgeIndex).getBridgeName()+", "+ bridges.get(bridgeIndex).getBridgeCode());
                                    map.addMarker(markerOptions).showInfoWindow();
                                    markerCount[0] = markerCount[0] +1;
                                }
                            });

                            coors.add(ll);

                        }
                        // The dialog is dismissed once every marker runnable has been posted.
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                            Log.i("Map", "count1 = " + markerCount[0]);
                        }
                    } catch(Exception e){
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                }
            }.start();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initMap runs before the listener is registered, so a fix that arrives finds the map if
        // one could be made.
        initMap();
        // The listener must point at this activity before requestLocationUpdates, which asks for
        // GPS fixes at most every 1000 ms and 1 m.
        locationListener.activity = this;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    @Override
    protected void onPause() {
        // Removing updates here stops fixes, and the marker work they post, while the screen is in
        // the background.
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }


}
