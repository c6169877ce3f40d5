/*
 * Checks the app's broadcast receivers for boot, package replacement and shutdown by resolving
 * them from the manifest and calling onReceive directly, then reading which service, if any, was
 * started. Each test first resets state through TestSupport.newProcess, and the test without a
 * setup call relies on start-on-boot being off after that reset. The shutdown test also counts
 * local close broadcasts sent to the pause screen.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /** Calls the receivers that the manifest names for the broadcast, as Android does. */
    private Intent deliver(Intent broadcast) throws Exception {
        // Querying the package manager means a receiver missing from the manifest, or one not
        // matching the action, is never called and the test fails as it would on a device; each
        // receiver is built with its no-argument constructor, as the system does.
        for (ResolveInfo receiver : mApp.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(mApp, broadcast);
        }
        // Idling first lets any work the receivers posted run before the started service is read;
        // getNextStartedService gives null when no service was started, which the negative tests
        // assert.
        TestSupport.idle();
        return shadowOf(mApp).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceWhenStartOnBootIsSet() throws Exception {
        CommonInfo.getInstance().setStartServiceOnBoot(mApp, true);
        Intent started = deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(KidControlService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootWithStartOnBootOffStartsNothing() throws Exception {
        assertNull(deliver(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void onlyThisAppsReplacementStartsTheService() throws Exception {
        CommonInfo.getInstance().setStartServiceOnBoot(mApp, true);
        // PACKAGE_REPLACED carries the updated package in its data URI, so the receiver has to
        // compare it with this app's own; only the second intent names this app and only it may
        // start the service.
        Intent other = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"));
        assertNull(deliver(other));
        Intent ours = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.rennezo.offthephone"));
        assertEquals(KidControlService.class.getName(), deliver(ours).getComponent().getClassName());
    }

    @Test
    public void shutdownClosesThePauseScreen() throws Exception {
        List<String> closed = TestSupport.localBroadcasts("com.offthephone.pauseactivity.close");
        CommonInfo.getInstance().setStartServiceOnBoot(mApp, true);
        // Even with start-on-boot on, shutdown starts no service; its one effect checked here is a
        // single local close broadcast to the pause screen, caught by the listener registered
        // before delivery.
        assertNull(deliver(new Intent(Intent.ACTION_SHUTDOWN)));
        assertEquals(1, closed.size());
    }
}
