/*
 * Shows each device paired with this one as a row in a RecyclerView, fed from the Firebase
 * Realtime Database. populate() makes a fresh DevicesList, reads the "PairsInfo" node once, then
 * attaches a child listener to the device-pairs reference. Each added child key goes into the list
 * and calls the loading callback. onBindViewHolder hands a row's key, the list, the last status
 * and the last command to ViewHolder.refresh, which picks a command panel from the connection
 * status. Row actions write a DeviceCommand to the "command" child of that device's controller
 * reference, except delete, which goes through DevicesList.removeDevice; close() drops the list
 * and detaches the listener, so populate() must run again before rows show.
 */
package com.rennezo.offthephone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Date;

public class PairedDevicesAdapter extends RecyclerView.Adapter<PairedDevicesAdapter.ViewHolder> {

    /**
     * The context is not kept; populate() and close() each take their own.
     */
    PairedDevicesAdapter(Context context)
    {

    }

    /**
     * Null before populate() and after close(); while null, getItemCount() reports 0, and
     * populate()'s reply compares against this field to tell whether it is stale.
     */
    private DevicesList mPairedDevices = null;
    /**
     * Kept so close() can detach the same instance it attached.
     */
    private ChildEventListener mChildListener = null;

    // provide a reference to the views for each data item
    // complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the row; every findViewById in the holder searches from here, which also reaches
         * the command layouts inflated into action_layout.
         */
        private View mParentView;
        /**
         * Set on every bind; used as the child key for command writes and in log messages.
         */
        String deviceKey;
        /**
         * The adapter's list at bind time; delete removes the device from it.
         */
        DevicesList mPairedDeviceRef;
        /** The countdown of the command view shown last; refresh() stops it. */
        Thread mTimer;

        /**
         * Maps the status string to system presence icons: IDLE to away, CONNECTED to online,
         * REQUEST_STATUS to offline, and any other value, such as SERVICE_DOWN, to invisible.
         */
        void setConnectivityIndicator(String status) {
            ImageView connection_indicator = mParentView.findViewById(R.id.im_connection_status);
            if (status.equals("IDLE")) {
                connection_indicator.setImageDrawable(mParentView.getResources().getDrawable(android.R.drawable.presence_away));
            }

            else if (status.equals("CONNECTED")) {
                connection_indicator.setImageDrawable(mParentView.getResources().getDrawable(android.R.drawable.presence_online));
            }

            else if (status.equals("REQUEST_STATUS")) {
                connection_indicator.setImageDrawable(mParentView.getResources().getDrawable(android.R.drawable.presence_offline));
            }

            else {
                connection_indicator.setImageDrawable(mParentView.getResources().getDrawable(android.R.drawable.presence_invisible));
            }
        }

