/*
 * Shows this device's key as a QR code and waits for another device to pair with it. It listens
 * for children under the device's paired-with node in Firebase. The first child that arrives
 * starts the control service, which is flagged to restart on boot, then deletes that child and
 * closes the screen. The reference and listener are kept in fields so that onDestroy can detach
 * the same listener object it attached.
 */
package com.rennezo.offthephone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

//TODO: handle the case where there is no service running. if there's a running service, ask for name to be entered once!
//TODO: maybe this screen must have a keyboard where you enter the pin to unlock the screen. or only the codes to unlock the screen, at least.
public class KidActivity extends AppCompatActivity {

    // The pairing listener, removed when this screen is destroyed.
    private DatabaseReference mPairedWithRef;
    /**
     * Set in onCreate together with mPairedWithRef; both must be non-null by the time onDestroy
     * runs.
     */
    private ChildEventListener mPairedWithListener;

    /**
     * The on-boot flag is saved before the service starts, so later boots bring the service back
     * too. Calling startService on a service that is already running does not create a second
     * instance.
     */
    private void mStartKidControlService(){
        CommonInfo.getInstance().setStartServiceOnBoot(this, true);
        Intent intent = new Intent(this, KidControlService.class);
        startService(intent);
    }

    /**
     * Encodes the device key as a 600x600 QR bit matrix and copies it into a bitmap, one pixel at
     * a time. If encoding throws, it only logs and returns, and the image view keeps whatever it
     * showed before.
     */
    private void mGenerateAndDisplayQrImage(){
        QRCodeWriter writer = new QRCodeWriter();
        String deviceKey = CommonInfo.getInstance().getDeviceKey(this);
        BitMatrix bitMatrix;
        try {
            // The 600x600 size here must match the bitmap size and both loop bounds below, or
            // bitMatrix.get would read outside the matrix.
            bitMatrix = writer.encode(deviceKey, BarcodeFormat.QR_CODE, 600, 600);
        } catch (WriterException e) {
            System.out.println("Could not generate QR Code, WriterException :: " + e.getMessage());
            return;
        }

        // RGB_565 is enough because each pixel is only black or white.
        Bitmap bmp = Bitmap.createBitmap(600, 600, Bitmap.Config.RGB_565);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 600; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ImageView image = findViewById(R.id.imageViewQrCode);
        image.setImageBitmap(bmp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid);

        Toolbar toolbar = findViewById(R.id.parent_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The QR image and the listener both use the same device key from CommonInfo, so whoever
        // scans the code writes under the node watched here.
        mGenerateAndDisplayQrImage();
        String deviceKey = CommonInfo.getInstance().getDeviceKey(this);
        // The local is final so the anonymous listener can use it, and it is copied to a field for
        // onDestroy.
        final DatabaseReference pairedWithRef = CommonInfo.getInstance().getDevicePairedWithReference(deviceKey);
        mPairedWithRef = pairedWithRef;
        // In Firebase, onChildAdded also fires for each child already present when the listener is
        // attached. A pairing entry left over from earlier therefore completes pairing as soon as
        // this screen opens.
        pairedWithRef.addChildEventListener(mPairedWithListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                mStartKidControlService();
                //we are paired: start the service, clear that node and close kid activity
                String pairedWithKey = dataSnapshot.getKey();
                // Deleting the entry consumes it, so reopening this screen does not pair again
                // from the same child.
                pairedWithRef.child(pairedWithKey).removeValue();
                finish();
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The toolbar's up arrow acts exactly like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here stops a later pairing entry from starting the service and calling finish
        // on a destroyed screen.
        mPairedWithRef.removeEventListener(mPairedWithListener);
    }
}
