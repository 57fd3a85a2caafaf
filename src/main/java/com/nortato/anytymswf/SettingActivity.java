/*
 * Shows and stores measurement display preferences and, when a camera preview is connected, reads
 * that camera's settings page and sends control requests to it. onCreate parses the settings text
 * passed in the launching intent with parseSettings, which uses findValue to pick lines. It then
 * loads the saved unit, decimal, color, line size and font size preferences into the widgets and
 * installs listeners that write each user change back to the shared preferences. The options menu
 * routes to resetSettings, which restores preference defaults and starts a DeviceCommandTask, to
 * restoreRecovery, which copies two storage folders on a worker thread, and to openInternet. A
 * progress dialog opened with showProgress(true) is closed later through refreshRunnable or by the
 * copy thread.
 */
package com.nortato.anytymswf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Activity holding the parsed device settings, the current preference values and the request
 * parameters that DeviceCommandTask reads straight from its fields.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Device type read from the launching intent; parseSettings treats 1 and 2 as two different
     * page formats and fills nothing for any other value.
     */
    private int connectedDevice = 0;
    /**
     * Assigned in onCreate; resetSettings and every listener write through it, so none of them may
     * run before onCreate sets it.
     */
    SharedPreferences preferences = null;

    private RadioButton resolutionRadio1 = null;
    private RadioButton resolutionRadio2 = null;
    private RadioButton resolutionRadio3 = null;
    private RadioButton resolutionRadio4 = null;
    private RadioButton resolutionRadio5 = null;
    private RadioButton resolutionRadio6 = null;
    private RadioButton fpsRadio1 = null;
    private RadioButton fpsRadio2 = null;
    private RadioButton fpsRadio3 = null;
    private RadioButton fpsRadio4 = null;
    private RadioButton fpsRadio5 = null;
    private RadioButton fpsRadio6 = null;
    private RadioButton decimalRadio1 = null;
    private RadioButton colorRadio1 = null;

    private RadioButton unitRadioMm = null;

    /**
     * True when the intent extra "WiFiORIMAGE" is set. It decides which activity the back button
     * targets, whether the resolution and frame sections show, and whether restoreRecovery
     * proceeds.
     */
    public boolean wifiMode = false;
    /**
     * Unit text as stored under "string_unit"; onCreate recognises "um", "mm", "mil" and "inch",
     * and the defaults here match what resetSettings restores.
     */
    public String unit = "mm";
    public int decimalPlaces = 2;
    public int color = Color.RED;
    public int fontSize = 24;
    public int lineSize = 2;

    /**
     * Selects the URL DeviceCommandTask builds: 1 changes resolution, 2 changes frame rate, and 4
     * sends the two parameter commands.
     */
    public int requestType = 0;
    /**
     * When true, DeviceCommandTask sends two parameter requests instead of a single one, then
     * clears it.
     */
    public boolean sendPending = false;

    private ProgressDialog progressDialog;
    /**
     * Delay in milliseconds (8000) before refreshRunnable dismisses the progress dialog after a
     * request finishes, fails, or after resetSettings starts one.
     */
    int delayMillis = 8000;
    /**
     * Image size handed back to the preview activity; in preview mode onCreate overwrites both
     * with the width and height parsed from the settings page.
     */
    public int imageWidth = 640;
    public int imageHeight = 480;

    /**
     * Filled by parseSettings; resetSettings reads the brightness and contrast ids and defaults
     * from it.
     */
    public DeviceSettings settings = new DeviceSettings();
    /**
     * Query values for the resolution command (type 1) and the frame command (type 2).
     */
    private String videoIdx;
    private String videoFrame;
    /**
     * Id and value pairs sent as the two requests of a parameter command; resetSettings fills them
     * before starting the task.
     */
    private String firstParamId;
    private String firstParamValue;
    private String secondParamId;
    private String secondParamValue;

    private Spinner lineSizeSpinner;
    private Spinner fontSizeSpinner;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper.
     */
    final Handler handler = new Handler();
    /**
     * Background task that builds a camera request from the activity fields and enqueues it on
     * OkHttp; the URL string passed to execute is not read. doInBackground returns right after
     * enqueueing, so results arrive only through the callbacks, each of which schedules
     * refreshRunnable to close the progress dialog after delayMillis.
     */
    @SuppressLint("StaticFieldLeak")
    public class DeviceCommandTask extends AsyncTask<String, Void, CommandResult> {

        @Override
        protected CommandResult doInBackground(String... params) {
            // Stays null for any requestType other than 1 or 2, unless sendPending routes to the
            // two-request path.
            String sendCommand = null;
            if (requestType == 1) {
                // Resolution change: video_idx selects the list entry, and the frame value is
                // fixed at 30 in both the frame and frame_sel parameters.
                sendCommand = "http://" + MjpegActivity.CAMERA_HOST + "/apply.cgi?submit_button=wizardvideo&video_idx=" + videoIdx + "&video_frame=" + 30 + "&action=video_idx&video_idx_sel=" + videoIdx + "&video_frame_sel=" + 30;
            }
            else if (requestType == 2) {
                // Frame change: video_idx is left empty in the first parameter and given only in
                // video_idx_sel.
                sendCommand = "http://" + MjpegActivity.CAMERA_HOST + "/apply.cgi?submit_button=wizardvideo&video_idx=&video_frame=" + videoFrame + "&action=video_frame&video_idx_sel=" + videoIdx + "&video_frame_sel=" + videoFrame;
            }
            else if (requestType == 4) {
                // Type 4 forces the two-request path even when the caller left sendPending false.
                sendPending = true;
            }

            if (sendPending) {
                // Two passes: pass 0 sends firstParamId with firstParamValue and pass 1 sends
                // secondParamId with secondParamValue, both to port 8899 in group 01. Both calls
                // are enqueued without waiting, so they may complete in either order.
                for (int i = 0;i < 2;i++) {
                    if (i == 0) {
                        sendCommand = "http://" + MjpegActivity.CAMERA_HOST + ":8899/?action=command&dest=0&plugin=0&id=" + firstParamId + "&group=01&value=" + firstParamValue;
                    }
                    else if (i == 1) {
                        sendCommand = "http://" + MjpegActivity.CAMERA_HOST + ":8899/?action=command&dest=0&plugin=0&id=" + secondParamId + "&group=01&value=" + secondParamValue;
                    }
                    // Builds a basic Authorization header value from a fixed user name and
                    // password; every request carries it.
                    String credentials = Credentials.basic("admin", "admin");

                    Request.Builder builder = new Request.Builder();
                    builder.addHeader("Authorization", credentials);
                    builder.url(sendCommand);
                    builder.get();
                    Request request = builder.build();

                    OkHttpClient client = new OkHttpClient();
                    // Each of the two callbacks schedules refreshRunnable, so a dismissal is
                    // posted once per request whether it succeeds or fails.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            handler.postDelayed(refreshRunnable, delayMillis);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Closing the response releases its connection; the body is never
                            // read.
                            response.close();
                            handler.postDelayed(refreshRunnable, delayMillis);
                        }
                    });

                }

                // Cleared once both calls are enqueued, not when they complete.
                sendPending = false;
            }
            else {
                // Single-request path for types 1 and 2, with the same header and the same
                // callbacks as the two-request path.
                String credentials = Credentials.basic("admin", "admin");

                Request.Builder builder = new Request.Builder();
                builder.addHeader("Authorization", credentials);
                builder.url(sendCommand);
                builder.get();
                Request request = builder.build();

                OkHttpClient client = new OkHttpClient();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.postDelayed(refreshRunnable, delayMillis);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        handler.postDelayed(refreshRunnable, delayMillis);
                    }
                });
            }
            // No result is produced; onPostExecute receives null and does nothing with it.
            return null;
        }

        @Override
        protected void onPostExecute(CommandResult result) {

        }
    }

    /**
     * Runs on the handler's thread after delayMillis and forwards to the UI thread to dismiss the
     * dialog opened by showProgress(true).
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });
        }
    };

    // Reads the device's settings page; its format depends on the connected device type.
    private void parseSettings(int requestType, String settings) {
        // Both lists are cleared first so a second parse does not append to earlier entries; for a
        // requestType other than 1 or 2 they stay empty and every other field keeps its value.
        this.settings.resolutions.clear();
        this.settings.fpsList.clear();

        String param = "";
        // Type 1 page: quoted JavaScript variables plus a bracketed list of control objects, each
        // object spread over several lines.
        if (requestType == 1) {
            param = findValue("var cameraList", settings);
            // Takes the text between the first and last double quote of the matching line; the
            // camera list itself is '#'-separated, one entry per resolution.
            String strCameraList = param.substring(param.indexOf("\"") + 1, param.lastIndexOf("\""));
            String[] strings = strCameraList.split("#");
            this.settings.resolutions.addAll(Arrays.asList(strings));
            param = findValue("var video_idx_save", settings);
            // Spaces are removed so that only the quotes delimit the value, e.g. var
            // video_idx_save = "2"; becomes var video_idx_save="2"; and yields "2".
            param = param.replace(" ", "");
            String strVideoIdx = param.substring(param.indexOf("\"") + 1, param.lastIndexOf("\""));
            int nVideoIdx = Integer.parseInt(strVideoIdx);
            // The saved index picks a camera list entry whose comma fields 2 and 3 are width and
            // height; an entry with 640 and 480 in those places sets the size to 640x480. An index
            // beyond the list throws.
            strings = this.settings.resolutions.get(nVideoIdx).split(",");
            this.settings.width = Integer.parseInt(strings[2]);
            this.settings.height = Integer.parseInt(strings[3]);

            // Type 1 offers every rate from 1 to 30, stored as the strings "1" to "30".
            for (int i = 1;i < 31;i++) {
                this.settings.fpsList.add(Integer.toString(i));
            }

            param = findValue("var video_frame_save", settings);
            param = param.replace(" ", "");
            String strVideoFrame = param.substring(param.indexOf("\"") + 1, param.lastIndexOf("\""));
            int nVideoFrame = Integer.parseInt(strVideoFrame);
            // The saved frame value is 1-based: a saved 15 reads fpsList index 14, which is "15",
            // so fps becomes 15. A saved 0 or a value above 30 throws.
            this.settings.fps = Integer.parseInt(this.settings.fpsList.get(nVideoFrame - 1));

            // Takes the text between the first '[' and the first ']', dropping one extra character
            // on each side; for "[ {x}, {y} ]" this gives "{x}, {y}".
            String s = settings.substring(settings.indexOf("[") + 2, settings.indexOf("]") - 1);
            ArrayList<String> list = new ArrayList();
            while (true) {
                // Splits the control list at each "}," and also skips the one character after the
                // comma: from "{x}, {y}" the loop stores "{x}" and continues with "{y}", which the
                // statement after the loop adds as the last item.
                int m = s.indexOf("},");
                if (m == -1)
                    break;
                String s1 = s.substring(0, m + 1);
                list.add(s1);
                s = s.substring(m + 3);
            }
            list.add(s);

            int count = list.size();
            // Each item is matched by the first control name it contains, tested in the order
            // Brightness, Contrast, Saturation, Hue, Gamma, White Balance Temperature, Sharpness;
            // an item matching none is ignored.
            for (int i = 0;i < count;i++) {
                String item = list.get(i);
                if (item.contains("Brightness")){
                    // Every field is read the same way: find the item's first line containing the
                    // key, drop spaces, take the part after the first colon and keep the text from
                    // its second character up to its last quote. For the line "id": "12", this
                    // gives "12" and the id 12.
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.brightnessId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.brightnessMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.brightnessMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.brightnessDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.brightnessValue = Integer.parseInt(tmp1);
                }
                else if (item.contains("Contrast")) {
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.contrastId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.contrastMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.contrastMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.contrastDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.contrastValue = Integer.parseInt(tmp1);
                }
                else if (item.contains("Saturation")) {
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.saturationId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.saturationMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.saturationMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.saturationDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.saturationValue = Integer.parseInt(tmp1);
                }
                else if (item.contains("Hue")) {
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.hueId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.hueMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.hueMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.hueDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.hueValue = Integer.parseInt(tmp1);
                }
                else if (item.contains("Gamma")) {
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.gammaId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.gammaMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.gammaMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.gammaDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.gammaValue = Integer.parseInt(tmp1);
                }
                else if (item.contains("White Balance Temperature") && !item.contains("Auto")) {
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.whiteBalanceId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.whiteBalanceMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.whiteBalanceMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.whiteBalanceDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.whiteBalanceValue = Integer.parseInt(tmp1);
                }
                else if (item.contains("Sharpness")) {
                    String tmp = findValue("id", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    String tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.sharpnessId = Integer.parseInt(tmp1);
                    tmp = findValue("min", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.sharpnessMin = Integer.parseInt(tmp1);
                    tmp = findValue("max", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.sharpnessMax = Integer.parseInt(tmp1);
                    tmp = findValue("default_v", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.sharpnessDefault = Integer.parseInt(tmp1);
                    tmp = findValue("value", item);
                    tmp = tmp.replace(" ", "");
                    tmp = tmp.split(":")[1];
                    tmp1 = tmp.substring(1, tmp.lastIndexOf("\""));
                    this.settings.sharpnessValue = Integer.parseInt(tmp1);
                }
            }
        }
        else if (requestType == 2) {
            // Type 2 offers the rates 30, 25, 20, 15, 10 and 5, in that order.
            for (int i = 30; i > 0; i = i - 5) {
                this.settings.fpsList.add(Integer.toString(i));
            }

            BufferedReader br = null;
            // The page is read line by line; each line is tested against the variable names below
            // in order, and only the first matching branch runs.
            InputStream in = new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8));
            try {
                br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each resolution array element line adds its quoted text, with spaces
                    // removed, to the resolution list.
                    if (line.contains("var resolution[")) {
                        line = line.replace(" ", "");
                        int nStartPos = line.indexOf("\"");
                        int nEndPos = line.lastIndexOf("\"");
                        line = line.substring(nStartPos + 1, nEndPos);
                        this.settings.resolutions.add(line);
                    }
                    else if (line.contains("var resolution=")) {
                        line = line.replace(" ", "");
                        int nStartPos = line.indexOf("\"");
                        int nEndPos = line.lastIndexOf("\"");
                        line = line.substring(nStartPos + 1, nEndPos);
                        String[] strings = line.split("x");
                        this.settings.width = Integer.parseInt(strings[0]);
                        this.settings.height = Integer.parseInt(strings[1]);
                    }
                    else if (line.contains("var vbright")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vbright=")) {
                            this.settings.brightnessValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vbright_def=")) {
                            this.settings.brightnessDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vbright_min=")) {
                            this.settings.brightnessMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vbright_max=")) {
                            this.settings.brightnessMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vcontrast")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vcontrast=")) {
                            this.settings.contrastValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vcontrast_def=")) {
                            this.settings.contrastDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vcontrast_min=")) {
                            this.settings.contrastMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vcontrast_max=")) {
                            this.settings.contrastMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vhue")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vhue=")) {
                            this.settings.hueValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vhue_def=")) {
                            this.settings.hueDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vhue_min=")) {
                            this.settings.hueMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vhue_max=")) {
                            this.settings.hueMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vsaturation")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vsaturation=")) {
                            this.settings.saturationValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vsaturation_def=")) {
                            this.settings.saturationDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vsaturation_min=")) {
                            this.settings.saturationMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vsaturation_max=")) {
                            this.settings.saturationMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vsharpness")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vsharpness=")) {
                            this.settings.sharpnessValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vsharpness_def=")) {
                            this.settings.sharpnessDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vsharpness_min=")) {
                            this.settings.sharpnessMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vsharpness_max=")) {
                            this.settings.sharpnessMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vgamma")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vgamma=")) {
                            this.settings.gammaValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vgamma_def=")) {
                            this.settings.gammaDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vgamma_min=")) {
                            this.settings.gammaMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vgamma_max=")) {
                            this.settings.gammaMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vwb")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vwb=")) {
                            this.settings.whiteBalanceValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vwb_def=")) {
                            this.settings.whiteBalanceDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vwb_min=")) {
                            this.settings.whiteBalanceMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vwb_max=")) {
                            this.settings.whiteBalanceMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var vexposure")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        String value = line.substring(nStartPos, nEndPos);
                        if (line.contains("var vexposure=")) {
                            this.settings.exposureValue = Integer.parseInt(value);
                        }
                        else if (line.contains("var vexposure_def=")) {
                            this.settings.exposureDefault = Integer.parseInt(value);
                        }
                        else if (line.contains("var vexposure_min=")) {
                            this.settings.exposureMin = Integer.parseInt(value);
                        }
                        else if (line.contains("var vexposure_max=")) {
                            this.settings.exposureMax = Integer.parseInt(value);
                        }
                    }
                    else if (line.contains("var photo_cnt=")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        line = line.substring(nStartPos, nEndPos);
                    }
                    else if (line.contains("var enc_framerate=")) {
                        int nStartPos = line.indexOf("=") + 1;
                        int nEndPos = line.lastIndexOf(";");
                        line = line.substring(nStartPos, nEndPos);
                        this.settings.fps = Integer.parseInt(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * show(true) opens a new indeterminate dialog and keeps it in progressDialog; show(false)
     * dismisses whichever dialog that field holds, on the UI thread, so it needs an earlier
     * show(true).
     */
    private void showProgress(boolean show) {
        if(show) {
            // Each call replaces the field, so a later show(false) reaches only the most recently
            // opened dialog.
            progressDialog = ProgressDialog.show(this, "Processing", "Please wait...", true);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    // Returns the first line of source that contains subString, or null if there is none.
    private String findValue(String subString, String source) {
        BufferedReader br = null;
        // readLine returns null at the end of the text, so when no line matches, the method
        // returns null.
        String line = "";
        InputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
        try {
            br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The substring may match anywhere in a line, not only at the start of a key.
            while ((line = br.readLine()) != null) {
                if (line.contains(subString)) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Copies the file byte for byte in 5 KB chunks, replacing any existing target rather than
     * appending to it.
     */
    public void copyFile(File oldLocation, File newLocation) throws IOException {

        // Closes both files also when a read or write fails.
        try (BufferedInputStream reader = new BufferedInputStream( new FileInputStream(oldLocation) );
             BufferedOutputStream  writer = new BufferedOutputStream( new FileOutputStream(newLocation, false))) {
            byte[]  buff = new byte[5 * 1024];
            int len;
            while (( len = reader.read(buff)) != -1) {
                writer.write(buff, 0, len);
            }
            // Flushes the buffered tail before try-with-resources closes both streams.
            writer.flush();
        }
    }
    /**
     * Creates the target directory tree if needed, copies each plain file and recurses into each
     * subdirectory, so the whole tree is mirrored; an IOException from any file stops the copy and
     * propagates to the caller.
     */
    public void copyDirectory(String oldLocation, String newLocation) throws IOException {

        File directory = new File(newLocation);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File[] files = new File(oldLocation).listFiles();
        for ( int x = 0; x < files.length ; x++) {
            if (files[x].isFile()) {
                copyFile(files[x], new File(new File(newLocation).getAbsolutePath() + File.separator + files[x].getName()));
            }
            if (files[x].isDirectory()) {
                copyDirectory(oldLocation + "/" + files[x].getName(), newLocation + "/" + files[x].getName());
            }
        }
    }

    /**
     * Resets the five display preferences to their defaults, updates the widgets to match, then
     * opens the progress dialog and sends the brightness and contrast default values to the
     * camera. Needs onCreate to have run first, since it uses the preferences and widget fields.
     */
    public void resetSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        unit = "mm";
        editor.putString("string_unit", unit);
        decimalPlaces = 2;
        editor.putInt("int_decimal", decimalPlaces);
        color = Color.RED;
        editor.putInt("int_color", color);
        fontSize = 24;
        editor.putInt("int_font_size", fontSize);
        lineSize = 2;
        editor.putInt("int_line_size", lineSize);
        editor.apply();
        // The isPressed checks in the radio listeners ignore these programmatic changes, so the
        // values written above are not written again.
        unitRadioMm.setChecked(true);
        decimalRadio1.setChecked(true);
        colorRadio1.setChecked(true);
        // Positions index the spinner lists: position 1 of 1..5 is line size 2 and position 3 of
        // 13, 14, 18, 24, 36 is font size 24, matching the values just stored. A changed selection
        // reaches the spinner listeners, which store the same values again.
        lineSizeSpinner.setSelection(1, true);
        fontSizeSpinner.setSelection(3, true);
        // The dialog is opened before the task starts, so the dismissals posted by its callbacks
        // always find a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
        // requestType 4 and sendPending together make the task send both parameter commands:
        // brightness and contrast back to the defaults that the device's page gave.
        firstParamId = String.valueOf(settings.brightnessId);
        firstParamValue = String.valueOf(settings.brightnessDefault);
        secondParamId = String.valueOf(settings.contrastId);
        secondParamValue = String.valueOf(settings.contrastDefault);
        requestType = 4;
        sendPending = true;
        // The URL argument is ignored by the task; requestType and the four param fields set above
        // decide what is sent.
        new DeviceCommandTask().execute("http://" + MjpegActivity.CAMERA_HOST + ":8899");
        // Also posts its own dismissal after delayMillis, so the dialog closes after 8 seconds
        // even when neither request calls back.
        handler.postDelayed(refreshRunnable, delayMillis);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this screen is shown, then sets a full-screen, landscape,
        // light-themed window before inflating the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_setting);

        final CustomToolBar toolBar = findViewById(R.id.settingActivitybar);
        setSupportActionBar(toolBar);

        toolBar.setToolBarTitle("SETTINGS");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);
        // The back icon returns RESULT_OK with an intent naming the screen to resume; only in
        // preview mode does it carry the parsed image width and height.
        toolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent;
                if (wifiMode) {
                    intent = new Intent(SettingActivity.this, MjpegActivity.class);
                    intent.putExtra("int_image_width", imageWidth);
                    intent.putExtra("int_image_height", imageHeight);
                }
                else
                    intent = new Intent(SettingActivity.this, MeasureActivity.class);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The six resolution and six frame radio buttons start hidden.
        resolutionRadio1 = findViewById(R.id.resolutionradio1);
        resolutionRadio1.setVisibility(View.INVISIBLE);
        resolutionRadio2 = findViewById(R.id.resolutionradio2);
        resolutionRadio2.setVisibility(View.INVISIBLE);
        resolutionRadio3 = findViewById(R.id.resolutionradio3);
        resolutionRadio3.setVisibility(View.INVISIBLE);
        resolutionRadio4 = findViewById(R.id.resolutionradio4);
        resolutionRadio4.setVisibility(View.INVISIBLE);
        resolutionRadio5 = findViewById(R.id.resolutionradio5);
        resolutionRadio5.setVisibility(View.INVISIBLE);
        resolutionRadio6 = findViewById(R.id.resolutionradio6);
        resolutionRadio6.setVisibility(View.INVISIBLE);

        fpsRadio1 = findViewById(R.id.fpsradio1);
        fpsRadio1.setVisibility(View.INVISIBLE);
        fpsRadio2 = findViewById(R.id.fpsradio2);
        fpsRadio2.setVisibility(View.INVISIBLE);
        fpsRadio3 = findViewById(R.id.fpsradio3);
        fpsRadio3.setVisibility(View.INVISIBLE);
        fpsRadio4 = findViewById(R.id.fpsradio4);
        fpsRadio4.setVisibility(View.INVISIBLE);
        fpsRadio5 = findViewById(R.id.fpsradio5);
        fpsRadio5.setVisibility(View.INVISIBLE);
        fpsRadio6 = findViewById(R.id.fpsradio6);
        fpsRadio6.setVisibility(View.INVISIBLE);

        // Only the mm, first decimal and first color buttons are kept in fields, because
        // resetSettings checks them later.
        RadioButton unitRadio1 = findViewById(R.id.unitradio1);
        unitRadioMm = findViewById(R.id.unitradio2);
        RadioButton unitRadio3 = findViewById(R.id.unitradio3);
        RadioButton unitRadio4 = findViewById(R.id.unitradio4);

        decimalRadio1 = findViewById(R.id.decimalradio1);
        RadioButton decimalRadio2 = findViewById(R.id.decimalradio2);
        RadioButton decimalRadio3 = findViewById(R.id.decimalradio3);
        RadioButton decimalRadio4 = findViewById(R.id.decimalradio4);

        colorRadio1 = findViewById(R.id.colorradio1);
        RadioButton colorRadio2 = findViewById(R.id.colorradio2);
        RadioButton colorRadio3 = findViewById(R.id.colorradio3);

        // Spinner lists hold Integer values; the listeners turn the selected item back into an int
        // through its string form.
        final List lineSizeList = new ArrayList<>();
        lineSizeList.add(1);
        lineSizeList.add(2);
        lineSizeList.add(3);
        lineSizeList.add(4);
        lineSizeList.add(5);

        lineSizeSpinner = findViewById(R.id.line_size_spinner);
        final ArrayAdapter lineSizeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lineSizeList);
        lineSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineSizeSpinner.setAdapter(lineSizeAdapter);
        lineSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection, including ones made in code, is saved under "int_line_size".
                lineSize = Integer.parseInt(String.valueOf(lineSizeAdapter.getItem(position)));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("int_line_size", lineSize);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final List fontSizeList = new ArrayList<>();
        fontSizeList.add(13);
        fontSizeList.add(14);
        fontSizeList.add(18);
        fontSizeList.add(24);
        fontSizeList.add(36);

        fontSizeSpinner = findViewById(R.id.font_size_spinner);
        final ArrayAdapter fontSizeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fontSizeList);
        fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSizeSpinner.setAdapter(fontSizeAdapter);
        fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection, including ones made in code, is saved under "int_font_size".
                fontSize = Integer.parseInt(String.valueOf(fontSizeAdapter.getItem(position)));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("int_font_size", fontSize);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The resolution and frame sections show only in preview mode.
        View resolutionLayout = findViewById(R.id.layout_resolution);
        View frameLayout = findViewById(R.id.layout_frame);

        Intent intent = getIntent();
        wifiMode = intent.getBooleanExtra("WiFiORIMAGE", false);
        if (wifiMode) {
            // The device type picks the parser format, the settings page text comes from the
            // intent, and the parsed size replaces the default 640x480.
            connectedDevice = intent.getIntExtra("int_connected_device", 0);
            String strSettings = intent.getStringExtra("SettingContent");
            parseSettings(connectedDevice, strSettings);
            imageWidth = settings.width;
            imageHeight = settings.height;
            resolutionLayout.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.VISIBLE);
        }
        else {
            resolutionLayout.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
        }

        // Preferences are loaded after the listeners are attached, but the setSelection calls
        // below run only after this assignment, so the spinner listeners can use it.
        preferences = getSharedPreferences("HiviewPlus3Preferences", MODE_PRIVATE);
        unit = preferences.getString("string_unit", "mm");

        // A stored unit outside the four known texts leaves no unit radio checked.
        if (unit.equals("um")) {
            unitRadio1.setChecked(true);
        }
        else if (unit.equals("mm")) {
            unitRadioMm.setChecked(true);
        }
        else if (unit.equals("mil")) {
            unitRadio3.setChecked(true);
        }
        else if (unit.equals("inch")) {
            unitRadio4.setChecked(true);
        }
        // Stored values other than 2 to 5 leave no decimal radio checked; the same holds for
        // colors other than red, green and blue below.
        decimalPlaces = preferences.getInt("int_decimal", 2);
        if (decimalPlaces == 2) {
            decimalRadio1.setChecked(true);
        }
        else if (decimalPlaces == 3) {
            decimalRadio2.setChecked(true);
        }
        else if (decimalPlaces == 4) {
            decimalRadio3.setChecked(true);
        }
        else if (decimalPlaces == 5) {
            decimalRadio4.setChecked(true);
        }
        color = preferences.getInt("int_color", Color.RED);
        if (color == Color.RED) {
            colorRadio1.setChecked(true);
        }
        else if (color == Color.GREEN) {
            colorRadio2.setChecked(true);
        }
        else if (color == Color.BLUE) {
            colorRadio3.setChecked(true);
        }
        lineSize = preferences.getInt("int_line_size", 2);
        // getPosition finds the stored value in the list by equality; a stored 3 gives position 2,
        // and a stored 24 in the font list gives position 3.
        int selectedLineSize = lineSizeAdapter.getPosition(lineSize);
        lineSizeSpinner.setSelection(selectedLineSize, true);
        fontSize = preferences.getInt("int_font_size", 24);
        int selectedFontSize = fontSizeAdapter.getPosition(fontSize);
        fontSizeSpinner.setSelection(selectedFontSize, true);

        RadioGroup radioGroup = findViewById(R.id.unitradiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton r = findViewById(checkedId);
                // Only a pressed button counts, so setChecked calls from onCreate and
                // resetSettings do not rewrite the preference.
                if (!r.isPressed()) return;

                // The button label itself is stored as the unit, so the labels must match the
                // texts onCreate compares against when restoring.
                unit = r.getText().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("string_unit", unit);
                editor.apply();
            }
        });

        radioGroup = findViewById(R.id.decimalradiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton r = findViewById(checkedId);
                if (!r.isPressed()) return;

                // Label "0.000" means 3 places, "0.0000" 4 and "0.00000" 5; any other label means
                // 2.
                String strDecimal = r.getText().toString();
                if (strDecimal.equals("0.000")) {
                    decimalPlaces = 3;
                }
                else if (strDecimal.equals("0.0000")) {
                    decimalPlaces = 4;
                }
                else if (strDecimal.equals("0.00000")) {
                    decimalPlaces = 5;
                }
                else {
                    decimalPlaces = 2;
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("int_decimal", decimalPlaces);
                editor.apply();
            }
        });

        radioGroup = findViewById(R.id.colorradiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton r = findViewById(checkedId);
                if (!r.isPressed()) return;

                // "Red" and "Green" map to their colors, and any other label maps to blue.
                String strColor = r.getText().toString();
                if (strColor.equals("Red")) {
                    color = Color.RED;
                }
                else if (strColor.equals("Green")) {
                    color = Color.GREEN;
                }
                else {
                    color = Color.BLUE;
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("int_color", color);
                editor.apply();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.settingmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches the three menu actions and still returns the superclass result for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_defualt:
                resetSettings();
                break;
            case R.id.action_restore:
                restoreRecovery();
                break;
            case R.id.action_internet:
                openInternet();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Absolute path of the app's external files directory; requireNonNull throws when that
     * directory is unavailable.
     */
    String getExternalFilesPath() {
        return Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
    }
    /**
     * Walks up from the app's external files directory until the path no longer contains
     * "/Android": from /storage/emulated/0/Android/data/app/files it steps through .../data/app,
     * .../data and .../Android, and stops at /storage/emulated/0.
     */
    String getStorageRootPath() {
        File parent = getExternalFilesDir(null);
        do {
            parent = Objects.requireNonNull(parent).getParentFile();
        }
        while (Objects.requireNonNull(parent).getAbsolutePath().contains("/Android"));
        return Objects.requireNonNull(parent).getAbsolutePath();
    }

    /**
     * Opens InternetActivity on top of this screen without waiting for a result.
     */
    public void openInternet() {
        Intent intent = new Intent(this, InternetActivity.class);
        startActivity(intent);
    }

    /**
     * Copies the image and saved-path folders from the storage root into the app's external files
     * directory on a worker thread, behind the progress dialog, and reports with a toast whether
     * every copy succeeded.
     */
    public void restoreRecovery() {
        if (!wifiMode) {
            Toast.makeText(this, "Please switch to preview mode and try again.", Toast.LENGTH_LONG).show();
            return;
        }

        // Continues only above Android 10 (API 29); on 10 or lower it shows a toast and returns.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            Toast.makeText(this, "Higher than Android 10 is required", Toast.LENGTH_LONG).show();
            return;
        }

        // Source folders sit directly under the storage root and targets under the app's files
        // directory; all four end in a separator so file names can be appended directly.
        final String imagePath = getStorageRootPath() + "/3RAnytyImage/";
        final String imageSavePath = getExternalFilesPath() + "/3RAnytyImage/";
        final String savedPath = getStorageRootPath() + "/3RAnytySavedPath/";
        final String savedSavePath = getExternalFilesPath() + "/3RAnytySavedPath/";

        File folderPath = new File(imagePath);
        File saveFolderPath = new File(savedPath);
        // Both source folders must exist; otherwise nothing is copied and only a toast is shown.
        if (folderPath.exists() && saveFolderPath.exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(true);
                }
            });
            // The copy runs off the UI thread so the dialog stays responsive; all UI work goes
            // back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Any failed file or subtree clears this flag, but the loops keep copying the
                    // remaining entries.
                    boolean copied = true;
                    File folderSavePath = new File(imageSavePath);
                    if (!folderSavePath.exists()) {
                        folderSavePath.mkdirs();
                    }
                    File[] imageFiles = new File(imagePath).listFiles(); // 全てのファイル及びディレクトリーを呼び出し
                    // Top-level files are copied directly and subdirectories through
                    // copyDirectory, which mirrors their whole tree.
                    for ( int i = 0; i < imageFiles.length ; i++) {
                        if (imageFiles[i].isFile()) {
                            try {
                                copyFile(imageFiles[i], new File(imageSavePath + imageFiles[i].getName()));
                            } catch (IOException e) {
                                e.printStackTrace();
                                copied = false;
                            }
                        }
                        if (imageFiles[i].isDirectory()) {
                            String oldLocation = imagePath + File.separator + imageFiles[i].getName();
                            String newLocation = imageSavePath + File.separator + imageFiles[i].getName();
                            try {
                                copyDirectory(oldLocation, newLocation);
                            } catch (IOException e) {
                                e.printStackTrace();
                                copied = false;
                            }
                        }
                    }

                    // The second folder is copied the same way after the first has finished.
                    File saveFolderSavePath = new File(savedSavePath);
                    if (!saveFolderSavePath.exists()) {
                        saveFolderSavePath.mkdirs();
                    }

                    File[] savedFiles = new File(savedPath).listFiles(); // 全てのファイル及びディレクトリーを呼び出し
                    for ( int i = 0; i < savedFiles.length ; i++) {
                        if (savedFiles[i].isFile()) {
                            try {
                                copyFile(savedFiles[i], new File(savedSavePath + savedFiles[i].getName()));
                            } catch (IOException e) {
                                e.printStackTrace();
                                copied = false;
                            }
                        }
                        if (savedFiles[i].isDirectory()) {
                            String oldLocation = savedPath + File.separator + savedFiles[i].getName();
                            String newLocation = savedSavePath + File.separator + savedFiles[i].getName();

                            try {
                                copyDirectory(oldLocation, newLocation);
                            } catch (IOException e) {
                                e.printStackTrace();
                                copied = false;
                            }
                        }
                    }

                    // Copied into a final local so the UI runnable can read it.
                    final boolean complete = copied;
                    // The dialog is closed and the toast shown on the UI thread only after both
                    // folders are processed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            Toast.makeText(SettingActivity.this, complete ? "Recovery complete" : "Recovery incomplete: some files could not be copied.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
        else {
            // Shown when either source folder is missing.
            Toast.makeText(this, "Recovery cannot be completed without data.", Toast.LENGTH_LONG).show();
        }
    }

}
