/*
 * Drives each simple settings editor under Robolectric: the editor starts with one extra, one row
 * is tapped, and the back icon must finish it with RESULT_OK and the tapped value under the same
 * key. The pick helper carries that sequence for every editor. The settings list test checks that
 * row 2 launches UnitActivity with the current unit, and that a received unit result is merged
 * into the list's own result while the other extras pass through. The calibration test checks that
 * a length is written to the shared preferences only when it is a positive number.
 */
package com.nortato.anytymswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The settings list, its simple editors and the calibration length. */
@RunWith(RobolectricTestRunner.class)
public class SettingEditorsTest {

    /** Starts the editor as SettingNewActivity does, taps a row, and returns what the back icon gives. */
    private static Intent pick(Class<? extends Activity> editor, Intent extras, int listId, int barId, int row) {
        // setup() runs create, start and resume, so the list is laid out and its rows can be
        // tapped.
        Activity activity = Robolectric.buildActivity(editor, extras).setup().get();
        TestSupport.tapRow(activity, listId, row);
        TestSupport.clickBack(activity, barId);
        ShadowActivity shadow = shadowOf(activity);
        // Both checks run before the intent is read, so an editor that stays open or returns
        // another code fails here rather than later on a null intent.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void eachEditorReturnsTheTappedValue() {
        // Each tapped row gives a value different from the starting extra (mm to inch, 2 to 4, RED
        // to BLUE, 2 to 5, 24 to 36), so a result can only pass if it came from the tap.
        assertEquals("inch", pick(UnitActivity.class, new Intent().putExtra("string_unit", "mm"),
                R.id.unitlistview, R.id.unitActivitybar, 3).getStringExtra("string_unit"));
        assertEquals(4, pick(DecimalActivity.class, new Intent().putExtra("int_decimal", 2),
                R.id.decimallistview, R.id.decimalActivitybar, 3).getIntExtra("int_decimal", 0));
        assertEquals(Color.BLUE, pick(ColorActivity.class, new Intent().putExtra("int_color", Color.RED),
                R.id.colorlistview, R.id.colorActivitybar, 2).getIntExtra("int_color", 0));
        assertEquals(5, pick(LineWidthActivity.class, new Intent().putExtra("int_line_size", 2),
                R.id.lineWidthlistview, R.id.lineWidthActivitybar, 4).getIntExtra("int_line_size", 0));
        assertEquals(36, pick(TextSizeActivity.class, new Intent().putExtra("int_font_size", 24),
                R.id.fontlistview, R.id.fontActivitybar, 4).getIntExtra("int_font_size", 0));
    }

    @Test
    public void settingsListOpensTheUnitEditorAndReturnsItsResult() {
        Intent start = new Intent().putExtra("string_unit", "mm").putExtra("int_decimal", 3)
                .putExtra("int_line_size", 4);
        SettingNewActivity settings = Robolectric.buildActivity(SettingNewActivity.class, start).setup().get();
        ListView list = settings.findViewById(R.id.newsettinglistview);
        // Seven rows are expected; row 2 is the unit row, as the launch check below shows.
        assertEquals(7, list.getAdapter().getCount());

        TestSupport.tapRow(settings, R.id.newsettinglistview, 2);
        Intent editor = shadowOf(settings).getNextStartedActivity();
        assertEquals(UnitActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("mm", editor.getStringExtra("string_unit"));

        // receiveResult delivers the editor's answer as onActivityResult would, without running
        // UnitActivity at all.
        shadowOf(settings).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("string_unit", "mil"));
        TestSupport.clickBack(settings, R.id.settingnewActivitybar);
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals("mil", result.getStringExtra("string_unit"));
        // Decimal and line size were never edited, so they must come back with their start values,
        // 3 and 4.
        assertEquals(3, result.getIntExtra("int_decimal", 0));
        assertEquals(4, result.getIntExtra("int_line_size", 0));
    }

    @Test
    public void calibrationLengthStoresOnlyAPositiveNumber() {
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
        EditText length = activity.findViewById(R.id.calibration_edit_set);
        // A non-number and zero are both refused: the screen stays open and no length key is
        // written.
        for (String refused : new String[] {"abc", "0"}) {
            length.setText(refused);
            activity.findViewById(R.id.calibrationok).performClick();
            assertFalse(activity.isFinishing());
            assertFalse(prefs.contains("nactualLength"));
        }
        // 2.5 is positive, so it is stored as a float and the screen finishes.
        length.setText("2.5");
        activity.findViewById(R.id.calibrationok).performClick();
        assertEquals(2.5f, prefs.getFloat("nactualLength", 0), 0);
        assertTrue(activity.isFinishing());
    }
}
