/*
 * Exercises the resolution, frame rate and settings screens under Robolectric against a
 * CameraStandIn camera for device 1 or 2. Helpers start that camera, fetch its settings page from
 * the URL MjpegActivity uses, and open SettingNewActivity with the page, or SettingActivity
 * through the live view's preview button. The @After method tears down the live view and the
 * camera, so each test begins without either. Tests tap rows or pick menu items, then check the
 * camera's recorded state and requests, the shared preferences, the toasts and the result intents.
 * The restore checks copy files from the shared storage root into the app's external files folder.
 */
package com.nortato.anytymswf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toolbar;

import camera.CameraStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Resolution, frame rate, the settings menus and the old settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /** The stand-in's picture controls: id, min, max, default. Tests set each value to default + 1. */
    private static final int[][] CONTROLS = {
            {9963776, -64, 64, 0}, {9963777, 0, 64, 32}, {9963778, 0, 128, 64}, {9963779, -40, 40, 0},
            {9963792, 72, 500, 100}, {9963802, 2800, 6500, 4600}, {9963803, 0, 6, 3}, {10094850, 1, 5000, 157}};
    /**
     * Paths are relative to the storage root. The day subfolders check that restore copies nested
     * folders, and each file's content is its own path so the copies can be compared.
     */
    private static final String[] IMAGE_FILES = {"3RAnytyImage/a.jpg", "3RAnytyImage/day/b.jpg"};
    private static final String[] SAVED_FILES = {"3RAnytySavedPath/c.jpg", "3RAnytySavedPath/day/d.jpg"};

    /**
     * The camera of the current test; null once stopCamera has run.
     */
    private CameraStandIn camera;
    /**
     * Set by previewScreen so stopCamera can pause, stop and destroy the live view it started.
     */
    private ActivityController<MjpegActivity> liveView;
    /**
     * The live view's request for the preview screen; checkPreview passes it back as the request
     * that the screen's result answers.
     */
    private Intent previewRequest;

    @After
    public void stopCamera() {
        // The live view is torn down before the camera is stopped. Both fields are reset, so a
        // second call, as from startCamera, does nothing.
        if (liveView != null) {
            liveView.pause().stop().destroy();
            liveView = null;
        }
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }

    private CameraStandIn startCamera(int device) throws IOException {
        // Stopping first lets one test switch from device 2 to device 1 with only one camera
        // running.
        stopCamera();
        camera = CameraStandIn.start(device);
        return camera;
    }

    private long requestsStartingWith(String prefix) {
        // A snapshot is counted, so requests the camera records in the meantime cannot change the
        // list while the stream walks it.
        return List.copyOf(camera.requests).stream().filter(request -> request.startsWith(prefix)).count();
    }

    /** The settings page the camera serves now, read where the app reads it. */
    private static String settingsPage(int device) throws IOException {
        // try-with-resources closes the stream even if reading fails; the bytes are decoded as
        // UTF-8.
        try (InputStream in = new URL(MjpegActivity.settingsPageUrl(device)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** SettingNewActivity as the live view opens it, with the camera's page. */
    private static SettingNewActivity newSettingsScreen(int device) throws IOException {
        // The unit extra is set to mm so the list has a unit to show alongside the page and device
        // number.
        Intent intent = new Intent().putExtra("SettingContent", settingsPage(device))
                .putExtra("int_connected_device", device).putExtra("string_unit", "mm");
        return Robolectric.buildActivity(SettingNewActivity.class, intent).setup().get();
    }

    /** SettingActivity in preview mode, opened by the live view's preview button with the camera's page. */
    private SettingActivity previewScreen(int device) throws Exception {
        liveView = Robolectric.buildActivity(MjpegActivity.class).setup();
        MjpegActivity activity = liveView.get();
        // Device detection is asynchronous, so the test waits for connectedDevice to match before
        // pressing preview, and then waits again for the start request to appear.
        TestSupport.waitUntil(() -> activity.connectedDevice == device);
        activity.findViewById(R.id.previewbutton).performClick();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the request, so it is read once here and kept for
        // checkPreview.
        previewRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), previewRequest.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, previewRequest).setup().get();
    }

    /** Taps a row of the settings list and starts the editor with the extras the list gives it. */
    private static <T extends Activity> T openEditor(SettingNewActivity settings, int row, Class<T> editor) {
        TestSupport.tapRow(settings, R.id.newsettinglistview, row);
        // The editor is started from the intent the list built, so the test checks the extras the
        // list really passes rather than ones the test makes up.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    private static Intent back(Activity activity, int toolbarId) {
        TestSupport.clickBack(activity, toolbarId);
        return shadowOf(activity).getResultIntent();
    }

    private static void chooseMenuItem(Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        // onOptionsItemSelected is called directly with the toolbar's menu item, as a tap on that
        // item would call it.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
    }

    private static void confirm() {
        // The main looper is idled after the positive button, so work the dialog posts finishes
        // before the assertions run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so callers can assert that no screen was
        // launched.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
    }

    private static void writeFiles(File folder, String... paths) throws IOException {
        for (String path : paths) {
            File file = new File(folder, path);
            // mkdirs also creates the day subfolder, and each file holds its own path as text.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), path);
        }
    }

    /** The shared storage root: the folder that holds the app's Android/ folder. */
    private static File storageRoot(Activity activity) {
        String files = activity.getExternalFilesDir(null).getPath();
        // Cuts the files path at /Android/, so /storage/Android/data/p/files becomes /storage.
        return new File(files.substring(0, files.indexOf("/Android/")));
    }

    /** With 3RAnytySavedPath missing the restore copies nothing; with both folders it copies every file. */
    private static void checkRestore(Activity activity, Runnable restore) throws Exception {
        File root = storageRoot(activity);
        File copies = activity.getExternalFilesDir(null);
        writeFiles(root, IMAGE_FILES);
        // First run: only 3RAnytyImage exists, so restore must refuse with a toast and copy none
        // of its files.
        restore.run();
        assertEquals("Recovery cannot be completed without data.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(copies, IMAGE_FILES[0]).exists());

        // Second run: with both folders present the copy finishes asynchronously, so the test
        // waits for the completion toast before comparing.
        writeFiles(root, SAVED_FILES);
        restore.run();
        TestSupport.waitUntil(() -> "Recovery complete".equals(ShadowToast.getTextOfLatestToast()));
        for (String[] paths : new String[][] {IMAGE_FILES, SAVED_FILES}) {
            for (String path : paths) {
                // The content is compared, not only whether the file exists, against the path each
                // file was written with.
                assertEquals(path, Files.readString(new File(copies, path).toPath()));
            }
        }
    }

    /** Each control as id, min, max, default, value, in the order of CONTROLS. */
    private static int[][] controlsOf(DeviceSettings parsed) {
        // The exposure row's id slot is always 0, so that row can only be compared on range,
        // default and value.
        return new int[][] {
                {parsed.brightnessId, parsed.brightnessMin, parsed.brightnessMax, parsed.brightnessDefault,
                        parsed.brightnessValue},
                {parsed.contrastId, parsed.contrastMin, parsed.contrastMax, parsed.contrastDefault, parsed.contrastValue},
                {parsed.saturationId, parsed.saturationMin, parsed.saturationMax, parsed.saturationDefault,
                        parsed.saturationValue},
                {parsed.hueId, parsed.hueMin, parsed.hueMax, parsed.hueDefault, parsed.hueValue},
                {parsed.gammaId, parsed.gammaMin, parsed.gammaMax, parsed.gammaDefault, parsed.gammaValue},
                {parsed.whiteBalanceId, parsed.whiteBalanceMin, parsed.whiteBalanceMax, parsed.whiteBalanceDefault,
                        parsed.whiteBalanceValue},
                {parsed.sharpnessId, parsed.sharpnessMin, parsed.sharpnessMax, parsed.sharpnessDefault,
                        parsed.sharpnessValue},
                {0, parsed.exposureMin, parsed.exposureMax, parsed.exposureDefault, parsed.exposureValue}};
    }

    /** Opens the preview screen on a camera at 1280x720, 20 fps, every control at default + 1. */
    private void checkPreview(int device, List<String> resolutions, int frameRates) throws Exception {
        startCamera(device);
        // Index 2 is 1280x720 in both devices' resolution lists, as passed by the preview tests.
        camera.resolutionIndex = 2;
        camera.fps = 20;
        // Each value is raised by one so parsed values differ from the defaults, and a parser that
        // echoes the default fails.
        camera.controls.replaceAll((id, value) -> value + 1);
        // The unit is stored before the screen opens; the last check shows that handing the result
        // to the live view leaves it in place.
        preferences().edit().putString("string_unit", "inch").commit();
        SettingActivity screen = previewScreen(device);
        DeviceSettings parsed = screen.settings;
        assertEquals(resolutions, parsed.resolutions);
        assertEquals(frameRates, parsed.fpsList.size());
        assertEquals(20, parsed.fps);
        // Device 1's page gives each control's id (its exposure is not read); device 2's page has no ids.
        int[][] controls = controlsOf(parsed);
        // The expected value is default + 1, matching the replaceAll above. Only device 2 includes
        // the exposure row at index 7.
        for (int i = 0; i < (device == 1 ? 7 : 8); i++) {
            int[] control = CONTROLS[i];
            int[] expected = {device == 1 ? control[0] : 0, control[1], control[2], control[3], control[3] + 1};
            assertArrayEquals("control " + i, expected, controls[i]);
        }
        // Both rows show when a page is present; the radio test shows them hidden when the screen
        // opens without one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_resolution).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_frame).getVisibility());
        Intent result = back(screen, R.id.settingActivitybar);
        // The result carries the camera's current size, 1280x720 from resolution index 2.
        assertEquals(1280, result.getIntExtra("int_image_width", 0));
        assertEquals(720, result.getIntExtra("int_image_height", 0));
        // The live view leaves the drawing values, which the screen stored itself, as they are.
        shadowOf(liveView.get()).receiveResult(previewRequest, Activity.RESULT_OK, result);
        assertEquals("inch", preferences().getString("string_unit", null));
    }

    @Test
    public void resolutionTapSendsTheCommandAndReturnsTheSize() throws Exception {
        startCamera(2);
        ResolutionActivity resolution = openEditor(newSettingsScreen(2), 0, ResolutionActivity.class);
        TestSupport.tapRow(resolution, R.id.resolutionlistview, 2);
        // The command reaches the camera asynchronously. Waiting on its index shows it arrived,
        // and a fresh screen built from the new page reports width 1280.
        TestSupport.waitUntil(() -> camera.resolutionIndex == 2);
        assertEquals(1280, newSettingsScreen(2).settingData.width);
        Intent result = back(resolution, R.id.resolutionActivitybar);
        assertEquals(1280, result.getIntExtra("int_vid_width", 0));
        assertEquals(720, result.getIntExtra("int_vid_height", 0));

        // Device 1 sends the frame rate along; its entry "2,0,1280,720" is refused.
        startCamera(1).fps = 15;
        resolution = openEditor(newSettingsScreen(1), 0, ResolutionActivity.class);
        TestSupport.tapRow(resolution, R.id.resolutionlistview, 2);
        assertEquals("Please select [X,1,X,X]", ShadowToast.getTextOfLatestToast());
        TestSupport.tapRow(resolution, R.id.resolutionlistview, 1);
        TestSupport.waitUntil(() -> camera.resolutionIndex == 1);
        assertEquals(15, camera.fps);
        // There is exactly one /apply.cgi request: the refused row sent none, and the accepted row
        // 1,1,320,240 kept fps at 15.
        assertEquals(1, requestsStartingWith("/apply.cgi"));
        // Row 1 is 320x240, so the editor returns width 320.
        assertEquals(320, back(resolution, R.id.resolutionActivitybar).getIntExtra("int_vid_width", 0));
    }

    @Test
    public void frameRateTapSendsTheCommandAndReturnsTheRate() throws Exception {
        for (int device = 1; device <= 2; device++) {
            // The resolution index is set to 1 first, so the test can show that a frame rate
            // change leaves it alone.
            startCamera(device).resolutionIndex = 1;
            FpsActivity fps = openEditor(newSettingsScreen(device), 1, FpsActivity.class);
            // 15 is row 14 of device 1's 1..30 and row 3 of device 2's 30, 25, .., 5.
            TestSupport.tapRow(fps, R.id.fpslistview, device == 1 ? 14 : 3);
            TestSupport.waitUntil(() -> camera.fps == 15);
            assertEquals(1, camera.resolutionIndex);
            assertEquals(15, newSettingsScreen(device).settingData.fps);
            assertEquals(15, back(fps, R.id.fpsActivitybar).getIntExtra("int_vid_fps", 0));
        }
    }

    @Test
    public void newSettingsMenuResetsRestoresAndOpensTheWebPageOnlyWithADevice() throws Exception {
        // Every start value differs from the reset defaults checked below, so a reset that
        // returned its inputs would fail.
        Intent start = new Intent().putExtra("string_unit", "inch").putExtra("int_decimal", 4)
                .putExtra("int_color", Color.BLUE).putExtra("int_line_size", 5).putExtra("int_font_size", 36);
        SettingNewActivity settings = Robolectric.buildActivity(SettingNewActivity.class, start).setup().get();
        // Without int_connected_device the internet item starts nothing.
        chooseMenuItem(settings, R.id.settingnewActivitybar, R.id.action_internet);
        assertNull(startedActivity(settings));

        // Here restore asks for confirmation, so the runnable picks the item and confirms; the old
        // screen's restore runs without a dialog.
        checkRestore(settings, () -> {
            chooseMenuItem(settings, R.id.settingnewActivitybar, R.id.action_restore);
            confirm();
        });

        chooseMenuItem(settings, R.id.settingnewActivitybar, R.id.action_defualt);
        // The unit stays inch until the dialog is confirmed; confirming resets the values to mm,
        // 2, RED, 2 and 24.
        assertEquals("inch", settings.unit);
        confirm();
        Intent result = back(settings, R.id.settingnewActivitybar);
        assertEquals("mm", result.getStringExtra("string_unit"));
        assertEquals(2, result.getIntExtra("int_decimal", 0));
        assertEquals(Color.RED, result.getIntExtra("int_color", 0));
        assertEquals(2, result.getIntExtra("int_line_size", 0));
        assertEquals(24, result.getIntExtra("int_font_size", 0));

        SettingNewActivity withDevice = Robolectric.buildActivity(SettingNewActivity.class,
                new Intent().putExtra("int_connected_device", 1)).setup().get();
        chooseMenuItem(withDevice, R.id.settingnewActivitybar, R.id.action_internet);
        assertEquals(InternetActivity.class.getName(), startedActivity(withDevice));
    }

    @Test
    public void radiosAndSpinnersStoreTheDrawingValuesAndALaterScreenShowsThem() {
        // Opened without extras, the screen hides the resolution and frame rate rows.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_resolution).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.layout_frame).getVisibility());
        int[] radios = {R.id.unitradio4, R.id.decimalradio3, R.id.colorradio3};
        for (int id : radios) {
            View radio = settings.findViewById(id);
            // The radios pick the fourth unit, third decimal and third color choices, stored below
            // as inch, 4 and BLUE.
            radio.setPressed(true);
            radio.performClick();
        }
        ((Spinner) settings.findViewById(R.id.line_size_spinner)).setSelection(4, true);
        ((Spinner) settings.findViewById(R.id.font_size_spinner)).setSelection(4, true);
        // Idling the main looper lets the posted selection callbacks run before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = preferences();
        assertEquals("inch", prefs.getString("string_unit", ""));
        assertEquals(4, prefs.getInt("int_decimal", 0));
        assertEquals(Color.BLUE, prefs.getInt("int_color", 0));
        assertEquals(5, prefs.getInt("int_line_size", 0));
        assertEquals(36, prefs.getInt("int_font_size", 0));

        // A new screen reads the stored values back: each radio is checked and both spinners sit
        // at position 4.
        SettingActivity later = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : radios) {
            assertTrue(((RadioButton) later.findViewById(id)).isChecked());
        }
        assertEquals(4, ((Spinner) later.findViewById(R.id.line_size_spinner)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) later.findViewById(R.id.font_size_spinner)).getSelectedItemPosition());
    }

    @Test
    public void previewModeReadsTheDevice1Page() throws Exception {
        // Device 1 lists resolutions as index, flag, width, height and offers 30 frame rates.
        checkPreview(1, List.of("0,1,640,480", "1,1,320,240", "2,0,1280,720"), 30);
    }

    @Test
    public void previewModeReadsTheDevice2Page() throws Exception {
        // Device 2 lists resolutions as widthxheight and offers six frame rates.
        checkPreview(2, List.of("640x480", "320x240", "1280x720"), 6);
    }

    @Test
    public void oldSettingsMenuResetsAndSendsCommandsRestoresInPreviewModeAndOpensTheWebPage() throws Exception {
        startCamera(1);
        SharedPreferences prefs = preferences();
        prefs.edit().putString("string_unit", "inch").putInt("int_decimal", 4).putInt("int_color", Color.BLUE)
                .putInt("int_line_size", 5).putInt("int_font_size", 36).commit();
        // The first two controls are moved away from their CONTROLS defaults, 0 and 32, so the
        // reset has to send them back.
        camera.controls.put(9963776, 20);
        camera.controls.put(9963777, 50);
        SettingActivity settings = previewScreen(1);
        chooseMenuItem(settings, R.id.settingActivitybar, R.id.action_defualt);
        // The reset records two command requests on the camera and also rewrites the drawing
        // preferences checked below.
        TestSupport.waitUntil(() -> requestsStartingWith("/?action=command") == 2);
        // Brightness and contrast go back to their defaults on the device.
        TestSupport.waitUntil(() -> camera.controls.get(9963776) == 0 && camera.controls.get(9963777) == 32);
        assertEquals("mm", prefs.getString("string_unit", ""));
        assertEquals(2, prefs.getInt("int_decimal", 0));
        assertEquals(Color.RED, prefs.getInt("int_color", 0));
        assertEquals(2, prefs.getInt("int_line_size", 0));
        assertEquals(24, prefs.getInt("int_font_size", 0));

        checkRestore(settings, () -> chooseMenuItem(settings, R.id.settingActivitybar, R.id.action_restore));

        // Opened without the preview request, this screen is not in preview mode, so restore only
        // warns and the file under 3RAnytyImage is not copied.
        SettingActivity notPreview = Robolectric.buildActivity(SettingActivity.class).setup().get();
        writeFiles(storageRoot(notPreview), "3RAnytyImage/late.jpg");
        chooseMenuItem(notPreview, R.id.settingActivitybar, R.id.action_restore);
        assertEquals("Please switch to preview mode and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(notPreview.getExternalFilesDir(null), "3RAnytyImage/late.jpg").exists());

        chooseMenuItem(notPreview, R.id.settingActivitybar, R.id.action_internet);
        // This screen opens the web page without a device extra, unlike SettingNewActivity.
        assertEquals(InternetActivity.class.getName(), startedActivity(notPreview));
    }

    @Test
    public void secondParseReplacesTheListsAndASavedFrameOf15Gives15() throws Exception {
        startCamera(1).fps = 15;
        String page = settingsPage(1);
        SettingActivity preview = previewScreen(1);
        // parseSettings and loadSettings are private, so reflection runs each a second time on the
        // page parsed at startup. Sizes staying at 3 and 30 show the lists are replaced, not
        // appended to.
        Method parse = SettingActivity.class.getDeclaredMethod("parseSettings", int.class, String.class);
        parse.setAccessible(true);
        parse.invoke(preview, 1, page);
        assertEquals(3, preview.settings.resolutions.size());
        assertEquals(30, preview.settings.fpsList.size());
        // The camera's fps of 15 survives the repeated parse.
        assertEquals(15, preview.settings.fps);

        SettingNewActivity settings = newSettingsScreen(1);
        Method load = SettingNewActivity.class.getDeclaredMethod("loadSettings", int.class, String.class);
        load.setAccessible(true);
        load.invoke(settings, 1, page);
        assertEquals(3, settings.settingData.resolutions.size());
        assertEquals(30, settings.settingData.fpsList.size());
        assertEquals(15, settings.settingData.fps);
    }
}
