/*
 * Activity that only shows the activity_scan_qr layout and has no behavior of its own.
 */
package com.rennezo.offthephone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ScanQR extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
    }
}
