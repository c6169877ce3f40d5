/*
 * Parent screen that lists paired child devices and adds new ones by scanning a QR code. onCreate
 * builds the adapter and wires the add button to a dialog that starts a ZXing scan.
 * onActivityResult treats the scanned text as a device key, checks it exists under "Devices" in
 * Firebase and, if so, passes it to CommonInfo.addControlledDevice. onResume attaches and
 * populates the adapter, hiding the loading panel when the adapter reports done. onPause closes
 * the adapter, so its Firebase listener lives only while the screen is in the foreground.
 */
package com.rennezo.offthephone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ParentActivity extends AppCompatActivity {

    PairedDevicesAdapter mPairedAdapter;
    String mDeviceKey = null;

    private void initialize() {
        mDeviceKey = CommonInfo.getInstance().getDeviceKey(this);
    }

    /**
     * The scan result comes back through onActivityResult, not through this dialog.
     */
    private void mRunQrScanner() {
        new AlertDialog.Builder(this)
                .setTitle("Add device")
                .setMessage("On the child's phone, press \"Pair with parent\" in the Child section." +
                        " Scan the QR code shown on the kids device")
                .setPositiveButton("Start Scan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        IntentIntegrator integrator = new IntentIntegrator(ParentActivity.this);
                        integrator.initiateScan();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            // Null contents means the scan was cancelled.
            if(result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                addControlledDevice(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void addControlledDevice(final String deviceKey) {
        // Reads the whole "Devices" node once, only to test whether the scanned key is a child of
        // it.
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference().child("Devices");
        final RelativeLayout loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.VISIBLE);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loadingPanel.setVisibility(View.GONE);
                // Starts false, so any exception from hasChild leaves the key treated as not found
                // and shows the error dialog.
                boolean exists = false;
                try {
                    exists = dataSnapshot.hasChild(deviceKey);
                } catch (Exception e) {
                    // fail
                }
                if (exists) {
                    CommonInfo.getInstance().addControlledDevice(deviceKey, ParentActivity.this);
                } else {
                    // device not found!
                    new AlertDialog.Builder(ParentActivity.this)
                            .setTitle("Error adding device")
                            .setMessage("Device not found. Please check the controlled device has internet connection, and scan again.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The panel is hidden on failure too, so it never stays up after the read ends.
                loadingPanel.setVisibility(View.GONE);
                Toast.makeText(ParentActivity.this, "Error adding device", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Always call the superclass first.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_parent);

        // Must run before the adapter is used, since the device key is read from CommonInfo here.
        initialize();
        TextView emptyRecyclerView = findViewById(R.id.text_press_plus);

        mPairedAdapter = new PairedDevicesAdapter(this);
        mPairedAdapter.emptyRecyclerView = emptyRecyclerView;

        // The {@link androidx.appcompat.widget.Toolbar}
        // serves as the ActionBar once an activity implements as such.
        // The {@link androidx.appcompat.widget.Toolbar}
        // provides access to all of the important Action Bar
        // functions.
        Toolbar toolbar = findViewById(R.id.parent_toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar above is what makes getSupportActionBar() non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FloatingActionButton fab = findViewById(R.id.add_kid_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRunQrScanner();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like back.
        onBackPressed();
        return true;
    }

    public void onResume() {
        super.onResume();

        // Runs on every resume: the layout manager and adapter are set again and the list is
        // reloaded from Firebase.
        RecyclerView recyclerView = findViewById(R.id.paired_recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mPairedAdapter);

        // The panel hides on the first done call; later calls, one per added device, find it
        // already gone.
        mPairedAdapter.populate(this, new PairedDevicesAdapter.OnLoadingDone() {
            @Override
            public void onDone() {
                RelativeLayout loadingPanel = findViewById(R.id.loadingPanel);
                loadingPanel.setVisibility(View.GONE);
            }
        });
    }

    public void onPause() {
        super.onPause();
        // Detaches the Firebase listener and empties the list, so the next onResume starts from a
        // fresh load.
        mPairedAdapter.close(this);
    }

    public void onDestroy() {
        super.onDestroy();
        mPairedAdapter = null;
    }
}