        /**
         * Asks for confirmation, then logs and writes a command whose only set field is
         * "stop_service"; as the dialog says, monitoring needs a new pairing to come back.
         */
        void stopKidService() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParentView.getContext());
            builder.setTitle("Stop monitor")
                    .setMessage("Are you sure you want to stop monitoring this device? To enable it again, you'll need to pair with the controlled device again.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String message = "Stop service " + deviceKey;
                            CommonInfo.getInstance().logEvent(mParentView.getContext(), message);

                            DatabaseClasses.DeviceCommand cmd = new DatabaseClasses.DeviceCommand();
                            cmd.command = "stop_service";
                            CommonInfo.getInstance().getDeviceControllerReference(deviceKey).child("command").setValue(cmd);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        /**
         * Asks for confirmation, then logs and removes the device by key from the shared list.
         */
        void deleteKidDevice() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParentView.getContext());
            builder.setTitle("Remove device")
                    .setMessage("Are you sure you want to remove this device?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String message = "Removed device " + deviceKey;
                            CommonInfo.getInstance().logEvent(mParentView.getContext(), message);

                            mPairedDeviceRef.removeDevice(deviceKey);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        /**
         * Click handling matches on the item titles, so the strings passed to add() and those
         * compared in the listener must stay identical.
         */
        PopupMenu getPopupMenu(final String connectionStatus, View view)
        {
            PopupMenu popup = new PopupMenu(mParentView.getContext(), view);
            popup.getMenu().add("Delete").setIcon(R.drawable.ic_delete_black_24dp);
            MenuItem stopLockItem = popup.getMenu().add("Stop Monitoring").setIcon(R.drawable.ic_stop_red_24dp);
            // Stopping is offered only while the controlled device's service is not already
            // reported down.
            if (connectionStatus.equals("SERVICE_DOWN"))
                stopLockItem.setVisible(false);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getTitle().equals("Delete")) {
                        deleteKidDevice();
                        return true;
                    }
                    else if (item.getTitle().equals("Stop Monitoring")) {
                        stopKidService();
                        return true;
                    }
                    return false;
                }
            });
            return popup;
        }

        /**
         * Writes a "resume" command; setValue replaces whatever command is stored at that node, so
         * a pending or running pause is overwritten.
         */
        void releaseDevice() {
            DatabaseClasses.DeviceCommand cmd = new DatabaseClasses.DeviceCommand();
            cmd.command = "resume";

            CommonInfo.getInstance().getDeviceControllerReference(deviceKey).child("command").setValue(cmd);
        }

        /**
         * Picks one of three panels from the command. Any command other than "timeout" counts as
         * Running. For a timeout issued for 10:00 with duration 30, the end is 10:30: at 09:50 it
         * is Pending, at 10:10 Paused, at 10:40 Running. Exactly at 10:00 after() is false, so it
         * is still Pending; exactly at 10:30 it is still Paused.
         */
        void inflateCommandView(DatabaseClasses.DeviceCommand cmd, LinearLayout linearLayout) {
            // determine what command is on
            Date curTime = Calendar.getInstance().getTime();

            // The duration is in minutes; the cast to long comes before multiplying, so 30 becomes
            // 30*1000*60 = 1,800,000 ms without int overflow.
            Date issueTimePlusDuration = new Date(cmd.issueTime.getTime() + (long)cmd.duration*1000*60);
            String currentLockedState = "Running";
            if (cmd.command.equals("timeout"))
                currentLockedState = curTime.after(issueTimePlusDuration) ? "Running" : curTime.after(cmd.issueTime) ? "Paused": "Pending";

            // Running: inflates the controls for scheduling a new pause.
            if (currentLockedState.equals("Running")) {
                linearLayout.addView(LayoutInflater.from(mParentView.getContext()).inflate(R.layout.blocking_off, null));

                // allow parent to block the device
                Button lock_device = mParentView.findViewById(R.id.button_pause_device);
                // The button is looked up after the panel is added to linearLayout, which sits
                // inside mParentView; that is why the lookup finds it.
                lock_device.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // collect duration and reason
                        try {
                            DatabaseClasses.DeviceCommand cmd = new DatabaseClasses.DeviceCommand();

                            // Each spinner position indexes a parallel integer array, so position
                            // 2 reads element [2]; the resource arrays must list values in the
                            // same order as the spinner entries.
                            int spinnerPosition = ((Spinner) mParentView.findViewById(R.id.when_to_lock_spinner)).getSelectedItemPosition();
                            int startInMin = mParentView.getContext().getResources().getIntArray(R.array.when_to_lock_array_integers)[spinnerPosition];
                            spinnerPosition = ((Spinner) mParentView.findViewById(R.id.for_how_long_spinner)).getSelectedItemPosition();
                            cmd.duration = mParentView.getContext().getResources().getIntArray(R.array.lock_duration_array_integers)[spinnerPosition];
                            cmd.reason = ((TextView) mParentView.findViewById(R.id.lock_reason)).getText().toString();

                            // issueTime is now plus the start delay: with startInMin 5 the time is
                            // 300,000 ms ahead, so the row shows Pending for five minutes and then
                            // Paused for the duration.
                            long millis = Calendar.getInstance().getTimeInMillis() + (long)startInMin*1000*60;
                            cmd.issueTime = new Date(millis);
                            cmd.command = "timeout";

                            // log the command
                            String logMessage = "timeout " + cmd.duration + " " + cmd.reason;
                            CommonInfo.getInstance().logEvent(mParentView.getContext(), logMessage);

                            CommonInfo.getInstance().getDeviceControllerReference(deviceKey).child("command").setValue(cmd);
                        } catch (Exception e) {
                            // Any failure while building or sending the command ends here, for
                            // example an array index error if a spinner has no selection and
                            // reports position -1.
                            Toast.makeText(mParentView.getContext(), "Time is not valid", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (currentLockedState.equals("Pending")){
                // Pending: shows the duration, a release button that sends "resume", and a
                // countdown to the moment the pause starts.
                View pendingLayout = LayoutInflater.from(mParentView.getContext()).inflate(R.layout.blocking_pending, null);
                linearLayout.addView(pendingLayout);

                ((TextView) mParentView.findViewById(R.id.device_will_be_locked_text)).setText("For " + cmd.duration + " minutes");
                Button release = mParentView.findViewById(R.id.button_release_pending);
                release.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        releaseDevice();
                    }
                });

                TextView time_to_lock = mParentView.findViewById(R.id.time_to_lock_text);
                // Counts toward issueTime, the start of the pause, not toward its end.
                mTimer = CommonUtils.startTimerOnView(cmd.issueTime.getTime(), time_to_lock, "In %02d:%02d minutes");
            } else if (currentLockedState.equals("Paused")){
                // Paused: the countdown runs to issueTime plus the duration, and the release
                // button sends "resume" to end the pause early.
                linearLayout.addView(LayoutInflater.from(mParentView.getContext()).inflate(R.layout.blocking_on, null));

                TextView time_to_release = mParentView.findViewById(R.id.time_to_release_text);
                mParentView.findViewById(R.id.button_release_device).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        releaseDevice();
                    }
                });

                mTimer = CommonUtils.startTimerOnView(issueTimePlusDuration.getTime(), time_to_release, "%02d:%02d");
            }
        }

        /**
         * The suppression covers MenuBuilder and MenuPopupHelper, which are restricted
         * support-library APIs. For IDLE the panel follows the last command sent from here. For
         * SERVICE_DOWN and REQUEST_STATUS no panel is shown. Any other status, such as CONNECTED,
         * uses the command the device reported in its status.
         */
        @SuppressLint("RestrictedApi")
        void refresh(DatabaseClasses.DeviceStatus status, final DatabaseClasses.DeviceCommand cmd, final String connectionStatus) {
            LinearLayout actionLayout = mParentView.findViewById(R.id.action_layout);
            // A recycled holder still carries the previous row's command views, so they are
            // cleared before inflating new ones, and their countdown stopped.
            if (mTimer != null)
                mTimer.interrupt();
            actionLayout.removeAllViews();

            ((TextView)mParentView.findViewById(R.id.kid_name_text)).setText(status.kidName);

            // Each tap builds a new popup from the connectionStatus captured at this bind, so the
            // menu reflects the status of the last refresh.
            final ImageView settings = mParentView.findViewById(R.id.paired_device_settings);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = getPopupMenu(connectionStatus, settings);
                    // The cast relies on PopupMenu's menu being a MenuBuilder; forcing icons makes
                    // the icons set in getPopupMenu show.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(mParentView.getContext(), (MenuBuilder) popup.getMenu(), settings);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                }
            });

            setConnectivityIndicator(connectionStatus);

            // Nothing is inflated here, so the action layout stays empty after being cleared
            // above.
            if (connectionStatus.equals("SERVICE_DOWN") ||
                connectionStatus.equals("REQUEST_STATUS")) {

            }

            else if (connectionStatus.equals("IDLE")) {
                inflateCommandView(cmd, actionLayout);
            }
            else
                inflateCommandView(status.command, actionLayout);
        }

        ViewHolder(View viewLayout) {
            super(viewLayout);
            mParentView = viewLayout;
        }
    }

    /**
     * Called when loading can be treated as finished; the activity uses it to hide its loading
     * panel.
     */
    public interface OnLoadingDone {
        void onDone();
    }

    /**
     * Firebase calls onChildAdded once for each child already under the node and then for each new
     * one, so every paired device arrives through this path. Changes, removals, moves and
     * cancellation are ignored.
     */
    void addChildListener(final Context context, final OnLoadingDone callback)
    {
        final DatabaseReference devicePairsNode = CommonInfo.getInstance().getDevicePairsReference(context);
        mChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // each child key is a device paired with this device - add it to the list
                String controlledDeviceKey = dataSnapshot.getKey();
                // Skips the add once close() has dropped the list.
                if (mPairedDevices != null) {
                    mPairedDevices.addDevice(controlledDeviceKey);
                }
                // Called on every add, not just the last, so the loading panel goes as soon as the
                // first device arrives.
                callback.onDone();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // The instance is in mChildListener so close() can remove exactly this listener.
        devicePairsNode.addChildEventListener(mChildListener);
    }

    public View emptyRecyclerView = null;

    /**
     * The new list is captured in devices so the one-shot reply can tell whether it still belongs
     * to the current list. If this device's key is missing under "PairsInfo", no child event is
     * expected, so done is reported at once. The child listener is attached in both cases, and is
     * not removed until close(), so populate() and close() must alternate, as ParentActivity does
     * in onResume and onPause.
     */
    void populate(final Context context, final OnLoadingDone callback) {
        mPairedDevices = new DevicesList(this, context);
        final DevicesList devices = mPairedDevices;

        // read a new sublist. This will clear old list
        final DatabaseReference childrenRef = FirebaseDatabase.getInstance().getReference().child("PairsInfo");
        childrenRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // close(), or another populate(), came before this answer: this list is gone
                if (mPairedDevices != devices)
                    return;
                // check if the current device has a child with control device key
                if (!dataSnapshot.hasChild(CommonInfo.getInstance().getDeviceKey(context))) {
                    callback.onDone();          // indicate loading is done - show text press +
                }

                addChildListener(context, callback);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Lets the RecyclerView ask for a count before populate() or after close().
        if (mPairedDevices == null)
            return 0;
        return mPairedDevices.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.paired_device_layout, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        DevicesList.DeviceControl deviceControl = mPairedDevices.get(position);
        // The holder is reused across rows, so key and list are reset on every bind before
        // refresh() redraws it.
        holder.deviceKey = deviceControl.mKey;
        holder.mPairedDeviceRef = mPairedDevices;
        holder.refresh(deviceControl.mDeviceStatus, deviceControl.mLastCommand, deviceControl.connectionStatus);
    }

    public void close(Context context)
    {
        // Clearing and nulling the field makes any in-flight populate() reply drop out and makes
        // the row count 0.
        mPairedDevices.clear();
        mPairedDevices = null;
        if (mChildListener != null) {
            // The listener is removed from the same reference that addChildListener attached it
            // to.
            final DatabaseReference devicePairsNode = CommonInfo.getInstance().getDevicePairsReference(context);
            devicePairsNode.removeEventListener(mChildListener);
            mChildListener = null;
        }
    }
}
