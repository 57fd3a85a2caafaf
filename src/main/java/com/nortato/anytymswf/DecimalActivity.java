/*
 * Lets the user pick how many digits to show after the decimal point, from one to five, in a
 * single-choice list of sample formats. The incoming "int_decimal" extra (2 if absent) seeds
 * decimalPlaces and the pre-checked row. Row clicks overwrite decimalPlaces, and the toolbar back
 * icon returns it as "int_decimal" with RESULT_OK. Leaving by any other route sets no result here.
 */
package com.nortato.anytymswf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class DecimalActivity extends AppCompatActivity {

    List<String> decimalNames = new ArrayList<String>();
    /**
     * The number of fraction digits; the list only produces 1 to 5, but the incoming extra may
     * carry any int.
     */
    public int decimalPlaces = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Features are requested before setContentView, since requesting a window feature after
        // content is added throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_decimal);

        CustomToolBar toolBar = findViewById(R.id.decimalActivitybar);
        setSupportActionBar(toolBar);
        toolBar.setToolBarTitle("Measure decimal");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);

        toolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver sees only the extra; setResult sends this intent to the caller
                // regardless of the class named in it.
                Intent intent = new Intent(DecimalActivity.this, SettingNewActivity.class);
                intent.putExtra("int_decimal", decimalPlaces);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        final ListView listView = findViewById(R.id.decimallistview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row yields its position plus one, e.g. tapping "0.000" at position 2 gives
                // 3 digits. This matches the order of decimalNames, so edits to one list must be
                // mirrored in the other.
                switch (position) {
                    case 0:
                        decimalPlaces = 1;
                        break;
                    case 1:
                        decimalPlaces = 2;
                        break;
                    case 2:
                        decimalPlaces = 3;
                        break;
                    case 3:
                        decimalPlaces = 4;
                        break;
                    case 4:
                        decimalPlaces = 5;
                        break;
                }
            }
        });

        Intent intent = getIntent();
        // Runs before any click can reach the listener, because clicks arrive only after onCreate
        // returns.
        decimalPlaces = intent.getIntExtra("int_decimal", 2);

        decimalNames.add("0.0");
        decimalNames.add("0.00");
        decimalNames.add("0.000");
        decimalNames.add("0.0000");
        decimalNames.add("0.00000");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, decimalNames);
        listView.setAdapter(adapter);

        // Checks the row at decimalPlaces minus one. Values outside 1 to 5, e.g. 0 or 6, check no
        // row and are passed back unchanged unless the user taps a row.
        switch (decimalPlaces) {
            case 1:
                listView.setItemChecked(0, true);
                break;
            case 2:
                listView.setItemChecked(1, true);
                break;
            case 3:
                listView.setItemChecked(2, true);
                break;
            case 4:
                listView.setItemChecked(3, true);
                break;
            case 5:
                listView.setItemChecked(4, true);
                break;
        }

    }

}
