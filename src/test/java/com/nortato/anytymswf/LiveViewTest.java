/*
 * Runs the launcher under Robolectric against a camera server that CameraStandIn starts on this
 * host, one per test for device type 1 or 2 and none for 0. startLiveView builds MjpegActivity
 * and, when a camera exists, waits until a frame has been shown. The later checks therefore see a
 * finished probe and a frame on screen. Most other tests follow the intents the launcher starts
 * through Robolectric's shadows and feed results back. The last test drives MjpegInputStream
 * directly with hand-built multipart bytes.
 */
package com.nortato.anytymswf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import camera.CameraStandIn;

import com.nostra13.universalimageloader.core.ImageLoader;

/** The live view, the camera's web page and the MJPEG reader. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private CameraStandIn camera;
    private ActivityController<MjpegActivity> controller;

    @After
    public void tearDown() {
        // Either field can be null: a camera-less test never sets camera, and a failing start may
        // leave controller unset.
        if (controller != null) {
            // The activity is destroyed before the camera stops, so onDestroy cancels the stream
            // first.
            controller.pause().stop().destroy();
            // Nulling both fields lets a test call tearDown itself, as the loop below does,
            // without @After stopping anything twice.
            controller = null;
        }
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }

    private MjpegActivity startLiveView(int deviceType) throws Exception {
        camera = deviceType != 0 ? CameraStandIn.start(deviceType) : null;
        controller = Robolectric.buildActivity(MjpegActivity.class).setup();
        MjpegActivity activity = controller.get();
        if (deviceType != 0) {
            // For type 0 no frame ever arrives, so there is nothing to wait for.
            TestSupport.waitUntil(() -> activity.framesShown > 0);
        }
        return activity;
    }

    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static Intent nextStarted(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tellsEachDeviceApartAndShowsItsFrames() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network and an SSID are registered so that the status line has a
        // network name to show.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CAMERA");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        for (int deviceType : new int[] {1, 2}) {
            MjpegActivity activity = startLiveView(deviceType);
            assertEquals(deviceType, activity.connectedDevice);
            // The frame on screen has the size the camera serves for this type.
            assertEquals(camera.width(), activity.frameOnScreen.getWidth());
            assertEquals(camera.height(), activity.frameOnScreen.getHeight());
            String status = ((TextView) activity.findViewById(R.id.statustext)).getText().toString();
            // The expected text holds the SSID in quotes, as the Wi-Fi info returns it.
            assertEquals("Wi-Fi: \"CAMERA\"   Device: " + deviceType, status);
            // Called here so the next device type starts with a new activity and a new camera.
            tearDown();
        }
    }

    @Test
    public void withoutACameraOrNetworkTheStatusSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only mobile data remains, so the status reports no Wi-Fi.
        shadowOf(connectivity).clearAllNetworks();
        // Mobile data alone is no Wi-Fi.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MjpegActivity activity = startLiveView(0);
        // Nothing signals a failed probe, so the test waits a fixed second before it reads the
        // status.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, activity.connectedDevice);
        assertEquals(0, activity.framesShown);
        assertEquals("Wi-Fi: not connected   Device: 0",
                ((TextView) activity.findViewById(R.id.statustext)).getText().toString());
    }

    @Test
    public void captureSendsTheFrameOnScreenToTheMeasureScreen() throws Exception {
        MjpegActivity activity = startLiveView(1);
        activity.findViewById(R.id.capturebutton).performClick();
        Bitmap sent = decode(nextStarted(activity, MeasureActivity.class).getByteArrayExtra("bitmap"));
        // 640×480 is the size the camera serves by default, the same size the photo test expects.
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
    }

    @Test
    public void thePhotoButtonOfDeviceTwoSavesTheFrameOnScreen() throws Exception {
        MjpegActivity activity = startLiveView(2);
        File images = new File(MeasureActivity.getStorageDir(activity), "3RAnytyImage");
        assertEquals(0, images.list().length);
        // The photo count in the frame headers rises, which leads to savePhoto on the launcher
        // side.
        camera.pressPhotoButton();
        // The length is checked too, because the file can be listed before its bytes have been
        // written.
        TestSupport.waitUntil(() -> images.list().length == 1 && images.listFiles()[0].length() > 0);
        String name = images.list()[0];
        assertTrue(name, name.matches("IMG_\\d+\\.jpg"));
        assertEquals(640, decode(Files.readAllBytes(new File(images, name).toPath())).getWidth());
        // onCreate also creates the second folder that MeasureActivity saves into.
        assertTrue(new File(MeasureActivity.getStorageDir(activity), "3RAnytySavedPath").isDirectory());
    }

    @Test
    public void galleryShowsThePhotosAndOpensOneInTheMeasureScreen() throws Exception {
        MjpegActivity activity = startLiveView(0);
        byte[] photo = TestSupport.jpeg(320, 240);
        // The photo is written before the button press, because the list is read only when the
        // grid is shown.
        Files.write(new File(MeasureActivity.getStorageDir(activity), "3RAnytyImage/IMG_1.jpg").toPath(), photo);
        activity.findViewById(R.id.gallerybutton).performClick();
        GridView grid = activity.findViewById(R.id.gallerygrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // A gallery photo is read from its file and sent unchanged, so the bytes match exactly.
        // Capture, by contrast, sends re-encoded bytes.
        assertArrayEquals(photo, nextStarted(activity, MeasureActivity.class).getByteArrayExtra("bitmap"));
    }

    @Test
    public void settingsGetThePageAndTheirResultGoesIntoThePreferences() throws Exception {
        MjpegActivity activity = startLiveView(1);
        SharedPreferences prefs = activity.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
        // Set before the click, because openSettings copies these preferences into the request.
        prefs.edit().putString("string_unit", "inch").putInt("int_font_size", 36).apply();
        activity.findViewById(R.id.settingbutton).performClick();
        // The page is fetched on a worker thread, so the test waits until a screen has been
        // started.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent request = nextStarted(activity, SettingNewActivity.class);
        // Only the device 1 page contains "var cameraList".
        assertTrue(request.getStringExtra("SettingContent").contains("var cameraList"));
        assertEquals(1, request.getIntExtra("int_connected_device", 0));

        SettingNewActivity settings = Robolectric.buildActivity(SettingNewActivity.class, request).setup().get();
        assertEquals("inch", settings.unit);
        assertEquals(36, settings.fontSize);
        settings.unit = "um";
        settings.color = Color.GREEN;
        TestSupport.clickBack(settings, R.id.settingnewActivitybar);
        // The result goes back against the original request, so request code 1000 applies. The
        // settings' own result intent is fed to onActivityResult.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals("um", prefs.getString("string_unit", null));
        assertEquals(Color.GREEN, prefs.getInt("int_color", 0));
        // 36 was set only before settings opened, so the result carried the value through
        // unchanged.
        assertEquals(36, prefs.getInt("int_font_size", 0));
    }

    @Test
    public void calibrationLengthButtonOpensItsScreen() throws Exception {
        MjpegActivity activity = startLiveView(0);
        activity.findViewById(R.id.calibrationbutton).performClick();
        nextStarted(activity, CalibrationActivity.class);
    }

    @Test
    public void internetScreenShowsTheCameraPage() {
        InternetActivity activity = Robolectric.buildActivity(InternetActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.internetwebview);
        assertEquals("http://" + MjpegActivity.CAMERA_HOST + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void gallerySelectionTogglesItems() throws Exception {
        MjpegActivity activity = startLiveView(0);
        // A separate adapter, not the one behind the launcher's grid, so the launcher's state is
        // untouched.
        PhotoGridAdapter adapter = new PhotoGridAdapter(activity, ImageLoader.getInstance());
        ArrayList<PhotoItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new PhotoItem());
        }
        adapter.setItems(items);
        // A null convertView makes the adapter build a new cell.
        View view = adapter.getView(1, null, null);
        assertEquals(View.GONE, view.findViewById(R.id.imgQueueMultiSelected).getVisibility());
        adapter.setSelectionMode(true);
        // The grid hands the cell back for reuse: its mark shows the new mode.
        assertSame(view, adapter.getView(1, view, null));
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgQueueMultiSelected).getVisibility());
        // Toggling the same position twice selects the item and then clears it.
        adapter.toggleSelection(view, 1);
        assertEquals(1, adapter.getSelectedItems().size());
        assertTrue(view.findViewById(R.id.imgQueueMultiSelected).isSelected());
        adapter.toggleSelection(view, 1);
        assertEquals(0, adapter.getSelectedItems().size());
    }

    private static byte[] part(byte[] jpeg, String headers) {
        // One part of the stream: boundary line, content type, any extra headers, a blank line,
        // the JPEG and CRLF. No closing boundary is written, so the stream simply ends after the
        // last part.
        String header = "--boundary\r\nContent-Type: image/jpeg\r\n" + headers + "\r\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        bytes.writeBytes(jpeg);
        bytes.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        return bytes.toByteArray();
    }

    @Test
    public void readerTakesFramesWithAndWithoutContentLength() throws Exception {
        byte[] large = TestSupport.jpeg(320, 240), small = TestSupport.jpeg(160, 120);
        for (boolean withLength : new boolean[] {true, false}) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Without a length, the first part's longer header must not cut into the next frame.
            stream.writeBytes(part(large, withLength ? "Content-Length: " + large.length + "\r\n"
                    : "X-Padding: 0123456789012345678901234567890123456789\r\n"));
            stream.writeBytes(part(small, withLength ? "Content-Length: " + small.length + "\r\n" : ""));
            MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
            assertEquals(320, in.readBitmap().getWidth());
            assertEquals(160, in.readBitmap().getWidth());
            // After the second part the input is exhausted, so the reader returns null.
            assertNull(in.readBitmap());
        }
    }
}
