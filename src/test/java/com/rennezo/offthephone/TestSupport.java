package com.rennezo.offthephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** What Android and the other phone do around the app in the tests. */
class TestSupport {

    /** The singletons outlive a test in Robolectric's sandbox: each test starts a fresh process. */
    static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{CommonInfo.class, FirebaseDatabase.class, FirebaseAuth.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PausePhoneActivity.mIsRunning = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the host's part for the sign-in screen that the caller opened for a result: launches
     * it, taps its OK (or goes back), and hands its result back to the resumed caller.
     */
    static Activity hostSignIn(ActivityController<? extends Activity> caller, boolean ok) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller.get()).getNextStartedActivityForResult();
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request.intent, 0);
        caller.pause().stop();
        Activity signIn = Robolectric.buildActivity(
                Class.forName(screen.activityInfo.name).asSubclass(Activity.class), new Intent(request.intent)).setup().get();
        if (ok) {
            signIn.findViewById(android.R.id.button1).performClick();
        } else {
            signIn.onBackPressed();
        }
        ShadowActivity shadowSignIn = shadowOf(signIn);
        shadowOf(caller.get()).receiveResult(request.intent, shadowSignIn.getResultCode(), shadowSignIn.getResultIntent());
        caller.restart().resume();
        return signIn;
    }

    /** The value stored at a path of the Firebase tree, as the app's own classes read it. */
    static <T> T read(DatabaseReference ref, Class<T> type) {
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return type.cast(value[0]);
    }

    /** A device registered by the app's own code, its key stored as the app stores it. */
    static String registerDevice() {
        CommonInfo.getInstance().registerDevice(new DatabaseClasses.Device(), RuntimeEnvironment.getApplication(),
                new CommonInfo.RegisterDeviceDone() {
                    @Override
                    public void onRegisterDeviceDone() {
                    }
                });
        idle();
        return CommonInfo.getInstance().getDeviceKey(RuntimeEnvironment.getApplication());
    }

    static DatabaseReference device(String key) {
        return CommonInfo.getInstance().getDeviceControllerReference(key);
    }

    /** What the parent's phone writes to a device's command node. */
    static void command(DatabaseReference device, String name, long issuedIn, int duration) {
        DatabaseClasses.DeviceCommand cmd = new DatabaseClasses.DeviceCommand();
        cmd.command = name;
        cmd.issueTime = new Date(System.currentTimeMillis() + issuedIn);
        cmd.duration = duration;
        device.child("command").setValue(cmd);
        idle();
    }

    /** The actions of the local broadcasts sent from now on. */
    static List<String> localBroadcasts(String... actions) {
        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        return sent;
    }

    /** Lays the list out as a screen would, so that its rows are bound. */
    static RecyclerView layout(RecyclerView list) {
        list.setItemAnimator(null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
