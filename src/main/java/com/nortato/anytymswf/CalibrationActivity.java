/*
 * Shows the stored calibration length in an editable field. When OK is tapped, it parses the text,
 * saves it to private shared preferences and closes with RESULT_OK. If the text fails to parse, or
 * is zero or negative, the screen stays open and nothing is saved.
 */
package com.nortato.anytymswf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CalibrationActivity extends Activity {

    /**
     * This default is always overwritten in onCreate by the stored value before anything reads it.
     */
    private float actualLength = 2;
    private Button okButton;
    private TextView lengthText;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        prefs = this.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
        // Falls back to 2 when nothing is saved yet. SaveClickListener writes the same
        // "nactualLength" key, so both must be renamed together.
        actualLength = prefs.getFloat("nactualLength",2);
        lengthText = findViewById(R.id.calibration_edit_set);
        lengthText.setText(String.valueOf(actualLength));
        okButton = findViewById(R.id.calibrationok);
        okButton.setOnClickListener(new SaveClickListener());
    }

    final class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v){

            try {
                actualLength = Float.parseFloat(lengthText.getText().toString());
            } catch (NumberFormatException e) {
                // input is not a number, keep the dialog open
                return;
            }
            // Values of zero or below, e.g. "0" or "-1.5", are dropped silently: nothing is saved
            // and the activity stays open, though actualLength already holds the parsed number.
            if (actualLength > 0.0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("nactualLength", actualLength);
                editor.apply();
                // The launching intent goes back unchanged, so the new length travels only through
                // the saved preference.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

}
