/*
 * Launches the app through the launcher intent its manifest declares, the way the system would,
 * completes sign-in through the test helper, then draws the resulting window into a bitmap and
 * writes it as a PNG under target. The fixed screen qualifier and native graphics mode make the
 * saved picture show real rendering at a known size, so the first screen after sign-in can be
 * inspected by eye.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would, signs in on the stand-in sign-in screen and
 * saves a picture of the screen the app then shows as target/app-start.png:
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.newProcess();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Resolving the launcher activity from the package manager, rather than naming a class,
        // makes the test follow whichever activity the manifest marks as the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        TestSupport.hostSignIn(app, true);

        View screen = app.get().getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which the 360x640 dp xhdpi qualifier
        // fixes, and drawing the decor view captures the whole window including its system
        // decorations.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target", "app-start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
