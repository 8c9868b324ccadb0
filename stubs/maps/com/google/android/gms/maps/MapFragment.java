// Stand-in for the map library (com.google.android.gms.maps), written from Google_Map's calls: a map
// renderer needs Google Play services on a device, so this fragment shows a plain view and hands out a
// GoogleMap that only keeps its state (camera, markers).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(229, 227, 223));

        // The real map's my-location button, shown while my-location is enabled.
        Button myLocationButton = new Button(inflater.getContext());
        myLocationButton.setText("My Location");
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.clickMyLocationButton();
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        map.setMyLocationButton(myLocationButton);
        return view;
    }

    /** Stand-in only: false plays a device without Google Play services, where getMap() gives null. */
    public static boolean servicesAvailable = true;

    public GoogleMap getMap() {
        return servicesAvailable ? map : null;
    }
}
