/*
 * Follows the child side of pairing: the child screen shows this device's QR code and waits. When
 * a parent entry appears under the device's paired-with node, the app turns on start-on-boot,
 * starts the control service, removes that entry and closes the screen. Idling after each database
 * write lets the listeners react before the assertions.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KidActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void showsQrAndStartsTheServiceWhenAParentPairs() {
        String key = TestSupport.registerDevice();
        KidActivity kid = Robolectric.buildActivity(KidActivity.class).setup().get();
        TestSupport.idle();
        Bitmap qr = ((BitmapDrawable) ((ImageView) kid.findViewById(R.id.imageViewQrCode)).getDrawable()).getBitmap();
        // The QR bitmap is generated 600 px wide, and before any pairing the screen neither
        // finishes nor starts a service.
        assertEquals(600, qr.getWidth());
        assertTrue(!kid.isFinishing() && shadowOf(kid).getNextStartedService() == null);

        // the parent's phone scans the code: CommonInfo.addControlledDevice there writes this entry
        DatabaseReference pairedWith = CommonInfo.getInstance().getDevicePairedWithReference(key);
        // A made-up parent key with an empty PairingInfo is written, as the parent's phone would
        // write it on scanning.
        pairedWith.child("parent-key").setValue(new DatabaseClasses.PairingInfo());
        TestSupport.idle();
        assertTrue(CommonInfo.getInstance().getStartServiceOnBoot(kid));
        assertEquals(KidControlService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The entry is deleted once handled, so the node reads back null.
        assertNull(TestSupport.read(pairedWith, Object.class));
        assertTrue(kid.isFinishing());
    }
}
