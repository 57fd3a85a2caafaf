package com.nortato.anytymswf;

import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import camera.CameraStandIn;

/**
 * The start command of the README, not a test: starts the camera stand-in as device -Ddevice (1 or
 * 2) and the launcher under Robolectric, lets the live view run a few seconds, prints what the
 * screen holds and stops both.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewStart {

    @Test
    public void run() throws Exception {
        CameraStandIn camera = CameraStandIn.start(Integer.getInteger("device", 1));
        ActivityController<MjpegActivity> controller = Robolectric.buildActivity(MjpegActivity.class).setup();
        try {
            long end = System.currentTimeMillis() + 3000;
            TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
            MjpegActivity activity = controller.get();
            Bitmap frame = activity.frameOnScreen;
            System.out.println("Status text:  " + ((TextView) activity.findViewById(R.id.statustext)).getText());
            System.out.println("Device type:  " + activity.connectedDevice);
            System.out.println("Frames shown: " + activity.framesShown
                    + (frame != null ? ", " + frame.getWidth() + "x" + frame.getHeight() : ""));
        } finally {
            controller.pause().stop().destroy();
            camera.stop();
        }
    }
}
