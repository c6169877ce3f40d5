/*
 * Full-screen lock screen shown for a timed pause, counting from the startTimeMs to the endTimeMs
 * extras, both epoch milliseconds. onCreate hides the system bars, registers a local receiver for
 * the close action, and starts a worker thread that each second updates the remaining time and a
 * circular progress bar through post(), finishing once the end has passed. onDestroy broadcasts
 * "done" if the pause ended, by time or by the close broadcast, and "paused" otherwise, then
 * clears mIsRunning and unregisters the receiver. Back and key presses are swallowed, and leaving
 * the foreground finishes the activity.
 */
package com.rennezo.offthephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class PausePhoneActivity extends AppCompatActivity {

    /**
     * Static; set at the very start of onCreate() and cleared in onDestroy().
     */
    public static boolean mIsRunning = false;

    /**
     * Read from the intent extras in onCreate, with 10 used when an extra is missing.
     */
    long mStartTimeMs;
    long mEndTimeMs;
    /**
     * Volatile because it is written on the main thread by the receiver and onDestroy and read by
     * the worker loop.
     */
    private volatile boolean mActivityDone;

    int NUM_OF_TICKS = 1000;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.offthephone.pauseactivity.close")) {
                // Set before finish() so onDestroy reports "done" rather than "paused".
                mActivityDone = true;
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true during the rest of creation.
        mIsRunning = true;

        // Hide the status bar and navigation bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pause_phone);

        // prepare broadcast manager
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.offthephone.pauseactivity.close");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

        // get UI
        final CircularProgressBar circularProgressBar = new CircularProgressBar(this);
        FrameLayout progress_layout = findViewById(R.id.progress_layout);
        circularProgressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        circularProgressBar.setProgressColor(0xFF0088FF);
        circularProgressBar.setTextColor(0xFF0088FF);
        progress_layout.addView(circularProgressBar);

        Intent intent = getIntent();
        mStartTimeMs = intent.getLongExtra("startTimeMs", 10);
        mEndTimeMs = intent.getLongExtra("endTimeMs", 10);

        final String reason = getIntent().getStringExtra("reason");

        circularProgressBar.showProgressText(true);
        circularProgressBar.setProgress(0); // Default is 0, doesn't need to be set

        final TextView stop_reason = findViewById(R.id.stop_reason_text);
        stop_reason.setText(reason);

        final TextView counterText = findViewById(R.id.text_time_left);

        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    while(!mActivityDone) {
                        // Sleeps first, so the first update appears about one second after start.
                        Thread.sleep(1000);

                        long currentTimeEpocMs = Calendar.getInstance().getTime().getTime();
                        // Example: start 0, end 600,000 (ten minutes), now 150,000 gives 0.25,
                        // drawn as 25; seconds is 450, shown as "07:30".
                        final float percentage = (float)(currentTimeEpocMs-mStartTimeMs)/(mEndTimeMs-mStartTimeMs);
                        final int seconds = (int)((mEndTimeMs - currentTimeEpocMs)/1000);
                        final int minutesLeft = seconds/60;
                        final int remainingSeconds = seconds%60;

                        // Views are changed only on the UI thread, so the worker hands each update
                        // over with post().
                        counterText.post(new Runnable() {
                            public void run() {
                                counterText.setText(String.format("%02d", minutesLeft) + ":" + String.format("%02d", remainingSeconds));
                            }
                        });

                        circularProgressBar.post(new Runnable() {
                            public void run() {
                                circularProgressBar.setProgress((int)(percentage*100));
                            }
                        });

                        // Sets the flag before finishing, so the loop stops and onDestroy sends
                        // "done".
                        if (percentage > 1.0) {
                            mActivityDone = true;
                            finish();
                        }
                    }
                } catch (InterruptedException e) {
                    // stop counting
                }
            }
        });
        // Cleared before the thread starts so the loop runs.
        mActivityDone = false;
        th.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onPause() {
        // if app get paused for some reason (eg. a call came) close this activity
        super.onPause();
        // Any trip out of the foreground, such as an incoming call, ends the screen; unless the
        // pause was already done, onDestroy then reports "paused".
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the activity's default key handling is skipped.
        return false;
    }

    @Override
    public void onBackPressed() {
        // disable 'back' during time blocking
        Toast.makeText(this, "Only parent can exit!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Intent broadcastIntent;
        // "done" means the time ran out or a close broadcast arrived; anything else means the
        // screen left early.
        if (mActivityDone)
            broadcastIntent = new Intent("com.offthephone.pauseactivity.done");
        else
            broadcastIntent = new Intent("com.offthephone.pauseactivity.paused");

        // Stops the worker loop at its next check, whichever way the activity ended.
        mActivityDone = true;
        mIsRunning = false;
        // The broadcast is sent before the receiver is unregistered.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
