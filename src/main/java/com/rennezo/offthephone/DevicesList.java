/*
 * Keeps one entry per controlled device key and mirrors that device's status, last command and
 * pairing status from Devices/<key> through Realtime Database value listeners, telling the adapter
 * which row changed. addDevice creates an entry, attaches its three listeners and inserts the row.
 * removeDevice deletes the pairing record, detaches the entry's listeners, drops it and renumbers
 * the rest, while clear detaches every listener before emptying the list. Listener callbacks
 * address rows through itemIndex, so list order and those indices must stay in step.
 */
package com.rennezo.offthephone;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Backing list for PairedDevicesAdapter; each entry's itemIndex is its current position (set when
 * added, renumbered when an entry is removed) and is the index used in adapter notifications.
 */
class DevicesList extends ArrayList<DevicesList.DeviceControl> {

    /**
     * Per-device state plus its listeners. The listener instances are kept in fields so that close
     * can detach exactly the ones that were attached.
     */
    class DeviceControl{
        String mKey;
        int itemIndex;
        String connectionStatus;
        private DeviceStatusListener mDeviceListener;
        private DeviceCommandListener mCommandListener;
        private PairingConnectionListener mPairingListener;
        DatabaseClasses.DeviceStatus mDeviceStatus;
        DatabaseClasses.DeviceCommand mLastCommand;

        boolean connected(){
            // connectionStatus starts as SERVICE_DOWN and only the pairing listener replaces it,
            // so this stays false until the database reports CONNECTED.
            return connectionStatus.equals("CONNECTED");
        }

        DeviceControl(String key, int index){
            mDeviceListener = null;
            mCommandListener = null;
            mPairingListener = null;
            mKey = key;
            mDeviceStatus = new DatabaseClasses.DeviceStatus();
            mLastCommand = new DatabaseClasses.DeviceCommand();
            this.itemIndex = index;
            this.connectionStatus = "SERVICE_DOWN";
        }

