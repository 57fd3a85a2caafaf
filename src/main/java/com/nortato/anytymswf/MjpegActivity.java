/*
 * Runs the launcher's live view. onCreate makes the storage folders, sets up the gallery grid and
 * buttons, and starts a background thread. That thread probes the camera's two known settings
 * pages to learn which device answers and posts the result to the status line on the UI thread. It
 * then decodes the port-8899 MJPEG stream frame by frame into the image view. The last frame
 * shown, frameOnScreen, is read by the capture button and by the photo callback on the stream
 * reader. The settings buttons fetch the page again on a worker thread, and the result of request
 * 1000 is written to shared preferences.
 */
package com.nortato.anytymswf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher: the live view of the Wi-Fi camera's MJPEG stream, with capture, gallery, settings
 * and calibration length buttons.
 */
public class MjpegActivity extends Activity {

    /** The camera's address: the system property camera.host, 10.10.1.1 when it is not set. */
    public static final String CAMERA_HOST = System.getProperty("camera.host", "10.10.1.1");

    /**
     * One client serves the probe, the stream and the later settings fetches.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Set on the stream thread and cancelled from onDestroy on the UI thread. Cancelling makes
     * execute or the body read throw an IOException, which ends runLiveView.
     */
    private volatile Call streamCall;
    /**
     * Cleared by onDestroy. runLiveView checks it once after the probe and then before each frame.
     */
    private volatile boolean streaming;

    /** 1 or 2 by the settings page the camera serves, 0 while none answers. */
    public int connectedDevice = 0;
    public volatile Bitmap frameOnScreen;
    /**
     * Only changed on the UI thread, in showFrame. The tests poll it to know that a frame has
     * arrived.
     */
    public int framesShown = 0;

