/*
 * Shows a seven-row settings list in which each row opens a picker activity under request code
 * 1000 plus its position, and onActivityResult stores whatever the picker returns. onCreate first
 * reads the caller's measurement values from the starting intent. If a "SettingContent" page text
 * is supplied, loadSettings parses the device's camera state into settingData, choosing one of two
 * text formats by connectedDevice, and the video fields then take the parsed width, height and
 * fps. The toolbar's left icon packs all current values into a result intent and finishes. The
 * options menu can copy two folders from the storage root into the app's external files directory
 * on a worker thread behind a progress dialog, open InternetActivity, or reset the measurement
 * values.
 */
package com.nortato.anytymswf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingNewActivity extends AppCompatActivity {

    /**
     * Shared camera state for the whole screen: loadSettings fills it, the resolution and fps
     * pickers receive its lists and current values, and onActivityResult writes their chosen
     * width, height and fps back here.
     */
    public DeviceSettings settingData = new DeviceSettings();

    /**
     * Set only by showProgress(true) and dismissed by showProgress(false), so a stop call depends
     * on an earlier start having created the dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Row data for the list; the order rows are added in onCreate is the position that onItemClick
     * switches on.
     */
    List<Map<String, Object>> menuItems = new ArrayList<>();

    /**
     * 0 unless the caller sends "int_connected_device"; 1 and 2 select the parsing format in
     * loadSettings, and 0 makes openInternet do nothing.
     */
    private int connectedDevice = 0;
    /**
     * Values handed back to the caller by the back icon; these defaults survive only when no
     * SettingContent is given and no picker has returned.
     */
    public int videoWidth = 640;
    public int videoHeight = 480;
    public int videoFps = 25;

    /**
     * Measurement display settings; these initial values match both resetToDefaults and the
     * fallbacks used with getIntExtra, so a missing extra lands on the same value as a reset.
     */
    public String unit = "mm";
    public int decimal = 2;
    public int color = Color.RED;
    public int fontSize = 24; // FONTSIZE.
    public int lineSize = 2;

    /**
     * Window features are requested before setContentView because Android only accepts feature
     * requests before content is set; reordering these calls throws at runtime.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and hides the status bar while this screen is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_newsetting);

        // The custom toolbar becomes the action bar, so the menu inflated in onCreateOptionsMenu
        // appears on it.
        CustomToolBar customToolBar = findViewById(R.id.settingnewActivitybar);

        setSupportActionBar(customToolBar);

        customToolBar.setToolBarTitle("SETTINGS");
        customToolBar.setToolBarTitleColor(Color.WHITE);
        customToolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        customToolBar.setToolBarTitleSize(24);
        customToolBar.setToolBarLeftIcon(this.getResources().getDrawable(R.drawable.back));
        customToolBar.setToolBarRightIcon(this.getResources().getDrawable(android.R.drawable.ic_dialog_info));
        // The left icon acts as back: it returns every current video and measurement value under
        // the same extra keys the caller uses to start this screen.
        customToolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(SettingNewActivity.this, MjpegActivity.class);
                intent.putExtra("int_vid_width", videoWidth);
                intent.putExtra("int_vid_height", videoHeight);
                intent.putExtra("int_vid_fps", videoFps);
                intent.putExtra("string_unit", unit);
                intent.putExtra("int_decimal", decimal);
                intent.putExtra("int_color", color);
                intent.putExtra("int_line_size", lineSize);
                intent.putExtra("int_font_size", fontSize);

                // setResult must come before finish so that the caller's onActivityResult receives
                // this intent with RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();

            }
        });

        ListView listView = findViewById(R.id.newsettinglistview);

        // Each position launches a picker with request code 1000 + position, for example position
        // 3 opens DecimalActivity with 1003; onActivityResult uses the same codes to know which
        // field to update.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {

                    // The resolution picker gets the full resolution list plus the current width,
                    // height and fps, so it can mark the current choice.
                    Intent intent = new Intent();
                    intent.putExtra("arrayRes", settingData.resolutions);
                    intent.putExtra("resolutionx", settingData.width);
                    intent.putExtra("resolutiony", settingData.height);
                    intent.putExtra("fps", settingData.fps);
                    intent.putExtra("int_connected_device", connectedDevice);

                    intent.setClass(SettingNewActivity.this, ResolutionActivity.class);
                    startActivityForResult(intent, 1000);

                } else if (position == 1) {

                    // The fps picker also gets fpsList, which loadSettings fills with 1 to 30 for
                    // device 1 or 30, 25, 20, 15, 10, 5 for device 2.
                    Intent intent = new Intent();
                    intent.putExtra("arrayRes", settingData.resolutions);
                    intent.putExtra("arrayFps", settingData.fpsList);
                    intent.putExtra("resolutionx", settingData.width);
                    intent.putExtra("resolutiony", settingData.height);
                    intent.putExtra("fps", settingData.fps);
                    intent.putExtra("int_connected_device", connectedDevice);

                    intent.setClass(SettingNewActivity.this, FpsActivity.class);
                    startActivityForResult(intent, 1001);

                } else if (position == 2) {

                    // Rows 2 to 6 each send only their single current value and expect it back
                    // under the same key.
                    Intent intent = new Intent();
                    intent.putExtra("string_unit", unit);

                    intent.setClass(SettingNewActivity.this, UnitActivity.class);
                    startActivityForResult(intent, 1002);
                } else if (position == 3) {

                    Intent intent = new Intent();
                    intent.putExtra("int_decimal", decimal);

                    intent.setClass(SettingNewActivity.this, DecimalActivity.class);
                    startActivityForResult(intent, 1003);
                } else if (position == 4) {
                    Intent intent = new Intent();
                    intent.putExtra("int_color", color);

                    intent.setClass(SettingNewActivity.this, ColorActivity.class);
                    startActivityForResult(intent, 1004);
                } else if (position == 5) {
                    Intent intent = new Intent();
                    intent.putExtra("int_line_size", lineSize);

                    intent.setClass(SettingNewActivity.this, LineWidthActivity.class);
                    startActivityForResult(intent, 1005);
                } else if (position == 6) {
                    Intent intent = new Intent();
                    intent.putExtra("int_font_size", fontSize);

                    intent.setClass(SettingNewActivity.this, TextSizeActivity.class);
                    startActivityForResult(intent, 1006);
                }
            }
        });



        // Rows are added in a fixed order that must stay in step with the position checks in
        // onItemClick; inserting a row here shifts every later request code.
        Map<String, Object> map1 = new HashMap<>();
        map1.put("icon", R.drawable.ic_baseline_resolution_24);
        map1.put("name", "Resolution");
        map1.put("note", "video resolution");
        menuItems.add(map1);

        Map<String, Object> map2 = new HashMap<>();
        map2.put("icon", R.drawable.ic_baseline_fps_24);
        map2.put("name", "Fps");
        map2.put("note", "video frame rate");
        menuItems.add(map2);

        Map<String, Object> map3 = new HashMap<>();
        map3.put("icon", R.drawable.ic_baseline_unit_24);
        map3.put("name", "Unit");
        map3.put("note", "unit of measure");
        menuItems.add(map3);

        Map<String, Object> map4 = new HashMap<>();
        map4.put("icon", R.drawable.ic_baseline_prediction_24);
        map4.put("name", "Decimal");
        map4.put("note", "measuring precision");
        menuItems.add(map4);

        Map<String, Object> map5 = new HashMap<>();
        map5.put("icon", R.drawable.ic_baseline_color_24);
        map5.put("name", "Color");
        map5.put("note", "brush color");
        menuItems.add(map5);

        Map<String, Object> map6 = new HashMap<>();
        map6.put("icon", R.drawable.ic_baseline_line_24);
        map6.put("name", "Line Size");
        map6.put("note", "brush width");
        menuItems.add(map6);

        Map<String, Object> map7 = new HashMap<>();
        map7.put("icon", R.drawable.ic_baseline_text_24);
        map7.put("name", "Text size");
        map7.put("note", "text size");
        menuItems.add(map7);


        // The adapter is given the row list before the intent is read, so the list is shown even
        // if the settings parsing below throws.
        MapListAdapter adapter = new MapListAdapter(this);
        adapter.setItems(menuItems);
        listView.setAdapter(adapter);

        Intent intent = getIntent();

        // getStringExtra has no default, so when the caller omits "string_unit" the field becomes
        // null instead of keeping "mm".
        unit = intent.getStringExtra("string_unit");

        // The fallback values equal the field initializers, so absent extras leave these settings
        // at their defaults.
        decimal = intent.getIntExtra("int_decimal", 2);

        color = intent.getIntExtra("int_color", Color.RED);

        lineSize = intent.getIntExtra("int_line_size", 2);

        fontSize = intent.getIntExtra("int_font_size", 24);

        connectedDevice = intent.getIntExtra("int_connected_device", 0);


        // Only when the caller passes page text is settingData parsed; the video fields then copy
        // its width, height and fps so that pressing back returns the device's actual values.
        String settingContent = intent.getStringExtra("SettingContent");
        if (settingContent != null) {
            loadSettings(connectedDevice, settingContent);

            videoWidth = settingData.width;
            videoHeight = settingData.height;
            videoFps = settingData.fps;
        }
    }

    /**
     * The three menu actions from settingmenu are dispatched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settingmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Matches on item id; any other id, such as the home button, just falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_restore) {
            restoreImages();
        } else if (item.getItemId() == R.id.action_internet) {
            openInternet();
        } else if (item.getItemId() == R.id.action_defualt) {
            resetToDefaults();
        }


        // The superclass result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens InternetActivity only when a device type is known, passing that type along so the next
     * screen knows which device it talks to.
     */
    public void openInternet() {
        if (this.connectedDevice != 0) {
            Intent intent = new Intent(this, InternetActivity.class);
            intent.putExtra("int_connected_device", connectedDevice);
            this.startActivity(intent);
        }
    }

    /**
     * Asks for confirmation first; only the OK button starts copying, and Cancel simply closes the
     * dialog.
     */
    public void restoreImages() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.btn_star);
        dialog.setTitle(getString(R.string.warn));
        dialog.setMessage(getString(R.string.restore_images));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog, null);
        dialog.setView(view);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // SDK_INT <= Q rejects Android 10 and below, so only API level 30 and higher
                // continue, as the toast says.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    Toast.makeText(SettingNewActivity.this, "Higher than Android 10 is required", Toast.LENGTH_LONG).show();
                    return;
                }

                // Sources sit at the storage root and destinations inside the app's external files
                // directory; for a files dir of /storage/emulated/0/Android/data/pkg/files the
                // image source is /storage/emulated/0/3RAnytyImage/ and the destination is that
                // files dir plus /3RAnytyImage/.
                String imagePath = getStorageRoot() + "/3RAnytyImage/";
                String savedPath = getStorageRoot() + "/3RAnytySavedPath/";

                String myImagePath = getExternalPath() + "/3RAnytyImage/";
                String mySavedPath = getExternalPath() + "/3RAnytySavedPath/";

                File imageFolder = new File(imagePath);
                File savedFolder = new File(savedPath);


                // Both source folders must exist; if either is missing nothing is copied and only
                // the toast below is shown.
                if (imageFolder.exists() && savedFolder.exists()) {

                    // The OK handler already runs on the UI thread, so runOnUiThread executes this
                    // at once and the dialog appears before the worker thread starts.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(true);
                        }
                    });

                    // The copying runs off the UI thread so the progress dialog stays responsive;
                    // results are reported back through runOnUiThread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any IOException turns this to false, but the loops keep going, so
                            // every remaining file is still attempted and the final toast reports
                            // a partial copy.
                            boolean copied = true;
                            File destFolder;
                            destFolder = new File(myImagePath);
                            // mkdirs also creates missing parent directories, so the first restore
                            // works even if the files dir has no subfolders yet.
                            if (!destFolder.exists()) {
                                destFolder.mkdirs();
                            }

                            File[] filesInFolder = new File(imagePath).listFiles();
                            // Top-level files are copied directly and subfolders go through
                            // copyDirectory; an exception inside one subfolder abandons the rest
                            // of that subtree but not its sibling entries.
                            for (int i=0; i<filesInFolder.length; i++) {
                                if (filesInFolder[i].isFile()) {
                                    try {
                                        // myImagePath already ends with "/", so the file name is
                                        // appended directly.
                                        copyFile(filesInFolder[i], new File(myImagePath + filesInFolder[i].getName()));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        copied = false;
                                    }
                                }

                                if (filesInFolder[i].isDirectory()) {
                                    // imagePath ends with "/", so adding File.separator produces a
                                    // double slash, which java.io.File normalizes away when the
                                    // path is built.
                                    String str = imagePath + File.separator + filesInFolder[i].getName();

                                    String toDir = myImagePath + File.separator + filesInFolder[i].getName();
                                    try {
                                        copyDirectory(str, toDir);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        copied = false;
                                    }
                                }
                            }

                            // The same copy pass is repeated for the saved-path folder into its
                            // own destination.
                            destFolder = new File(mySavedPath);
                            if (!destFolder.exists()) {
                                destFolder.mkdirs();
                            }

                            filesInFolder = new File(savedPath).listFiles();
                            for (int i=0; i<filesInFolder.length; i++) {
                                if (filesInFolder[i].isFile()) {
                                    try {
                                        copyFile(filesInFolder[i], new File(mySavedPath + filesInFolder[i].getName()));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        copied = false;
                                    }
                                }

                                if (filesInFolder[i].isDirectory()) {
                                    String str = savedPath + File.separator + filesInFolder[i].getName();

                                    String toDir = mySavedPath + File.separator + filesInFolder[i].getName();
                                    try {
                                        copyDirectory(str, toDir);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        copied = false;
                                    }
                                }
                            }

                            // copied is reassigned inside the loops, so an effectively final copy
                            // is needed for the anonymous Runnable below to read it.
                            final boolean complete = copied;
                            // showProgress(false) posts its dismiss to the UI thread again, so the
                            // dialog closes and the result toast is shown in the same UI step.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    Toast.makeText(SettingNewActivity.this, complete ? "Recovery complete" : "Recovery incomplete: some files could not be copied.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    thread.start();
                } else {
                    Toast.makeText(SettingNewActivity.this, "Recovery cannot be completed without data.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Cancel needs no action; the builder's dialog closes by itself.
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }




    /**
     * Throws NullPointerException when getExternalFilesDir returns null, which happens when shared
     * storage is not available.
     */
    String getExternalPath() {
        return Objects.requireNonNull(this.getExternalFilesDir(null)).getAbsolutePath();
    }

    // walks up from the app's external files dir until the path leaves "/Android"
    String getStorageRoot() {
        // For /storage/emulated/0/Android/data/pkg/files the loop climbs from .../pkg through
        // .../data and .../Android, and stops at /storage/emulated/0 as the first path without
        // "/Android", which it returns.
        File filesDir = this.getExternalFilesDir(null);
        File parent = Objects.requireNonNull(filesDir).getParentFile();
        while(Objects.requireNonNull(parent).getAbsolutePath().contains("/Android") ){
            parent = parent.getParentFile();
        }

        return Objects.requireNonNull(parent).getAbsolutePath();
    }


    /**
     * FileOutputStream truncates an existing destination, so a restored file always replaces the
     * one already there.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        // Closes both files also when a read or write fails.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             BufferedInputStream bis = new BufferedInputStream(fis);
             FileOutputStream fos = new FileOutputStream(destFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            int read = -1;
            byte[] buffer = new byte[5 * 1024];
            // read returns how many bytes were filled, and only those are written, so a short last
            // chunk is handled: a 12000-byte file goes through as 5120, 5120 and 1760 bytes.
            while ((read = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            // The buffered bytes are pushed out explicitly before try-with-resources closes the
            // streams in reverse order of opening.
            bos.flush();
        }
    }

    /**
     * Mirrors sourceDir into destDir by recursion, creating each destination folder first; an
     * IOException propagates out at once and skips the remaining entries of this level and of
     * every caller level.
     */
    public void copyDirectory(String sourceDir, String destDir) throws
            IOException {

        File direct = new File(destDir);
        if (!direct.exists()) {
            direct.mkdirs();
        }

        File[] filesInFolder = new File(sourceDir).listFiles();
        for (int i=0; i<filesInFolder.length; i++) {
            if (filesInFolder[i].isFile()) {
                // Files are placed under the absolute form of destDir, keeping their original
                // names.
                File destFile = new File(new File(destDir).getAbsolutePath() + File.separator
                        + filesInFolder[i].getName());
                this.copyFile(filesInFolder[i], destFile);
            }

            if (filesInFolder[i].isDirectory()) {
                // Subfolders recurse with "/"-joined paths, so the tree is mirrored depth-first to
                // any depth.
                String str = sourceDir + "/" + filesInFolder[i].getName();

                String toDir = destDir + "/" + filesInFolder[i].getName();
                this.copyDirectory(str, toDir);
            }
        }
    }

    /**
     * Resets only the measurement fields after confirmation; resolution, fps and settingData are
     * left alone, and the new values reach the caller only when the back icon is pressed.
     */
    public void resetToDefaults() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.btn_star);
        dialog.setTitle(getString(R.string.warn));
        dialog.setMessage(getString(R.string.restore_measure));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog, null);
        dialog.setView(view);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // These are the same values as the field initializers and the intent fallbacks in
                // onCreate.
                unit = "mm";
                decimal = 2;
                color = Color.RED;
                fontSize = 24;
                lineSize = 2;
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    /**
     * true shows an indeterminate dialog and must be called on the UI thread; false posts the
     * dismiss to the UI thread, so it can be called from anywhere after a start.
     */
    private void showProgress(boolean isStart) {

        if (isStart) {
            progressDialog = ProgressDialog.show(SettingNewActivity.this, "Processing", "Please wait...", true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    // data update

    private void loadSettings(int connectedDevice, String source) {

        // Both lists are cleared first so a second parse replaces entries instead of appending
        // duplicates; a connectedDevice other than 1 or 2 leaves them empty.
        this.settingData.resolutions.clear();
        this.settingData.fpsList.clear();

        if (connectedDevice == 1) {

            // Device 1 keeps all resolutions in one quoted, "#"-separated string; for
            // "x,y,640,480#x,y,1280,720" this yields two entries.
            String line = findLineContaining("var cameraList", source);

            String t1 = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
            String[] array = t1.split("#");
            this.settingData.resolutions.addAll(Arrays.asList(array));

            // Spaces are stripped so the quoted index can be cut out cleanly; it is a zero-based
            // index into resolutions, and fields 2 and 3 of that entry become width and height, so
            // index 1 above gives 1280 by 720.
            line = findLineContaining("var video_idx_save", source);
            line = line.replace(" ", "");
            t1 = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
            int idx = Integer.parseInt(t1);
            String value = settingData.resolutions.get(idx);
            array = value.split(",");

            this.settingData.width = Integer.parseInt(array[2]);
            this.settingData.height = Integer.parseInt(array[3]);

            // Device 1 offers 1 to 30 fps, stored as strings for the picker.
            for(int i=1; i<31; i++)
            {
                this.settingData.fpsList.add(Integer.toString(i));
            }

            // The saved frame value is one-based: a value of 25 reads fpsList.get(24), which is
            // "25".
            line = findLineContaining("var video_frame_save", source);
            line = line.replace(" ", "");
            t1 = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
            idx = Integer.parseInt(t1);
            this.settingData.fps = Integer.parseInt(settingData.fpsList.get(idx - 1));

            // Takes the text from two characters after the first "[" to two characters before the
            // first "]", trimming the bracket and one neighbouring character on each side of the
            // control array.
            t1 = source.substring(source.indexOf("[") + 2, source.indexOf("]") - 1);

            // split the control array into one entry per control
            List<String> controlList = new ArrayList<>();
            // Each cut keeps the entry through its "}" and then skips three characters, "}," plus
            // the separator after it; for "{a},\n{b}" this gives "{a}" and, when no "}," remains,
            // the final "{b}".
            while (true) {
                int idx2 = t1.indexOf("},");
                if (idx2 != -1) {
                    controlList.add(t1.substring(0, idx2 + 1));
                    t1 = t1.substring(idx2 + 3);
                } else {
                    controlList.add(t1);
                    break;
                }
            }

            // Each entry is matched by a control name it contains and then yields five fields: id,
            // min, max, default and current value.
            for (String s: controlList) {
                if (s.contains("Brightness")) {
                    // Each field is read the same way: for the line "min" : "-64", spaces are
                    // removed, the part after the first ":" is "-64", and the text from index 1 to
                    // the last quote is -64, which is then parsed.
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.brightnessId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.brightnessMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.brightnessMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.brightnessDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.brightnessValue = Integer.parseInt(t1);
                } else if (s.contains("Contrast")) {
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.contrastId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.contrastMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.contrastMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.contrastDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.contrastValue = Integer.parseInt(t1);
                } else if (s.contains("Saturation")) {
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.saturationId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.saturationMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.saturationMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.saturationDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.saturationValue = Integer.parseInt(t1);
                } else if (s.contains("Hue")) {
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.hueId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.hueMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.hueMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.hueDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.hueValue = Integer.parseInt(t1);
                } else if (s.contains("Gamma")) {
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.gammaId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.gammaMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.gammaMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.gammaDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.gammaValue = Integer.parseInt(t1);
                } else if (s.contains("White Balance Temperature") && !s.contains("Auto")) {
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.whiteBalanceId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.whiteBalanceMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.whiteBalanceMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.whiteBalanceDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.whiteBalanceValue = Integer.parseInt(t1);
                } else if (s.contains("Sharpness")) {
                    line = findLineContaining("id", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.sharpnessId = Integer.parseInt(t1);

                    line = findLineContaining("min", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.sharpnessMin = Integer.parseInt(t1);

                    line = findLineContaining("max", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.sharpnessMax = Integer.parseInt(t1);

                    line = findLineContaining("default_v", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.sharpnessDefault = Integer.parseInt(t1);

                    line = findLineContaining("value", s);
                    line = line.replace(" ", "");
                    line = line.split(":")[1];
                    t1 = line.substring(1, line.lastIndexOf("\""));
                    this.settingData.sharpnessValue = Integer.parseInt(t1);
                }
            }
        } else if (connectedDevice == 2) {

            // Device 2 offers 30, 25, 20, 15, 10 and 5 fps, six entries from highest to lowest.
            for(int i = 30; i > 0; i -= 5)
            {
                this.settingData.fpsList.add(Integer.toString(i));
            }


            // Device 2 pages declare one JavaScript variable per line, so the text is scanned line
            // by line and each line is routed by its variable name.
            BufferedReader br = null;
            InputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
            try {
                br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // Entries such as var resolution[0] = "1280x720"; are appended in page order,
                    // giving "1280x720".
                    if (line.contains("var resolution[")) {
                        line = line.replace(" ", "");
                        int idxSt = line.indexOf("\"");
                        int idxEd = line.lastIndexOf("\"");
                        this.settingData.resolutions.add(line.substring(idxSt + 1, idxEd));
                    } else if (line.contains("var resolution=")) {
                        line = line.replace(" ", "");
                        int idxSt = line.indexOf("\"");
                        int idxEd = line.lastIndexOf("\"");
                        line = line.substring(idxSt + 1, idxEd);

                        String[] resArray = line.split("x");
                        this.settingData.width = Integer.parseInt(resArray[0]);
                        this.settingData.height = Integer.parseInt(resArray[1]);
                    } else if (line.contains("var vbright")) {
                        // The value is the text between the first "=" and the last ";", so var
                        // vbright=32; gives 32; matching "var vbright=" with the equals sign keeps
                        // it apart from vbright_def, vbright_min and vbright_max.
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vbright=")) {
                            this.settingData.brightnessValue = Integer.parseInt(value);
                        } else if (line.contains("var vbright_def=")) {
                            this.settingData.brightnessDefault = Integer.parseInt(value);
                        } else if (line.contains("var vbright_min=")) {
                            this.settingData.brightnessMin = Integer.parseInt(value);
                        } else if (line.contains("var vbright_max=")) {
                            this.settingData.brightnessMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vcontrast")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vcontrast=")) {
                            this.settingData.contrastValue = Integer.parseInt(value);
                        } else if (line.contains("var vcontrast_def=")) {
                            this.settingData.contrastDefault = Integer.parseInt(value);
                        } else if (line.contains("var vcontrast_min=")) {
                            this.settingData.contrastMin = Integer.parseInt(value);
                        } else if (line.contains("var vcontrast_max=")) {
                            this.settingData.contrastMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vhue")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vhue=")) {
                            this.settingData.hueValue = Integer.parseInt(value);
                        } else if (line.contains("var vhue_def=")) {
                            this.settingData.hueDefault = Integer.parseInt(value);
                        } else if (line.contains("var vhue_min=")) {
                            this.settingData.hueMin = Integer.parseInt(value);
                        } else if (line.contains("var vhue_max=")) {
                            this.settingData.hueMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vsaturation")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vsaturation=")) {
                            this.settingData.saturationValue = Integer.parseInt(value);
                        } else if (line.contains("var vsaturation_def=")) {
                            this.settingData.saturationDefault = Integer.parseInt(value);
                        } else if (line.contains("var vsaturation_min=")) {
                            this.settingData.saturationMin = Integer.parseInt(value);
                        } else if (line.contains("var vsaturation_max=")) {
                            this.settingData.saturationMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vsharpness")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vsharpness=")) {
                            this.settingData.sharpnessValue = Integer.parseInt(value);
                        } else if (line.contains("var vsharpness_def=")) {
                            this.settingData.sharpnessDefault = Integer.parseInt(value);
                        } else if (line.contains("var vsharpness_min=")) {
                            this.settingData.sharpnessMin = Integer.parseInt(value);
                        } else if (line.contains("var vsharpness_max=")) {
                            this.settingData.sharpnessMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vgamma")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vgamma=")) {
                            this.settingData.gammaValue = Integer.parseInt(value);
                        } else if (line.contains("var vgamma_def=")) {
                            this.settingData.gammaDefault = Integer.parseInt(value);
                        } else if (line.contains("var vgamma_min=")) {
                            this.settingData.gammaMin = Integer.parseInt(value);
                        } else if (line.contains("var vgamma_max=")) {
                            this.settingData.gammaMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vwb")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vwb=")) {
                            this.settingData.whiteBalanceValue = Integer.parseInt(value);
                        } else if (line.contains("var vwb_def=")) {
                            this.settingData.whiteBalanceDefault = Integer.parseInt(value);
                        } else if (line.contains("var vwb_min=")) {
                            this.settingData.whiteBalanceMin = Integer.parseInt(value);
                        } else if (line.contains("var vwb_max=")) {
                            this.settingData.whiteBalanceMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var vexposure")) {
                        String value = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        if (line.contains("var vexposure=")) {
                            this.settingData.exposureValue = Integer.parseInt(value);
                        } else if (line.contains("var vexposure_def=")) {
                            this.settingData.exposureDefault = Integer.parseInt(value);
                        } else if (line.contains("var vexposure_min=")) {
                            this.settingData.exposureMin = Integer.parseInt(value);
                        } else if (line.contains("var vexposure_max=")) {
                            this.settingData.exposureMax = Integer.parseInt(value);
                        }
                    } else if (line.contains("var photo_cnt=")) {
                        line = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                    } else if (line.contains("var enc_framerate=")) {
                        line = line.substring(line.indexOf("=") + 1, line.lastIndexOf(";"));
                        // Unlike device 1, the frame rate here is stored directly as the fps value
                        // rather than as an index into fpsList.
                        this.settingData.fps = Integer.parseInt(line);
                    }
                }
            } catch (IOException e) {
                // The reader wraps an in-memory stream, so this catch only covers the checked
                // exception that readLine declares.
                e.printStackTrace();
            } finally {
                // The reader is closed in finally so it is released whether the loop ends normally
                // or throws.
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

    // returns the first line of source containing key, or null if none does
    private String findLineContaining(String key, String source) {
        // Every call rereads the whole source from its start, so the result is always the first
        // matching line in the entire text, not the next one after an earlier match.
        InputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
        BufferedReader br = null;
        String line = "";
        try {
            br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            while ((line = br.readLine()) != null) {
                if (line.contains(key)) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Holds the matching line, or null once readLine reaches the end without a match.
        return line;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only RESULT_OK results are applied; a cancelled picker leaves every field unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {

            if (resultCode == RESULT_OK) {
                // The new size goes into both the video fields and settingData, so the back icon
                // returns it and reopening the pickers shows it as current.
                videoWidth = data.getIntExtra("int_vid_width", 640);
                videoHeight = data.getIntExtra("int_vid_height", 480);

                settingData.width = videoWidth;
                settingData.height = videoHeight;
            }
        } else if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {
                // The fps picker's value is likewise mirrored into settingData.fps.
                videoFps = data.getIntExtra("int_vid_fps", 25);

                settingData.fps = videoFps;
            }
        } else if (requestCode == 1002) {

            if (resultCode == RESULT_OK) {
                // Without a default, a result missing "string_unit" sets unit to null.
                unit = data.getStringExtra("string_unit");
            }
        } else if (requestCode == 1003) {

            if (resultCode == RESULT_OK) {
                // The fallback values here again match the field initializers and resetToDefaults.
                decimal = data.getIntExtra("int_decimal", 2);
            }
        } else if (requestCode == 1004) {

            if (resultCode == RESULT_OK) {
                color = data.getIntExtra("int_color", Color.RED);
            }
        } else if (requestCode == 1005) {

            if (resultCode == RESULT_OK) {
                lineSize = data.getIntExtra("int_line_size", 2);
            }
        } else if (requestCode == 1006) {

            if (resultCode == RESULT_OK) {
                fontSize = data.getIntExtra("int_font_size", 24);
            }
        }
    }
}
