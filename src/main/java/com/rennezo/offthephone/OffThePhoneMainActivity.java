/*
 * Entry screen with three buttons: open the parent screen, open the kid screen, or rename this
 * device. Each time it resumes, it checks three things in order and acts on the first that
 * applies. If there is no connection, it shows a dialog that closes the screen. If nobody is
 * signed in, it launches FirebaseUI sign-in with email or Google. If the device name is not set
 * yet, it registers the device and keeps the kid button disabled until registration reports done.
 * A cancelled or failed sign-in closes the screen.
 */
package com.rennezo.offthephone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.List;

public class OffThePhoneMainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult.
     */
    private int RC_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_the_phone_main);
        Button parentButton = findViewById(R.id.buttonParent);
        parentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OffThePhoneMainActivity.this, ParentActivity.class);
                startActivity(intent);
            }
        });
        Button kidButton = findViewById(R.id.buttonKid);
        kidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OffThePhoneMainActivity.this, KidActivity.class);
                startActivity(intent);
            }
        });

        Button updateDeviceNameButton = findViewById(R.id.update_device_name_button);
        updateDeviceNameButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The rename dialog and its handling are in CommonInfo.
                CommonInfo.getInstance().updateDeviceNameDialog(OffThePhoneMainActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_SIGN_IN is the request code passed to startActivityForResult
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            } else {
                finish();
            }
        }
    }

    /**
     * Offers two providers, email and Google, and returns through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn(){
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.mipmap.ic_launcher_foreground_fvr_2)
                        .build(),
                RC_SIGN_IN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only one branch runs per resume, so registration can start only after a later resume
        // finds a signed-in user.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (!CommonInfo.getInstance().isOnline(this)){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("No Internet")
                    .setMessage("Please check your internet connection, and then restart the app.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //close the app
                            finish();
                        }
                    })
                    .show();
        }else if (firebaseUser == null) {
            // Runs on each resume while signed out, so returning here without signing in opens
            // sign-in again.
            signIn();
        } else if (!CommonInfo.getInstance().deviceNameInitialized(this)) {
            // Device not registered yet: register it and keep the kid button disabled meanwhile
            final RelativeLayout progressBar = findViewById(R.id.registeringDeviceProgress);
            final Button kidButton = findViewById(R.id.buttonKid);
            progressBar.setVisibility(View.VISIBLE);
            // The kid button is disabled because pairing uses the device key, and this keeps it
            // off until registration finishes.
            kidButton.setEnabled(false);
            DatabaseClasses.Device device = new DatabaseClasses.Device();
            CommonInfo.RegisterDeviceDone registerDeviceDone = new CommonInfo.RegisterDeviceDone() {
                @Override
                public void onRegisterDeviceDone() {
                    // Hides the progress overlay and enables the kid button again when CommonInfo
                    // reports that registration is done.
                    progressBar.setVisibility(View.GONE);
                    kidButton.setEnabled(true);
                    // now this activity is fully initialized, allow the kid to use this app
                }
            };
            CommonInfo.getInstance().registerDevice(device, this, registerDeviceDone);
        }
    }
}
