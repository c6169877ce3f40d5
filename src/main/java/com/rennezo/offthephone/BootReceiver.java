/*
 * Starts the control service after the device boots or after this app is reinstalled, if the user
 * has turned that option on. On shutdown it sends a local broadcast so that an open pause screen
 * can close itself.
 */
package com.rennezo.offthephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean completeBoot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
            // The package in the intent's data is compared with this app's own package name, so
            // updates to other apps are ignored.
            boolean appReplaced = Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                    && "com.rennezo.offthephone".equals(
                            intent.getData().getSchemeSpecificPart());
            if (completeBoot || appReplaced){
                // The flag is read from shared preferences and defaults to false, so nothing
                // starts until setStartServiceOnBoot(true) has been called.
                if (CommonInfo.getInstance().getStartServiceOnBoot(context)){
                    Intent serviceIntent = new Intent(context, KidControlService.class);
                    // From Android O on, a start from the background must go through
                    // startForegroundService, and the started service must then promptly call
                    // startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(serviceIntent);
                    else
                        context.startService(serviceIntent);
                }
            }else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
                // trigger local broadcast to close the pause activity if currently active
                Intent closePauseControlIntent = new Intent("com.offthephone.pauseactivity.close");
                LocalBroadcastManager.getInstance(context).sendBroadcast(closePauseControlIntent);
            }
        }catch (Exception e){
            // ignore failures on unexpected broadcasts
        }
    }
}
