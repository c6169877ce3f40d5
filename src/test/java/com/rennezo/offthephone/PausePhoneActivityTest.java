/*
 * Drives PausePhoneActivity under Robolectric with an intent holding a start time, an end time and
 * a reason, and checks how the screen can be left and which local broadcast it sends. setUp resets
 * the process-wide state and starts recording the done and paused actions before each test, so
 * mReports.get(0) is the first of them sent after the activity opens. Each test opens the screen
 * through open. It then lets the clock run, sends the close broadcast or pauses the activity, and
 * then destroys it and idles the main looper so the queued broadcast reaches the recorder.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PausePhoneActivityTest {

    private List<String> mReports;

    @Before
    public void setUp() throws Exception {
        // Clears the static singletons and mIsRunning that an earlier test in the same sandbox may
        // have left behind.
        TestSupport.newProcess();
        mReports = TestSupport.localBroadcasts("com.offthephone.pauseactivity.done", "com.offthephone.pauseactivity.paused");
    }

    /**
     * startedAgo and endsIn are milliseconds relative to now, so open(60000, -100) gives an end
     * time that has already passed by 100 ms.
     */
    private ActivityController<PausePhoneActivity> open(long startedAgo, long endsIn) {
        long now = System.currentTimeMillis();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PausePhoneActivity.class)
                .putExtra("startTimeMs", now - startedAgo).putExtra("endTimeMs", now + endsIn)
                .putExtra("reason", "Dinner");
        return Robolectric.buildActivity(PausePhoneActivity.class, intent).setup();
    }

    @Test
    public void showsReasonAndCountdownAndOnlyParentCanExit() throws Exception {
        ActivityController<PausePhoneActivity> pause = open(30000, 90000);
        assertEquals("Dinner", ((TextView) pause.get().findViewById(R.id.stop_reason_text)).getText().toString());
        // With 90 s left at open, two real seconds later about 88 s remain, shown as 01:28; the
        // pattern accepts 01:20 to 01:29 so that slow runs still pass.
        Thread.sleep(2000);
        TestSupport.idle();
        String left = ((TextView) pause.get().findViewById(R.id.text_time_left)).getText().toString();
        assertTrue(left, left.matches("01:2\\d"));

        // Back must not close the screen: it only shows the toast, and the activity stays
        // unfinished.
        pause.get().onBackPressed();
        assertEquals("Only parent can exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(pause.get().isFinishing());
    }

    @Test
    public void closeBroadcastFinishesAsDone() {
        ActivityController<PausePhoneActivity> pause = open(0, 60000);
        LocalBroadcastManager.getInstance(pause.get()).sendBroadcast(new Intent("com.offthephone.pauseactivity.close"));
        TestSupport.idle();
        assertTrue(pause.get().isFinishing());
        pause.pause().stop().destroy();
        TestSupport.idle();
        assertEquals("com.offthephone.pauseactivity.done", mReports.get(0));
        // The static flag is reset in setUp, and the activity must clear it again once it has
        // closed.
        assertFalse(PausePhoneActivity.mIsRunning);
    }

    @Test
    public void endTimeFinishesAsDone() throws Exception {
        ActivityController<PausePhoneActivity> pause = open(60000, -100);
        // The end time has already passed at open, so after two real seconds the activity must
        // have finished on its own.
        Thread.sleep(2000);
        assertTrue(pause.get().isFinishing());
        pause.pause().stop().destroy();
        TestSupport.idle();
        assertEquals("com.offthephone.pauseactivity.done", mReports.get(0));
    }

    @Test
    public void leavingEarlyReportsPaused() {
        ActivityController<PausePhoneActivity> pause = open(0, 60000);
        // Pausing before the end time counts as leaving early: the activity finishes itself and,
        // once destroyed, reports paused rather than done.
        pause.pause();
        assertTrue(pause.get().isFinishing());
        pause.stop().destroy();
        TestSupport.idle();
        assertEquals("com.offthephone.pauseactivity.paused", mReports.get(0));
    }
}
