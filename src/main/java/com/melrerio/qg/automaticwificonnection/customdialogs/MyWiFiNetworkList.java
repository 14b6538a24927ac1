/*
 * Lets the user choose one of the device's configured Wi-Fi networks and saves its SSID in
 * SharedPreferences under SP_network_SSID. showDialog records in wasWiFiOn whether Wi-Fi was
 * already on. If it was off, the user is asked to enable it and a waiting dialog stays up. This
 * object also registers with MyWiFiStateBroadcastReceiver, which calls back onWiFiEnabled or
 * onWiFiEnablingError. With networks present, a radio list is shown; with none, the user is
 * offered the system Wi-Fi settings. Closing paths call turnOffWifi, which switches Wi-Fi off
 * again only when it was off at showDialog time.
 */
package com.melrerio.qg.automaticwificonnection.customdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.receivers.MyWiFiStateBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class MyWiFiNetworkList implements MyWiFiStateBroadcastReceiver.Callback {
    private final Context context;
    private final SharedPreferences.Editor editor;
    private final SharedPreferences sharedPreferences;
    private final WifiManager wifiManager;

    /**
     * Set by showDialog, which must run before turnOffWifi is reached, or the default false makes
     * turnOffWifi disable Wi-Fi.
     */
    private boolean wasWiFiOn;
    private AlertDialog dialogWaiting;
    /**
     * Shared between the radio listener and the save button. It stays null until a saved SSID is
     * found in the list or the user checks a button, and the save button refuses null.
     */
    private String selectedWirelessNetwork = null;

    public MyWiFiNetworkList(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.SP_name), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();
    }

    public void showDialog() {
        if (wifiManager.isWifiEnabled()) {
            wasWiFiOn = true;
            log("showDialog: wifi enabled");
            dialogWiFiListPicker();
        } else {
            log("showDialog: wifi NOT enabled");
            wasWiFiOn = false;
            dialogEnablingWifi();
        }
    }

    /**
     * The dialog has no buttons and can't be cancelled, so it stays up until dismissDialogWaiting
     * runs from one of the receiver callbacks.
     */
    private void showDialogWaiting() {
        dialogWaiting = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialogEnablingWiFiTitle))
                .setMessage(context.getString(R.string.dialogEnablingWiFiMessage))
                .setCancelable(false)
                .create();

        dialogWaiting.show();
    }

    private void dismissDialogWaiting() {
        // Guards against a callback arriving when the waiting dialog was never created or is
        // already gone.
        if (dialogWaiting != null && dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }

    private void dialogEnablingWifi() {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(R.string.dialogRequestWiFiPermTitle))
                .setMessage(context.getString(R.string.dialogRequestWiFiPermMessage))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The waiting dialog goes up before the enable request. The receiver then
                        // reports back through onWiFiEnabled or onWiFiEnablingError on this
                        // object.
                        showDialogWaiting();
                        wifiManager.setWifiEnabled(true);
                        MyWiFiStateBroadcastReceiver.register(MyWiFiNetworkList.this, MyWiFiNetworkList.this.context);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void dialogWiFiListPicker() {
        log("dialogWiFiListPicker");

        // Lists networks saved on the device, not scan results, so out-of-range networks appear
        // too.
        List<WifiConfiguration> availableWirelessList = wifiManager.getConfiguredNetworks();

        final int size = availableWirelessList.size();
        // An empty list leads to the add-network prompt instead of an empty radio group.
        if (size > 0) {
            customDialogWirelessList(availableWirelessList, size);
        } else {
            dialogAddNetwork();
        }
    }

    private void customDialogWirelessList(List<WifiConfiguration> availableWirelessList, int size) {
        final ArrayList<String> wirelessNetworksArray = new ArrayList<>();
        wirelessNetworksArray.clear();
        final String[] networkSSID = new String[size];
        String savedSSID = null;

        for (int y = 0; y < size; y++) {
            // WifiConfiguration wraps SSIDs in double quotes; they are stripped for display and
            // storage, so "\"Home\"" becomes "Home".
            networkSSID[y] = availableWirelessList.get(y).SSID;
            wirelessNetworksArray.add(y, networkSSID[y].replace("\"", ""));
        }

        if (sharedPreferences.contains(context.getString(R.string.SP_network_SSID))) {
            savedSSID = sharedPreferences.getString(context.getString(R.string.SP_network_SSID), null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View layoutView = View.inflate(context, R.layout.wireless_network_list, null);
        RadioGroup radioGroup = layoutView.findViewById(R.id.radioGroupWifiNetwork);
        radioGroup.clearCheck();
        // Each button's id is set to its index, so the checkedId in the listener indexes
        // wirelessNetworksArray directly.
        final AppCompatRadioButton[] radioButtonArray = new AppCompatRadioButton[size];

        for (int i = 0; i < size; i++) {
            radioButtonArray[i] = new AppCompatRadioButton(context);
            radioGroup.addView(radioButtonArray[i]);
            radioButtonArray[i].setText(wirelessNetworksArray.get(i));
            radioButtonArray[i].setId(i);

            // The stored SSID is compared with the unquoted name. A match is pre-checked and
            // pre-selected, so Save works without touching the list.
            if (wirelessNetworksArray.get(i).equals(savedSSID)) {
                // The change listener is attached only after this loop, so this pre-check does not
                // fire it; selectedWirelessNetwork is set by hand on the next line.
                radioButtonArray[i].setChecked(true);
                selectedWirelessNetwork = savedSSID;
            }
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                selectedWirelessNetwork = wirelessNetworksArray.get(checkedId);
                log("Selected: " + selectedWirelessNetwork);
            }
        });

        // The listener stays null here and is replaced after show(), because the button exists
        // only once the dialog is shown. The replacement does not auto-dismiss.
        builder.setPositiveButton(context.getString(R.string.dialogPositiveButtonSave), null);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling turns Wi-Fi back off if it was off when showDialog ran.
                turnOffWifi();
            }
        });

        builder.setCancelable(false);

        builder.setView(layoutView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // A final copy is needed for capture by the click listener below, since savedSSID is
        // reassigned.
        final String savedSSIDCopy = savedSSID;

        // Positive button override to avoid dismiss dialog when no network selected
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection, a toast is shown and the dialog stays open. A new SSID is
                // committed, and the dialog closes only if the commit succeeds; otherwise a toast
                // appears and the dialog stays. Re-saving the same SSID closes without writing.
                boolean saveNewNetwork = false;
                if (selectedWirelessNetwork == null) {
                    Toast.makeText(context, context.getString(R.string.toastNoNetworkSelected), Toast.LENGTH_LONG).show();
                } else {
                    log("Selected: " + selectedWirelessNetwork);
                    if (!selectedWirelessNetwork.equals(savedSSIDCopy)) {
                        editor.putString(context.getString(R.string.SP_network_SSID), selectedWirelessNetwork);
                        saveNewNetwork = true;
                        log("Saving NEW network");
                    } else {
                        log("Not saving. Same network selected");
                    }

                    if (saveNewNetwork) {
                        if (editor.commit()) {
                            log("Saving succeed");
                            dialog.dismiss();
                            turnOffWifi();
                        } else {
                            log("Saving NOT succeed");
                            Toast.makeText(context, context.getString(R.string.toastSaveValsError), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Same network selected
                        dialog.dismiss();
                        turnOffWifi();
                    }
                }

            }
        });

        // Opening settings from here dismisses the list without turning Wi-Fi off, so the user can
        // add a network.
        layoutView.findViewById(R.id.textViewNewNetwork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWifiSetting();
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when no networks are configured. Yes opens system settings and leaves Wi-Fi as it is;
     * No restores the earlier off state.
     */
    private void dialogAddNetwork() {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialogAddNetworkTitle))
                .setMessage(context.getString(R.string.dialogAddNetworkMessage))
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        turnOffWifi();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openWifiSetting();
                    }
                })
                .show();
    }

    private void openWifiSetting() {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private void turnOffWifi() {
        // Only undoes an enable done by this class's flow; if Wi-Fi was on at showDialog, it is
        // left on.
        if (!wasWiFiOn) {
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    @Override
    public void onWiFiEnabled() {
        log("onWiFiEnabled");
        dismissDialogWaiting();
        dialogWiFiListPicker();
    }

    @Override
    public void onWiFiEnablingError() {
        log("onWiFiEnablingError");
        dismissDialogWaiting();
    }

    private void log(String message) {
    }
}
