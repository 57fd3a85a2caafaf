/*
 * Lets the user choose a camera video resolution from the arrayRes extra, whose entry format
 * depends on the int_connected_device extra. onCreate checks the row matching the incoming width
 * and height. Tapping a row updates the width and height, shows a progress dialog and runs
 * ApplySettingTask, which sends the choice to the camera by HTTP GET and hides the dialog five
 * seconds after any reply or failure. The back icon returns the current width and height with
 * RESULT_OK.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResolutionActivity extends AppCompatActivity {
    List<String> resolutions = new ArrayList<>();

    public int videoWidth = 640;
    public int videoHeight = 480;
    public int fps = 25;
    private int deviceType = 0;
    /**
     * List position of the last tapped row, sent to the camera as the chosen setting index.
     */
    public int selectedIndex = 0;

    /**
     * Created with the activity on the main thread, so its delayed posts run there.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_resolution);

        CustomToolBar toolbar = findViewById(R.id.resolutionActivitybar);
        setSupportActionBar(toolbar);

        toolbar.setToolBarTitle("Resolution");
        toolbar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolbar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

        toolbar.setToolBarTitleColor(Color.WHITE);

        toolbar.setToolBarTitleSize(24);

        toolbar.setToolBarLeftIconListener(v -> {
            Intent intent = new Intent(ResolutionActivity.this,SettingNewActivity.class);
            intent.putExtra("int_vid_width", videoWidth);
            intent.putExtra("int_vid_height", videoHeight);
            setResult(RESULT_OK, intent);
            finish();
        });

        ListView listView = findViewById(R.id.resolutionlistview);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            runOnUiThread(() -> setProgressShown(true));
            selectedIndex = position;

            String strRes = resolutions.get(position);
            // Type 1 rows are comma-separated with width and height in the third and fourth
            // fields; "0,1,1280,720" gives 1280x720 and, with the second field 1, is applied.
            // Width and height change before that check, so a rejected row still changes what the
            // back icon returns.
            if(deviceType == 1){
                String[] temp = strRes.split(",");
                videoWidth = Integer.parseInt(temp[2]);
                videoHeight = Integer.parseInt(temp[3]);

                if(1 == Integer.parseInt(temp[1])){
                    new ApplySettingTask().execute("http://" + MjpegActivity.CAMERA_HOST + ":8899");
                } else {
                    runOnUiThread(() -> setProgressShown(false));
                    Toast.makeText(this, "Please select [X,1,X,X]", Toast.LENGTH_LONG).show();
                }
            } else if(deviceType == 2){
                // Type 2 rows read "widthxheight", as in "640x480", and are always applied.
                String[] temp = strRes.split("x");
                videoWidth = Integer.parseInt(temp[0]);
                videoHeight = Integer.parseInt(temp[1]);

                new ApplySettingTask().execute("http://" + MjpegActivity.CAMERA_HOST + ":8899");
            }
        });

        Intent intent = getIntent();

        int i;
        resolutions = intent.getExtras().getStringArrayList("arrayRes");
        videoWidth = intent.getIntExtra("resolutionx", 640);
        videoHeight = intent.getIntExtra("resolutiony", 480);
        fps = intent.getIntExtra("fps", 25);
        deviceType = intent.getIntExtra("int_connected_device", 0);

        ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, resolutions);
        listView.setAdapter(listAdapter);

        // Stops at the first row matching the incoming size, type 1 rows also needing a second
        // field of 1; with no match or another device type, i ends equal to the size and nothing
        // is checked. Rows 1280x720 and 640x480 with an incoming 640x480 check row 1.
        for(i = 0; i < resolutions.size(); i ++){
            String strRes = resolutions.get(i);
            if(deviceType == 1){
                String[] temp = strRes.split(",");
                if(1 != Integer.parseInt(temp[1]) || videoWidth != Integer.parseInt(temp[2])
                        || videoHeight != Integer.parseInt(temp[3])){
                    continue;
                }
            } else if(deviceType == 2){
                String[] temp = strRes.split("x");
                if(videoWidth != Integer.parseInt(temp[0]) || videoHeight != Integer.parseInt(temp[1])){
                    continue;
                }
            } else {
                continue;
            }
            break;
        }

        if(i != resolutions.size()){
            listView.setItemChecked(i, true);
        }
    }

    private ProgressDialog progressDialog;

    /**
     * Showing replaces progressDialog with a new dialog; hiding dismisses whichever one is
     * current.
     */
    private void setProgressShown(boolean shown) {
        if (shown) {
            progressDialog = ProgressDialog.show(this, "Processing", "Please wait...", true);
        } else {
            runOnUiThread(() -> progressDialog.dismiss());
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ApplySettingTask extends AsyncTask<String, Void, String>
    {
        /**
         * Only queues the request: enqueue returns at once and OkHttp calls back on its own
         * thread, hence the hand-off through handler. Type 1 sends fps and the row index, type 2
         * the row index alone, each with a Basic Authorization header.
         */
        @Override
        protected String doInBackground(String... strings) {
            String url = null;

            if(deviceType == 1) {
                url = "http://" + MjpegActivity.CAMERA_HOST + "/apply.cgi?submit_button=wizardvideo&" +
                        "video_idx=&video_frame=" + fps + "&action=video_frame" +
                        "&video_idx_sel=" + selectedIndex + "&video_frame_sel=" + fps;
            } else if(deviceType == 2){
                url = "http://" + MjpegActivity.CAMERA_HOST + "/camera_control.cgi?loginuse=admin&loginpas=admin&param=0&value=" + selectedIndex;
            }

            String credential = Credentials.basic("admin", "admin");
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Authorization", credential);
            builder.url(url);
            builder.get();
            Request request = builder.build();
            OkHttpClient client = new OkHttpClient();

            client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            // Closing the response releases its connection, since the body is
                            // never read.
                            response.close();
                            handler.postDelayed(hideProgressTask, 5000);
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            handler.postDelayed(hideProgressTask, 5000);
                        }
                    });

            return null;
        }
    }

    /**
     * Runs on the main thread after the 5000 ms delay and dismisses the current progress dialog.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(() -> setProgressShown(false));
        }
    };
}
