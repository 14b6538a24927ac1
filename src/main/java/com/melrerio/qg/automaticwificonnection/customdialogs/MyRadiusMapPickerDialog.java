/*
 * Lets the user pick a radius from the radiusVals string array in a NumberPicker, while a MapView
 * inside the same dialog draws a circle of that radius around the point held by MyLocationPoints.
 * The chosen value is stored as a string in SharedPreferences under SP_range and preselected the
 * next time. showDialog builds the picker, shows the dialog and then drives the MapView lifecycle
 * by hand. When the map is ready, the googleMap field is set, the picker is enabled and
 * updateCircleOnMap draws the first circle. Each picker change redraws the circle, and both
 * buttons end the map lifecycle through closeMapView.
 */
package com.melrerio.qg.automaticwificonnection.customdialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.utilityclasses.MyLocationPoints;

public class MyRadiusMapPickerDialog {
    private final Context context;
    private final MyLocationPoints myLocationPoints;
    /**
     * The single editor from the constructor is kept for this object's life, and saveRangeVal
     * commits through it.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences sharedPreferences;

    /**
     * Stays null until onMapReady runs, so updateCircleOnMap and the value listener draw nothing
     * before the map loads.
     */
    private GoogleMap googleMap;
    private MapView mapView;

    public MyRadiusMapPickerDialog(Context context, MyLocationPoints myLocationPoints) {
        this.context = context;
        this.myLocationPoints = myLocationPoints;

        sharedPreferences = context.getSharedPreferences(context.getString(R.string.SP_name), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();
    }

    public void showDialog() {
        String savedVal = null;
        if (sharedPreferences.contains(context.getString(R.string.SP_range))) {
            savedVal = sharedPreferences.getString(context.getString(R.string.SP_range), null);
            log("Saved val: " + savedVal);
        } else {
            log("Saved val: null");
        }

        // A final copy is needed because the anonymous listeners below can't capture savedVal,
        // which is reassigned above.
        final String savedValCopy = savedVal;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Every entry must parse as a double, since onMapReady and the value listener pass it to
        // Double.valueOf as the circle radius in meters.
        final String[] pickerVals = context.getResources().getStringArray(R.array.radiusVals);

        @SuppressLint("InflateParams")
        // set View to null, because here will be show Dialog
        View layoutView = View.inflate(context, R.layout.radius_val_picker, null);
        final NumberPicker numberPicker = layoutView.findViewById(R.id.numberPickerRange);
        // Kept disabled until the map exists, so the user can't pick a value whose circle could
        // not be drawn.
        numberPicker.setEnabled(false); // enabled in: onMapReady

        mapView = layoutView.findViewById(R.id.mapView);

        // Initializes the Maps API so CameraUpdateFactory and the circle options can be used once
        // the map is ready.
        MapsInitializer.initialize(context);

        int sizeOfRangeVals = pickerVals.length;

        // Picker indices 0 to length-1 map one-to-one onto the displayed strings. Wrapping is off,
        // so the wheel stops at both ends.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(sizeOfRangeVals - 1);
        numberPicker.setDisplayedValues(pickerVals);
        numberPicker.setWrapSelectorWheel(false);

        // The saved value is matched by exact string. For example, with entries "50", "100",
        // "200", a saved "100" selects index 1. If nothing matches, the picker keeps its starting
        // value.
        if (savedVal != null) {
            boolean match = false;
            for (int i = 0; i < sizeOfRangeVals; i++) {
                if (pickerVals[i].equals(savedVal)) {
                    numberPicker.setValue(i);
                    match = true;
                }
                // Stops at the first match, so duplicate entries resolve to the earliest index.
                if (match) {
                    break;
                }
            }
        } else {
            numberPicker.setValue(numberPicker.getMinValue());
        }

        // Not cancelable, so the dialog closes only through the two buttons, and both release the
        // MapView.
        builder.setCancelable(false);

        builder.setPositiveButton(context.getString(R.string.dialogPositiveButtonSave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads back the displayed string at the current index, which is the same string
                // that gets stored.
                String pickedVal = numberPicker.getDisplayedValues()[numberPicker.getValue()];
                // Writes only when nothing was saved yet or the pick differs from it. Re-picking
                // the saved value skips the commit.
                if (savedValCopy != null) {
                    if (!savedValCopy.equals(pickedVal)) {
                        saveRangeVal(pickedVal);
                    }
                } else {
                    saveRangeVal(pickedVal);
                }
                try {
                    log("Picker val: " + String.valueOf(numberPicker.getValue()));
                    log("Picker val array: " + pickedVal);
                } catch (NullPointerException e) {
                    log("NullPointerException");
                }
                closeMapView();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("Cancel dialog");
                closeMapView();
            }
        });

        builder.setView(layoutView);

        Dialog dialog = builder.create();
        dialog.show();

        // MapView does not follow the dialog's lifecycle on its own, so onCreate, onStart and
        // onResume are forwarded here after the dialog is shown. closeMapView undoes them in
        // reverse order.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onStart();
        mapView.onResume();
        // Runs later on the UI thread. It draws the first circle from the saved value, or from the
        // picker's current entry when none is saved.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMaps) {
                log("onMapReady");
                googleMap = googleMaps;
                numberPicker.setEnabled(true);

                if (savedValCopy != null) {
                    // Double.valueOf throws NumberFormatException if the stored string is not
                    // numeric.
                    updateCircleOnMap(Double.valueOf(savedValCopy));
                } else {
                    log("Saved val = null");
                    updateCircleOnMap(Double.valueOf(pickerVals[numberPicker.getValue()]));
                }
            }
        });

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (googleMap != null) {
                    updateCircleOnMap(Double.valueOf(pickerVals[newVal]));
                }
            }
        });
    }

    /**
     * Redraws the whole overlay on each call: an optional radius circle, a small red centre
     * circle, and a camera move to the point at zoom 15.
     */
    private void updateCircleOnMap(Double circleDim) {
        if (googleMap != null) {
            // Clearing first removes the previous radius circle, so only the current one is shown.
            googleMap.clear();

            if (circleDim != null) {
                log("CircleDim != null");
                googleMap.addCircle(new CircleOptions()
                        .center(new LatLng(myLocationPoints.getLatitude(), myLocationPoints.getLongitude()))
                        .radius(circleDim)
                        .strokeColor(ResourcesCompat.getColor(context.getResources(), R.color.map_circle_stroke, null))
                        .fillColor(ResourcesCompat.getColor(context.getResources(), R.color.map_circle_fill, null)))
                        .setStrokeWidth(8);
            }
            // A fixed 6 m red circle marks the centre whatever radius is picked.
            googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(myLocationPoints.getLatitude(), myLocationPoints.getLongitude()))
                    .radius(6)
                    .fillColor(Color.RED))
                    .setStrokeColor(Color.RED);

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(myLocationPoints.getLatitude(), myLocationPoints.getLongitude()), 15f));
        } else {
            log("Google map null");
        }
    }

    /**
     * Reverses the onCreate/onStart/onResume calls made in showDialog.
     */
    private void closeMapView() {
        if (mapView != null) {
            mapView.onPause();
            mapView.onStop();
            mapView.onDestroy();
        }
    }

    /**
     * commit writes synchronously and returns false on failure; the user then gets a toast and the
     * old value stays stored.
     */
    private void saveRangeVal(String pickedVal) {
        log("saveRangeVal");

        editor.putString(context.getString(R.string.SP_range), pickedVal);
        if (editor.commit()) {
            log("Value saved OK");
        } else {
            log("Value saved ERROR");
            Toast.makeText(context, context.getString(R.string.toastSaveValsError), Toast.LENGTH_LONG).show();
        }
    }

    private void log(String message) {
    }
}
