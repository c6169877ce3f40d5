/*
 * Collects a name for this device and, depending on a boolean init extra, either registers the
 * device under that name or renames it. The result is set right after the request is issued,
 * without waiting for the database write. On destruction the activity checks whether a device key
 * is now stored in preferences, shows a success or failure toast, and sets the result again to
 * match.
 */
package com.rennezo.offthephone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);

        // Defaults to false, so an intent without the extra leads to a rename of an already
        // registered device.
        final boolean init = getIntent().getBooleanExtra("init", false);

        // submit the entered device name
        Button submitBtn = findViewById(R.id.submit_kid_details);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText kidNameInput = findViewById(R.id.kid_name_text);
                String kidName = kidNameInput.getText().toString();
                if (!kidName.isEmpty()){
                    // registerDevice ignores the call when a key is already stored, so running
                    // init on a registered device changes nothing.
                    if(init){
                        DatabaseClasses.Device device = new DatabaseClasses.Device();
                        device.status.kidName = kidName;
                        CommonInfo.getInstance().registerDevice(
                                device, DeviceDetailsActivity.this,
                                new CommonInfo.RegisterDeviceDone() {
                                    @Override
                                    public void onRegisterDeviceDone() {
                                        // nothing to do here
                                    }
                                }
                        );
                    }else
                        CommonInfo.getInstance().updateDeviceName(kidName, DeviceDetailsActivity.this);
                    // Finishing here does not wait for the asynchronous register or rename write
                    // to complete.
                    DeviceDetailsActivity.this.setResult(RESULT_OK);
                    DeviceDetailsActivity.this.finish();
                }else
                    Toast.makeText(DeviceDetailsActivity.this, "Enter a valid name!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The key is stored only when registerDevice's write completes. The toast therefore
        // reflects whether that has happened by the time the activity is destroyed, and a rename
        // on a registered device always reports success.
        if (CommonInfo.getInstance().deviceNameInitialized(this)){
            Toast.makeText(DeviceDetailsActivity.this, "Device init successful",
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
        } else {
            Toast.makeText(DeviceDetailsActivity.this, "Device init failed",
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
    }
}
