/*
 * Runs a background countdown that rewrites a TextView every second with the minutes and seconds
 * left until a target time.
 */
package com.rennezo.offthephone;

import android.widget.TextView;

import java.util.Calendar;

public class CommonUtils {

    /**
     * Refreshes the view once per second with minutes and seconds left; returns the thread, whose
     * loop ends only when it is interrupted.
     */
    static Thread startTimerOnView(final long targetTimeMillis, final TextView timerTextView,
                                 final String timerFormat){
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        // Sleeping first means the first update shows up about one second after
                        // start. An interrupt at any point ends the loop, because sleep throws at
                        // once if the interrupt flag is already set.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        break;
                    }
                    long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
                    // Example: 125,400 ms left gives 125 s, shown as 2 minutes and 5 seconds. Once
                    // the target has passed, both parts go negative; for instance -65 s gives -1
                    // and -5.
                    int secondsLeft = (int) ((targetTimeMillis - nowTimeMillis) / 1000);
                    final int minutesLeft = secondsLeft / 60;
                    final int remainingSeconds = secondsLeft % 60;
                    // A TextView may only be changed on the UI thread, so the update is posted to
                    // the view instead of being set here.
                    timerTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            timerTextView.setText(String.format(timerFormat, minutesLeft, remainingSeconds));
                        }
                    });
                }
            }
        });
        thread.start();
        return thread;
    }
}
