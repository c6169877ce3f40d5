/*
 * Drives the background control service through the database node of a registered device: each
 * test writes a command or status there, idles so listeners fire, and reads back the status,
 * pairing status, started activities or notifications. The service reports Running, Paused,
 * Pending or Idle under status/status and CONNECTED, IDLE or SERVICE_DOWN under
 * pairingControl/pairingStatus. A running timeout starts the pause screen with start and end times
 * in its extras. Some tests sleep for real time because the countdown notification and the
 * reopening of the pause screen only advance with it.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KidControlServiceTest {

    /**
     * One minute in milliseconds; issue offsets and pause-screen extras are in milliseconds while
     * command durations are in minutes.
     */
    private static final long MINUTE = 60 * 1000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private DatabaseReference mDevice;
    private ServiceController<KidControlService> mService;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        mDevice = TestSupport.device(TestSupport.registerDevice());
        // Only create() is called, and the idle after it lets the service's first status writes
        // reach the database before any test reads them.
        mService = Robolectric.buildService(KidControlService.class).create();
        TestSupport.idle();
    }

    /**
     * issuedIn is an offset from now in milliseconds, negative for a command issued in the past;
     * duration is in minutes, as the 30 * MINUTE span of the pause extras shows.
     */
    private void command(String name, long issuedIn, int duration) {
        TestSupport.command(mDevice, name, issuedIn, duration);
    }

    private String status() {
        return TestSupport.read(mDevice.child("status").child("status"), String.class);
    }

    private String pairingStatus() {
        return TestSupport.read(mDevice.child("pairingControl").child("pairingStatus"), String.class);
    }

    private void localBroadcast(String action) {
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(action));
        TestSupport.idle();
    }

    /**
     * Fails unless the next started activity is the pause screen, and returns its intent so
     * callers can read its extras or build the screen from it.
     */
    private Intent startedPauseScreen() {
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PausePhoneActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void runsInTheForegroundOnItsChannelAndAnswersStatusRequests() {
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Running", status());
        assertEquals("CONNECTED", pairingStatus());

        // REQUEST_STATUS is a query from the parent side, and the service answers by writing
        // CONNECTED again.
        mDevice.child("pairingControl").child("pairingStatus").setValue("REQUEST_STATUS");
        TestSupport.idle();
        assertEquals("CONNECTED", pairingStatus());
    }

    @Test
    public void timeoutNowPausesAndExpiredTimeoutRuns() {
        // Issued one second ago for 30 minutes, the timeout is already running, so the pause
        // screen opens with an end exactly 30 minutes after its start and the status becomes
        // Paused.
        command("timeout", -1000, 30);
        Intent pause = startedPauseScreen();
        assertEquals(30 * MINUTE, pause.getLongExtra("endTimeMs", 0) - pause.getLongExtra("startTimeMs", 0));
        assertEquals("Paused", status());

        // Issued 31 minutes ago for 30, this timeout has already ended, so the device stays
        // Running and no pause screen opens.
        command("timeout", -31 * MINUTE, 30);
        assertEquals("Running", status());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void futureTimeoutCountsDownAndResumeCancelsIt() throws Exception {
        List<String> closed = TestSupport.localBroadcasts("com.offthephone.pauseactivity.close");
        // Issued ten minutes ahead, the timeout is only Pending and is copied into status/command;
        // two seconds later notification 1001 shows the countdown.
        command("timeout", 10 * MINUTE, 30);
        assertEquals("Pending", status());
        assertEquals("timeout", TestSupport.read(mDevice.child("status").child("command"),
                DatabaseClasses.DeviceCommand.class).command);
        Thread.sleep(2000);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1001));

        // resume cancels the pending timeout: one close broadcast goes to the pause screen and
        // status returns to Running.
        command("resume", 0, 30);
        assertEquals(1, closed.size());
        assertEquals("Running", status());
        // the countdown has stopped: its notification is no longer updated
        Thread.sleep(2000);
        // assertSame compares identity, so any repost of notification 1001 during the 1.5 s wait
        // would fail it.
        Notification last = shadowOf(manager).getNotification(1001);
        Thread.sleep(1500);
        assertSame(last, shadowOf(manager).getNotification(1001));
    }

    @Test
    public void emptyCommandNodeKeepsRunning() {
        // Removing the whole command node gives the listener a null value, which the service must
        // survive while staying Running.
        mDevice.child("command").removeValue();
        TestSupport.idle();
        assertEquals("Running", status());
    }

    @Test
    public void stopServiceTurnsBootOffAndStops() {
        CommonInfo.getInstance().setStartServiceOnBoot(mApp, true);
        // stop_service clears start-on-boot, rewrites the command as stop_service_done so the
        // parent sees it was handled, and makes the service stop itself.
        command("stop_service", 0, 30);
        assertFalse(CommonInfo.getInstance().getStartServiceOnBoot(mApp));
        assertEquals("stop_service_done", TestSupport.read(mDevice.child("command").child("command"), String.class));
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void screenOffGoesIdleAndScreenOnReconnects() {
        // Each screen broadcast is followed by an idle so the pairing status it triggers is
        // written before the read: off gives IDLE, on gives CONNECTED.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle();
        assertEquals("IDLE", pairingStatus());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idle();
        assertEquals("CONNECTED", pairingStatus());
    }

    @Test
    public void pauseScreenLeftEarlyIsShownAgainAndDoneRuns() throws Exception {
        command("timeout", -1000, 30);
        startedPauseScreen();
        // The paused broadcast reports that the pause screen was left before the timeout ended;
        // about three seconds later the service starts it again, which the second
        // startedPauseScreen checks, and that intent is used to create the screen.
        localBroadcast("com.offthephone.pauseactivity.paused");
        Thread.sleep(3000);
        TestSupport.idle();
        Robolectric.buildActivity(PausePhoneActivity.class, startedPauseScreen()).create();

        // done reports that the timeout ended normally, and the service returns the status to
        // Running.
        localBroadcast("com.offthephone.pauseactivity.done");
        assertEquals("Running", status());
    }

    @Test
    public void destroyedReportsIdleAndServiceDown() {
        // Destroying the service writes Idle and SERVICE_DOWN, so parent rows stop offering
        // commands for this device.
        mService.destroy();
        TestSupport.idle();
        assertEquals("Idle", status());
        assertEquals("SERVICE_DOWN", pairingStatus());
    }

    @Test
    public void answersACommandThatTheParentScreenWrites() {
        // one phone in this process: it pairs with itself, its service answers its parent screen
        String key = CommonInfo.getInstance().getDeviceKey(mApp);
        CommonInfo.getInstance().addControlledDevice(key, mApp);
        ParentActivity parent = Robolectric.buildActivity(ParentActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = TestSupport.layout((RecyclerView) parent.findViewById(R.id.paired_recycler_view));
        // The row must see CONNECTED before the click, since rows hide the pause button while the
        // service is down.
        assertEquals("CONNECTED", pairingStatus());
        // With the spinners left at their first entries the timeout starts at once, which is why
        // the pause screen opens and Paused is reported straight after idling.
        list.findViewById(R.id.button_pause_device).performClick();
        TestSupport.idle();

        startedPauseScreen();
        assertEquals("Paused", status());
    }
}
