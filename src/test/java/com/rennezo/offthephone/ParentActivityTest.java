/*
 * Tests the parent screen, which lists paired child devices and sends them commands through the
 * database. setUp registers this phone as the parent and creates a separate child device node
 * under Devices; openPaired writes a starting command to the child, adds it as a controlled device
 * and only then sets up the screen, so the list loads with that state. Each row shows the child's
 * name, a presence icon from its pairing status, and pause controls, a pending countdown or a
 * paused countdown according to the command. Tests cover QR pairing, command writes, countdowns,
 * row deletion and the row menu.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ParentActivityTest {

    /**
     * Command issue offsets are in milliseconds while durations are in minutes.
     */
    private static final long MINUTE = 60 * 1000;

    private String mParentKey;
    private String mKidKey;
    private ActivityController<ParentActivity> mParent;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        mParentKey = TestSupport.registerDevice();
        // the child's phone registered itself under Devices on its own
        DatabaseReference kid = FirebaseDatabase.getInstance().getReference().child("Devices").push();
        mKidKey = kid.getKey();
        DatabaseClasses.Device device = new DatabaseClasses.Device();
        device.status.kidName = "Kid phone";
        device.pairingControl.pairingStatus = "IDLE";
        kid.setValue(device);
        // Built but not created, so each test can write to the database first and call setup when
        // ready.
        mParent = Robolectric.buildActivity(ParentActivity.class);
    }

    /**
     * Order matters: the command and the pair must exist before setup so the screen reads them on
     * its first load, and idling then lets the database listeners fill the list.
     */
    private void openPaired(String command, long issuedIn, int duration) {
        TestSupport.command(TestSupport.device(mKidKey), command, issuedIn, duration);
        CommonInfo.getInstance().addControlledDevice(mKidKey, RuntimeEnvironment.getApplication());
        mParent.setup();
        TestSupport.idle();
    }

    private RecyclerView list() {
        // The list goes through TestSupport.layout before use so its rows exist as view holders;
        // row() takes position 0, the only or first paired device.
        return TestSupport.layout((RecyclerView) mParent.get().findViewById(R.id.paired_recycler_view));
    }

    private PairedDevicesAdapter.ViewHolder row() {
        return (PairedDevicesAdapter.ViewHolder) list().findViewHolderForAdapterPosition(0);
    }

    private DatabaseClasses.DeviceCommand command() {
        return TestSupport.read(TestSupport.device(mKidKey).child("command"), DatabaseClasses.DeviceCommand.class);
    }

    /**
     * Clicks Yes on the most recent dialog and idles so the database change it triggers is done
     * before the test reads.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void withoutPairsTheHintShowsAfterLoading() {
        mParent.setup();
        TestSupport.idle();
        assertEquals(View.GONE, mParent.get().findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.VISIBLE, mParent.get().findViewById(R.id.text_press_plus).getVisibility());
        // With no pairs the loading panel hides and the press-plus hint shows over an empty list.
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void pairedDeviceShowsARowWithItsNameAndPresence() {
        openPaired("Idle", 0, 30);
        assertEquals(View.GONE, mParent.get().findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.GONE, mParent.get().findViewById(R.id.text_press_plus).getVisibility());
        View row = row().itemView;
        assertEquals("Kid phone", ((TextView) row.findViewById(R.id.kid_name_text)).getText().toString());
        assertNotNull(row.findViewById(R.id.button_pause_device));
    }

    @Test
    public void presenceIconFollowsThePairingStatus() {
        openPaired("Idle", 0, 30);
        // Statuses and expected icons are parallel arrays checked pair by pair, and the assertion
        // message names the status so a failure shows which one mismatched.
        String[] statuses = {"IDLE", "CONNECTED", "REQUEST_STATUS", "SERVICE_DOWN"};
        int[] icons = {android.R.drawable.presence_away, android.R.drawable.presence_online,
                android.R.drawable.presence_offline, android.R.drawable.presence_invisible};
        for (int i = 0; i < statuses.length; i++) {
            TestSupport.device(mKidKey).child("pairingControl").child("pairingStatus").setValue(statuses[i]);
            TestSupport.idle();
            ImageView icon = row().itemView.findViewById(R.id.im_connection_status);
            assertEquals(statuses[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // no command views while the service is down
        assertNull(row().itemView.findViewById(R.id.button_pause_device));
    }

    @Test
    public void missingPairingStatusShowsServiceDown() {
        // Removing pairingControl entirely leaves no status, which the row treats like
        // SERVICE_DOWN by hiding its command views.
        TestSupport.device(mKidKey).child("pairingControl").removeValue();
        openPaired("Idle", 0, 30);
        assertNull(row().itemView.findViewById(R.id.button_pause_device));
    }

    private Intent startScan() {
        // The plus button asks for confirmation first; confirming launches the scan intent, which
        // is captured so a result can be returned to it.
        mParent.get().findViewById(R.id.add_kid_button).performClick();
        confirm();
        return shadowOf(mParent.get()).getNextStartedActivity();
    }

    @Test
    public void scannedKnownKeyPairsBothSides() {
        mParent.setup();
        TestSupport.idle();
        Intent scan = startScan();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // The result is delivered as when returning from another app: the screen is paused and
        // stopped, receives the result, then restarts and resumes.
        mParent.pause().stop();
        shadowOf(mParent.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", mKidKey));
        mParent.restart().resume();
        TestSupport.idle();
        // Pairing writes both sides, the child key under this phone's pairs and this phone's key
        // under the child's paired-with node, and the list gains one row.
        assertNotNull(TestSupport.read(CommonInfo.getInstance().getDevicePairsReference(mParent.get()).child(mKidKey), Object.class));
        assertNotNull(TestSupport.read(CommonInfo.getInstance().getDevicePairedWithReference(mKidKey).child(mParentKey), Object.class));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void unknownOrCancelledScanPairsNothing() {
        mParent.setup();
        TestSupport.idle();
        // A key with no device node is refused with an error dialog; a cancelled scan only toasts;
        // in neither case is anything written under this phone's pairs.
        shadowOf(mParent.get()).receiveResult(startScan(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no-such-device"));
        TestSupport.idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Error adding device", title.getText().toString());

        shadowOf(mParent.get()).receiveResult(startScan(), Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.read(CommonInfo.getInstance().getDevicePairsReference(mParent.get()), Object.class));
    }

    @Test
    public void pauseWritesATimeoutFromTheSpinnersIntegers() {
        openPaired("Idle", 0, 30);
        View row = row().itemView;
        ((Spinner) row.findViewById(R.id.when_to_lock_spinner)).setSelection(1);
        ((Spinner) row.findViewById(R.id.for_how_long_spinner)).setSelection(2);
        ((EditText) row.findViewById(R.id.lock_reason)).setText("Homework");
        // The spinners show text, and the written command must use the integer arrays at the same
        // positions, delay index 1 and duration index 2; the issue time minus the clock read just
        // before the click must fall in [delays[1] minutes, delays[1] minutes + 5 s).
        long before = System.currentTimeMillis();
        row.findViewById(R.id.button_pause_device).performClick();
        TestSupport.idle();

        int[] delays = mParent.get().getResources().getIntArray(R.array.when_to_lock_array_integers);
        int[] durations = mParent.get().getResources().getIntArray(R.array.lock_duration_array_integers);
        // each spinner's entries stand parallel to their integers
        assertEquals(mParent.get().getResources().getStringArray(R.array.when_to_lock_array).length, delays.length);
        assertEquals(mParent.get().getResources().getStringArray(R.array.lock_duration_array).length, durations.length);
        DatabaseClasses.DeviceCommand cmd = command();
        assertEquals("timeout", cmd.command);
        assertEquals(durations[2], cmd.duration);
        assertEquals("Homework", cmd.reason);
        long issuedIn = cmd.issueTime.getTime() - before;
        assertTrue(issuedIn >= delays[1] * MINUTE && issuedIn < delays[1] * MINUTE + 5000);
        // the row follows the command: pending until the issue time
        assertNotNull(row().itemView.findViewById(R.id.button_release_pending));
    }

    @Test
    public void unreadableFormShowsTimeIsNotValid() {
        openPaired("Idle", 0, 30);
        View row = row().itemView;
        ((Spinner) row.findViewById(R.id.when_to_lock_spinner)).setAdapter(
                new ArrayAdapter<String>(mParent.get(), android.R.layout.simple_spinner_item, new String[0]));
        // Replacing the delay spinner with an empty adapter leaves no selection to read, so the
        // click toasts and the command keeps its starting value.
        row.findViewById(R.id.button_pause_device).performClick();
        TestSupport.idle();
        assertEquals("Time is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("Idle", command().command);
    }

    @Test
    public void expiredTimeoutOrOtherCommandShowsRunning() {
        // A timeout issued 31 minutes ago for 30 has ended, and a resume, even one issued ahead,
        // is not a timeout, so both rows keep the pause button.
        openPaired("timeout", -31 * MINUTE, 30);
        assertNotNull(row().itemView.findViewById(R.id.button_pause_device));
        TestSupport.command(TestSupport.device(mKidKey), "resume", 10 * MINUTE, 30);
        assertNotNull(row().itemView.findViewById(R.id.button_pause_device));
    }

    @Test
    public void pausedRowCountsDownAndReleases() throws Exception {
        // Paused one minute ago for 30, about 28:58 is left after two seconds, so the text is
        // matched as 28:5 plus any digit to absorb timing.
        openPaired("timeout", -MINUTE, 30);
        Thread.sleep(2000);
        TestSupport.idle();
        TextView timeLeft = row().itemView.findViewById(R.id.time_to_release_text);
        assertTrue(timeLeft.getText().toString(), timeLeft.getText().toString().matches("28:5\\d"));
        // Releasing writes resume over the running timeout.
        row().itemView.findViewById(R.id.button_release_device).performClick();
        TestSupport.idle();
        assertEquals("resume", command().command);
    }

    @Test
    public void pendingRowCountsDownAndReleases() throws Exception {
        // Issued ten minutes ahead, the lock is about 09:58 away after two seconds, hence the 09:5
        // pattern, and the duration line names the 30 minutes.
        openPaired("timeout", 10 * MINUTE, 30);
        Thread.sleep(2000);
        TestSupport.idle();
        assertEquals("For 30 minutes", ((TextView) row().itemView.findViewById(R.id.device_will_be_locked_text)).getText());
        TextView timeLeft = row().itemView.findViewById(R.id.time_to_lock_text);
        assertTrue(timeLeft.getText().toString(), timeLeft.getText().toString().matches("In 09:5\\d minutes"));
        row().itemView.findViewById(R.id.button_release_pending).performClick();
        TestSupport.idle();
        assertEquals("resume", command().command);
    }

    /** The first row's settings icon -> Delete -> Yes. */
    private void deleteFirstRow() {
        PairedDevicesAdapter.ViewHolder row = row();
        row.itemView.findViewById(R.id.paired_device_settings).performClick();
        // getPopupMenu is asked for with IDLE so every item is visible; item 0 is Delete, run
        // directly on the menu, and the confirmation dialog is then accepted.
        MenuBuilder menu = (MenuBuilder) row.getPopupMenu("IDLE", row.itemView).getMenu();
        menu.performItemAction(menu.getItem(0), 0);
        confirm();
    }

    @Test
    public void deleteRemovesThePairAndTheRow() {
        openPaired("Idle", 0, 30);
        deleteFirstRow();
        // Deleting removes the pair, so the pairs node reads null, the list empties and the hint
        // reappears.
        assertNull(TestSupport.read(CommonInfo.getInstance().getDevicePairsReference(mParent.get()), Object.class));
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mParent.get().findViewById(R.id.text_press_plus).getVisibility());
    }

    @Test
    public void rowBelowADeletedRowFollowsItsDevice() {
        // After row 0 is deleted, the row for this second device sits at position 0, and renaming
        // the device must update it, so each row has to stay bound to its device rather than its
        // old position.
        DatabaseReference second = FirebaseDatabase.getInstance().getReference().child("Devices").push();
        second.setValue(new DatabaseClasses.Device());
        CommonInfo.getInstance().addControlledDevice(second.getKey(), RuntimeEnvironment.getApplication());
        openPaired("Idle", 0, 30);
        deleteFirstRow();
        second.child("status").child("kidName").setValue("Child 1 renamed");
        TestSupport.idle();
        assertEquals("Child 1 renamed", ((TextView) row().itemView.findViewById(R.id.kid_name_text)).getText().toString());
    }

    @Test
    public void stopMonitoringWritesStopServiceAndIsHiddenWhenDown() {
        openPaired("Idle", 0, 30);
        PairedDevicesAdapter.ViewHolder row = row();
        // Item 1 is Stop monitoring: hidden while the child's service is down and shown otherwise;
        // choosing and confirming it writes stop_service.
        assertFalse(row.getPopupMenu("SERVICE_DOWN", row.itemView).getMenu().getItem(1).isVisible());
        MenuBuilder menu = (MenuBuilder) row.getPopupMenu("IDLE", row.itemView).getMenu();
        assertTrue(menu.getItem(1).isVisible());
        menu.performItemAction(menu.getItem(1), 0);
        confirm();
        assertEquals("stop_service", command().command);
    }
}
