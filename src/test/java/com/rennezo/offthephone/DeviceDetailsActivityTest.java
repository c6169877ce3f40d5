/*
 * Tests the screen that takes the child's name, opened with an init extra: true registers the
 * device under the entered name, false renames a device that is already registered. Submitting
 * fills the name field, clicks submit and idles so the database write lands before the test reads
 * status/kidName back. Closing the screen while init still has no stored key must report failure
 * with a cancelled result.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * The init extra picks the mode; setup runs create, start and resume so the views exist before
     * submit looks them up.
     */
    private ActivityController<DeviceDetailsActivity> open(boolean init) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailsActivity.class);
        return Robolectric.buildActivity(DeviceDetailsActivity.class, intent.putExtra("init", init)).setup();
    }

    private void submit(DeviceDetailsActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.kid_name_text)).setText(name);
        activity.findViewById(R.id.submit_kid_details).performClick();
        TestSupport.idle();
    }

    @Test
    public void initRegistersTheDeviceWithTheName() {
        ActivityController<DeviceDetailsActivity> details = open(true);
        submit(details.get(), "Sam");
        // The result code and the success toast are checked only after destroy, which is where
        // this test expects the screen to report its outcome.
        assertTrue(details.get().isFinishing());
        details.destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(details.get()).getResultCode());
        assertEquals("Device init successful", ShadowToast.getTextOfLatestToast());
        // The device key is read back from the settings the activity stored, and it locates the
        // node whose kidName must now hold the submitted name.
        String key = CommonInfo.getInstance().getDeviceKey(details.get());
        assertEquals("Sam", TestSupport.read(TestSupport.device(key).child("status").child("kidName"), String.class));
    }

    @Test
    public void withoutInitUpdatesTheStoredName() {
        String key = TestSupport.registerDevice();
        ActivityController<DeviceDetailsActivity> details = open(false);
        submit(details.get(), "Alex");
        assertEquals("Alex", TestSupport.read(TestSupport.device(key).child("status").child("kidName"), String.class));
    }

    @Test
    public void emptyNameIsRefusedAndCloseWithoutKeyFails() {
        ActivityController<DeviceDetailsActivity> details = open(true);
        // An empty name is rejected with a toast and the screen stays open, so no key is stored
        // and init is still pending.
        submit(details.get(), "");
        assertEquals("Enter a valid name!", ShadowToast.getTextOfLatestToast());
        assertFalse(details.get().isFinishing());

        // Driving the full pause, stop, destroy sequence with init still pending gives the failure
        // toast and RESULT_CANCELED, and the device stays marked as unnamed.
        details.pause().stop().destroy();
        assertEquals("Device init failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details.get()).getResultCode());
        assertFalse(CommonInfo.getInstance().deviceNameInitialized(details.get()));
    }
}
