/*
 * Tests the launch screen: it checks connectivity, signs in, registers the device in the database
 * while a progress view shows and the kid button is disabled, then enables the parent, kid and
 * rename actions. Sign-in is completed or cancelled through TestSupport.hostSignIn, and idling
 * lets the registration write finish before views and database are read. Going offline shows a
 * dialog whose OK closes the app, and the rename dialog's button follows whether its field has
 * text.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OffThePhoneMainActivityTest {

    private ActivityController<OffThePhoneMainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // Only built here, so each test can change state such as connectivity before setup creates
        // the activity.
        mMain = Robolectric.buildActivity(OffThePhoneMainActivity.class);
    }

    @Test
    public void openSignsInAndRegistersTheDevice() throws Exception {
        mMain.setup();
        TestSupport.hostSignIn(mMain, true);
        View progress = mMain.get().findViewById(R.id.registeringDeviceProgress);
        View kidButton = mMain.get().findViewById(R.id.buttonKid);
        // Right after sign-in the registration is still in flight, so progress shows and the kid
        // button is disabled; only after idling does the panel hide and the button enable.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(kidButton.isEnabled());

        TestSupport.idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(kidButton.isEnabled());
        String key = CommonInfo.getInstance().getDeviceKey(mMain.get());
        // The device node deserializes into DatabaseClasses.Device, showing that registration
        // wrote a record under the stored key.
        assertNotNull(TestSupport.read(TestSupport.device(key), DatabaseClasses.Device.class));
    }

    @Test
    public void cancelledSignInClosesTheApp() throws Exception {
        mMain.setup();
        TestSupport.hostSignIn(mMain, false);
        // Declining sign-in finishes the screen before any registration, so no device name is
        // recorded.
        assertTrue(mMain.get().isFinishing());
        assertFalse(CommonInfo.getInstance().deviceNameInitialized(mMain.get()));
    }

    @Test
    public void offlineShowsNoInternetAndOkCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app see no connection; the dialog it shows during
        // setup is then the latest one, and its OK closes the app without starting another screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mMain.setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(mMain.get().isFinishing());
        assertTrue(shadowOf(mMain.get()).getNextStartedActivity() == null);
    }

    @Test
    public void parentAndKidButtonsOpenTheirScreens() throws Exception {
        mMain.setup();
        TestSupport.hostSignIn(mMain, true);
        TestSupport.idle();
        mMain.get().findViewById(R.id.buttonParent).performClick();
        // getNextStartedActivity removes each intent it returns, so the second read sees only the
        // screen the kid button started.
        assertEquals(ParentActivity.class.getName(),
                shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());
        mMain.get().findViewById(R.id.buttonKid).performClick();
        assertEquals(KidActivity.class.getName(),
                shadowOf(mMain.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renameWritesTheNameAndNeedsText() throws Exception {
        mMain.setup();
        TestSupport.hostSignIn(mMain, true);
        TestSupport.idle();
        mMain.get().findViewById(R.id.update_device_name_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View update = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The update button starts disabled and follows the text field, enabling for non-empty
        // text and disabling again once it is cleared.
        assertFalse(update.isEnabled());

        TextInputEditText name = dialog.findViewById(R.id.device_name_text);
        name.setText("Dana's phone");
        assertTrue(update.isEnabled());
        update.performClick();
        TestSupport.idle();
        String key = CommonInfo.getInstance().getDeviceKey(mMain.get());
        // The new name lands in the same status/kidName field the device-details screen writes.
        assertEquals("Dana's phone", TestSupport.read(TestSupport.device(key).child("status").child("kidName"), String.class));

        name.setText("");
        assertFalse(update.isEnabled());
    }
}
