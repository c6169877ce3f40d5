/*
 * Checks under Robolectric that ScanQR starts and puts exactly one view, the root of its layout,
 * into the window's content frame.
 */
package com.rennezo.offthephone;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {

    @Test
    public void showsItsLayout() {
        ScanQR scan = Robolectric.buildActivity(ScanQR.class).setup().get();
        ViewGroup content = scan.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
