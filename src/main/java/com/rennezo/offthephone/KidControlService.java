/*
 * Foreground service on the kid device that carries out commands the parent writes under this
 * device's controller node in Firebase. A value listener on "command" feeds processCommand. A
 * "timeout" whose issue time is still ahead starts a per-second countdown notification, which ends
 * by calling pausePhone. A "timeout" already due pauses at once. "resume" cancels the pause or
 * countdown, and "stop_service" shuts the service down. Progress is written to status/status and
 * status/command. A pairing listener answers REQUEST_STATUS with CONNECTED. Screen on/off
 * broadcasts detach both listeners and take the database offline while the screen is off, then
 * reattach them. Local broadcasts from the pause screen either relaunch the pause while the
 * timeout lasts, or mark the device Running.
 */
package com.rennezo.offthephone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Date;

public class KidControlService extends Service {
    /**
     * Local-broadcast actions received from the pause screen; both are added to the filter
     * registered in onCreate.
     */
    private static final String PHONE_PAUSED = "com.offthephone.pauseactivity.paused";
    private static final String PHONE_DONE = "com.offthephone.pauseactivity.done";

    /**
     * Holds the last command delivered by the command listener. It starts as a default object so
     * the retry loop in mActivityPaused never reads null.
     */
    private DatabaseClasses.DeviceCommand mLastCommand = new DatabaseClasses.DeviceCommand();
    /**
     * Set in onCreate from PowerManager and updated by the screen receiver. It is read by the
     * retry thread and by the Firebase completion callback.
     */
    private boolean mScreenIsOn;
    /**
     * When the screen turns off, both listeners are detached and pairingStatus is set to IDLE.
     * When it turns on, the database goes online, CONNECTED is written and the same listener
     * objects are reattached. Because a Firebase value listener reports the current value when
     * attached, the stored command is processed again at every screen-on.
     */
    BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DatabaseReference devCntlReference = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
            DatabaseReference pairingStatusReference = devCntlReference.child("pairingControl").child("pairingStatus");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenIsOn = false;
                //TODO: think if there is a problem with only removing the listener but leaving the node with it's latest value
                pairingStatusReference.removeEventListener(mPairingListener);
                devCntlReference.child("command").removeEventListener(mCommandListener);
                pairingStatusReference.setValue("IDLE").addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        //screen may have been turned back on meanwhile; only disable the db if it is still off
                        if (!mScreenIsOn) {
                            // Going offline only after the write completes lets IDLE reach the
                            // server before the connection is closed.
                            FirebaseDatabase.getInstance().goOffline();
                        }
                    }
                });
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                mScreenIsOn = true;
                FirebaseDatabase.getInstance().goOnline();
                pairingStatusReference.setValue("CONNECTED");
                pairingStatusReference.addValueEventListener(mPairingListener);
                devCntlReference.child("command").addValueEventListener(mCommandListener);
            }
        }
    };
    /**
     * On PHONE_PAUSED while the screen is on, it clears PausePhoneActivity.mIsRunning and starts a
     * thread. After 2 s, and then every 2 s, that thread reruns the last command until the flag is
     * true again, the timeout has ended or the screen turns off. On PHONE_DONE it only marks the
     * device Running.
     */
    BroadcastReceiver mActivityPaused = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mScreenIsOn && intent.getAction().equals(PHONE_PAUSED)) {
                PausePhoneActivity.mIsRunning = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            // commandExpired is true for any command other than "timeout", so the
                            // loop only repeats a timeout that is still running.
                            while (!PausePhoneActivity.mIsRunning && !commandExpired(mLastCommand) && mScreenIsOn) {
                                processCommand(mLastCommand);
                                Thread.sleep(2000);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }).start();
            } else if (intent.getAction().equals(PHONE_DONE)) {
                String deviceKey = CommonInfo.getInstance().getDeviceKey(KidControlService.this);
                DatabaseReference deviceControllerReference = CommonInfo.getInstance().getDeviceControllerReference(deviceKey);
                deviceControllerReference.child("status").child("status").setValue("Running");
            }
        }
    };
    /**
     * The countdown thread from pendingPausePhone; it is interrupted to cancel a pending pause
     * without locking the phone.
     */
    Thread mPauseThread = null;
    ValueEventListener mCommandListener = null;
    ValueEventListener mPairingListener = null;
    private String mDeviceKey = null;

    /**
     * Checks if a command has expired
     *
     * @param command The command for which to check expiration
     * @return True if it's expired or not a timeout command, false if it's still valid
     */
    private boolean commandExpired(DatabaseClasses.DeviceCommand command) {
        if (!command.command.equals("timeout")) {
            return true;
        }

        // Duration is in minutes. For example, issueTime 10:00 with duration 15 gives 10:15 in
        // epoch milliseconds. The cast to long before multiplying keeps large durations from
        // overflowing int.
        long endTime = command.issueTime.getTime() + (long) command.duration * 60 * 1000;
        if (Calendar.getInstance().getTime().getTime() > endTime) {
            return true;
        }

        return false;
    }

    /**
     * Pauses a device
     *
     * @param command The command to pause the device
     */
    private void pausePhone(DatabaseClasses.DeviceCommand command) {
        Intent phonePausedIntent = new Intent(this, PausePhoneActivity.class);

        long startTime = command.issueTime.getTime();
        long endTime = startTime + (long) command.duration * 60 * 1000;
        long currentTime = Calendar.getInstance().getTime().getTime();

        DatabaseReference dc = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
        // A timeout whose window has already passed only marks the device Running and never
        // launches the pause screen.
        if (currentTime > endTime) {
            dc.child("status").child("status").setValue("Running");
            return;
        }

        phonePausedIntent.putExtra("startTimeMs", startTime);
        phonePausedIntent.putExtra("endTimeMs", endTime);
        phonePausedIntent.putExtra("reason", command.reason);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        phonePausedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // Paused is written before the activity starts, so the status does not wait on the pause
        // screen.
        dc.child("status").child("status").setValue("Paused");
        startActivity(phonePausedIntent);
    }

    /**
     * Shows a countdown notification until the command's issue time and then pauses the phone.
     */
    private void pendingPausePhone(final DatabaseClasses.DeviceCommand command) {

        // Interrupting an earlier countdown leaves only one thread posting notification 1001.
        if (mPauseThread != null && mPauseThread.isAlive()) {
            mPauseThread.interrupt();
        }

        final long endTimeMs = command.issueTime.getTime();
        // Whole minutes, truncated toward zero. For example, 90 s left gives 1.
        final int minutes = (int) ((float) (endTimeMs - Calendar.getInstance().getTimeInMillis()) / 60000);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        remoteViews.setTextViewText(R.id.notification_time_text, "Phone will be locked!");

        final String CHANNEL_ID = "1001";   // The id of the channel.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_access_time_black_24dp)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle("Off the phone")
                .setContentText("Phone will be locked in " + minutes + " minutes")
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, notifications on channel "1001" need this channel to exist
            // first.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Off the phone notification", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        // Ticks once a second. An interrupt during sleep breaks the loop without pausing the
        // phone. An interrupt that arrives between sleeps stays flagged, so the next sleep throws
        // at once.
        mPauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean modifiedImportance = false;
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }

                    long currTimeMs = Calendar.getInstance().getTimeInMillis();
                    // For example, 125,000 ms left gives 125 s, shown as 02:05.
                    int remSecs = (int) ((endTimeMs - currTimeMs) / 1000L);

                    // Integer division truncates toward zero, so -999 ms still gives 0. The pause
                    // therefore starts only once the issue time is at least a full second past.
                    // pausePhone checks the end time again before locking.
                    if (remSecs < 0) {
                        notificationManager.cancel(1001);
                        pausePhone(command);
                        break;
                    }

                    int min = remSecs / 60;
                    int sec = remSecs % 60;
                    //TODO: change the trigger to update "text" of notif to send somehow an update to the kid device as well
                    builder.setContentText(String.format("Phone will be locked in %02d:%02d min", min, sec));

                    //this makes the notification play some sound, show on status bar, expand, everything!
                    if (min < 5 && !modifiedImportance) {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        modifiedImportance = true;
                    }

                    // Reusing id 1001 replaces the previous notification instead of stacking a new
                    // one.
                    notificationManager.notify(1001, builder.build());

                    //following updates use a lower priority
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    builder.setDefaults(0); //this will prevent the sound/vibration to happen every time the notification is updated
                }
            }
        });
        mPauseThread.start();

        // These writes run on the calling thread right after the countdown starts; they do not
        // wait for the first tick.
        DatabaseReference dc = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
        dc.child("status").child("status").setValue("Pending");
        dc.child("status").child("command").setValue(command);
    }

    /**
     * Checks the command issued by the parent and decides exactly what to do with it. Then it does it.
     *
     * @param command The command issued by the parent
     */
    private void processCommand(DatabaseClasses.DeviceCommand command) {
        DatabaseReference dc = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
        // Every command is echoed to status/command first, including values that match no branch
        // below.
        dc.child("status").child("command").setValue(command);
        if (command.command.equals("timeout")) {
            Date now = Calendar.getInstance().getTime();
            // For example, a timeout issued for 5 minutes from now starts the countdown. One
            // issued a minute ago pauses at once, unless its duration has also run out.
            if (command.issueTime.after(now)) {
                pendingPausePhone(command);
            } else {
                pausePhone(command);
            }
        } else if (command.command.equals("resume")) {
            Intent closeDismissDialogIntent = new Intent("com.offthephone.pauseactivity.close");
            // Sent as a local broadcast so only receivers inside this app can close the pause
            // screen.
            LocalBroadcastManager.getInstance(KidControlService.this).sendBroadcast(closeDismissDialogIntent);
            dc.child("status").child("status").setValue("Running");
            // Cancels a pending countdown and its notification. Interrupting the thread alone
            // would leave the last notification showing.
            if (mPauseThread != null) {
                NotificationManagerCompat.from(this).cancel(1001);
                mPauseThread.interrupt();
                mPauseThread = null;
            }
        } else if (command.command.equals("stop_service")) {
            stopService();
        }
    }

    /**
     * Clears the on-boot flag and acknowledges with stop_service_done before stopping. The command
     * listener is still attached, so this write is delivered to processCommand too, where it
     * matches no branch. stopSelf then leads to onDestroy.
     */
    void stopService() {
        DatabaseReference dc = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
        CommonInfo.getInstance().setStartServiceOnBoot(this, false);
        dc.child("command").child("command").setValue("stop_service_done");
        stopForeground(true);
        stopSelf();
    }

    public KidControlService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Stores the device key used everywhere else and marks the device Running. Because a Firebase
     * value listener reports the current value when attached, a command left from before is
     * processed again each time the service starts.
     */
    private void addCommandListener() {
        mDeviceKey = CommonInfo.getInstance().getDeviceKey(this);
        // Listen for changes to the "command" node and process commands accordingly
        mCommandListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Maps the snapshot's fields onto DeviceCommand; an empty node yields null.
                mLastCommand = dataSnapshot.getValue(DatabaseClasses.DeviceCommand.class);
                // An empty command node holds no command yet: the default one, as at the start.
                if (mLastCommand == null)
                    mLastCommand = new DatabaseClasses.DeviceCommand();
                processCommand(mLastCommand);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                //TODO: handle cancelled? maybe send an "error" message to parent if it is critical
            }
        };
        DatabaseReference dc = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
        dc.child("status").child("status").setValue("Running");
        dc.child("command").addValueEventListener(mCommandListener);
    }

    /**
     * Writes CONNECTED, then answers each REQUEST_STATUS with CONNECTED. The listener also sees
     * its own CONNECTED write, which does not match, so there is no loop. String.valueOf turns an
     * empty node into "null", which is ignored.
     */
    private void addPairingListener() {
        mDeviceKey = CommonInfo.getInstance().getDeviceKey(this);
        mPairingListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String request = String.valueOf(dataSnapshot.getValue());
                if (request.equals("REQUEST_STATUS")) {
                    CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey)
                            .child("pairingControl").child("pairingStatus").setValue("CONNECTED");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        DatabaseReference pairingStatusReference = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey)
                .child("pairingControl").child("pairingStatus");
        pairingStatusReference.setValue("CONNECTED");
        pairingStatusReference.addValueEventListener(mPairingListener);
    }

    @Override
    public void onCreate() {
        // isInteractive exists from API 21; older versions use isScreenOn.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScreenIsOn = pm.isInteractive();
        } else {
            mScreenIsOn = pm.isScreenOn();
        }
        Intent kidIntent = new Intent(this, KidActivity.class);
        // Tapping the ongoing notification opens the pairing screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, kidIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, getString(R.string.notification_id))
                .setContentTitle("Off The Phone")
                .setSmallIcon(R.drawable.ic_power_new_black_24dp)
                .setContentText("Child monitor active")
                .setContentIntent(pendingIntent)
                .build();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "offThePhoneChannel";
            String channelName = "Off the phone service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        // Puts the service in the foreground with notification id 15, so the ongoing notification
        // stays visible while it runs.
        startForeground(15, notification);

        IntentFilter pauseActivityFilter = new IntentFilter();
        pauseActivityFilter.addAction(PHONE_PAUSED);
        pauseActivityFilter.addAction(PHONE_DONE);
        // The pause-screen actions come through LocalBroadcastManager. SCREEN_ON and SCREEN_OFF
        // are only delivered to receivers registered at runtime, which is why they are registered
        // here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityPaused, pauseActivityFilter);

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenStateReceiver, screenStateFilter);

        // Each of these two calls sets mDeviceKey before the receivers and onDestroy rely on it.
        addCommandListener();
        addPairingListener();
    }

    @Override
    public void onDestroy() {
        // Marks the device Idle, unregisters both receivers and cancels any countdown. The pairing
        // listener is removed before SERVICE_DOWN is written, so it does not react to that write.
        DatabaseReference devCntlReference = CommonInfo.getInstance().getDeviceControllerReference(mDeviceKey);
        devCntlReference.child("status").child("status").setValue("Idle");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityPaused);
        unregisterReceiver(mScreenStateReceiver);
        if (mPauseThread != null)
            mPauseThread.interrupt();
        devCntlReference.child("command").removeEventListener(mCommandListener);
        DatabaseReference pairingStatusReference = devCntlReference.child("pairingControl").child("pairingStatus");
        pairingStatusReference.removeEventListener(mPairingListener);
        pairingStatusReference.setValue("SERVICE_DOWN");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent,
        // possibly null then, is not used.
        return START_STICKY;
    }
}
