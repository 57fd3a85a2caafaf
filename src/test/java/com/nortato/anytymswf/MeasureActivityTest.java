/*
 * Drives MeasureActivity under Robolectric on a 640×480 JPEG passed as the "bitmap" extra, mostly
 * through its real input path. Tools are picked from the measurement dialog's grid, and points are
 * placed by taps converted from bitmap pixels to view coordinates. Readings are checked in the
 * texts the activity's canvas recorded. Most measuring tests first calibrate a 200 px reference as
 * 10 mm, so one pixel reads 0.05 mm. The last tests call the angle, circle, mapping and unit
 * helpers directly with chosen numbers.
 */
package com.nortato.anytymswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The measure screen's jobs on a captured 640×480 frame, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeasureActivityTest {
    /**
     * Positions in the measurement grid. Position 0, used by calibrate, is the calibration tool.
     */
    private static final int LINE = 1, CIRCLE = 2, ANGLE = 3, RECTANGLE = 4, TEXT = 5;

    private static MeasureActivity startMeasure() throws IOException {
        return Robolectric.buildActivity(MeasureActivity.class,
                new Intent().putExtra("bitmap", TestSupport.jpeg(640, 480))).setup().get();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Taps the view at the middle of the given bitmap pixel (image fitted and centred in the view). */
    private static void tapImage(MeasureActivity activity, int x, int y) {
        View view = activity.findViewById(R.id.measureview);
        // Example: in a 1920×1080 view the scale is min(3, 2.25) = 2.25, so the 1440 px-wide image
        // starts at x = 240.
        float scale = Math.min(view.getWidth() / 640f, view.getHeight() / 480f);
        // The added 0.5 aims at the pixel's centre, so the mapping back lands inside that same
        // pixel.
        float viewX = (view.getWidth() - 640 * scale) / 2 + (x + 0.5f) * scale;
        float viewY = (view.getHeight() - 480 * scale) / 2 + (y + 0.5f) * scale;
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, viewX, viewY));
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, viewX, viewY));
    }

    private static void pressButton(Activity activity, int id) {
        View button = activity.findViewById(id);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        // Idling the main looper runs the work the press posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTool(MeasureActivity activity, int position) {
        pressButton(activity, R.id.ButtonMeasurement);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridmeasureview);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerLatestDialog(String... texts) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] fields = {R.id.username, R.id.password};
        for (int i = 0; i < texts.length; i++) {
            // The first two answers go to the username and password fields. A dialog without those
            // fields is expected to hold a single EditText as its view.
            EditText field = dialog.findViewById(fields[i]);
            (field != null ? field : (EditText) shadowOf(dialog).getView()).setText(texts[i]);
        }
        // The positive button submits what was typed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calibrates a 200 px horizontal reference as the given length. */
    private static void calibrate(MeasureActivity activity, String label, String length) {
        // The taps (100, 200) and (300, 200) span 200 px, and the third tap completes the shape. A
        // length of "10" then gives 10 / 200 = 0.05 mm per pixel.
        pickTool(activity, 0);
        tapImage(activity, 100, 200);
        tapImage(activity, 300, 200);
        tapImage(activity, 200, 250);
        answerLatestDialog(label, length);
    }

    /** Places the shape's points with the tool, each tap a bitmap point {x, y}. */
    private static void measure(MeasureActivity activity, int tool, int[]... points) {
        pickTool(activity, tool);
        for (int[] point : points) {
            tapImage(activity, point[0], point[1]);
        }
    }

    /** The texts the canvas drew since the last call. */
    private static List<String> takeDrawnTexts(MeasureActivity activity) {
        ShadowCanvas canvas = shadowOf(activity.canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        canvas.resetCanvasHistory();
        return texts;
    }

    @Test
    public void calibrationStoresTheLabelAndUnlocksTheTools() throws IOException {
        MeasureActivity activity = startMeasure();
        SharedPreferences prefs = activity.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
        TextView magText = activity.findViewById(R.id.MagText);
        pickTool(activity, RECTANGLE);
        // Before any calibration, picking the rectangle tool shows this toast instead of the
        // tool's name.
        assertEquals(activity.getString(R.string.string_Invalide), ShadowToast.getTextOfLatestToast());

        // An empty, a bare "." and a zero length are each refused: a toast appears, and neither
        // the preference nor the label changes.
        for (String length : new String[] {"", ".", "0"}) {
            calibrate(activity, "x10", length);
            assertEquals(activity.getString(R.string.require_null), ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.contains("nMagSet"));
            assertEquals("none", magText.getText().toString());
        }

        // A label that itself contains a dash is still stored first, followed by "-".
        calibrate(activity, "x-10", "10");
        assertTrue(prefs.getString("nMagSet", "").startsWith("x-10-"));
        assertEquals("x-10", magText.getText().toString());
        pickTool(activity, RECTANGLE);
        assertEquals(activity.getString(R.string.rectangle), ShadowToast.getTextOfLatestToast());
        // A new screen reads the label back from the preferences.
        TextView reopened = startMeasure().findViewById(R.id.MagText);
        assertEquals("x-10", reopened.getText().toString());
    }

    @Test
    public void lineReadsInTheCalibratedUnit() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        // 100 px × 0.05 = 5.0 mm. The third tap places the reading.
        measure(activity, LINE, new int[] {100, 300}, new int[] {200, 300}, new int[] {150, 320});
        assertTrue(takeDrawnTexts(activity).contains("L:5.0mm"));
    }

    @Test
    public void oneDecimalRoundsToOnePlace() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE)
                .edit().putInt("int_decimal", 1).apply();
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        // These three points lie on a circle centred at (300, 240) with a 100 px radius, which is
        // 5 mm. That gives area π·25 ≈ 78.54 and circumference 10π ≈ 31.42; at one decimal these
        // become 78.5 and 31.4. The fourth tap places the labels.
        measure(activity, CIRCLE, new int[] {200, 240}, new int[] {400, 240}, new int[] {300, 140},
                new int[] {300, 300});
        List<String> texts = takeDrawnTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("A:78.5mm\u00B2", "C:31.4mm")));
    }

    @Test
    public void circleReadsRadiusAreaAndCircumference() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        measure(activity, CIRCLE, new int[] {200, 240}, new int[] {400, 240}, new int[] {300, 140},
                new int[] {300, 300});
        List<String> texts = takeDrawnTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("R:5.0mm", "A:78.54mm\u00B2", "C:31.42mm")));
    }

    @Test
    public void angleReadsARightAngle() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        // The arms from (200, 100) run in the directions (1, 1) and (−1, 1), which are
        // perpendicular. The fourth tap places the label.
        measure(activity, ANGLE, new int[] {300, 200}, new int[] {200, 100}, new int[] {100, 200},
                new int[] {150, 250});
        assertTrue(takeDrawnTexts(activity).contains("90.0°"));
    }

    @Test
    public void rectangleReadsWidthHeightAndArea() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        // 200 × 100 px becomes 10 × 5 mm and 50 mm². The third tap places the labels.
        measure(activity, RECTANGLE, new int[] {100, 100}, new int[] {300, 200}, new int[] {120, 120});
        List<String> texts = takeDrawnTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("W:10.0mm", "H:5.0mm", "A:50.0mm\u00B2")));
    }

    @Test
    public void textLabelIsDrawnAtTheSecondTap() throws IOException {
        MeasureActivity activity = startMeasure();
        // The first tap opens the text dialog, and the tap after the answer places the text.
        measure(activity, TEXT, new int[] {100, 100});
        answerLatestDialog("crack");
        tapImage(activity, 150, 150);
        assertTrue(takeDrawnTexts(activity).contains("crack"));
    }

    @Test
    public void undoTakesTheShapeOffAndRedoBringsItBack() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        measure(activity, LINE, new int[] {100, 300}, new int[] {200, 300}, new int[] {150, 320});
        // Clears the history so the next read shows only what the undo redraws.
        takeDrawnTexts(activity);
        pressButton(activity, R.id.ButtonUNDO);
        assertFalse(takeDrawnTexts(activity).contains("L:5.0mm"));
        pressButton(activity, R.id.ButtonREDO);
        assertTrue(takeDrawnTexts(activity).contains("L:5.0mm"));
    }

    @Test
    public void arrowsNudgeTheLastPointByThreePixels() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        measure(activity, LINE, new int[] {100, 300});
        // Moves the point just placed 3 px left, to (97, 300).
        pressButton(activity, R.id.ArrowLeft);
        tapImage(activity, 200, 300);
        // Moves the second point 3 px right, to (203, 300).
        pressButton(activity, R.id.ArrowRight);
        tapImage(activity, 150, 320);
        // 97 to 203 is 106 px, at 10 mm per 200 px
        assertTrue(takeDrawnTexts(activity).contains("L:5.3mm"));
    }

    @Test
    public void saveAndFileWriteTheFrameWhereItBelongs() throws IOException {
        MeasureActivity activity = startMeasure();
        File saved = new File(MeasureActivity.getStorageDir(activity), "3RAnytySavedPath");
        File images = new File(MeasureActivity.getStorageDir(activity), "3RAnytyImage");
        // mkdirs returns false when a folder already exists, so both folders must be new and empty
        // at this point.
        assertTrue(saved.mkdirs() && images.mkdirs());

        // FILE finishes the screen without writing into either folder.
        pressButton(activity, R.id.ButtonFILE);
        assertTrue(activity.isFinishing());
        assertEquals(0, saved.list().length + images.list().length);

        activity = startMeasure();
        // With no shapes, SAVE writes only to 3RAnytyImage.
        pressButton(activity, R.id.ButtonSAVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, saved.list().length);
        assertEquals(1, images.list().length);

        activity = startMeasure();
        calibrate(activity, "x10", "10");
        measure(activity, LINE, new int[] {100, 300}, new int[] {200, 300}, new int[] {150, 320});
        // With a shape drawn, SAVE writes into 3RAnytySavedPath. 3RAnytyImage still holds just the
        // one file from the earlier save.
        pressButton(activity, R.id.ButtonSAVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, images.list().length);
        String[] written = saved.list();
        assertEquals(1, written.length);
        assertTrue(written[0].endsWith(".jpg") && new File(saved, written[0]).length() > 0);
    }

    @Test
    public void settingResultAppliesToShapesMadeAfterIt() throws IOException {
        MeasureActivity activity = startMeasure();
        calibrate(activity, "x10", "10");
        measure(activity, LINE, new int[] {100, 300}, new int[] {200, 300}, new int[] {150, 320});
        pressButton(activity, R.id.ButtonSETTING);
        // The settings screen is started for result with request code 1000.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        Intent started = request.intent;
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // The preferences are changed directly and the result intent below is empty, so the new
        // unit and decimals can only come from the preferences. commit writes synchronously,
        // before the result arrives.
        activity.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE).edit()
                .putString("string_unit", "inch").putInt("int_decimal", 3).commit();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());

        takeDrawnTexts(activity);
        measure(activity, LINE, new int[] {100, 400}, new int[] {200, 400}, new int[] {150, 420});
        List<String> texts = takeDrawnTexts(activity);
        // 100 px is 5 mm, or 0.19685 inch. That reads as 0.197 at three decimals and as 0.2 when
        // rounded to fewer places.
        assertTrue(texts.toString(), texts.containsAll(List.of("L:0.2inch", "L:0.197inch")));
    }

    @Test
    public void backAsksFirstOnlyWhenShapesExist() throws IOException {
        MeasureActivity activity = startMeasure();
        // With no shapes, back finishes the screen at once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        activity = startMeasure();
        measure(activity, TEXT, new int[] {100, 100});
        answerLatestDialog("crack");
        tapImage(activity, 150, 150);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Once a shape exists, back only opens a confirmation dialog, and its positive button
        // finishes the screen.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void angleOfVerticalAndParallelLines() throws IOException {
        MeasureActivity activity = startMeasure();
        // Each call passes two segments, x1, y1, x2, y2 then x3, y3, x4, y4, which meet at (100,
        // 100). A vertical arm against a horizontal one gives 90 in either order.
        assertEquals(90, activity.computeAngle(100, 300, 100, 100, 100, 100, 300, 100), 1e-3);
        assertEquals(90, activity.computeAngle(300, 100, 100, 100, 100, 100, 100, 300), 1e-3);
        // collinear arms: a straight angle, then both arms on one side of the vertex
        assertEquals(180, activity.computeAngle(100, 100, 200, 200, 200, 200, 300, 300), 1e-3);
        assertEquals(0, activity.computeAngle(300, 100, 100, 100, 100, 100, 200, 100), 1e-3);
        assertEquals(180, activity.computeAngle(100, 300, 100, 200, 100, 200, 100, 100), 1e-3);
        assertEquals(0, activity.computeAngle(100, 300, 100, 100, 100, 100, 100, 200), 1e-3);
    }

    @Test
    public void circumcenterFallsBackToTheFirstPointWhenCollinear() throws IOException {
        MeasureActivity activity = startMeasure();
        // The perpendicular bisector of the first two points is x = 20, and the point on it that
        // is also equidistant from (20, 30) is y = 20.
        assertEquals(new Point(20, 20), activity.circumcenter(new Point(10, 20), new Point(30, 20), new Point(20, 30)));
        // Collinear points have no circumcentre, so the first point comes back.
        assertEquals(new Point(10, 10), activity.circumcenter(new Point(10, 10), new Point(20, 20), new Point(30, 30)));
    }

    @Test
    public void screenToImageFitsAndCentresTheImage() throws IOException {
        MeasureActivity activity = startMeasure();
        View view = activity.findViewById(R.id.measureview);
        view.layout(0, 0, 1920, 1080);
        // The scale is 2.25 and the x offset is 240, so (1200 − 240) / 2.25 = 426.7, which becomes
        // 426; 540 / 2.25 = 240.
        assertEquals(new Point(426, 240), activity.screenToImage(1200, 540));
        view.layout(0, 0, 640, 960);
        // The scale is 1 and the image is centred vertically with a 240 px offset, so (100, 340)
        // maps to (100, 100).
        assertEquals(new Point(100, 100), activity.screenToImage(100, 340));
    }

    @Test
    public void unitFactorsConvertFromMillimetres() throws IOException {
        MeasureActivity activity = startMeasure();
        // The millimetre factor is the baseline. Each other unit's factor is compared as a ratio
        // to it, with a relative tolerance of 1e-4.
        double mm = activity.getUnitFactor();
        String[] units = {"um", "mil", "inch", "cm"};
        double[] perMillimetre = {1000, 1000 / 25.4, 1 / 25.4, 1};
        for (int i = 0; i < units.length; i++) {
            activity.unit = units[i];
            assertEquals(units[i], perMillimetre[i], activity.getUnitFactor() / mm, perMillimetre[i] * 1e-4);
        }
    }
}
