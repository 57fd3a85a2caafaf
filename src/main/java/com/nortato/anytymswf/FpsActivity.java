/*
 * Lists the frame rates passed in by the caller and, when one is tapped, sends that rate to the
 * camera over HTTP while a progress dialog is shown. The dialog is dismissed five seconds after
 * the request answers or fails. The caller's device type selects one of two request formats. For
 * type 1, onCreate first scans the caller's resolution list for the current resolution, and that
 * entry's position goes into the request. The toolbar back icon returns the last chosen rate as
 * "int_vid_fps".
 */
package com.nortato.anytymswf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FpsActivity extends AppCompatActivity {

    List<String> resolutionList = new ArrayList<String>();
    List<String> fpsList = new ArrayList<String>();
    public int resolutionX = 640;
    public int resolutionY = 480;
    public int fps = 25;
    public int fpsIndex = 0;

    private int deviceType = 0; // 1 and 2 select the camera's control URL
    private ProgressDialog progressDialog;
    /**
     * Created with the activity, so it is bound to the main thread's looper; the network callbacks
     * use it to schedule dismissal from OkHttp's thread.
     */
    final Handler handler = new Handler();

    /**
     * Posted five seconds after the request finishes. It hops to the UI thread, and
     * setProgressVisible(false) hops again, which changes nothing but keeps dismiss on that
     * thread.
     */
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setProgressVisible(false);
                }
            });
        }
    };

    /**
     * true creates and shows a new indeterminate dialog and keeps it in progressDialog. false
     * dismisses whichever dialog that field last held, so a show must come before any hide.
     */
    private void setProgressVisible(boolean state) {
        if (state) {
            progressDialog = ProgressDialog.show(FpsActivity.this, "Processing", "Please wait...", true);
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fps);

        CustomToolBar toolBar = findViewById(R.id.fpsActivitybar);
        setSupportActionBar(toolBar);
        toolBar.setToolBarTitle("Frame rate");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);
        toolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FpsActivity.this, SettingNewActivity.class);
                // fps already holds the last tapped rate, even if the request for it failed.
                intent.putExtra("int_vid_fps", fps);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        final ListView listView = findViewById(R.id.fpslistview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setProgressVisible(true);
                    }
                });
                // The row label is parsed as an int, so every fps entry must be a plain integer
                // string such as "30". The field is set before the task starts because
                // doInBackground reads it.
                fps = Integer.parseInt(fpsList.get(position));
                new ApplyFpsTask().execute("http://" + MjpegActivity.CAMERA_HOST + ":8899");
            }
        });

        Intent intent = getIntent();
        // Both lists come from the launching intent; each arrayFps entry must parse as an integer
        // for the pre-check loop below and for row clicks.
        resolutionList = intent.getExtras().getStringArrayList("arrayRes");
        fpsList = intent.getExtras().getStringArrayList("arrayFps");
        resolutionX = intent.getIntExtra("resolutionx", 640);
        resolutionY = intent.getIntExtra("resolutiony", 480);
        fps = intent.getIntExtra("fps", 25);
        deviceType = intent.getIntExtra("int_connected_device", 0);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, fpsList);
        listView.setAdapter(adapter);

        // Checks the first row whose rate equals the current fps. If none matches, e.g. fps 25
        // with entries "15" and "30", no row is checked.
        for (int a = 0; a < fpsList.size(); a++) {
            String itemSelected = fpsList.get(a);
            if (fps == Integer.parseInt(itemSelected)) {
                listView.setItemChecked(a, true);
                break;
            }
        }

        // Finds the first resolution entry matching resolutionX by resolutionY. Type 1 entries are
        // comma-separated, with field 1 equal to 1 and fields 2 and 3 holding width and height
        // (e.g. 1, 1280 and 720). Type 2 entries look like "1280x720". Any other device type, or
        // no match, leaves fpsIndex at 0.
        for (int a = 0; a < resolutionList.size(); a++) {
            String itemSelected = resolutionList.get(a);
            if (deviceType == 1) {
                String[] resolution_param = itemSelected.split(",");
                if (1 != Integer.parseInt(resolution_param[1]) || resolutionX != Integer.parseInt(resolution_param[2]) || resolutionY != Integer.parseInt(resolution_param[3])) {
                    continue;
                }
            } else if (deviceType == 2) {
                String[] resolution_param = itemSelected.split("x");
                if (resolutionX != Integer.parseInt(resolution_param[0]) || resolutionY != Integer.parseInt(resolution_param[1])) {
                    continue;
                }
            } else {
                continue;
            }
            fpsIndex = a;
            break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ApplyFpsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            Request request;
            String url = null;


            // Type 1 calls apply.cgi with fps as both video_frame and video_frame_sel, and
            // fpsIndex as video_idx_sel. Type 2 passes fps as the value of param 6 to
            // camera_control.cgi, e.g. fps 30 ends the URL with "value=30".
            if (deviceType == 1) {
                url = "http://" + MjpegActivity.CAMERA_HOST + "/apply.cgi?submit_button=wizardvideo&video_idx=&video_frame=";
                url += fps + "&action=video_frame&video_idx_sel=" + fpsIndex + "&video_frame_sel=" + fps;
            } else if (deviceType == 2) {
                url = "http://" + MjpegActivity.CAMERA_HOST + "/camera_control.cgi?loginuse=admin&loginpas=admin&param=6&value=";
                url += fps;
            }

            // The request also carries a Basic Authorization header built by OkHttp's Credentials
            // helper.
            String credential = Credentials.basic("admin", "admin");
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.addHeader("Authorization", credential);
            reqBuilder.url(url);
            reqBuilder.get();
            request = reqBuilder.build();

            OkHttpClient client = new OkHttpClient();
            // enqueue returns at once and runs the callback on OkHttp's own thread, so
            // doInBackground ends before the camera replies and always yields null.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response releases its connection. The reply is never inspected,
                    // so any HTTP status counts as done.
                    response.close();
                    handler.postDelayed(dismissRunnable, 5000);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request is handled like a success: the dialog is dismissed after
                    // the same delay and fps keeps the new value.
                    handler.postDelayed(dismissRunnable, 5000);
                }
            });

            return null;
        }
    }

}
