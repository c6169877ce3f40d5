/*
 * Plain value objects written to and read from the Realtime Database. Firebase maps their public
 * fields to child nodes, and the no-argument constructors both let getValue(Class) build them and
 * supply defaults for new records. A Device node holds status, command and pairingControl
 * children, with a second command nested inside status.
 */
package com.rennezo.offthephone;

import android.os.Build;

import java.util.Calendar;
import java.util.Date;

class DatabaseClasses {

    public static class DeviceCommand{
        public String command;
        public Date issueTime;
        public int duration;
        public String reason;

        /**
         * The defaults describe an idle command issued now, with duration 30 and reason N/A.
         */
        DeviceCommand(){
            command = "Idle";
            issueTime = Calendar.getInstance().getTime();
            duration = 30;
            reason = "N/A";
        }
    }

    public static class DeviceStatus{
        public String status;
        public String kidName;
        public DeviceCommand command;

        DeviceStatus(){
            status = "Running";
            command = new DeviceCommand();
            // The default name is the manufacturer and model. DeviceDetailsActivity replaces it
            // with the entered name when it registers the device.
            kidName = Build.MANUFACTURER + " " + Build.MODEL;
        }
    }

    public static class DevicePairingControl{
        public String pairingStatus;
        DevicePairingControl(){
            // New devices start as SERVICE_DOWN, the same value DevicesList uses when the pairing
            // status node is missing.
            pairingStatus = "SERVICE_DOWN";
        }
    }

    public static class Device{
        public DeviceStatus status;
        public DeviceCommand command;
        public DevicePairingControl pairingControl;

        Device(){
            status = new DeviceStatus();
            command = new DeviceCommand();
            pairingControl = new DevicePairingControl();
        }
    }

    public static class PairingInfo{
        public Date timePaired;
        PairingInfo(){
            timePaired = Calendar.getInstance().getTime();
        }
    }
}
