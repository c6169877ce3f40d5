/*
 * Holds process-wide device state in a lazily created singleton. It caches this device's database
 * key, keeps that key and a start-on-boot flag in two private SharedPreferences files, and builds
 * Realtime Database references under Devices, PairsInfo and PairedWithInfo. Registration pushes a
 * new key under Devices and writes the Device object there. Only after that write completes does
 * it save the key in preferences, which is what deviceNameInitialized and getDeviceKey later read.
 * Renaming, analytics and pairing writes all reuse that key, and the class also offers a rename
 * dialog and a connectivity check.
 */
package com.rennezo.offthephone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class CommonInfo {

    /**
     * Cached copy of this device's key. It is null until loaded from preferences or set by
     * registerDevice, and after that getDeviceKey returns it without reading preferences again.
     */
    private String mDeviceKey = null;
    private static CommonInfo instance = null;

    private CommonInfo(){}

    /**
     * The object is created on the first call and returned by every later call, so all callers
     * share one mDeviceKey.
     */
    public static CommonInfo getInstance(){
        if (instance == null) {
            instance = new CommonInfo();
        }
        return instance;
    }

    /**
     * Every event is logged under the single name parent_control. The device key, manufacturer
     * plus model, and the event text travel as bundle parameters.
     */
    public void logEvent(Context context, String event) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("key", getDeviceKey(context));
        bundle.putString("device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putString("event", event);
        firebaseAnalytics.logEvent("parent_control", bundle);
    }

    /**
     * Stored in the device_control preferences file, which is separate from the keys_info file
     * that reset clears.
     */
    public void setStartServiceOnBoot(Context context, boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.device_control), Context.MODE_PRIVATE).edit();
        editor.putBoolean(context.getString(R.string.start_service_on_boot), value);
        editor.apply();
    }

    public boolean getStartServiceOnBoot(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.device_control), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(
                context.getString(R.string.start_service_on_boot), false);
    }

    /**
     * Shows a dialog whose update button stays disabled while the name field is empty. A non-empty
     * name is written through updateDeviceName.
     */
    public void updateDeviceNameDialog(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.device_name, null);
        TextInputEditText deviceNameInput = dialogView.findViewById(R.id.device_name_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        AlertDialog dialog = builder.setTitle("Update device name")
                .setPositiveButton("update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String deviceName = deviceNameInput.getText().toString();
                        if (deviceName.isEmpty())
                            deviceNameInput.setError("This field is required");
                        else
                            CommonInfo.getInstance().updateDeviceName(deviceName, context);
                    }
                })
                .show();
        // show() has to run first, because AlertDialog creates its buttons only once it is shown;
        // before that getButton returns null.
        Button submitBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The button starts disabled because the field opens empty; the watcher below enables it
        // again once text is entered.
        submitBtn.setEnabled(false);
        deviceNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = TextUtils.isEmpty(s);
                if (isEmpty)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    public void updateDeviceName(String deviceName, Context context){
        // Called for its side effect of loading mDeviceKey from preferences, since the path below
        // reads the field directly.
        getDeviceKey(context);
        // Overwrites only Devices/<key>/status/kidName and leaves the rest of the device node
        // untouched.
        DatabaseReference deviceRef = FirebaseDatabase.getInstance().getReference().child("Devices").child(mDeviceKey)
                .child("status").child("kidName");
        deviceRef.setValue(deviceName);
    }

    public interface RegisterDeviceDone {
        void onRegisterDeviceDone();
    }

    /**
     * Does nothing when a key is already stored, and in that case onDone is never called.
     */
    public void registerDevice(DatabaseClasses.Device device, Context context, RegisterDeviceDone onDone){
        if (!deviceNameInitialized(context)){
            // push() generates the key on the client, so nothing is written to the database until
            // setValue below.
            mDeviceKey = mRegisterFirebaseDevice();
            FirebaseDatabase.getInstance().getReference().child("Devices").child(mDeviceKey).setValue(device)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Runs once the write task completes. Storing the key here is what
                            // makes deviceNameInitialized true and getDeviceKey non-null on later
                            // launches.
                            mWriteDeviceKeyToPreferences(context, mDeviceKey);
                            onDone.onRegisterDeviceDone();
                        }
                    });
        }
    }

    /**
     * Only the keys_info file is cleared, so the start-on-boot flag in device_control survives.
     */
    public void reset(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.keys_info), Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Becomes true once a key has been saved, which happens after a registration's write
     * completes.
     */
    public boolean deviceNameInitialized(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.keys_info), Context.MODE_PRIVATE
        );
        return sharedPreferences.contains(context.getString(R.string.device_key));
    }

    public String getDeviceKey(Context context){
        if (mDeviceKey == null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    context.getString(R.string.keys_info), Context.MODE_PRIVATE
            );
            // Stays null when no key is stored, so the next call reads preferences again.
            mDeviceKey = sharedPreferences.getString(context.getString(R.string.device_key), null);
        }
        return mDeviceKey;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public DatabaseReference getDeviceControllerReference(String controllerDeviceKey){
        return FirebaseDatabase.getInstance().getReference().child("Devices").child(controllerDeviceKey);
    }

    /**
     * Node listing the controllers paired with this device, keyed by controller key under
     * PairsInfo/<this device key>.
     */
    public DatabaseReference getDevicePairsReference(Context context){
        String deviceKey = getDeviceKey(context);
        return FirebaseDatabase.getInstance().getReference().child("PairsInfo").child(deviceKey);
    }

    public DatabaseReference getDevicePairedWithReference(String controllerDeviceKey){
        return FirebaseDatabase.getInstance().getReference().child("PairedWithInfo").child(controllerDeviceKey);
    }

    private void mWriteDeviceKeyToPreferences(Context context, String deviceKey){
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.keys_info), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.device_key), deviceKey);
        editor.apply();
    }

    // Obtain new key for the new device. Only called from registerDevice
    private String mRegisterFirebaseDevice(){
        DatabaseReference deviceRef = FirebaseDatabase.getInstance().getReference().child("Devices");
        DatabaseReference ref = deviceRef.push();
        return ref.getKey();
    }

    /**
     * Pairing is recorded on both sides: PairsInfo/<this>/<controller> and
     * PairedWithInfo/<controller>/<this>. Each holds a PairingInfo stamped with the current time.
     * The two writes are independent and neither is awaited.
     */
    public void addControlledDevice(String controllerDeviceKey, Context context){
        // add to pairs info list of this device
        getDevicePairsReference(context).child(controllerDeviceKey).setValue(new DatabaseClasses.PairingInfo());
        // add to paired with info list of the controller device
        getDevicePairedWithReference(controllerDeviceKey).child(getDeviceKey(context)).setValue(new DatabaseClasses.PairingInfo());
    }
}