    private ImageView mjpegView;
    private TextView statusText;
    private GridView galleryGrid;
    private PhotoGridAdapter galleryAdapter;
    private File imageDir;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_mjpeg);

        // Other screens and the tests open this same preferences name to share the drawing values.
        prefs = getSharedPreferences("HiviewPlus3Preferences", MODE_PRIVATE);
        // MeasureActivity saves into these folders and expects them to exist.
        String storageDir = MeasureActivity.getStorageDir(this);
        imageDir = new File(storageDir, "3RAnytyImage");
        imageDir.mkdirs();
        new File(storageDir, "3RAnytySavedPath").mkdirs();

        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton that outlives this activity, so it is configured
        // only on the first creation.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        mjpegView = findViewById(R.id.mjpegview);
        statusText = findViewById(R.id.statustext);
        galleryGrid = findViewById(R.id.gallerygrid);
        galleryAdapter = new PhotoGridAdapter(this, imageLoader);
        galleryGrid.setAdapter(galleryAdapter);
        galleryGrid.setOnItemClickListener((parent, view, position, id) -> {
            File photo = new File(galleryAdapter.getItem(position).path);
            // The array is sized from the file length. readFully either fills it or throws
            // EOFException, which is an IOException, so a short read opens nothing.
            byte[] jpeg = new byte[(int) photo.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(photo))) {
                in.readFully(jpeg);
                openMeasure(jpeg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.capturebutton).setOnClickListener(v -> {
            // Before the first frame has arrived, frameOnScreen is null and capture does nothing.
            if (frameOnScreen != null) {
                openMeasure(toJpeg(frameOnScreen));
            }
        });
        // Each press flips the grid: hidden to shown rebuilds the photo list, and shown to hidden
        // only hides it.
        findViewById(R.id.gallerybutton).setOnClickListener(v -> showGallery(galleryGrid.getVisibility() != View.VISIBLE));
        findViewById(R.id.settingbutton).setOnClickListener(v -> readSettingsPage(false));
        findViewById(R.id.previewbutton).setOnClickListener(v -> readSettingsPage(true));
        findViewById(R.id.calibrationbutton).setOnClickListener(v ->
                startActivity(new Intent(this, CalibrationActivity.class)));

        // The first status shows "Device: 0" until the probe posts its result.
        showStatus();
        streaming = true;
        // Network calls are not allowed on the main thread, so the probe and the stream run on
        // their own thread.
        new Thread(this::runLiveView).start();
    }

    @Override
    protected void onDestroy() {
        streaming = false;
        if (streamCall != null) {
            streamCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Any device number other than 1 or 2, including 0, gives null. fetch turns null into null
     * without sending a request.
     */
    static String settingsPageUrl(int device) {
        if (device == 1) {
            return "http://" + CAMERA_HOST + "/wizardvideo.asp";
        } else if (device == 2) {
            return "http://" + CAMERA_HOST + "/get_camera_params.cgi?loginuse=admin&loginpas=admin";
        }
        return null;
    }

    /** The body of a GET with the camera's login, or null when the camera does not answer it. */
    String fetch(String url) {
        if (url == null) {
            return null;
        }
        try (Response response = client.newCall(request(url)).execute()) {
            // A non-2xx status gives null as well. Try-with-resources closes the response after
            // its whole body has been read into the string.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            // A refused or unreachable connection also gives null, so callers cannot tell a failed
            // request from a page that does not exist.
            return null;
        }
    }

    private Request request(String url) {
        return new Request.Builder()
                .addHeader("Authorization", Credentials.basic("admin", "admin"))
                .url(url)
                .get()
                .build();
    }

    /** Tells the device by the settings page it serves, then shows the stream until the screen goes. */
    private void runLiveView() {
        // The device 1 page is tried first, and the device 2 page only if that fails. If neither
        // answers, found stays 0 and no stream is opened.
        String page = fetch(settingsPageUrl(1));
        int device = page != null ? 1 : 0;
        if (page == null) {
            page = fetch(settingsPageUrl(2));
            device = page != null ? 2 : 0;
        }
        final int found = device;
        // connectedDevice and the status view are changed only on the UI thread.
        runOnUiThread(() -> {
            connectedDevice = found;
            showStatus();
        });
        // streaming is already false here when onDestroy ran during the probe.
        if (found == 0 || !streaming) {
            return;
        }
        // The call is stored before execute so that onDestroy can cancel it while it blocks.
        streamCall = client.newCall(request("http://" + CAMERA_HOST + ":8899/?action=stream"));
        try (Response response = streamCall.execute()) {
            MjpegInputStream in = new MjpegInputStream(response.body().byteStream());
            if (found == 2) {
                // Device 2 counts the photos taken with its button in every frame header.
                Matcher m = Pattern.compile("var photo_cnt=(\\d+);").matcher(page);
                // The count on the page at probe time, for example 7 from "var photo_cnt=7;", is
                // handed to the reader. It falls back to 0 when the page does not contain it.
                in.setPhotoState(0, m.find() ? Integer.parseInt(m.group(1)) : 0, found);
                in.setPhotoCountListener(this::savePhoto);
            }
            while (streaming) {
                Bitmap frame = in.readBitmap();
                // The reader returns null at the end of the stream, which stops the loop without
                // an exception.
                if (frame == null) {
                    break;
                }
                // Each loop pass captures its own frame variable, so the posted task shows the
                // frame it was given.
                runOnUiThread(() -> showFrame(frame));
            }
        } catch (IOException e) {
            // the stream ended or the screen closed it
        }
    }

    private void showFrame(Bitmap frame) {
        frameOnScreen = frame;
        framesShown++;
        mjpegView.setImageBitmap(frame);
    }

    private void showStatus() {
        String ssid = WifiUtils.getConnectedSsid(this);
        // Example: "Wi-Fi: \"CAMERA\"   Device: 1". When there is no SSID the text reads "not
        // connected".
        statusText.setText("Wi-Fi: " + (ssid != null ? ssid : "not connected") + "   Device: " + connectedDevice);
    }

    /** The camera's photo button was pressed: the frame on screen goes into 3RAnytyImage. */
    private void savePhoto() {
        // A local copy means the null check and the compress work on the same frame even if the UI
        // thread replaces the field meanwhile.
        Bitmap frame = frameOnScreen;
        if (frame == null) {
            return;
        }
        byte[] jpeg = toJpeg(frame);
        // The file is named "IMG_" plus the current milliseconds with ".jpg". The gallery lists it
        // through its ".jpg" filter.
        try (FileOutputStream out = new FileOutputStream(new File(imageDir, "IMG_" + System.currentTimeMillis() + ".jpg"))) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] toJpeg(Bitmap frame) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The frame is encoded again at quality 90, so the saved or sent bytes are not the bytes
        // the camera streamed.
        frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private void openMeasure(byte[] jpeg) {
        Intent intent = new Intent(this, MeasureActivity.class);
        intent.putExtra("bitmap", jpeg);
        startActivity(intent);
    }

    private void showGallery(boolean shown) {
        if (shown) {
            ArrayList<PhotoItem> items = new ArrayList<>();
            // The endsWith check is case-sensitive, so ".JPG" files are left out. listFiles gives
            // null when the folder is missing or unreadable.
            File[] files = imageDir.listFiles((dir, name) -> name.endsWith(".jpg"));
            if (files != null) {
                // File sorts by path name. IMG_ names whose millisecond parts have the same number
                // of digits therefore come out oldest first.
                Arrays.sort(files);
                for (File file : files) {
                    PhotoItem item = new PhotoItem();
                    item.path = file.getAbsolutePath();
                    items.add(item);
                }
            }
            galleryAdapter.setItems(items);
        }
        galleryGrid.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** The page is read again, so the settings show what the camera holds now. */
    private void readSettingsPage(boolean preview) {
        new Thread(() -> {
            // With connectedDevice 0 no request is made, and the next screen receives null
            // content.
            String content = fetch(settingsPageUrl(connectedDevice));
            runOnUiThread(() -> {
                if (preview) {
                    openPreview(content);
                } else {
                    openSettings(content);
                }
            });
        }).start();
    }

    /** SettingActivity in preview mode stores the drawing values itself: its result is not read. */
    private void openPreview(String content) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("WiFiORIMAGE", true);
        intent.putExtra("SettingContent", content);
        intent.putExtra("int_connected_device", connectedDevice);
        // onActivityResult handles only code 1000, so the result of this request is ignored.
        startActivityForResult(intent, 1001);
    }

    private void openSettings(String content) {
        Intent intent = new Intent(this, SettingNewActivity.class);
        intent.putExtra("SettingContent", content);
        intent.putExtra("int_connected_device", connectedDevice);
        intent.putExtra("string_unit", prefs.getString("string_unit", "mm"));
        intent.putExtra("int_decimal", prefs.getInt("int_decimal", 2));
        intent.putExtra("int_color", prefs.getInt("int_color", Color.RED));
        intent.putExtra("int_line_size", prefs.getInt("int_line_size", 2));
        intent.putExtra("int_font_size", prefs.getInt("int_font_size", 24));
        startActivityForResult(intent, 1000);
    }

    /** The drawing values chosen in the settings go into the preferences that MeasureActivity reads. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back without a result, or a cancelled screen, leaves the preferences as they were.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            // A missing "string_unit" extra gives null, and putString with null removes the key,
            // so the next openSettings falls back to "mm".
            prefs.edit()
                    .putString("string_unit", data.getStringExtra("string_unit"))
                    .putInt("int_decimal", data.getIntExtra("int_decimal", 2))
                    .putInt("int_color", data.getIntExtra("int_color", Color.RED))
                    .putInt("int_line_size", data.getIntExtra("int_line_size", 2))
                    .putInt("int_font_size", data.getIntExtra("int_font_size", 24))
                    .apply();
        }
    }
}