        /**
         * Deletes PairsInfo/<this device>/<key>. The row removal is announced only after the
         * delete completes, using this entry's itemIndex; removeDevice does not renumber that
         * index, because by then the entry has left the list.
         */
        void remove(){
            CommonInfo.getInstance().getDevicePairsReference(mContext).child(mKey).removeValue()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // update recycler view
                            mAdapter.notifyItemRemoved(itemIndex);
                        }
                    });
        }

        void close(){
            // Each listener is removed from the same child path it was added on; removing it from
            // a different path would leave it attached.
            DatabaseReference deviceRef = CommonInfo.getInstance().getDeviceControllerReference(mKey);
            if (mDeviceListener != null)
                deviceRef.child("status").removeEventListener(mDeviceListener);
            if (mCommandListener != null)
                deviceRef.child("command").removeEventListener(mCommandListener);
            if (mPairingListener != null){
                deviceRef.child("pairingControl").child("pairingStatus").removeEventListener(mPairingListener);
            }
            // Clearing the fields makes a second call to close a no-op.
            mDeviceListener = null;
            mPairingListener = null;
            mCommandListener = null;
        }

        void attachCommandListener(){
            DatabaseReference commandRef = CommonInfo.getInstance().getDeviceControllerReference(mKey);
            mCommandListener = new DeviceCommandListener();
            commandRef.child("command").addValueEventListener(mCommandListener);
        }

        void attachStatusListener(){
            DatabaseReference statusRef = CommonInfo.getInstance().getDeviceControllerReference(mKey);
            mDeviceListener = new DeviceStatusListener();
            statusRef.child("status").addValueEventListener(mDeviceListener);
        }

        /**
         * Writes REQUEST_STATUS to the pairing status node and returns the task, so callers can
         * wait for the write.
         */
        Task<Void> requestStatus(){
            DatabaseReference deviceRef = CommonInfo.getInstance().getDeviceControllerReference(mKey);
            return deviceRef.child("pairingControl").child("pairingStatus").setValue("REQUEST_STATUS");
        }

        void establishConnection(){
            // check connection status of the device. If device is already connected to this one,
            // re-establish communication with no duplicated listeners.
            final DatabaseReference connectionRef = CommonInfo.getInstance().getDeviceControllerReference(mKey)
                    .child("pairingControl").child("pairingStatus");
            // A one-time read decides the order of the steps before the lasting listener is
            // attached.
            connectionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String status = String.valueOf(snapshot.getValue());
                    // The lasting listener goes on only after the write, so its first callback
                    // sees the request, or whatever the device has answered since, rather than the
                    // earlier CONNECTED.
                    if (status.equals("CONNECTED")){
                        // trigger request status and assign pairing listener once you receive confirmation
                        connectionRef.setValue("REQUEST_STATUS")
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        mPairingListener = new PairingConnectionListener();
                                        connectionRef.addValueEventListener(mPairingListener);
                                    }
                                });
                    }else{
                        // assign pairing listener
                        mPairingListener = new PairingConnectionListener();
                        connectionRef.addValueEventListener(mPairingListener);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }

        // value listeners for the device command, status and pairing status
        class DeviceCommandListener implements ValueEventListener {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing command node reads as null and is replaced by a default idle command.
                // Together with the constructor's default, this means mLastCommand is never null.
                mLastCommand = snapshot.getValue(DatabaseClasses.DeviceCommand.class);
                if (mLastCommand == null)
                    mLastCommand = new DatabaseClasses.DeviceCommand();
                mAdapter.notifyItemChanged(itemIndex);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        }

        class DeviceStatusListener implements ValueEventListener {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Unlike the command, a missing status node leaves mDeviceStatus null.
                mDeviceStatus = snapshot.getValue(DatabaseClasses.DeviceStatus.class);
                mAdapter.notifyItemChanged(itemIndex);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        }

        class PairingConnectionListener implements ValueEventListener{
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node reads as the service being down, the state an entry starts in.
                String status = snapshot.getValue() == null ? "SERVICE_DOWN" : snapshot.getValue().toString();
                connectionStatus = status;
                mAdapter.notifyItemChanged(itemIndex);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        }
    }

    /**
     * The adapter's row positions follow this list's indices, and the adapter is notified of every
     * insert, change and removal.
     */
    private PairedDevicesAdapter mAdapter;
    private Context mContext;

    DevicesList(PairedDevicesAdapter adapter, Context context){
        super();
        mAdapter = adapter;
        mContext = context;
    }

    public void addDevice(String key) {
        // size() before the add is the position the entry will take, so itemIndex equals its list
        // index.
        DeviceControl control = new DeviceControl(key, size());
        add(control);
        // The three listeners read different children of Devices/<key>:
        // pairingControl/pairingStatus, status and command.
        control.establishConnection();
        control.attachStatusListener();
        control.attachCommandListener();
        // The empty-state view is hidden on every add and shown again only when removeDevice
        // empties the list.
        mAdapter.emptyRecyclerView.setVisibility(View.GONE);
        mAdapter.notifyItemInserted(control.itemIndex);
    }

    public void removeDevice(String key){
        for(DevicesList.DeviceControl control : DevicesList.this){
            if (control.mKey.equals(key)){
                // The database delete is started first, then the listeners are detached, and only
                // then does the entry leave the list.
                control.remove();
                control.close();
                remove(control);
                // Renumbering keeps every index equal to its position. For example, removing B
                // from [A, B, C] moves C from index 2 to 1.
                for (int i = 0; i < size(); i++)
                    get(i).itemIndex = i;
                if (isEmpty())
                    mAdapter.emptyRecyclerView.setVisibility(View.VISIBLE);
                // Stopping right after the modification avoids continuing the for-each over a
                // changed list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Detaches every entry's listeners before the entries are dropped. Neither the adapter nor the
     * empty-state view is notified here.
     */
    @Override
    public void clear() {
        for(DeviceControl control : this){
            control.close();
        }
        super.clear();
    }
}
